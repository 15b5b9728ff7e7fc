/*
 * Starts each of the four screens under the default and the ru locale qualifier and checks which
 * network's banner each one shows, that the banner loaded, and the adsRegion value the screens
 * see. Each test ends with interstitialOnce, which follows adsCounter across back presses from
 * image screens and a new MainActivity.
 */
package com.lorrivan.wallpapers

import android.app.Activity
import android.content.Intent
import android.view.View
import com.google.android.gms.ads.AdView
import com.lorrivan.fish.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import com.yandex.mobile.ads.AdView as YandexAdView

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private fun <T : Activity> start(type: Class<T>, vararg extras: Pair<String, Any>): T {
        val intent = Intent(RuntimeEnvironment.getApplication(), type)
        // Only Int and String extras are handled; any other value fails the cast with a
        // ClassCastException.
        for ((key, value) in extras) if (value is Int) intent.putExtra(key, value) else intent.putExtra(key, value as String)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** MainActivity first, as the app starts, then each other screen. */
    private fun screens() = listOf(start(MainActivity::class.java), start(ImagesActivity::class.java, "pNum" to 1),
        start(FavActivity::class.java), start(ImgActivity::class.java, "pid" to 1, "imgId" to "c1n1"))

    private fun shown(view: View) = view.visibility == View.VISIBLE

    /** The interstitial is shown on the first back from an image, and never again until MainActivity starts anew. */
    private fun interstitialOnce() {
        // Starting MainActivity sets adsCounter to 0, as the last step checks, so the count begins
        // fresh whatever screens ran earlier in the test.
        start(MainActivity::class.java)
        start(ImgActivity::class.java, "pid" to 1, "imgId" to "c1n1").onBackPressed()
        assertEquals(1, adsCounter)
        start(ImgActivity::class.java, "pid" to 1, "imgId" to "c1n2").onBackPressed()
        assertEquals(1, adsCounter)
        start(MainActivity::class.java)
        assertEquals(0, adsCounter)
    }

    @Test
    fun regionOneShowsGoogleBanners() {
        for (screen in screens()) {
            assertEquals(1, adsRegion)
            // takeIf(::shown)!! fails with a NullPointerException when the banner is hidden;
            // loadedRequest is set only once loadAd ran.
            assertNotNull(screen.findViewById<AdView>(R.id.adView).takeIf(::shown)!!.loadedRequest)
            assertEquals(View.GONE, screen.findViewById<View>(R.id.banner_view).visibility)
        }
        interstitialOnce()
    }

    @Test
    @Config(qualifiers = "ru")
    fun regionTwoShowsYandexBanners() {
        val screens = screens()
        for (screen in screens) {
            assertEquals(2, adsRegion)
            assertEquals(View.GONE, screen.findViewById<View>(R.id.adView).visibility)
            val banner = screen.findViewById<YandexAdView>(R.id.banner_view).takeIf(::shown)!!
            // Comparing two-item lists checks the block id and the load in one assertion, with
            // both values in its message.
            assertEquals(listOf("demo-banner-yandex", true), listOf(banner.blockId, banner.loadedRequest != null))
        }
        // Only screens[1], the ImagesActivity, is expected to show the larger banner as well.
        val big = screens[1].findViewById<YandexAdView>(R.id.banner_view_big).takeIf(::shown)!!
        assertEquals(listOf("demo-banner-big-yandex", true), listOf(big.blockId, big.loadedRequest != null))
        interstitialOnce()
    }
}
