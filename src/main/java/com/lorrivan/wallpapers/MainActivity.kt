package com.lorrivan.wallpapers

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdView
import com.lorrivan.fish.R
import com.yandex.mobile.ads.AdRequest
import com.yandex.mobile.ads.AdSize
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/**
 * Top-level, so it can be reached outside this class; onCreate resets it to zero every time the
 * activity is created.
 */
var adsCounter = 0

/**
 * 1 loads the Google banner and 2 the Yandex banner; any other value loads neither.
 */
var adsRegion = 1

class MainActivity : AppCompatActivity() {


    /**
     * Assigned only when adsRegion is 1; reading it in any other case throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mAdView : AdView
    /**
     * Assigned only when adsRegion is 2, as is yAdRequest.
     */
    lateinit var yAdView : com.yandex.mobile.ads.AdView
    lateinit var yAdRequest : AdRequest

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        adsCounter = 0

        val getAdsRegion = getString(R.string.ads_region)
        // toInt throws NumberFormatException if the resource is not a whole number, which ends
        // onCreate.
        adsRegion = getAdsRegion.toInt()

        if (adsRegion == 1) {
            findViewById<AdView>(R.id.adView).visibility = View.VISIBLE
            mAdView = findViewById(R.id.adView)
            val adRequest = com.google.android.gms.ads.AdRequest.Builder().build()
            mAdView.loadAd(adRequest)
        }

        if (adsRegion == 2) {
            findViewById<com.yandex.mobile.ads.AdView>(R.id.banner_view).visibility = View.VISIBLE
            yAdView = findViewById(R.id.banner_view)
            yAdView.setBlockId(getString(R.string.ya_banner))
            yAdView.setAdSize(AdSize.BANNER_320x50)
            yAdRequest = AdRequest.Builder().build()
            yAdView.loadAd(yAdRequest)
        }

        // If the asset cannot be read, an error heading takes its place, and the menu and footer
        // still follow it.
        val html: String = try {
            assets.open("main.html")
                .bufferedReader()
                .use {
                    it.readText()
                }
        }
        catch (e: Exception)
        { "<h1>Error, file not read</h1>"
        }

        // The footer closes body and html, so the three parts form one document only if main.html
        // leaves its body open.
        var menu = "<div class=\"top-menu\"><a href=\"loc://999999\" class=\"bg-star\">" +  getString(R.string.fav_bt) + "</a></div><div class=\"empt\"></div><div class=\"main-menu\">"

        for (bt in 1..32)
        {
            menu += "<a href=\"loc://$bt\" style=\"background-image:url(c/$bt.jpg);\"><span>" + getNameCatalog(bt) + "</span></a>"
        }

        menu += "</div>"

        val footer = "<div class=\"ftr\"><a href=\"market://details?id=" + packageName + "\"  class=\"bg-star\">" +  getString(R.string.rate_app) + "</a></div></body></html>"

