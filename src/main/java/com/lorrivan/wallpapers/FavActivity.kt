/*
 * Shows the user's favourite images as a grid inside a WebView. The page is the HTML template from
 * assets plus a pipe-separated list of image IDs kept in shared preferences. onCreate may show a
 * Google or Yandex banner, reads the template, and passes it to createFavHtml, which adds one tile
 * per stored ID and closes the document. The WebView client catches two custom URL schemes: loc
 * opens ImgActivity for an image, and delete asks for confirmation, removes the ID from the stored
 * string and rebuilds the page. createFavHtml sets pref, so it runs before any delete handler
 * writes through pref.
 */
package com.lorrivan.wallpapers

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdView
import com.lorrivan.fish.R
import com.yandex.mobile.ads.AdSize
import java.io.InputStream
import kotlinx.android.synthetic.main.activity_fav.*

class FavActivity : AppCompatActivity() {

    lateinit var mAdView : AdView
    val APP_PREFERENCES = "mysettings"
    val APP_PREFERENCES_FAV = "fav"
    lateinit var pref: SharedPreferences
    // Pipe-separated image IDs; an empty string means there are no favourites.
    var favStr = ""
    lateinit var yAdView: com.yandex.mobile.ads.AdView // Для Яндекс рекламы
    lateinit var yAdRequest: com.yandex.mobile.ads.AdRequest // Для Яндекс рекламы

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fav)

        // A banner is made visible only when adsRegion is 1 or 2; any other value leaves both
        // banner views as the layout defines them.
        if (adsRegion == 1) { // Google
            findViewById<AdView>(R.id.adView).visibility = View.VISIBLE
            mAdView = findViewById(R.id.adView)
            val adRequest = com.google.android.gms.ads.AdRequest.Builder().build()
            mAdView.loadAd(adRequest)
        }

        if (adsRegion == 2) { // Яндекс реклама
            findViewById<com.yandex.mobile.ads.AdView>(R.id.banner_view).visibility = View.VISIBLE
            yAdView = findViewById(R.id.banner_view)
            yAdView.setBlockId(getString(R.string.ya_banner)) // Задаём rId
            yAdView.setAdSize(AdSize.BANNER_320x50) // Задаём размер рекламы 320х50
            yAdRequest = com.yandex.mobile.ads.AdRequest.Builder().build() // Создаём рекламный запрос
            yAdView.loadAd(yAdRequest) // Загружаем рекламу
        }

        // If the asset cannot be read, this error heading stays, and createFavHtml still appends
        // the tiles to it.
        var htmlStr = "<h1>Error, file not read</h1>"

        //Читаем файл ---------------
        try {
            val inputStream: InputStream = assets.open("main.html")
            htmlStr = inputStream.bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            // При ошибке остаётся текст ошибки
        }
        //---------------------------

        var htmlStrPage = createFavHtml (htmlStr)

        webImg.settings.javaScriptEnabled = true
        webImg.settings.setSupportZoom(false);

        webImg.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val uri = Uri.parse(url)
                if (uri.scheme == "loc") {
                    // Переходим на полный экран
                    var opId = uri.host.toString() // Вытаскиваем ID Картинки
                    val intent = Intent(this@FavActivity, ImgActivity::class.java)
                    intent.putExtra("pid", 1)  // 1 - локальная картинка
                    intent.putExtra("imgId", opId)  // передаем ID картинки
                    intent.putExtra("itFav", 1)  // 1 - вызвана из избранного
                    startActivity(intent)
                    return true
                } else {
                    if (uri.scheme == "delete") { //Удаляем из избранного и обновляем страницу

                        val builder = AlertDialog.Builder(this@FavActivity)
                        builder
                            .setMessage(getString(R.string.msg_del))
                                .setCancelable(false)
                            .setPositiveButton(getString(android.R.string.yes),
                                DialogInterface.OnClickListener { dialog, id ->
                                    dialog.cancel()
                                    var opId = uri.host.toString()
                                    val  pipedId = "|" + opId + "|"
                                    val  replacemy = "replacemy|"
                                    // The marker puts a pipe before the first ID so that "|ID|"
                                    // can match it too. For example, deleting 3 from "3|7|" gives
                                    // "replacemy|3|7|", then "replacemy|7|", then "7|".
                                    favStr = replacemy + favStr
                                    favStr = favStr.replace(pipedId,"|")
                                    favStr = favStr.replace("replacemy|","")
                                    val editor = pref.edit()
                                    editor.putString(APP_PREFERENCES_FAV, favStr)
                                    editor.apply()
                                    // createFavHtml reads favStr back from pref, which apply has
                                    // already updated in memory, so the rebuilt page no longer
                                    // shows the deleted tile.
                                    htmlStrPage = createFavHtml (htmlStr)
                                    webImg.loadDataWithBaseURL("file:///android_asset/", htmlStrPage, "text/html", "UTF-8", null)
                                })
                            .setNegativeButton(getString(android.R.string.no),
                                DialogInterface.OnClickListener {dialog, id -> dialog.cancel()
                                })
                        val alert = builder.create()
                        alert.show()

                        return true
                    } else {
                        // Returning false lets the WebView load any other URL itself.
                        return false
                    }
                }
            }
        }
        // With this base URL, relative paths such as img/ID.jpg and empty.png resolve inside the
        // app assets.
        webImg.loadDataWithBaseURL("file:///android_asset/", htmlStrPage, "text/html", "UTF-8", null)
    }

    fun createFavHtml (html: String): String {

        var htmlStr = html
        var imgListStr = ""

        // Читаем настройки из памяти
        pref = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE)
        // If the key is missing, favStr keeps its current value.
        if (pref.contains(APP_PREFERENCES_FAV)) {
            favStr = pref.getString(APP_PREFERENCES_FAV, "").toString()
        }

        if (favStr == "") {
            htmlStr += "<div style='font-size:20px; padding:30px;' align='center'><img src='empty.png' width='200' height='150'></div>"
        } else {
            // Leading, trailing or doubled pipes produce empty pieces, and the check below skips
            // them.
            val myArrOfTags = favStr.split("|")

            for (locTag in myArrOfTags){
                if (locTag != "") {
                    // Each tile uses the same ID three times: as its loc link, as its delete link
                    // and as the img/ID.jpg background.
                    imgListStr += "<div class=\"itms-list\"><a href=\"loc://$locTag\" class=\"a-img\" style=\"background-image:url(img/$locTag.jpg);\"><a class=\"a-fav\" href=\"delete://$locTag\"></a></a></div>"
                }
            }

            var onImgHtmlPages = "<div class=\"wrp-img-list\">"
            onImgHtmlPages += imgListStr
            // A fixed-height empty block is added after the last tile, inside the wrapper.
            onImgHtmlPages +="  <div style=\"width:90%; height:110px;\"></div>  </div>"

            htmlStr += onImgHtmlPages
        }

        //Закрываем HTML
        htmlStr +="</body></html>"

        // Only the closing body and html tags are added after the list, so the template is
        // expected to leave its body open.
        return htmlStr
    }
}
