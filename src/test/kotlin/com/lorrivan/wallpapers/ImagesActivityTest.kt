/*
 * Checks that the category screen for pNum 1 splits the ids of the zcat1 array across two
 * WebViews, the first 16 in one and the rest in the other, and that tapping a tile in either opens
 * ImgActivity for that id.
 */
package com.lorrivan.wallpapers

import android.content.Intent
import com.lorrivan.fish.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImagesActivityTest {
    private val intent = Intent(RuntimeEnvironment.getApplication(), ImagesActivity::class.java).putExtra("pNum", 1)
    /**
     * JUnit makes a new instance for each test, so each test gets its own freshly built activity.
     */
    private val activity = Robolectric.buildActivity(ImagesActivity::class.java, intent).setup().get()

    /**
     * Each tile's link id must equal its image file name, checked per match before the id is kept.
     */
    private fun tiles(page: String) = Regex("<a href=\"loc://(\\w+)\" class=\"a-img\" style=\"background-image:url\\(img/(\\w+)\\.jpg\\);\">")
        .findAll(page).map { assertEquals(it.groupValues[1], it.groupValues[2]); it.groupValues[1] }.toList()

    @Test
    fun firstSixteenGoToTheFirstList() {
        val ids = activity.resources.getStringArray(R.array.zcat1).toList()
        // More than 16 ids keeps the second list from being empty, so both halves are really
        // compared.
        assertTrue(ids.size > 16)
        assertEquals(ids.take(16), tiles(activity.web(R.id.webImg).page()))
        assertEquals(ids.drop(16), tiles(activity.web(R.id.webImg2).page()))
    }

    @Test
    fun tapOnEitherListOpensTheImage() {
        for ((web, id) in listOf(R.id.webImg to "c1n3", R.id.webImg2 to "c1n17")) {
            assertTrue(activity.web(web).tap("loc://$id"))
            val next = shadowOf(activity).nextStartedActivity
            assertEquals(ImgActivity::class.java.name, next.component!!.className)
            assertEquals(1, next.getIntExtra("pid", 0))
            assertEquals(id, next.getStringExtra("imgId"))
        }
        assertFalse(activity.web(R.id.webImg).tap("https://example.org/"))
    }
}