        val fullHTML:String = html + menu + footer
        findViewById<WebView>(R.id.webIndex).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webIndex).settings.setSupportZoom(false)

        findViewById<WebView>(R.id.webIndex).setBackgroundColor(Color.TRANSPARENT)
        // The asset base URL lets relative paths such as c/5.jpg load from the app's assets.
        findViewById<WebView>(R.id.webIndex).loadDataWithBaseURL("file:///android_asset/", fullHTML, "text/html", "UTF-8", null)


        // Runs off the main thread, so its result can arrive after the menu has shown and then
        // replace it.
        CheckAppTask(findViewById(R.id.webIndex), "https://wallpaper-check.example/service/check/check_app.php?app=" + packageName + "&lng=" + Locale.getDefault().language).execute()

        findViewById<WebView>(R.id.webIndex).webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                var linkUrl = url
                // If no app handles market links, the link is rebuilt as a Play Store web address
                // from its host and query and loaded inside this WebView.
                if (Uri.parse(linkUrl).scheme == "market") {
                    try {
                        val myAppLinkToMarket = Intent(Intent.ACTION_VIEW)
                        myAppLinkToMarket.data = Uri.parse(linkUrl)
                        (view.context as Activity).startActivity(myAppLinkToMarket)
                        return true
                    } catch (e: ActivityNotFoundException) {
                        linkUrl = "https://play.google.com/store/apps/" + Uri.parse(
                            linkUrl
                        ).host + "?" + Uri.parse(linkUrl).query
                        view.loadUrl(linkUrl)
                    }

                } else if ( Uri.parse(linkUrl).scheme == "http" || Uri.parse(linkUrl).scheme == "https") {
                    val myAppLinkToMarket = Intent(Intent.ACTION_VIEW)
                    myAppLinkToMarket.data = Uri.parse(linkUrl)
                    (view.context as Activity).startActivity(myAppLinkToMarket)
                    return true
                }
                else if ( Uri.parse(linkUrl).scheme == "loc") {
                    // num is null when the host is not a number. 999999 is the top-menu favourites
                    // link and opens FavActivity instead; the number is passed as pNum either way.
                    val num : Int? = Uri.parse(linkUrl).host.toString().toIntOrNull()
                    var intent = Intent(this@MainActivity, ImagesActivity::class.java)
                    if (num != null) if(num == 999999) intent = Intent(this@MainActivity, FavActivity::class.java)
                    intent.putExtra("pNum",num)
                    startActivity(intent)
                    return true
                }
                // Returning false lets the WebView load any other scheme itself.
                return false
            }
        }
    }

    /**
     * Looks up the string resource named ct plus the number, for example ct7 when i is 7.
     * getIdentifier returns 0 if no such resource exists, and getString then throws
     * Resources.NotFoundException.
     */
    fun getNameCatalog(i: Int): String{
        val stringIdentifier = "ct$i"

        val slRes: Int = resources.getIdentifier(stringIdentifier, "string", packageName)
        return resources.getString(slRes)
    }

    /**
     * Every failure path returns an empty string, and an empty string never shows the stop page.
     */
    class CheckAppTask (val myWebView: WebView, val pageUrl : String) : AsyncTask<Unit, Unit, String>() {
        override fun doInBackground(vararg unit: Unit?): String {
            val url: URL
            var urlConnection: HttpURLConnection? = null
            try {
                url = URL(pageUrl)
                urlConnection = url.openConnection() as HttpURLConnection
                // Only a 200 response has its body read; other codes, and errors while reading,
                // fall through to the last empty return.
                when (urlConnection.getResponseCode()) {
                    HttpURLConnection.HTTP_OK -> try {
                        return readStream(BufferedInputStream(urlConnection.getInputStream()))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    else -> {
                    }
                }
            } catch (e: IOException) {
                return ""
            } finally {
                // Runs on every path, including the early returns.
                urlConnection?.disconnect()
            }
            return ""
        }

        /**
         * forEachLine drops line breaks, so the reply becomes one string and "stop" must be the
         * whole body apart from line endings.
         */
        fun readStream(inputStream: BufferedInputStream): String {
            val reader = BufferedReader(InputStreamReader(inputStream))
            val stringBuilder = StringBuilder()
            reader.forEachLine { stringBuilder.append(it) }
            return stringBuilder.toString()
        }


        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            // When the server answers "stop", the page is replaced by the server's notice script
            if (result.toString() == "stop") {
                // Swaps check_app.php for stop_info.php in the check URL and keeps its app and
                // language parameters; the new page holds only that script.
                val stopHtml = "<!doctype html><html><body><div id='ins-my'></div><script src='"+pageUrl.replace("check_app.php", "stop_info.php")+"'></script></body></html>"
                myWebView.loadDataWithBaseURL(null, stopHtml, "text/html", "UTF-8", null)
            }
        }

    }


}
