/*
 * Shows one recipe screen. It picks a light or dark theme from a stored choice or the system night
 * mode, then shows a cached response for the intent's url at once when DatabaseHandler holds one,
 * and also starts a network load. jsonProcess copies the JSON into the recipe string fields and
 * showResult binds those fields to the views and sets the click handlers, so jsonProcess must run
 * before showResult. Favourites, reports and photo uploads build server URLs that requestServer or
 * uploadImageInfoToServer send on an IO coroutine and report back on the main thread. Users whose
 * stored premium flag is 0 also get two native ads.
 */
package com.melvonex.breakfastrecipes

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.MediaStore
import android.provider.Settings
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference

import java.io.ByteArrayOutputStream
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import me.gujun.android.taggroup.TagGroup

import org.json.JSONArray
import org.json.JSONObject

/**
 * The recipe fields below are lateinit strings that only jsonProcess assigns, so showResult and
 * favoriteclick need a parse that reached at least one data row; reading an unset field throws
 * UninitializedPropertyAccessException.
 */
class DetailActivity : AppCompatActivity() {
    lateinit var prefs: SharedPreferences
    /**
     * 1 means the dark style was applied in onCreate and 0 means the light style; it is decided
     * before setContentView and not changed afterwards.
     */
    var themeflag = 0
    /**
     * Read once in onCreate. The value 0 loads the two native ads and sends the print button to
     * PurchaseActivity; any other value skips the ads and allows printing.
     */
    var premiumuser = 0
    /**
     * Stored here, but the ad branch in onCreate reads "termsaccept" from prefs again instead of
     * using this field.
     */
    var termsaccept = 0
    lateinit var progressBar: LinearProgressIndicator
    lateinit var db: DatabaseHandler
    lateinit var parentLayout: View
    lateinit var toolbar: Toolbar
    lateinit var appBar: AppBarLayout
    lateinit var detailcontentRelativelayout: RelativeLayout
    lateinit var recipeImageview: ImageView
    lateinit var recipenameTextview: TextView
    lateinit var favoriteImageview: ImageView
    lateinit var durationTextview: TextView
    lateinit var sertext: TextView
    lateinit var calorytext: TextView
    lateinit var nutrifactsLinearlayout: LinearLayout
    lateinit var sharerecipeLinearlayout: LinearLayout
    lateinit var unitchartLinearlayout: LinearLayout
    lateinit var printLinearlayout: LinearLayout
    lateinit var tag_group: TagGroup
    lateinit var ingredientlist: RecyclerView
    lateinit var ingredientcount: TextView
    lateinit var directioncount: TextView
    lateinit var directionsTextview: TextView
    lateinit var autherimage: ImageView
    lateinit var authernametext: TextView
    lateinit var writereview: TextView
    lateinit var reportproblemText: TextView
    lateinit var uploadimage: Button
    lateinit var imagelist: RecyclerView
    /**
     * Only ever set to null here, when the print page finishes loading.
     */
    private var mWebView: WebView? = null
    /**
     * The same list instance is cleared and refilled by jsonProcess and handed to
     * RecyclerDetailPhotosAdapter in showResult.
     */
    var itemPhotoDataList = ArrayList<ItemPhotoData>()
    /**
     * These four come from intent extras through string templates, so an absent extra becomes the
     * literal text "null" rather than a Kotlin null.
     */
    private lateinit var urlString: String
    private lateinit var pageTitle: String
    private lateinit var id: String
    private lateinit var lang: String
    private lateinit var recipename: String
    private lateinit var imageurl: String
    private lateinit var favoritecount: String
    private lateinit var duration: String
    private lateinit var ingredients: String
    private lateinit var directions: String
    private lateinit var servings: String
    private lateinit var calories: String
    private lateinit var nutritionalfacts: String
    private lateinit var tags: String
    private lateinit var auther: String
    /**
     * Request code passed to PermissionUtils.requestPermission; GALLERY_IMAGE_REQUEST is the code
     * that onActivityResult matches for the picked image.
     */
    val CAMERA_PERMISSIONS_REQUEST = 2
    /**
     * Assigned only in onActivityResult from the picker's returned data.
     */
    lateinit var selectedFileUri: Uri
    private val GALLERY_IMAGE_REQUEST = 1


