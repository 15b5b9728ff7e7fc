/*
 * Shows the wallpapers of one category as image tiles in two WebViews and opens ImgActivity when a
 * tile is tapped. onCreate first shows and loads ad banners: one Google banner when adsRegion is
 * 1, or two Yandex banners when it is 2. It then reads the category number from the intent, finds
 * the string array named zcat plus that number, and appends one HTML tile per image name to the
 * main.html template. The first 16 names go to the first WebView and the rest to the second. Both
 * WebViews catch links with the loc scheme and send the image name and category number to
 * ImgActivity.
 */
package com.lorrivan.wallpapers

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdView
import com.lorrivan.fish.R
import com.yandex.mobile.ads.AdRequest as YandexAdRequest
import com.yandex.mobile.ads.AdSize
import com.yandex.mobile.ads.AdView as YandexAdView

class ImagesActivity : AppCompatActivity() {
    // Баннер Google.Реклама
    lateinit var mAdView: AdView
    // Баннер Yandex.Реклама
    lateinit var yAdView: YandexAdView
    // Баннер Yandex.Реклама 2
    lateinit var yAdView2: YandexAdView
    // Запросы Yandex.Реклама
    lateinit var yAdRequest: YandexAdRequest
    /**
     * These lateinit fields are set only in the adsRegion 2 branch, so reading them after any
     * other path throws.
     */
    lateinit var yAdRequest2: YandexAdRequest

 override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_images)

     // Баннер Google.Реклама
     if (adsRegion == 1) {
         // Only the branch that matches adsRegion makes its banner visible; with a value other
         // than 1 or 2 no banner is shown or loaded.
         var fl = findViewById<AdView>(R.id.adView)
         fl.visibility = View.VISIBLE
         // инициализация рекламы
         mAdView = findViewById(R.id.adView)
         val adRequest: com.google.android.gms.ads.AdRequest = com.google.android.gms.ads.AdRequest.Builder().build()
         mAdView.loadAd(adRequest)
     }

     // Баннер Yandex.Реклама
        if (adsRegion == 2) {
            val fl = findViewById<YandexAdView>(R.id.banner_view)
            fl.visibility = View.VISIBLE
            // Инициализация рекламы.
            yAdView = findViewById(R.id.banner_view)
            yAdView.setBlockId(getString(R.string.ya_banner))
            // The first Yandex banner is 320x50 and the second is 300x250; each takes its block id
            // from its own string resource.
            yAdView.setAdSize(AdSize.BANNER_320x50)
            // Создание запроса.
            yAdRequest = YandexAdRequest.Builder().build()
            yAdView.loadAd(yAdRequest)
            val fl2 = findViewById<YandexAdView>(R.id.banner_view_big)
            fl2.visibility = View.VISIBLE
            // Инициализация рекламы.
            yAdView2 = findViewById(R.id.banner_view_big)
            yAdView2.setBlockId(getString(R.string.ya_banner_big))
            yAdView2.setAdSize(AdSize.BANNER_300x250)
            // Создание запроса.
            yAdRequest2 = YandexAdRequest.Builder().build()
            yAdView2.loadAd(yAdRequest2)
        }

        // Получение идентификатора категории
        val pnum = intent.getIntExtra("pNum", 0)
        // Получение массива с названиями картинок из ресурсов
        val zcatName = "zcat$pnum"
        // With no extra, pnum is 0 and the name is "zcat0". getIdentifier returns 0 when no array
        // has that name, and getStringArray then throws Resources.NotFoundException, so every
        // category number passed in needs a matching array resource.
        val imgListId = resources.getIdentifier(zcatName, "array", packageName)
        val arrImgList = resources.getStringArray(imgListId)
        // Получение файла шаблона из папки asset
        var html = try {
            // use closes the stream after reading. On any failure the template becomes a short
            // error heading, and the tiles are still appended after it.
            assets.open("main.html").bufferedReader().use{
                it.readText()
            }
        } catch (e: Exception) {
            // Файл шаблона не прочитан
            "<h1>Error, file not read</h1>"
        }
        // Подготовка к формированию списка картинок
        var i = 0
        var str1 = ""
        var str2 = ""
        var imgElement = ""
        // Формирование списка из 16 и остальных картинок
        for (imgName in arrImgList){
            // Example: with 20 names, indexes 0 to 15 go to str1 and 16 to 19 go to str2. With 16
            // or fewer names, str2 stays empty and the second WebView shows only the template and
            // an empty wrapper.
            if (i < 16) {
                imgElement = "<div class=\"itms-list\"><a href=\"loc://$imgName\" class=\"a-img\" style=\"background-image:url(img/$imgName.jpg);\"></a></div>"
                str1 += imgElement
            } else {
                imgElement = "<div class=\"itms-list\"><a href=\"loc://$imgName\" class=\"a-img\" style=\"background-image:url(img/$imgName.jpg);\"></a></div>"
                str2 += imgElement
            }
            i++
        }
        // Добавление списка картинок в шаблон html
        val allList1 = "$html<div class=\"wrp-img-list2\">$str1</div></body></html>"
        val allList2 = "$html<div class=\"wrp-img-list\">$str2</div></body></html>"

        // WebView 1 настройки
        // Разрешение на использование javascript в view
        findViewById<WebView>(R.id.webImg).settings.javaScriptEnabled = true
        // Запрет на zoom в view
        findViewById<WebView>(R.id.webImg).settings.setSupportZoom(false)
        // Прозрачность фона
        findViewById<WebView>(R.id.webImg).setBackgroundColor(Color.TRANSPARENT)
        // Запуск кода обработки клика по картинке
        findViewById<WebView>(R.id.webImg).webViewClient = object : WebViewClient(){
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Returning true keeps the WebView from following loc links; any other URL returns
                // false and loads inside the WebView as usual.
                return if (Uri.parse(url).scheme == "loc") {
                    val idImg = Uri.parse(url).host.toString()
                    val newAct = Intent(this@ImagesActivity, ImgActivity::class.java)
                    newAct.putExtra("pid", pnum)
                    newAct.putExtra("imgId", idImg)
                    
                    startActivity(newAct)
                    true
                } else false
            }
        }
        // Загрузка списка оборов в view
        findViewById<WebView>(R.id.webImg).loadDataWithBaseURL("file:///android_asset/", allList1, "text/html", "UTF-8", null)
        // WebView 2 настройки
        // Разрешение на использование javascript в view
        findViewById<WebView>(R.id.webImg2).settings.javaScriptEnabled = true
        // Запрет на zoom в view
        findViewById<WebView>(R.id.webImg2).settings.setSupportZoom(false)
        // Прозрачность фона
        findViewById<WebView>(R.id.webImg2).setBackgroundColor(Color.TRANSPARENT)
        // Запуск кода обработки клика по картинке
        findViewById<WebView>(R.id.webImg2).webViewClient = object : WebViewClient(){
            // This handler matches the first one, so a tap in either list opens ImgActivity with
            // the same extras.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return if (Uri.parse(url).scheme == "loc") {
                    val idImg = Uri.parse(url).host.toString()
                    val newActivity = Intent(this@ImagesActivity, ImgActivity::class.java)
                    newActivity.putExtra("pid", pnum)
                    newActivity.putExtra("imgId", idImg)
                    startActivity(newActivity)
                    true
                } else false
            }
        }
        // Загрузка списка оборов в view
        findViewById<WebView>(R.id.webImg2).loadDataWithBaseURL("file:///android_asset/", allList2, "text/html", "UTF-8", null)
    }
}
