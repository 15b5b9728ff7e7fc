/*
 * Checks the favourites screen, which turns the '|'-separated "fav" entry of the "mysettings"
 * preferences into WebView tiles. Each test stores that entry, builds the activity, reads the
 * tiles back from the last loaded HTML and drives links through the WebView client. Deleting goes
 * through a confirm dialog whose answer decides whether the page and the stored list change.
 */
package com.lorrivan.wallpapers

import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.lorrivan.fish.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FavActivityTest {
    private fun start(fav: String?): FavActivity {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("mysettings", 0)
        // commit() writes at once, so the list is stored before the activity is built; null
        // removes the key, a case kept apart from an empty string.
        prefs.edit().apply { if (fav == null) remove("fav") else putString("fav", fav) }.commit()
        return Robolectric.buildActivity(FavActivity::class.java).setup().get()
    }

    /**
     * The \1 back-references require the same id in the tile link, its img background file and its
     * delete link, so for "c2n1|c1n12|c1n1|" this yields [c2n1, c1n12, c1n1] in page order.
     */
    private fun tiles(activity: FavActivity) =
        Regex("<a href=\"loc://(\\w+)\" class=\"a-img\" style=\"background-image:url\\(img/\\1\\.jpg\\);\"><a class=\"a-fav\" href=\"delete://\\1\"></a></a>")
            .findAll(activity.web(R.id.webImg).page()).map { it.groupValues[1] }.toList()

    /** Taps the delete link of a tile and answers the confirm dialog. */
    private fun delete(activity: FavActivity, id: String, button: Int) {
        assertTrue(activity.web(R.id.webImg).tap("delete://$id"))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Remove this wallpaper from favourites?", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(button).performClick()
        // Idling the main looper runs the work the button posted, so the page and the preferences
        // are updated before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun listsTheSavedIdsInOrder() {
        // c1n12 coming before c1n1 shows the stored order is kept, not sorted.
        assertEquals(listOf("c2n1", "c1n12", "c1n1"), tiles(start("c2n1|c1n12|c1n1|")))
    }

    @Test
    fun noFavouritesShowsThePlaceholder() {
        for (fav in listOf(null, "")) {
            val page = start(fav).web(R.id.webImg).page()
            assertTrue(page.endsWith("<img src='empty.png' width='200' height='150'></div></body></html>"))
        }
    }

    @Test
    fun tapOpensTheImageAsAFavourite() {
        val activity = start("c1n3|")
        assertTrue(activity.web(R.id.webImg).tap("loc://c1n3"))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ImgActivity::class.java.name, next.component!!.className)
        assertEquals(listOf(1, 1, "c1n3"), listOf(next.getIntExtra("pid", 0), next.getIntExtra("itFav", 0), next.getStringExtra("imgId")))
    }

    @Test
    fun deleteRemovesOnlyThatIdWhenConfirmed() {
        val ids = listOf("c1n1", "c1n12", "c1n2", "c1n11")
        // The removed ids are the first, third and last entries, and c1n1 is a prefix of c1n12 and
        // c1n11, so removal must match whole ids; each round rebuilds the page from the full list.
        for (id in listOf("c1n1", "c1n2", "c1n11")) {
            val activity = start(ids.joinToString("|", postfix = "|"))
            delete(activity, id, DialogInterface.BUTTON_POSITIVE)
            assertEquals(ids - id, tiles(activity))
            assertEquals((ids - id).joinToString("|", postfix = "|"), activity.getSharedPreferences("mysettings", 0).getString("fav", null))
        }
        val activity = start("c1n1|c1n2|")
        delete(activity, "c1n1", DialogInterface.BUTTON_NEGATIVE)
        assertEquals(listOf("c1n1", "c1n2"), tiles(activity))
        assertEquals("c1n1|c1n2|", activity.getSharedPreferences("mysettings", 0).getString("fav", null))
    }
}