    /**
     * Theme resolution has to finish before setContentView, because setTheme does not restyle
     * views that are already inflated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        prefs = getSharedPreferences("pref", MODE_PRIVATE)
        // "theme_selection" 0 follows the system, 1 forces light and 2 forces dark; any other
        // value writes nothing and leaves themeflag at 0, so the light style is used.
        val previousthem = prefs.getInt("theme_selection", 0)
        premiumuser = prefs.getInt("premiumuser", 0)
        termsaccept = prefs.getInt("termsaccept", 0)
        // One editor serves every branch below. Each branch stores the resolved style id under
        // "theme" and uses commit, which writes synchronously before setTheme runs.
        var editor: SharedPreferences.Editor = getSharedPreferences("pref", MODE_PRIVATE).edit()
        when (previousthem) {
            0 -> {
                // Masking keeps only the night bits of uiMode, so the comparison below ignores the
                // other configuration flags packed into the same int.
                val currentNightMode =
                    resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                when (currentNightMode) {
                    Configuration.UI_MODE_NIGHT_YES-> {
                        // Night mode is active, we're using dark theme
                        editor.putInt("theme", R.style.DarkTheme)
                        editor.commit()
                        themeflag = 1
                    }
                    Configuration.UI_MODE_NIGHT_NO-> {
                        // Night mode is not active, we're using the light theme
                        editor.putInt("theme", R.style.AppTheme)
                        editor.commit()
                        themeflag = 0
                    }
                    Configuration.UI_MODE_NIGHT_UNDEFINED-> {
                        // We don't know what mode we're in, assume light
                        editor.putInt("theme", R.style.AppTheme)
                        editor.commit()
                        themeflag = 0
                    }
                }
            }
            1 -> {
                editor.putInt("theme", R.style.AppTheme)
                editor.commit()
                themeflag = 0
            }
            2 -> {
                editor.putInt("theme", R.style.DarkTheme)
                editor.commit()
                themeflag = 1
            }
        }
        // Only themeflag decides the style here; the value just saved under "theme" is not read
        // back.
        if(themeflag==1) {
            setTheme(R.style.DarkTheme)
        } else {
            setTheme(R.style.AppTheme)
        }

        setContentView(R.layout.activity_detail)

        // The root content view is used as the anchor for the favourite snackbars.
        this.parentLayout = findViewById(android.R.id.content)
        db = DatabaseHandler(this)
        appBar = findViewById(R.id.appBar)
        toolbar = findViewById(R.id.toolbar)
        progressBar = findViewById(R.id.progressBar)
        detailcontentRelativelayout = findViewById(R.id.detailcontentRelativelayout)
        recipeImageview = findViewById(R.id.recipeImageview)
        recipenameTextview = findViewById(R.id.recipenameTextview)
        durationTextview = findViewById(R.id.durationTextview)
        nutrifactsLinearlayout = findViewById(R.id.nutrifactsLinearlayout)
        calorytext = findViewById(R.id.calorytext)
        sertext = findViewById(R.id.sertext)
        sharerecipeLinearlayout = findViewById(R.id.sharerecipeLinearlayout)
        unitchartLinearlayout = findViewById(R.id.unitchartLinearlayout)
        printLinearlayout = findViewById(R.id.printLinearlayout)
        ingredientcount = findViewById(R.id.ingredientcount)
        ingredientlist = findViewById(R.id.ingredientlist)
        directioncount = findViewById(R.id.directioncount)
        directionsTextview = findViewById(R.id.directionsTextview)
        authernametext = findViewById(R.id.authernametext)
        autherimage = findViewById(R.id.autherimage)
        uploadimage = findViewById(R.id.uploadimage)
        imagelist = findViewById(R.id.imagelist)
        writereview = findViewById(R.id.writereview)
        reportproblemText = findViewById(R.id.reportproblemText)
        favoriteImageview = findViewById(R.id.favoriteImageview)
        tag_group = findViewById(R.id.tag_group)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true) //back button

        // The recipe body stays hidden until showResult has checked the block lists, so blocked
        // content is never drawn first.
        detailcontentRelativelayout.visibility = View.GONE

        urlString = "${intent.getStringExtra("url")}"
        pageTitle = "${intent.getStringExtra("pageTitle")}"
        id = "${intent.getStringExtra("id")}"
        lang = "${intent.getStringExtra("lang")}"
        // The intent title is shown at once; showResult may later replace it with the recipe name.
        toolbar.title = pageTitle
        // If a cached response exists for this exact url, it is parsed and shown right away and
        // the progress bar stays hidden; otherwise the bar shows until the server load finishes.
        val dataCount = db.responseCountOfflinestore(urlString)
        if(dataCount>0){
            progressBar.visibility = View.GONE
            val data = db.getResponseOfflinestore(urlString)
            jsonProcess(data)
            showResult()
        } else {
            progressBar.visibility = View.VISIBLE
        }
        // This runs even when cached data was just shown.
        loadFromServer(urlString)

        // AdMob native ads
        val containerAdcontentDetailscreen = findViewById<FrameLayout>(R.id.ad_frame)
        val containerAdcontentDetailscreen2 = findViewById<FrameLayout>(R.id.ad_frame2)
        // Both frames start hidden and each becomes visible only inside its own forNativeAd
        // callback, so a failed or skipped ad leaves no empty space.
        containerAdcontentDetailscreen.visibility = View.GONE
        containerAdcontentDetailscreen2.visibility = View.GONE
        // Both builders use the same ad unit id but fill different frames, giving two independent
        // ad requests.
        if(premiumuser == 0) {
            val builder1 = AdLoader.Builder(
                this,
                getString(R.string.native_ad_unit_content)
            ).forNativeAd { nativeAd -> // Show the ad.
                containerAdcontentDetailscreen.visibility = View.VISIBLE
                // Inflating with a null parent gives a detached view that is filled first and only
                // then attached to the frame.
                val adView = layoutInflater.inflate(R.layout.nativead_detail, null) as NativeAdView
                populateNativeAdView(nativeAd, adView)
                // Clearing the frame first means a second ad delivered to the same loader replaces
                // the old view instead of stacking under it.
                containerAdcontentDetailscreen.removeAllViews()
                containerAdcontentDetailscreen.addView(adView)
            }
            val builder2 = AdLoader.Builder(
                this,
                getString(R.string.native_ad_unit_content)
            ).forNativeAd { nativeAd -> // Show the ad.
                containerAdcontentDetailscreen2.visibility = View.VISIBLE
                val adView = layoutInflater.inflate(R.layout.nativead_detail, null) as NativeAdView
                populateNativeAdView(nativeAd, adView)
                containerAdcontentDetailscreen2.removeAllViews()
                containerAdcontentDetailscreen2.addView(adView)
            }
            // A stored value of 2 adds the AdMob "npa" extra, which asks for non-personalized ads;
            // one bundle is shared by both requests.
            if(prefs.getInt("termsaccept", 0)==2){
                val extras1= Bundle()
                extras1.putString("npa","1")
                val adLoader1 = builder1.build()
                adLoader1.loadAd(AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras1).build())
                val adLoader2 = builder2.build()
                adLoader2.loadAd(AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras1).build())
            } else {
                val adLoader1 = builder1.build()
                adLoader1.loadAd(AdRequest.Builder().build())
                val adLoader2 = builder2.build()
                adLoader2.loadAd(AdRequest.Builder().build())
            }
        }

        // Firebase analytics
        try {
            // Obtain the FirebaseAnalytics instance.
            val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
            // Any exception in the analytics setup is caught and dropped, so screen setup goes on
            // either way.
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "DetailActivity")
            mFirebaseAnalytics.logEvent(getString(R.string.appname)+"_Detail_Activity", bundle)
        } catch (e: Exception) {
        }
    }

    /**
     * The three view ids must exist in the nativead_detail layout, since the headline and
     * call-to-action views are cast to TextView and Button without checks.
     */
    private fun populateNativeAdView(nativeContentAd: NativeAd, adView: NativeAdView) {
        adView.headlineView = adView.findViewById(R.id.contentad_headline)
        adView.mediaView = adView.findViewById(R.id.contentad_image)
        adView.callToActionView = adView.findViewById(R.id.contentad_call_to_action)

        // Some assets are guaranteed to be in every NativeAd.
        (adView.headlineView as TextView).text = nativeContentAd.headline
        // Media content can be null, in which case the media view is left empty.
        val mediaContent: MediaContent? = nativeContentAd.mediaContent
        if (mediaContent != null) {
            adView.mediaView?.setMediaContent(mediaContent)
        }

        // These assets aren't guaranteed to be in every NativeAd, so it's important to
        // check before trying to display them.
        if (nativeContentAd.callToAction == null) {
            // INVISIBLE rather than GONE keeps the button's space, so the ad layout does not shift
            // between ads with and without a call to action.
            adView.callToActionView?.visibility = View.INVISIBLE
        } else {
            adView.callToActionView?.visibility = View.VISIBLE
            (adView.callToActionView as Button).text = nativeContentAd.callToAction
        }

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(nativeContentAd)
    }

