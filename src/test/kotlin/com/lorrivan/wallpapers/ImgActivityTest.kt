/*
 * Checks the single-image screen against a local host serving the app's own asset images. The
 * image is downloaded on another thread, saved as share.jpg in the cache and shown in a WebView
 * page with a menu. Tests poll with waitFor until the page holds the insimg block, then check the
 * back and next arrows across a category and the menu's wallpaper, favourite and share links.
 */
package com.lorrivan.wallpapers

import android.app.WallpaperManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageButton
import com.lorrivan.fish.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import servers.ImageHost
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ImgActivityTest {
    /**
     * A property initializer, so each test instance starts its own host on port 80; stopHost frees
     * the port for the next test.
     */
    private val host = ImageHost("src/main/assets/img")

    @After
    fun stopHost() {
        host.stop()
    }

    private fun start(id: String, itFav: Int = 0): ImgActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), ImgActivity::class.java)
            .putExtra("pid", 1).putExtra("imgId", id).putExtra("itFav", itFav)
        return Robolectric.buildActivity(ImgActivity::class.java, intent).setup().get()
    }

    /**
     * The insimg class marks the page that shows a downloaded image.
     */
    private fun shown(activity: ImgActivity) = activity.web(R.id.webImg).page().contains("class=\"insimg\"")

    private fun arrows(activity: ImgActivity) =
        listOf(R.id.imgBack, R.id.imgNext).map { activity.findViewById<ImageButton>(it).visibility == View.VISIBLE }

    @Test
    fun downloadedImageIsSavedAndShownWithItsMenu() {
        val activity = start("c1n2")
        waitFor { shown(activity) }
        val share = File(activity.cacheDir, "share.jpg")
        assertTrue(share.length() > 0)
        val page = activity.web(R.id.webImg).page()
        assertTrue(page.startsWith("<!doctype html>"))
        // The page points at the cached file itself, with a ?r= query after its path.
        assertTrue(page.contains("background-image:url(${share.path}?r="))
        for (link in listOf("href=\"#\" class=\"ico-0\" onClick=\"hidemenu();\">Hide", "loc://2\" class=\"ico-2\" onClick=\"hidemenu();\">Set as wallpaper",
                "loc://3\" class=\"ico-3\" onClick=\"hidemenu();\">Favourite", "loc://4\" class=\"ico-4\" onClick=\"hidemenu();\">Share")) {
            assertTrue(link, page.contains(link))
        }
    }

    @Test
    fun missingImageLeavesThePageEmpty() {
        val activity = start("nosuchid")
        // waitFor gets a plain 500 ms deadline so the looper keeps running while the host's 404
        // comes back.
        val until = System.currentTimeMillis() + 500
        waitFor { System.currentTimeMillis() > until }
        assertFalse(shown(activity))
        assertFalse(File(activity.cacheDir, "share.jpg").exists())
    }

    @Test
    fun arrowsWalkTheCategory() {
        val activity = start("c1n1")
        // c1n1 opens with no back arrow; after next both show, and back returns to the first
        // state. The waitFor in between lets the next image finish loading before going back.
        assertEquals(listOf(false, true), arrows(activity))
        activity.findViewById<ImageButton>(R.id.imgNext).performClick()
        assertEquals(listOf(true, true), arrows(activity))
        waitFor { shown(activity) }
        activity.findViewById<ImageButton>(R.id.imgBack).performClick()
        assertEquals(listOf(false, true), arrows(activity))
        // The test expects c1n18 to show no next arrow, and a favourite (itFav 1) to show neither
        // arrow.
        assertEquals(listOf(true, false), arrows(start("c1n18")))
        assertEquals(listOf(false, false), arrows(start("c1n5", itFav = 1)))
    }

    @Test
    fun menuSetsWallpaperAddsFavouriteAndShares() {
        val activity = start("c1n4")
        waitFor { shown(activity) }
        val web = activity.web(R.id.webImg)

        assertTrue(web.tap("loc://2"))
        assertNotNull(shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM))
        assertEquals("Wallpaper set", ShadowToast.getTextOfLatestToast())

        val prefs = activity.getSharedPreferences("mysettings", 0)
        // c1n4 starts in the middle of the list; adding it moves it to the front rather than
        // adding a second copy.
        prefs.edit().putString("fav", "c1n1|c1n4|c2n1|").commit()
        assertTrue(web.tap("loc://3"))
        assertEquals("c1n4|c1n1|c2n1|", prefs.getString("fav", null))
        assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast())
        // A second tap must leave the list unchanged.
        web.tap("loc://3")
        assertEquals("c1n4|c1n1|c2n1|", prefs.getString("fav", null))

        assertTrue(web.tap("loc://4"))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/*", send.type)
        // The file is handed over as a content URI for cache/share.jpg under the app's provider
        // authority, not as a file path.
        assertEquals(Uri.parse("content://com.lorrivan.fish.provider/cache/share.jpg"), send.getParcelableExtra(Intent.EXTRA_STREAM))
    }
}
