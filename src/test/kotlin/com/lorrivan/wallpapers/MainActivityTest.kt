/*
 * Checks the start screen, whose WebView menu links to categories, favourites, outside pages and
 * the store, and which first asks a local HTTPS check server about the app. start() runs that
 * check inline and idles the main looper, so each test reads a page that already reflects the
 * answer. A stop answer for this app id replaces the menu; any other answer, or no server, keeps
 * it.
 */
package com.lorrivan.wallpapers

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.lorrivan.fish.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask
import servers.CheckServer
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private var server: CheckServer? = null

    @After
    fun stopServer() {
        server?.stop()
    }

    private fun start(): MainActivity {
        // The check then runs inside onCreate; its answer is handled on the main looper.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun menuHasItsTilesButtonAndFooter() {
        val page = start().web(R.id.webIndex).page()
        assertTrue(page.startsWith("<!doctype html>"))
        assertTrue(page.contains("<a href=\"loc://999999\" class=\"bg-star\">Favourites</a>"))
        assertEquals(33, Regex("href=\"loc://").findAll(page).count())
        assertTrue(page.contains("<a href=\"loc://1\" style=\"background-image:url(c/1.jpg);\"><span>Aquarium</span></a>"))
        assertTrue(page.contains("<a href=\"loc://32\" style=\"background-image:url(c/32.jpg);\"><span>Lakes and Rivers</span></a>"))
        assertTrue(page.endsWith("<a href=\"market://details?id=com.lorrivan.fish\"  class=\"bg-star\">Rate the app</a></div></body></html>"))
    }

    @Test
    fun linksOpenScreensAndOutsidePages() {
        val activity = start()
        val web = activity.web(R.id.webIndex)
        val shadow = shadowOf(activity)

        assertTrue(web.tap("loc://7"))
        var next = shadow.nextStartedActivity
        assertEquals(ImagesActivity::class.java.name, next.component!!.className)
        assertEquals(7, next.getIntExtra("pNum", 0))

        assertTrue(web.tap("loc://999999"))
        // 999999 is the favourites link, so it opens FavActivity instead of a category.
        assertEquals(FavActivity::class.java.name, shadow.nextStartedActivity.component!!.className)

        assertTrue(web.tap("https://example.org/a"))
        next = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, next.action)
        assertEquals(Uri.parse("https://example.org/a"), next.data)

        // By default Robolectric starts activities without resolving them, so the market link goes
        // out as a view intent.
        assertTrue(web.tap("market://details?id=com.lorrivan.fish"))
        assertEquals(Uri.parse("market://details?id=com.lorrivan.fish"), shadow.nextStartedActivity.data)

        // No app takes market:// links: the store's web page loads in the WebView.
        shadowOf(activity.application).checkActivities(true)
        // checkActivities makes an intent that nothing resolves throw ActivityNotFoundException,
        // and the tap then returns false.
        assertFalse(web.tap("market://details?id=com.lorrivan.fish"))
        assertEquals("https://play.google.com/store/apps/details?id=com.lorrivan.fish", shadowOf(web).lastLoadedUrl)
        assertFalse(web.tap("about:blank"))
    }

    @Test
    fun stopAnswerReplacesTheMenu() {
        server = CheckServer("target/stub-tls.jks", "com.lorrivan.fish")
        val page = start().web(R.id.webIndex).page()
        val script = "https://wallpaper-check.example/service/check/stop_info.php?app=com.lorrivan.fish&lng=en"
        // The whole page becomes an empty #ins-my div and a script from stop_info.php carrying the
        // app id and lng=en.
        assertEquals("<!doctype html><html><body><div id='ins-my'></div><script src='$script'></script></body></html>", page)
        // Fetching that script from the test confirms the server answers it with code that fills
        // #ins-my.
        assertTrue(URL(script).readText().startsWith("document.getElementById('ins-my').innerHTML"))
    }

    @Test
    fun otherAnswerOrNoServerKeepsTheMenu() {
        server = CheckServer("target/stub-tls.jks", "com.other.app")
        assertTrue(start().web(R.id.webIndex).page().contains("loc://999999"))
        server!!.stop()
        // Cleared so stopServer does not stop the same server again; the second start then finds
        // no server and must still show the menu.
        server = null
        assertTrue(start().web(R.id.webIndex).page().contains("loc://999999"))
    }
}
