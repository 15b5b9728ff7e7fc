/*
 * Shows one wallpaper in a WebView. It downloads the image with Glide, saves it as a JPEG in the
 * cache directory, and then rebuilds the page around that saved file with a menu overlay. Menu
 * links use the loc scheme, and the WebView client routes them to set the wallpaper, add a
 * favourite or share. onCreate must read the HTML template into pageHtml before loadImages runs,
 * because every page built afterwards starts from it. Sharing and setting the wallpaper read
 * fpShare, which write sets; the menu that triggers them only appears in the page write builds.
 */
package com.lorrivan.wallpapers

import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.lorrivan.fish.R
import com.yandex.mobile.ads.AdSize
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Holds the current image id, the neighbour ids for next and previous, and the cached file path as
 * mutable fields that every image load replaces.
 */
class ImgActivity : AppCompatActivity() {

    private lateinit var mInterstitialAd: InterstitialAd
    private lateinit var yInterstitialAd: com.yandex.mobile.ads.InterstitialAd

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_img)
        // adsRegion chooses between the two ad SDKs. The interstitial is created only while
        // adsCounter is 0, which is also the only case in which showMyAds touches it.
        if(adsRegion==1) {
            findViewById<AdView>(R.id.adView).visibility = View.VISIBLE
            mAdView = findViewById(R.id.adView)
            val adRequest = com.google.android.gms.ads.AdRequest.Builder().build()
            mAdView.loadAd(adRequest)
            if(adsCounter==0) {
                MobileAds.initialize(this, getString(R.string.ads_id))
                mInterstitialAd = InterstitialAd(this)
                mInterstitialAd.adUnitId = getString(R.string.ads_interstitial)
                mInterstitialAd.loadAd(com.google.android.gms.ads.AdRequest.Builder().build())
            }
        }

        if(adsRegion==2) {
            findViewById<com.yandex.mobile.ads.AdView>(R.id.banner_view).visibility = View.VISIBLE
            yAdView = findViewById(R.id.banner_view)
            yAdView.setBlockId(getString(R.string.ya_banner))
            yAdView.setAdSize(AdSize.BANNER_320x50)
            yAdRequest = com.yandex.mobile.ads.AdRequest.Builder().build()
            yAdView.loadAd(yAdRequest)
            if(adsCounter==0) {
                yInterstitialAd = com.yandex.mobile.ads.InterstitialAd(this)
                yInterstitialAd.setBlockId(getString(R.string.ya_interstitial))
                yInterstitialAd.loadAd(com.yandex.mobile.ads.AdRequest.Builder().build())
            }
        }

        // The caller passes itFav, pid and imgId; the double-bang makes a missing imgId extra
        // throw at startup.
        val it = intent
        itFav = it.getIntExtra("itFav", 0)
        pid = it.getIntExtra("pid", 0)
        imgId = it.getStringExtra("imgId")!!.toString()
		
		// If the asset cannot be read, every page built later starts from this error heading.
		try {
			pageHtml = assets.open("img.html").bufferedReader().use {
                it.readText()
            }
        }catch (e: Exception){
			pageHtml = "<h1>Error, file not read</h1>"
        }
        
		val mySettings = findViewById<WebView>(R.id.webImg).settings
        mySettings.javaScriptEnabled = true
        mySettings.setSupportZoom(false);
        findViewById<WebView>(R.id.webImg).setBackgroundColor(Color.TRANSPARENT)
        findViewById<WebView>(R.id.webImg).webViewClient = object : WebViewClient() {
            // Returning true keeps the WebView from navigating to the loc link. Any other scheme
            // returns false, so the WebView loads it itself.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // menu links use loc://<action>: 2 = set wallpaper, 3 = favourite, 4 = share
                val uri = Uri.parse(url)
                if (uri.scheme == "loc") {
                    val id = uri.host.toString().toIntOrNull()
                    if (id != null && id == 2) SetMyWallpapers()
                    if (id != null && id == 3) addToFav()
                    if (id != null && id == 4) shareImg()
                    return true
                }
                return false
            }
        }

        // The first image comes from the intent. The arrows reuse the ids that navImages computed
        // for the current image.
        loadImages(imgId)
        findViewById<ImageButton>(R.id.imgNext).setOnClickListener { loadImages(navIdNext) }
        findViewById<ImageButton>(R.id.imgBack).setOnClickListener { loadImages(navIdPrev) }
    }

    /**
     * Shows a loaded interstitial only while adsCounter is 0. Setting it to 1 afterwards stops
     * further interstitials; one that has not finished loading is skipped without retry.
     */
    fun showMyAds(){
        if(adsCounter==0) {
            if (adsRegion == 1) {
                if (mInterstitialAd.isLoaded) {
                    mInterstitialAd.show()
                    adsCounter = 1
                }
            }
            if (adsRegion == 2) {
                if (yInterstitialAd.isLoaded) {
                    yInterstitialAd.show()
                    adsCounter = 1
                }
            }
        }
    }

    /**
     * The ad is shown before the activity finishes.
     */
    override fun onBackPressed() {
        showMyAds()
        super.onBackPressed()
    }

    lateinit var mAdView : AdView
    private var imgId = ""
    private var imgUrl = ""
    private var pid = 0
    private var fpName = "share.jpg"
    private var itFav = 0
    private var pageHtml = ""
    private var fpShare = ""

    private var navIdNext = ""
    private var navIdPrev = ""
    /**
     * Finds imgId in the category array named zcat plus pid and stores its neighbours. For
     * example, with the array [a, b, c] and imgId b, prevId is a and nextId is c. With imgId a,
     * prevId stays empty and the back arrow is hidden. If the id is not in the array, both arrows
     * are hidden; with duplicates, the last match wins.
     */
    fun navImages(){
        val arrayName = "zcat"+pid
        val arrayId: Int = resources.getIdentifier(arrayName, "array", packageName)
        val catImages: Array<out String> = resources.getStringArray(arrayId)
        var nextId = ""
        var prevId = ""
        var neighbour = 0
        var index = 0
        var lastIndex = catImages.size - 1
        for (i in catImages){
            if(imgId==i){
                neighbour = index - 1
                if(index!=0) {
                    prevId = catImages[neighbour]
                }
                neighbour = index + 1
                if(lastIndex!=index) {
                    nextId = catImages[neighbour]
                }
            }
            index++
        }
        // An empty neighbour id hides the arrow and also makes loadImages return at once if it is
        // somehow clicked.
        if(prevId==""){
            findViewById<ImageButton>(R.id.imgBack).visibility = View.INVISIBLE
            navIdPrev = ""
        }else{
            findViewById<ImageButton>(R.id.imgBack).visibility = View.VISIBLE
            navIdPrev = prevId
        }
        if(nextId==""){
            findViewById<ImageButton>(R.id.imgNext).visibility = View.INVISIBLE
            navIdNext = ""
        }else{
            findViewById<ImageButton>(R.id.imgNext).visibility = View.VISIBLE
            navIdNext = nextId
        }
     }

    lateinit var yAdRequest: com.yandex.mobile.ads.AdRequest
    lateinit var yAdView: com.yandex.mobile.ads.AdView
    /**
     * An empty id is ignored, which is how a missing neighbour becomes a no-op.
     */
    fun loadImages(im: String){
        if(im == "") return
        // Shows the bare template right away, so the previous image disappears while the new one
        // downloads.
        val htmlContent = "$pageHtml</body></html>"
        findViewById<WebView>(R.id.webImg).loadDataWithBaseURL("file:///android_asset/", htmlContent, "text/html", "UTF-8", null);
        imgId = im
        val cachePath: String = cacheDir.toString()
        val s = "share.jpg"
        fpName = s
        imgUrl = "$cachePath/$fpName"
        // Favourites have no ordered category to step through, so both arrows are hidden for them.
        if(itFav==0){
            navImages()
        }else{
            findViewById<ImageButton>(R.id.imgBack).visibility = View.INVISIBLE
            findViewById<ImageButton>(R.id.imgNext).visibility = View.INVISIBLE
        }
        // Each id maps to one remote JPEG named after it.
        val url = "http://img-host.example/wallpapers/img/${im}.jpg"
        Glide.with(this)
            .asBitmap()
            .load(url)
            .into(object : CustomTarget<Bitmap>(){
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    // An earlier image that arrives after a later tap is dropped.
                    if (im == imgId) write(resource)
                }

                override fun onLoadCleared(placeholder: Drawable?) {

                }

            })
    }

    /**
     * Every image overwrites the same cache file. Because of that, share and set-wallpaper always
     * act on the image written last.
     */
    fun write(bitmap: Bitmap){
        fpShare = cacheDir.toString()+"/"+fpName
        try {
            FileOutputStream(fpShare).use { fos ->
                // compress returns false when the stream fails, e.g. on a full storage
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) throw IOException("not saved")
                fos.flush()
            }
            // The query value is drawn from 0 to 99999999.
            val randomQuery = (0..99999999).random().toString()
            // random query so the page does not reuse a cached copy of the same file
            val imgSrc = fpShare + "?r=" + randomQuery
            // The image is a CSS background of a div. The menu links built below are loc URLs that
            // the WebView client intercepts.
            var htmlContent = "$pageHtml<div class=\"insimg\" style=\"background-image:url("+imgSrc+");\"></div>"
            htmlContent+=("<div id=\"for-hide\" onClick=\"hidemenu();\"></div>\n"+
                "<div id=\"top-bt\" onClick=\"showmenu();\"></div>\n"+
                "<div id=\"img-menu\">\n" +
                "<a href=\"#\" class=\"ico-0\" onClick=\"hidemenu();\">"+getString(R.string.menu_hide)+"</a>\n" +
                "<a href=\"loc://2\" class=\"ico-2\" onClick=\"hidemenu();\">"+getString(R.string.menu_set)+"</a>\n" +
                "<a href=\"loc://3\" class=\"ico-3\" onClick=\"hidemenu();\">"+getString(R.string.menu_fav)+"</a>\n" +
                "<a href=\"loc://4\" class=\"ico-4\" onClick=\"hidemenu();\">"+getString(R.string.menu_share)+"</a>\n" +
                "</div></body></html>")
            findViewById<WebView>(R.id.webImg).loadDataWithBaseURL("file:///android_asset/", htmlContent, "text/html", "UTF-8", null)
        } catch (e: IOException) {
            e.printStackTrace()
            Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Favourites are kept as one string of ids, each followed by a pipe. Re-adding an id moves it
     * to the front. For example, "x|y|z|" with imgId y becomes "replacemy|x|y|z|", then
     * "replacemy|x|z|", then "x|z|", and finally "y|x|z|".
     */
    fun addToFav(){
        val sharedpreferences = getSharedPreferences("mysettings", Context.MODE_PRIVATE)
        var fav = ""
        if(sharedpreferences.contains("fav")){
            fav = sharedpreferences.getString("fav", "").toString()
        }
        var entry: String = imgId+"|"
        val fl = fav
        val pipedEntry = "|$entry"
        // drop an earlier entry of this id, then put it first
        if(fl!="") {
            // The marker prefix gives the first entry a leading pipe, so it can match pipedEntry
            // like the others. It is stripped again right after.
            fav = "replacemy|$fl"
            fav = fav.replace(pipedEntry, "|")
            fav = fav.replace("replacemy|", "")
        }
        // On an empty list the result is just the entry, for example "y|".
        fav = entry + fav
        val editor = sharedpreferences.edit()
        editor.putString("fav", fav)
        editor.apply()
        val toast = Toast.makeText(applicationContext, getString(R.string.msg_add_fav), Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0)
        toast.show()
    }

    fun shareImg(){
        val file = File(fpShare)
        // The content URI is issued under the authority built from the package name plus
        // ".provider", so the receiving app can read the cached file.
        val fileURI = FileProvider.getUriForFile(this, this.getPackageName() + ".provider", file)
        val shareIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_STREAM, fileURI)
            type = "image/*"
        }
        startActivity(Intent.createChooser(shareIntent, null))
    }

    /**
     * Decodes the cached JPEG and hands it to WallpaperManager. The display's pixel size is then
     * passed along as the desired wallpaper dimensions.
     */
    fun SetMyWallpapers(){
        val bitmap =
            BitmapFactory.decodeFile(fpShare)
        //get Display
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height: Int = displayMetrics.heightPixels
        val width: Int = displayMetrics.widthPixels
        val manager = WallpaperManager.getInstance(this)
        try {
            manager.setBitmap(bitmap)
            manager.suggestDesiredDimensions(width, height)
            Toast.makeText(this, getString(R.string.wallpapers_set), Toast.LENGTH_SHORT).show()
        } catch (e: IOException) {
            e.printStackTrace()
            Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show()
        }
    }
}
