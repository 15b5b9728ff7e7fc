package com.lorrivan.wallpapers

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import org.robolectric.Shadows.shadowOf

fun Activity.web(id: Int): WebView = findViewById(id)

/**
 * This is the last HTML given to loadDataWithBaseURL. It throws if nothing was loaded.
 */
fun WebView.page(): String = shadowOf(this).lastLoadDataWithBaseURL.data

/** Taps a link of the page as the WebView would: through its client. */
fun WebView.tap(url: String): Boolean = shadowOf(this).webViewClient.shouldOverrideUrlLoading(this, url)

/** Runs the main looper until the condition holds, for work that other threads finish. */
fun waitFor(condition: () -> Boolean) {
    // Fails after 10 seconds. The sleep lets other threads work between idles.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