    /**
     * A malformed URL becomes null instead of throwing, and that null is passed on to
     * loadFromServerResult. The IO Deferred is handed to loadFromServerUi on the main thread; both
     * coroutines belong to lifecycleScope and are cancelled when the activity is destroyed.
     */
    fun loadFromServer(urlarg: String) {
        val url = try {  URL(urlarg) } catch (e: MalformedURLException) { null }

        // Started as async so its result can be awaited from the main-thread coroutine launched
        // next.
        val loadFromServerResult = lifecycleScope.async(Dispatchers.IO){loadFromServerResult(url)}
        lifecycleScope.launch(Dispatchers.Main){ loadFromServerUi(loadFromServerResult,this@DetailActivity,urlarg,url)}
    }

    /**
     * Expects a JSON object holding "data" and "photosdata" arrays of objects with string values.
     * Each data row overwrites every field, so the last row read wins. Any missing key or
     * non-string value throws, and the empty catch leaves the fields as far as they got.
     */
    fun jsonProcess(data: String) {
        try {
            val jsonResponse = JSONObject(data)
            // With 3 rows in "data", the loop below reads rows 0 and 1 and the fields end up
            // holding row 1.
            val dataArray : JSONArray = jsonResponse.get("data") as JSONArray
            val photosArray : JSONArray = jsonResponse.get("photosdata") as JSONArray
            // the last entry of each array is not read
            for (i in 0 until dataArray.length() - 1) {
                val row = dataArray.get(i) as JSONObject
                favoritecount = row.get("fav") as String
                recipename = row.get("name") as String
                imageurl = row.get("imageurl") as String
                directions = row.get("description") as String
                ingredients = row.get("ingradiants") as String
                duration = row.get("tduration") as String
                servings = row.get("servings") as String
                calories = row.get("calories") as String
                nutritionalfacts = row.get("nutritionalfacts") as String
                tags = row.get("categories") as String
                auther = row.get("auther") as String
            }
            // Swaps the size tokens in the image URL for larger ones in both query and path
            // styles, for example "?width=266&height=182" becomes "?width=615&height=460" and
            // "w_266,h_182" becomes "w_615,h_460".
            imageurl = imageurl.replace("width=266", "width=615")
            imageurl = imageurl.replace("height=182", "height=460")
            imageurl = imageurl.replace("w_266", "w_615")
            imageurl = imageurl.replace("h_182", "h_460")
            // Clearing first keeps a second parse of the same screen, cached and then from the
            // server, from appending duplicate photos.
            itemPhotoDataList.clear()
            for(i in 0 until photosArray.length()-1) {
                val row = photosArray.get(i) as JSONObject
                val photourl = row.get("imageurl") as String
                // Each photo keeps its uploader's name beside its URL for the photos adapter.
                val photoimageuser = row.get("username") as String
                itemPhotoDataList.add(ItemPhotoData(photourl, photoimageuser))
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Each call binds every view again and replaces the listeners and adapters, so it can run
     * after the cached parse and again after a server parse. The string fields must already be
     * set.
     */
    fun showResult() {
        // recipe image
        Glide.with(this).load(imageurl)
            .centerCrop()
            .into(recipeImageview)
        // Tapping the header opens the same enlarged URL in a preview dialog.
        recipeImageview.setOnClickListener {
            photoPreviewDialog(imageurl)
        }

        //remove some unwanted symbols from json result text
        val htmlContentCleaner = HtmlContentCleaner()

        // recipe name
        val displayrecipename = htmlContentCleaner.htmlcontentclearer(recipename)
        recipenameTextview.text = displayrecipename
        // An empty title, or the "null" text from a missing extra, is replaced by the cleaned
        // recipe name; any other title from the intent is kept.
        if(!pageTitle.equals("")){
            if(pageTitle.equals("null")){
                toolbar.title = displayrecipename
            }
        } else {
            toolbar.title = displayrecipename
        }

        // duration
        val displayduration = htmlContentCleaner.htmlcontentclearer(duration)
        durationTextview.text = displayduration
        // servings
        val displayservings = htmlContentCleaner.htmlcontentclearer(servings)
        sertext.text = displayservings
        // calories
        val displaycalories = htmlContentCleaner.htmlcontentclearer(calories)
        calorytext.text = displaycalories

        // directions
        var directionsText = htmlContentCleaner.htmlcontentclearer(directions)
        // skip the first 5 characters
        directionsText = directionsText.substring(5)
        // Text without any break gets one appended so that the split always produces a trailing
        // entry that the blank check can drop, e.g. "Mix well" becomes ["Mix well", ""] and then
        // ["Mix well"].
        if(!directionsText.contains("<br>")){
            directionsText = "$directionsText<br>"
        }
        // The step list is split from the text before the break tags are turned into newlines, so
        // the step count follows the raw "<br>" separators.
        var directionsDataList = directionsText.split("<br>") as ArrayList<String>
        // removing empty line at bottom of list
        if(directionsDataList[directionsDataList.size-1].isBlank()){
            directionsDataList.removeAt(directionsDataList.size-1)
        }
        directionsText = directionsText.replace(".r<br> ".toRegex(), ".\n\n")
        // The spaced form is replaced before the bare "<br>" so its trailing space is consumed,
        // e.g. "Boil<br> Serve" becomes "Boil\n\nServe".
        directionsText = directionsText.replace("<br> ", "\n\n")
        directionsText = directionsText.replace("<br>", "\n\n")
        directionsText = directionsText.replace("<br >", "\n\n")
        directionsText = directionsText.replace("<BR>", "\n\n")
        directionsText = directionsText.replace("<BR >", "\n\n")
        directionsTextview.text = directionsText

        // auther
        val displayauther = htmlContentCleaner.htmlcontentclearer(auther)
        authernametext.text = displayauther

        // block the content which is blocked by user
        val blockedlistrecipes = prefs.getString("blockedListRecipe", "")
        val blockedlistauthors = prefs.getString("blockedListAuthor", "")!!
        var publishFlag = 0
        if(blockedlistauthors.contains("|$displayauther|")){
            publishFlag = 1
        } else if (blockedlistrecipes!!.contains(",$id,")) {
            publishFlag = 1
        }
        // A blocked recipe shows a toast, opens HomeActivity and finishes every activity in this
        // task; the bindings below still run until showResult returns.
        if(publishFlag == 0) {
            detailcontentRelativelayout.visibility = View.VISIBLE
        } else {
            Toast.makeText(this, getString(R.string.blocked_content), Toast.LENGTH_SHORT).show()
            val intent = Intent(this, HomeActivity::class.java)
            startActivity(intent)
            finishAffinity()
        }

        // auther image
        val autherCap = if (Character.isLetter(displayauther[0])) {
            Character.toUpperCase(displayauther[0]).toString()
        } else {
            // default photo icon
            "default"
        }
        val photourl =  "https://recipes.example/images/profileicons/$autherCap.png"
        Glide.with(this).load(photourl)
            .circleCrop()
            .into(autherimage)

        // ingredients
        var ingredientsText = htmlContentCleaner.htmlcontentclearer(ingredients)
        // skip the first 5 characters
        ingredientsText = ingredientsText.substring(5)
        // For other languages a trailing space is added; when the text ends with "<br>" the next
        // replace folds "<br> " back to "<br>", so the space only stays on a last line without a
        // break.
        if(lang!="en") {
            ingredientsText = "$ingredientsText "
        }
        // Folding "<br> " into "<br>" keeps items free of a leading space, e.g. "Eggs<br> Milk"
        // splits into "Eggs" and "Milk".
        ingredientsText = ingredientsText.replace("<br> ", "<br>")
        if(!ingredientsText.contains("<br>")){
            ingredientsText = "$ingredientsText<br>"
        }
        var ingredientsDataList = ingredientsText.split("<br>") as ArrayList<String>
        // removing empty line at bottom of list
        if(ingredientsDataList[ingredientsDataList.size-1].isBlank()){
            ingredientsDataList.removeAt(ingredientsDataList.size-1)
        }
        ingredientlist.layoutManager = LinearLayoutManager(this,
            LinearLayoutManager.VERTICAL, false)
        // The adapter also gets the recipe id and display name along with the item list.
        ingredientlist.adapter = RecyclerDetailIngredientAdapter(this, this, id, displayrecipename, ingredientsDataList)

        // items and steps
        ingredientcount.text = "${ingredientsDataList.size}\n${getString(R.string.items)}"
        directioncount.text = "${directionsDataList.size}\n${getString(R.string.steps)}"

        // nutrition facts data
        val nutrifactsDataList = nutritionalfacts.split("<br>") as ArrayList<String>
        nutrifactsLinearlayout.setOnClickListener {
            nutritionalInfoDialog(nutrifactsDataList)
        }

        // share recipe data
        var sharetext = ""
        // The share text is built once here and captured by the click listener, so it reflects the
        // data present at this showResult call.
        sharetext = "$displayrecipename"+"\n\n\n"+getString(R.string.ingredients)+"\n__________\n\n"
        // Each ingredient and step is followed by a blank line in the shared text, under
        // underlined section headings.
        for(ingredientlist in ingredientsDataList){
            sharetext += "$ingredientlist\n\n"
        }
        sharetext += "\n"+getString(R.string.directions)+"\n__________\n\n"
        for(directionslist in directionsDataList){
            sharetext += "$directionslist\n\n"
        }
        // The footer link is built from the developer id stored in the "console" string resource.
        sharetext += "\n"+getString(R.string.find_more)+" : "+"https://play.google.com/store/apps/developer?id="+getString(R.string.console)
        sharerecipeLinearlayout.setOnClickListener {
            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, sharetext)
                type = "text/plain"
            }
            val shareIntent = Intent.createChooser(sendIntent, null)
            startActivity(shareIntent)
        }

        // Unit chart
        unitchartLinearlayout.setOnClickListener {
            unitchartDialog()
        }

        // print
        printLinearlayout.setOnClickListener {
            // check premium user or not
            if(premiumuser == 0){
                val intent = Intent(this, PurchaseActivity::class.java)
                startActivity(intent)
                Toast.makeText(this, getString(R.string.purchase_to_use), Toast.LENGTH_SHORT).show()
            } else {
                doWebViewPrint(displayrecipename, imageurl, ingredientsDataList, directionsDataList)
            }
        }

        // images list
        imagelist.layoutManager = LinearLayoutManager(this,
            LinearLayoutManager.HORIZONTAL, false)
        imagelist.adapter = RecyclerDetailPhotosAdapter(this, this, itemPhotoDataList)

        // recipe tags
        if(tags.isNotBlank()) {
            var tagsText = tags.replace(",", ",#")
            tagsText = "#$tagsText"
            tag_group.setTags(tagsText.split(","))
            tag_group.setOnTagClickListener { tagedittext ->
                // drop the leading '#'
                val category = tagedittext.substring(1)
                // The category is URL-encoded, while lang is appended as it is; sortable "no" is
                // passed with the grid request.
                val url = "https://recipes.example/" + getString(R.string.hbrecipes2) + "/commoncodes/" +
                        "taggrid.php?" +
                        "category=" + URLEncoder.encode(category, "utf-8") +
                        "&lang=" + lang
                val intent = Intent(this, GridActivity::class.java)
                intent.putExtra("url", url)
                intent.putExtra("pageTitle", tagedittext)
                intent.putExtra("sortable", "no")
                startActivity(intent)
            }
        }

        // check whether the recipe is already a favorite
        val favcount = db.getFavoriteCount(id.toInt())
        if(favcount>0){
            favoriteImageview.setImageResource(R.drawable.favrg)
        } else {
            favoriteImageview.setImageResource(R.drawable.favr)
        }
        favoriteImageview.setOnClickListener {
            favoriteclick()
        }

        // report recipe
        reportproblemText.setOnClickListener {
            reportRecipe()
        }

        // upload recipe image
        uploadimage.setOnClickListener {
            // An empty stored display name counts as signed out, so upload and review both send
            // the user to UserProfileActivity first.
            val prefs = getSharedPreferences("pref", MODE_PRIVATE)
            val displayname = prefs.getString("displayname","")
            // Log in required
            if(displayname == "") {
                Toast.makeText(this, getString(R.string.please_sign_in), Toast.LENGTH_SHORT)
                    .show()
                val intent = Intent(this, UserProfileActivity::class.java)
                startActivity(intent)
            } else {
                showFileChooser()
            }
        }

        // recipe reviews
        writereview.setOnClickListener {
            val prefs = getSharedPreferences("pref", MODE_PRIVATE)
            val displayname = prefs.getString("displayname","")
            // Log in required
            if(displayname == "") {
                Toast.makeText(this, getString(R.string.sign_in_to_review), Toast.LENGTH_SHORT)
                    .show()
                val intent = Intent(this, UserProfileActivity::class.java)
                startActivity(intent)
            } else {
                val intent = Intent(this, CommentsActivity::class.java)
                intent.putExtra("frompage", "reviews")
                intent.putExtra("recipeid", id)
                startActivity(intent)
            }
        }
    }

    /**
     * Toggles the favourite by reading the local count. Each branch updates the icon first, then
     * the database, then tells the server; adding stores the full recipe locally and sends the
     * device's ANDROID_ID with the recipe id.
     */
    fun favoriteclick(){
        // check whether the recipe is already a favorite
        val favcount = db.getFavoriteCount(id.toInt())
        if(favcount>0){
            favoriteImageview.setImageResource(R.drawable.favr)
            db.deleteFavoriteRecipe(id.toInt())
            // favorite count minus to server
            var urlToRequest = "https://recipes.example/" + getString(R.string.hbrecipes2) + "/commoncodes/favoriteminus.php?" +
                    "recipeid=$id"
            requestServer(urlToRequest)
            Snackbar.make(parentLayout, getString(R.string.favoriteremoved), Snackbar.LENGTH_SHORT).show()
        } else {
            favoriteImageview.setImageResource(R.drawable.favrg)
            // The locally stored fields are the raw parsed strings, not the cleaned display text.
            db.addFavoriteRecipe(id.toInt(), recipename, imageurl, duration, ingredients, directions, servings, calories, nutritionalfacts)
            // favorite count add to server
            val installationid = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            var urlToRequest = "https://recipes.example/" + getString(R.string.hbrecipes2) + "/commoncodes/favoriteadd.php?" +
                    "userid=$installationid&" +
                    "recipeid=$id"
            requestServer(urlToRequest)
            // check for showing rating dialog
            ratingRequest()
            // snackbar
            val snackbar = Snackbar.make(parentLayout, getString(R.string.favoriteadded), Snackbar.LENGTH_SHORT)
                .setAction(getString(R.string.favviewall)) {
                    val intent = Intent(this, FavoritesActivity::class.java)
                    startActivity(intent)
                }
            snackbar.show()
        }
    }

    /**
     * Fills eight fixed rows from indices 0 to 7; a list with fewer than eight entries throws
     * IndexOutOfBoundsException before the dialog is shown, and entries past index 7 are not
     * shown.
     */
    fun nutritionalInfoDialog(nutrifactsDataList: ArrayList<String>) {
        val mdialog = Dialog(this)
        mdialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mdialog.setContentView(R.layout.dialogbox_nutri_info)
        val name1 = mdialog.findViewById<TextView>(R.id.titem1)
        val name2 = mdialog.findViewById<TextView>(R.id.titem2)
        val name3 = mdialog.findViewById<TextView>(R.id.titem3)
        val name4 = mdialog.findViewById<TextView>(R.id.titem4)
        val name5 = mdialog.findViewById<TextView>(R.id.titem5)
        val name6 = mdialog.findViewById<TextView>(R.id.titem6)
        val name7 = mdialog.findViewById<TextView>(R.id.titem7)
        val name8 = mdialog.findViewById<TextView>(R.id.titem8)
        name1.text = nutrifactsDataList[0]
        name2.text = nutrifactsDataList[1]
        name3.text = nutrifactsDataList[2]
        name4.text = nutrifactsDataList[3]
        name5.text = nutrifactsDataList[4]
        name6.text = nutrifactsDataList[5]
        name7.text = nutrifactsDataList[6]
        name8.text = nutrifactsDataList[7]
        mdialog.show()
    }
    /**
     * Shows the static unit chart layout with no buttons; it is dismissed by touching outside or
     * pressing back.
     */
    fun unitchartDialog() {
        val alertDialog: AlertDialog.Builder = AlertDialog.Builder(this)
        val view = LayoutInflater.from(this).inflate(R.layout.dialogbox_unitchart, null)
        alertDialog.setView(view)
        alertDialog.show()
    }
    /**
     * "ratevar" starts at 1 and each added favourite raises it until it reaches a multiple of 3:
     * 1→2, 2→3, then 3 shows the prompt. "Later" changes nothing, so the next add prompts again;
     * "never" and "rate now" both store 0, which stops all prompting.
     */
    fun ratingRequest(){
        val prefs = getSharedPreferences("pref", MODE_PRIVATE)
        val ratevar = prefs.getInt("ratevar", 1)
        if(ratevar!=0) {
            if (ratevar % 3 == 0) {
                val alertDialog = AlertDialog.Builder(this)
                alertDialog.setTitle(getString(R.string.love_using))
                alertDialog.setMessage(getString(R.string.enjoyed_using) + getString(R.string.toolbarname) + getString(R.string.would_you_rate))
                alertDialog.setNeutralButton(R.string.later) { dialog, which ->
                    // nothing
                }
                alertDialog.setNegativeButton(R.string.never) { dialog, which ->
                    // never
                    val editor: SharedPreferences.Editor = getSharedPreferences("pref", MODE_PRIVATE).edit()
                    editor.putInt("ratevar", 0)
                    editor.commit()
                }
                alertDialog.setPositiveButton(R.string.rate_now) { dialog, which ->
                    val editor: SharedPreferences.Editor = getSharedPreferences("pref", MODE_PRIVATE).edit()
                    editor.putInt("ratevar", 0)
                    editor.commit()
                }
                alertDialog.show()
            } else {
                val editor: SharedPreferences.Editor = getSharedPreferences("pref", MODE_PRIVATE).edit()
                editor.putInt("ratevar", ratevar + 1)
                editor.commit()
            }
        }
    }
    /**
     * Option radio4 blocks this recipe, radio6 blocks the recipe and its author, and other options
     * only send the report. The report is sent for every option after the block handling.
     */
    fun reportRecipe(){
        val view =
            LayoutInflater.from(this).inflate(R.layout.dialogbox_report_recipe, null)
        val feedback = view.findViewById<EditText>(R.id.feedback)
        val radioGroup = view.findViewById<RadioGroup>(R.id.radioGroup1)
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setView(view)
        alertDialog.setTitle(getString(R.string.report_a_problem))
        alertDialog.setPositiveButton(R.string.report) { dialog, which ->
            val selectedId = radioGroup.checkedRadioButtonId
            val radioButton = view.findViewById<RadioButton>(selectedId)
            when (selectedId) {
                R.id.radio4 -> {
                    // content inappropriate, block recipe
                    val prefs = getSharedPreferences("pref", MODE_PRIVATE)
                    // The "," default makes the first entry ",12,", matching the ",$id," check in
                    // showResult.
                    var blockedlistrecipes: String? = prefs.getString("blockedListRecipe", ",")
                    blockedlistrecipes += id+","
                    val editor: SharedPreferences.Editor = prefs.edit()
                    editor.putString("blockedListRecipe", blockedlistrecipes)
                    editor.commit()
                    // open next activity
                    val intent = Intent(this, HomeActivity::class.java)
                    startActivity(intent)
                    finishAffinity()
                }
                R.id.radio6 -> {
                    // inappropriate account, block author
                    val prefs = getSharedPreferences("pref", MODE_PRIVATE)
                    var blockedlistrecipes: String? = prefs.getString("blockedListRecipe", ",")
                    blockedlistrecipes += id+","
                    val editor: SharedPreferences.Editor = prefs.edit()
                    // The "|" default makes the first author entry "|Ann|", matching the
                    // "|$displayauther|" check in showResult; the name is cleaned the same way it
                    // is there.
                    var blockedlistauthors: String? = prefs.getString("blockedListAuthor", "|")
                    val htmlContentCleaner = HtmlContentCleaner()
                    blockedlistauthors += htmlContentCleaner.htmlcontentclearer(auther)+"|"
                    editor.putString("blockedListRecipe", blockedlistrecipes)
                    editor.putString("blockedListAuthor", blockedlistauthors)
                    editor.commit()
                    // open next activity
                    val intent = Intent(this, HomeActivity::class.java)
                    startActivity(intent)
                    finishAffinity()
                }
            }
            // The message is the chosen option's label, a space and the feedback text,
            // URL-encoded, so "Spam nice" is sent as "Spam+nice".
            val stringToEncode = (radioButton.text.toString() + " " + feedback.getText().toString())
            val encodedString: String? = URLEncoder.encode(stringToEncode, "utf-8")
            val urlToRequest = "https://recipes.example/hbrecipes/reportbug.php?" +
                    "id=" + id +
                    "&msg=" + encodedString
            requestServer(urlToRequest)
            Toast.makeText(this, "Details reported. Thank you.", Toast.LENGTH_SHORT).show()
        }
        alertDialog.show()
    }

    /**
     * The window background is set to transparent so only the image, scaled to fit inside the
     * view, is shown.
     */
    fun photoPreviewDialog(photourl: String) {
        val mdialog = Dialog(this)
        mdialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mdialog.setContentView(R.layout.dialogbox_photo_preview3)
        val previewImageview = mdialog.findViewById<ImageView>(R.id.previewImageview)
        Glide.with(this).load(photourl)
            .centerInside()
            .into(previewImageview)
        val window: Window? = mdialog.getWindow()
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent)
        }
        mdialog.show()
    }

    /**
     * The picker opens only when PermissionUtils.requestPermission returns true for all three
     * permissions under request code 2.
     */
    private fun showFileChooser() {
        if (PermissionUtils.requestPermission(this, CAMERA_PERMISSIONS_REQUEST, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)) {
            val intent = Intent()
            intent.type = "image/*"
            intent.action = Intent.ACTION_PICK
            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_photo)), GALLERY_IMAGE_REQUEST)
        }
    }
    /**
     * Picked image: decode a bitmap, compress it to JPEG, upload it to Firebase Storage, fetch its
     * download URL, then send that URL with the user's stored details to the server. A signed-in
     * Firebase user is expected.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == GALLERY_IMAGE_REQUEST && resultCode == RESULT_OK && data != null) {
            selectedFileUri = data.data!!
            progressBar.visibility = View.VISIBLE

            // upload the picture to Firebase storage
            val storage = FirebaseStorage.getInstance()
            val storageRef: StorageReference = storage.reference
            val user = FirebaseAuth.getInstance().currentUser
            val profileId = user!!.uid
            // The user id and a random UUID are joined with no separator, e.g. uid "abc" gives
            // "recipeimages/abc<uuid>.jpg", so each upload gets its own object.
            val imageRef = storageRef.child("recipeimages/"+profileId+ UUID.randomUUID()+".jpg")

            try {
                val selectedImageBmp = MediaStore.Images.Media.getBitmap(contentResolver, selectedFileUri)
                val outputStream = ByteArrayOutputStream()
                // image compression
                selectedImageBmp.compress(Bitmap.CompressFormat.JPEG, 70, outputStream)
                val byteData = outputStream.toByteArray()

                val uploadTask = imageRef.putBytes(byteData)

                // Rethrowing an upload failure makes the complete listener see an unsuccessful
                // task instead of asking for the URL of a missing object.
                val urlTask = uploadTask.continueWithTask { task ->
                    if (!task.isSuccessful) {
                        task.exception?.let {
                            throw it
                        }
                    }
                    imageRef.downloadUrl
                }.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val downloadUri = task.result
                        // read the signed-in user's data from sharedpreferences
                        val user = getSharedPreferences("pref", Context.MODE_PRIVATE)
                        val useremail = user.getString("email", "")
                        var username = user.getString("displayname", "")!!
                        // The display name is rewritten before sending, e.g. "Tom & Jo" becomes
                        // "Tom and Jo"; appendQueryParameter then URL-encodes the result.
                        username = username.replace("&", "and")
                        username = username.replace("\"", "'")
                        username = username.replace("@", "at")
                        username = username.replace("\n", "<br>")
                        val userphoto = user.getString("photourl", "")
                        // send the image info to the server
                        val httpsUrl2 = Uri.parse("https://recipes.example/hbrecipesvideos/userrecipeimage2.php").buildUpon()
                            .appendQueryParameter("id", id)
                            .appendQueryParameter("imageurl", downloadUri.toString())
                            .appendQueryParameter("username", username)
                            .appendQueryParameter("usermail", useremail)
                            .appendQueryParameter("userphoto", userphoto)
                            .appendQueryParameter("lang", lang)
                            .build().toString()
                        uploadImageInfoToServer(httpsUrl2)
                    } else {
                        // Both failure paths hide the progress bar and show the same toast; the
                        // try covers decoding and starting the upload, and the else covers upload
                        // or URL failures.
                        progressBar.visibility = View.GONE
                        Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                progressBar.visibility = View.GONE
                Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Fire-and-forget request: a malformed URL becomes null, the IO result is handed to
     * requestServerUi on the main thread, and both coroutines stop if the activity is destroyed.
     */
    fun requestServer(urlarg: String) {
        val url = try {  URL(urlarg) } catch (e: MalformedURLException) { null }
        val requestServerResult = lifecycleScope.async(Dispatchers.IO){requestServerResult(url)}
        lifecycleScope.launch(Dispatchers.Main){ requestServerUi(requestServerResult)}
    }

    /**
     * Same pattern as requestServer, but the main-thread step also gets the activity for the
     * post-upload UI.
     */
    fun uploadImageInfoToServer(urlarg: String){
        val url = try {  URL(urlarg) } catch (e: MalformedURLException) { null }
        val uploadImageInfoToServerResult = lifecycleScope.async(Dispatchers.IO){uploadImageInfoToServerResult(url)}
        lifecycleScope.launch(Dispatchers.Main){ uploadImageInfoToServerUi(uploadImageInfoToServerResult,this@DetailActivity)}
    }


    /**
     * A WebView made only for printing is never added to the layout. doWebViewPrintResult produces
     * the page in the background, and onPageFinished then hands the loaded view to
     * createWebPrintJob.
     */
    private fun doWebViewPrint(recipename: String,
                               imageurl:String,
                               ingredientsDataList:ArrayList<String>,
                               directionsDataList:ArrayList<String>) {
        // Create a WebView object specifically for printing
        val webView = WebView(this)
        webView.setWebViewClient(object : WebViewClient() {

            // Returning false lets the WebView load any navigation itself instead of passing it to
            // another app.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return false
            }

            override fun onPageFinished(view: WebView, url: String) {
                createWebPrintJob(view)
                mWebView = null
            }
        })

        // build the printable page in the background
        // GlobalScope is not tied to the activity, so this work continues after the activity is
        // destroyed. The WebView and activity stay referenced until it ends.
        GlobalScope.launch(Dispatchers.IO) {
            doWebViewPrintResult(webView,imageurl,ingredientsDataList,directionsDataList,recipename,this@DetailActivity)
        }
    }

    /**
     * Create a PrintDocumentAdapter instance and print
     *
     * @param webView the WebView doing the printing
     */
    private fun createWebPrintJob(webView: WebView) {
        // Get a PrintManager instance
        (getSystemService(Context.PRINT_SERVICE) as PrintManager).apply {
            // The job name joins the app name, the current millisecond count and ".pdf", so jobs
            // started in different milliseconds get different names.
            val jobName = getString(R.string.app_name)+"_"+System.currentTimeMillis()+".pdf"
            // Get a print adapter instance
            val printAdapter = webView.createPrintDocumentAdapter(jobName)
            // Create a print job with name and adapter instance
            print(
                jobName,
                printAdapter,
                PrintAttributes.Builder().build()
            )
        }
    }

    // back button in action bar
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow acts as back; the call still falls through to super.
        when(item.itemId){
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Only delegates to the superclass.
     */
    override fun onResume(){
        super.onResume()
    }


}
