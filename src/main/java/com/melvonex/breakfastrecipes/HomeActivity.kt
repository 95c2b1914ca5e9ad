/*
 * Builds the home screen. It picks a light or dark theme from saved preferences and shows any
 * stored home response at once. It then refreshes that response from the backend and loads a
 * separate story feed, and renders banners, a recipe grid, a recommendation row and four story
 * circles. The private "pref" preferences hold the shared state: theme, premium flag, terms
 * answer, rating counter, story-seen markers and the last interstitial time are read and written
 * by onCreate, the dialogs, billing and the click handlers. Data moves from fetched text through
 * jsonProcess/jsonProcess2 into the item lists, then through showResult/showResult2 into views,
 * while billing results rewrite the premium flag that jsonProcess rereads.
 */
package com.melvonex.breakfastrecipes

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.text.HtmlCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.bumptech.glide.Glide
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.ktx.messaging

import java.net.MalformedURLException
import java.net.URL
import java.util.Calendar

import kotlin.math.abs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements PurchasesUpdatedListener because the billing client built in onCreate registers this
 * activity through setListener(this).
 */
class HomeActivity : AppCompatActivity(), PurchasesUpdatedListener {
    lateinit var settingsbtn: ImageView
    lateinit var searchbtn: ImageView
    lateinit var offerbtn: ImageView
    lateinit var bottomNavigationView: BottomNavigationView
    /**
     * Language and region come from prefs; both are sent with every backend query built here, and
     * lang also names the notification topic.
     */
    lateinit var lang: String
    lateinit var region: String
    lateinit var photourl: String
    lateinit var db: DatabaseHandler
    lateinit var appBar: AppBarLayout
    lateinit var toolbar: Toolbar
    private lateinit var progressBar: LinearProgressIndicator
    private lateinit var containerLinearlayout: LinearLayout
    private lateinit var card0: CardView
    private lateinit var image0: ImageView
    private lateinit var textview0: TextView
    private lateinit var card1: CardView
    private lateinit var image1: ImageView
    private lateinit var textview1: TextView
    private lateinit var card2: CardView
    private lateinit var image2: ImageView
    private lateinit var textview2: TextView
    /**
     * Overwritten from prefs in onCreate before any use there. A nonzero value hides the offer
     * button; 0 lets loadAd request an interstitial and lets jsonProcess insert grid placeholders.
     */
    var premiumuser = 1
    /**
     * 0 means the terms dialog was never answered, 1 agreed, 2 disagreed; 2 makes loadAd ask for
     * non-personalized ads.
     */
    var termsaccept = 0
    /**
     * Any nonzero value keeps the rating dialog eligible on each launch; "later" increments it,
     * while "never" and "rate" store 0.
     */
    var ratevar = 1
    /**
     * 1 selects the dark theme and the black fullscreen story dialogs, 0 the light ones.
     */
    var themeflag = 0
    private lateinit var recyclerhome: RecyclerView
    private lateinit var gridLayoutManager: GridLayoutManager
    /**
     * Device id sent as userid in the home, story and recommendation queries.
     */
    lateinit var android_id: String
    /**
     * jsonProcess refills these lists in place, and adapters receive the same list instances, so
     * clearing a list also changes what an adapter built earlier sees.
     */
    var itemHomeDataList = ArrayList<ItemHomeData>()
    var itemHomePersonalList = ArrayList<ItemHomePersonal>()
    /**
     * Banner fields come from the first element of the "banner" array and stay empty until
     * jsonProcess reaches them.
     */
    var bannerimgurl = ""
    var bannertitleid = ""
    var bannertitle = ""
    lateinit var story1: ImageView
    lateinit var story2: ImageView
    lateinit var story3: ImageView
    lateinit var story4: ImageView
    lateinit var story5: ImageView
    lateinit var recommendheadingTextview: TextView
    lateinit var recommendmoreTextview: TextView
    lateinit var reciperecommendRecyclerview: RecyclerView
    /**
     * Story data: kitchen stories feed story2, the video feed story3, user photos story4 and user
     * recipes story5.
     */
    var itemHomeVideoFeedList = ArrayList<ItemHomeVideoFeed>()
    var itemHomeKitchenStoriesList = ArrayList<ItemHomeVideoFeed>()
    var itemHomeUserPhotosStoriesList = ArrayList<ItemHomePhotoFeed>()
    var itemHomeUserRecipesStoriesList = ArrayList<ItemHomeRecipeFeed>()
    /**
     * Index of the story shown in each preview dialog. It survives dialog closes, so closing with
     * the X and reopening resumes at the same story, while stepping off either end resets it to 0.
     */
    var videopreviewpointer = 0
    var kitchenstoriespreviewpointer = 0
    var photostoriespreviewpointer = 0
    var recipestoriespreviewpointer = 0
    /**
     * Rebound to the views of whichever story dialog was opened last; the preview functions write
     * into these fields, so they are valid only after a story dialog has assigned them.
     */
    lateinit var autherImageview: ImageView
    lateinit var authernameTextview: TextView
    lateinit var videoImgeview: ImageView
    lateinit var viewleft: View
    lateinit var viewright: View
    lateinit var videotitleTextview: TextView
    lateinit var watchvideoButton: Button
    lateinit var closebuttonImageview: ImageView
    /**
     * Null until loadAd's callback delivers an ad, and null again after a load failure or after
     * the ad is dismissed; only loadAd sets it, so after one display later card taps navigate
     * directly.
     */
    var mInterstitialAd : InterstitialAd? = null
    /**
     * Built in onCreate; queryPurchases and handlePurchase dereference it with !! and are reached
     * only after the billing service reported a successful setup.
     */
    private var billingClient: BillingClient? = null
    /**
     * Request code passed to the immediate in-app update flow.
     */
    var MY_REQUEST_CODE = 111

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // All persistent state for this screen lives in the private "pref" file; the values are
        // read once here, before any view exists.
        val pref = getSharedPreferences("pref", Context.MODE_PRIVATE)
        val selectedTheme = pref.getInt("theme_selection",0)
        premiumuser = pref.getInt("premiumuser",0)
        lang = pref.getString("lang","").toString()
        region = pref.getString("region","").toString()
        photourl = pref.getString("photourl","").toString()
        termsaccept = pref.getInt("termsaccept",0)
        ratevar = pref.getInt("ratevar",1)
        // 2 means no topic subscription has succeeded yet; the value becomes 0 only inside the
        // subscribe success callback.
        val notificationflag = pref.getInt("notification",2)
        val editor = getSharedPreferences("pref", MODE_PRIVATE).edit()
        // 0 follows the system night mode, 1 forces light, 2 forces dark; any other value leaves
        // themeflag at 0 (light). The chosen style id is also saved under "theme".
        when(selectedTheme) {
            0 -> {
                // Masking uiMode isolates the night bits, and UNDEFINED is treated like day.
                when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                    Configuration.UI_MODE_NIGHT_NO -> {
                        editor.putInt("theme",R.style.AppTheme)
                        editor.commit()
                        themeflag = 0
                    }

                    Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                        editor.putInt("theme",R.style.AppTheme)
                        editor.commit()
                        themeflag = 0
                    }
                    Configuration.UI_MODE_NIGHT_YES -> {
                        editor.putInt("theme",R.style.DarkTheme)
                        editor.commit()
                        themeflag = 1
                    }
                }
            }

            1 -> {
                editor.putInt("theme",R.style.AppTheme)
                editor.commit()
                themeflag = 0
            }

            2 -> {
                editor.putInt("theme",R.style.DarkTheme)
                editor.commit()
                themeflag = 1
            }
        }

        // Initialized before loadAd below requests an interstitial; the completion callback is
        // empty.
        MobileAds.initialize(this) {}

        // setTheme has to run before setContentView so the inflated layout and attributes resolved
        // later, such as secondarytext in showResult, come from the chosen theme.
        if(themeflag == 1)
            setTheme(R.style.DarkTheme)
        else
            setTheme(R.style.AppTheme)

        setContentView(R.layout.activity_home)

        val rootView = findViewById<View>(android.R.id.content)

        appBar = findViewById(R.id.appBar)
        toolbar = findViewById(R.id.toolbar)
        settingsbtn = findViewById(R.id.settingsbtn)
        searchbtn = findViewById(R.id.searchbtn)
        offerbtn = findViewById(R.id.offerbtn)

        // Uses the premium flag as stored at launch; a billing result that arrives later updates
        // prefs but does not touch this button until the next onCreate.
        if (premiumuser!=0) {
            offerbtn.visibility = View.GONE
        }

        setSupportActionBar(toolbar)

        bottomNavigationView = findViewById(R.id.nav_view)

        // Each tab starts its own activity and returns true, which marks that item checked;
        // onResume moves the check back to home.
        bottomNavigationView.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.favorites -> {
                    startActivity(Intent(this, FavoritesActivity::class.java))
                    true
                }
                R.id.recipe_finder -> {
                    startActivity(Intent(this, RecipeStoreActivity::class.java))
                    true
                }
                R.id.shopping_list -> {
                    startActivity(Intent(this, ShoppinglistActivity::class.java))
                    true
                }
                R.id.videos -> {
                    startActivity(Intent(this, VideosActivity::class.java))
                    true
                }
                else -> true
            }
        }

        progressBar = findViewById(R.id.progressBar)
        card0 = findViewById(R.id.card0)
        image0 = findViewById(R.id.image0)
        textview0 = findViewById(R.id.textview0)
        card1 = findViewById(R.id.card1)
        image1 = findViewById(R.id.image1)
        textview1 = findViewById(R.id.textview1)
        card2 = findViewById(R.id.card2)
        image2 = findViewById(R.id.image2)
        textview2 = findViewById(R.id.textview2)
        recyclerhome = findViewById(R.id.recyclerhome)
        story1 = findViewById(R.id.story1)
        story2 = findViewById(R.id.story2)
        story3 = findViewById(R.id.story3)
        story4 = findViewById(R.id.story4)
        story5 = findViewById(R.id.story5)
        recommendheadingTextview = findViewById(R.id.recommendheadingTextview)
        recommendmoreTextview = findViewById(R.id.recommendmoreTextview)
        reciperecommendRecyclerview = findViewById(R.id.reciperecommendRecyclerview)
        containerLinearlayout = findViewById(R.id.containerLinearlayout)

        db = DatabaseHandler(this)

        // Runs after premiumuser and termsaccept are loaded, because both decide whether an ad is
        // requested and which kind.
        loadAd()

        // The subscription is retried on every launch until one succeeds; the topic embeds the
        // saved language, so lang "en" gives "recipe_en".
        if(notificationflag == 2) {
            Firebase.messaging.subscribeToTopic("recipe_$lang").addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    editor.putInt("notification",0)
                    editor.commit()
                }
            }
        }

        // At most one dialog appears per launch, in priority order: unanswered terms, then the
        // rating prompt while ratevar is nonzero, then the premium offer for non-premium users.
        if(termsaccept==0) {
            termsDialogbox()
        }
        else if(ratevar!=0) {
            ratingDialogbox()
        }
        else if(premiumuser==0) {
            premiumDialogbox()
        }

        android_id = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        // This exact string is the key passed to both db lookups and to storeFresh, as well as the
        // request URL.
        val urlarg = "https://appbackend.example/"+getString(R.string.hbrecipes2)+"/commoncodes/newcategories5.php?userid="+android_id+"&appname="+getString(
            R.string.appname)+"&lang="+lang+"&region="+region+"&catname="+getString(R.string.catname)+"&appvideos="+getString(R.string.appvideos)

        // When db reports a stored response for this URL, it is parsed and shown at once;
        // otherwise the content stays hidden behind the progress bar until the request below
        // settles.
        val count = db.responseCountOfflinestore(urlarg)
        if(count>0) {
            jsonProcess(db.getResponseOfflinestore(urlarg))
            showResult()
        } else {
            progressBar.visibility = View.VISIBLE
            containerLinearlayout.visibility = View.GONE
        }

        // A malformed URL leaves url null; the !! in the IO block then throws, and that exception
        // comes out of await into the catch below just like a network failure.
        var url: URL? = null
        try {
            url = URL(urlarg)
        } catch (e: MalformedURLException) {
        }
        // The download runs on the IO dispatcher, and the launch on Main awaits it so parsing and
        // view updates happen on the UI thread; both belong to lifecycleScope and are cancelled
        // with the activity.
        val deferred = lifecycleScope.async(Dispatchers.IO) {
            url!!.readText()
        }
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                val result = deferred.await()
                // Fresh text goes to storeFresh under the same URL key before it is parsed. When
                // stored data was already shown, showResult runs a second time here, which
                // rebuilds the adapters and fetches the stories again.
                storeFresh(db, urlarg, result)
                jsonProcess(result)
                showResult()
            } catch (e: Exception) {
                // The error toast appears only when nothing was stored; with a stored copy the
                // older data simply stays on screen.
                if (count == 0) {
                    Toast.makeText(this@HomeActivity, getString(R.string.no_network), Toast.LENGTH_SHORT).show()
                }
            }
            // Reached on both success and failure, so the spinner is hidden once the request
            // settles either way.
            progressBar.visibility = View.GONE
            containerLinearlayout.visibility = View.VISIBLE
        }

        settingsbtn.setOnClickListener {
            val intent = Intent(this, SettingsActivity::class.java)
            startActivity(intent)
        }

        searchbtn.setOnClickListener {
            val intent = Intent(this, SearchActivity::class.java)
            startActivity(intent)
        }

        offerbtn.setOnClickListener {
            val intent = Intent(this, PurchaseActivity::class.java)
            startActivity(intent)
        }

        // The default avatar URL or an empty value shows the bundled profile icon in the first
        // story circle; any other value is loaded as the user's photo.
        if (photourl != null) {
            if (photourl == "https://appbackend.example/images/default.jpg" || photourl == "") {
                val drawableResourceId = R.drawable.ic_profile
                Glide.with(this)
                    .load(drawableResourceId)
                    .circleCrop()
                    .into(story1)
            }
            else {
                Glide.with(this)
                    .load(photourl)
                    .circleCrop()
                    .into(story1)
            }

        }

        // Billing setup is asynchronous: purchases are queried only after the service reports OK,
        // and that query rewrites the premiumuser preference. If building or connecting throws,
        // the exception is caught and nothing is queried.
        try {
            billingClient =  BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this).build()
            billingClient!!.startConnection(object : BillingClientStateListener {
                override fun onBillingServiceDisconnected() {
                }
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
                        queryPurchases()
                    }
                }
            })
        } catch (e: Exception) {
        }

        // Logs a screen event named with the appname string as prefix; any exception from
        // analytics is caught and ignored.
        try {
            val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
            val params = Bundle()
            params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "HomeActivity")
            mFirebaseAnalytics.logEvent(getString(R.string.appname)+"_Home_Activity", params)
        } catch (e: Exception) {
        }

        // Only an update that is available and allowed as IMMEDIATE shows a 10,000 ms snackbar,
        // whose action starts the immediate update flow with MY_REQUEST_CODE.
        val appUpdateManager = AppUpdateManagerFactory.create(this)
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
            ) {
                Snackbar.make(rootView, getString(R.string.new_version_available), 10000)
                    .setAction(getString(R.string.update_now)) {
                        try {
                            appUpdateManager.startUpdateFlowForResult(
                                appUpdateInfo,AppUpdateType.IMMEDIATE,this,MY_REQUEST_CODE
                            )
                        } catch (exception: IntentSender.SendIntentException) {
                            exception.printStackTrace()
                        }
                    }
                    .show()
            }
        }
    }

    /**
     * Parses the home JSON into the banner fields and the two item lists. The object must hold
     * "data", "banner" and "personaldata" arrays; a missing key or wrong type throws, is caught,
     * and leaves whatever was added before the failure, since the lists were cleared first.
     */
    fun jsonProcess(data: String?) {
        try {
            itemHomeDataList.clear()
            itemHomePersonalList.clear()
            val jsnobject = JSONObject(data)
            val jsonArray: JSONArray = jsnobject.get("data") as JSONArray
            val bannerArray: JSONArray = jsnobject.get("banner") as JSONArray
            val personalArray: JSONArray = jsnobject.get("personaldata") as JSONArray
            var i = 0
            // Only the first banner entry is used; an empty banner array throws here, before any
            // grid item is read.
            val bannerObject = bannerArray[i] as JSONObject
            bannerimgurl = bannerObject["img"] as String
            // The last four characters of the image URL are replaced with "1.webp": "b/top.jpg"
            // (length 9) keeps substring(0,5), "b/top", and becomes "b/top1.webp".
            var lentgh = bannerimgurl.length
            bannerimgurl = bannerimgurl.substring(0, lentgh - 4) + "1.webp"
            bannertitleid = bannerObject["idstring"] as String
            bannertitle = bannerObject["title"] as String
            // The bound is length-1 and the test is <, so indices 0 through length-2 are read: a
            // 5-element array yields 4 items and its final entry is not added.
            lentgh = jsonArray.length() - 1
            i = 0
            while (i < lentgh) {
                val jsonObject = jsonArray[i] as JSONObject
                val source = jsonObject["source"] as String
                val qsource = jsonObject["qsource"] as String
                val lang = jsonObject["lang"] as String
                itemHomeDataList.add(ItemHomeData(source, qsource, lang))
                i++
            }
            // Reread from prefs instead of using the field, so a premium status written by
            // queryPurchases since launch applies to this parse.
            premiumuser = getSharedPreferences("pref", Context.MODE_PRIVATE).getInt("premiumuser",0)
            if (premiumuser==0) {
                // Non-premium users get a placeholder item at every fourth position
                for(i in 4 until itemHomeDataList.size) {
                    // The range is fixed from the size before any insert, while each insert shifts
                    // later items right. With 10 items, i runs 4..9, a placeholder goes in at 4
                    // (size 11) and again at 8 (size 12), and indices past 9 are never visited.
                    if (i%4==0) {
                        val item = ItemHomeData("-", "-", "-")
                        itemHomeDataList.add(i, item)
                    }
                }
            }
            // Same length-1 bound as the data loop, so the last personal entry is not read either.
            val personalLength = personalArray.length() - 1
            i = 0
            while (i < personalLength) {
                val jsonObject = personalArray[i] as JSONObject
                val source = jsonObject["source"] as String
                val qsource = jsonObject["qsource"] as String
                val lang = jsonObject["lang"] as String
                val duration = jsonObject["duration"] as String
                itemHomePersonalList.add(ItemHomePersonal(source, qsource, lang, duration))
                i++
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Binds parsed data to views and wires click handlers. Every call replaces the adapters and
     * listeners and starts another story download, so after a stored render followed by a fresh
     * one only the latest wiring remains.
     */
    fun showResult() {
        Glide.with(this)
            .load(bannerimgurl)
            .centerCrop()
            .into(image0)
        textview0.text = bannertitle
        // The second and third cards use fixed image URLs built from the appname string with
        // suffixes 2 and 3, unlike the first card, whose image comes from the banner data.
        Glide.with(this)
            .load("https://appmedia.example/topimages/"+getString(R.string.appname)+"2.webp")
            .centerCrop().into(image1)
        textview1.text = getString(R.string.banner2)
        Glide.with(this)
            .load("https://appmedia.example/topimages/"+getString(R.string.appname)+"3.webp")
            .centerCrop().into(image2)
        textview2.text = getString(R.string.today_special)

        // An ad is shown only when one is loaded and more than 50,000 ms have passed since the
        // last recorded display; otherwise the card navigates at once. Example: last shown at
        // 1,000,000 and now 1,040,000 gives 40,000, so no ad.
        card0.setOnClickListener(View.OnClickListener {
            if(mInterstitialAd != null) {
                val pref = getSharedPreferences("pref", Context.MODE_PRIVATE)
                val timetracker = pref.getLong("adintervaltracker",0)
                val timetrackernow = Calendar.getInstance().timeInMillis
                // abs measures a stored time that lies in the future by its distance as well, so
                // such a time still allows an ad once it is more than 50,000 ms away.
                if((abs(timetracker - timetrackernow)>50000)) {
                    val editor = getSharedPreferences("pref", MODE_PRIVATE).edit()
                    // The time is saved before the ad is shown, and both cards read the same key,
                    // so one display starts the 50-second window for both.
                    editor.putLong("adintervaltracker",timetrackernow)
                    editor.commit()
                    mInterstitialAd?.show(this)
                    mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            // Navigation waits until the ad is dismissed. Clearing the reference
                            // sends later taps straight to card0, since no new ad is loaded here.
                            mInterstitialAd = null
                            card0()
                        }
                    }
                } else {
                    card0()
                }
            } else {
                card0()
            }
        })

        // Same gating as card0 with the same adintervaltracker key, so an ad shown from either
        // card suppresses ads on both for the next 50 seconds.
        card1.setOnClickListener(View.OnClickListener {
            if(mInterstitialAd != null) {
                val pref = getSharedPreferences("pref", Context.MODE_PRIVATE)
                val timetracker = pref.getLong("adintervaltracker",0)
                val timetrackernow = Calendar.getInstance().timeInMillis
                if((abs(timetracker - timetrackernow)>50000)) {
                    val editor = getSharedPreferences("pref", MODE_PRIVATE).edit()
                    editor.putLong("adintervaltracker",timetrackernow)
                    editor.commit()
                    mInterstitialAd?.show(this)
                    mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            mInterstitialAd = null
                            card1()
                        }
                    }
                } else {
                    card1()
                }
            } else {
                card1()
            }
        })

        // The recommendation row has its own try, so an exception here still lets the main grid
        // and the stories below be set up.
        try {
            val typedValue = TypedValue()
            // Resolves the theme's secondarytext attribute to a color int and embeds it in the
            // subtitle's font tag, so the subtitle follows the light or dark theme.
            theme.resolveAttribute(R.attr.secondarytext, typedValue, true)
            val color = typedValue.data
            recommendheadingTextview.text = HtmlCompat.fromHtml(getString(R.string.recommended_title)+"<br><font color='"+color+"'><small>"+ getString(R.string.recommended_subtitle) +"</small></font>", HtmlCompat.FROM_HTML_MODE_LEGACY)
            val layoutManager = LinearLayoutManager(this)
            layoutManager.orientation = LinearLayoutManager.HORIZONTAL
            reciperecommendRecyclerview.layoutManager = layoutManager
            // The adapter receives the list instance itself, which jsonProcess clears and refills
            // on the next parse.
            val adapter = RecyclerRecipeRecommendAdapter(this,this,itemHomePersonalList)
            reciperecommendRecyclerview.adapter = adapter

            recommendmoreTextview.setOnClickListener {
                // The see-more link opens the shared grid screen on a recommendation URL keyed by
                // device id, language and region.
                val newurl = "https://appbackend.example/hbrecipesvideos/recommendgrid3.php?userid=" + android_id + "&lang=" + lang + "&region=" + region
                val intent = Intent(this, GridActivity::class.java)
                intent.putExtra("url", newurl)
                intent.putExtra("pageTitle", getString(R.string.recommended_title))
                intent.putExtra("sortable", "no")
                startActivity(intent)
            }

        } catch (e: Exception) {
        }

        // The column count comes from an integer resource, so resource qualifiers can give
        // different counts per screen size.
        gridLayoutManager = GridLayoutManager(this,resources.getInteger(R.integer.home_screen_size_finder))
        recyclerhome.layoutManager = gridLayoutManager
        val adapter = RecyclerHomeAdapter(this, this, itemHomeDataList)
        recyclerhome.adapter = adapter

        story1.setOnClickListener {
            story1()
        }

        // Stories come from a separate endpoint with the same query parameters; an exception here
        // does not undo the home setup above.
        try {
            val urlarg = "https://appbackend.example/"+getString(R.string.hbrecipes2)+"/commoncodes/storyviewdata.php?userid="+android_id+"&appname="+getString(
                R.string.appname)+"&lang="+lang+"&region="+region+"&catname="+getString(R.string.catname)+"&appvideos="+getString(R.string.appvideos)
            loadStoriesFromServer(urlarg)
        } catch (e: Exception) {
        }
    }

    /**
     * Fetches the story feed on the IO dispatcher, then parses and renders it on Main. Nothing is
     * stored offline, and any failure, including a malformed URL surfacing through url!!, is
     * caught silently, so the story circles keep their previous state.
     */
    fun loadStoriesFromServer(urlarg: String) {
        var url: URL? = null
        try {
            url = URL(urlarg)
        } catch (e: MalformedURLException) {
        }
        val deferred = lifecycleScope.async(Dispatchers.IO) {
            url!!.readText()
        }
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                jsonProcess2(deferred.await())
                showResult2()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Fills the four story lists from the "videofeed", "kitchenstories", "userphotos" and
     * "userrecipes" arrays. All four are cleared first and parsing stops at the first bad key or
     * element, so a failure leaves earlier lists filled and later ones partly filled or empty.
     */
    fun jsonProcess2(data: String?) {
        try {
            itemHomeVideoFeedList.clear()
            itemHomeKitchenStoriesList.clear()
            itemHomeUserPhotosStoriesList.clear()
            itemHomeUserRecipesStoriesList.clear()
            val jsnobject = JSONObject(data)
            val jsonArray: JSONArray = jsnobject.get("videofeed") as JSONArray
            val jsonArray2: JSONArray = jsnobject.get("kitchenstories") as JSONArray
            val jsonArray3: JSONArray = jsnobject.get("userphotos") as JSONArray
            val jsonArray4: JSONArray = jsnobject.get("userrecipes") as JSONArray
            // As in jsonProcess, each loop reads indices 0 through length-2, so the final element
            // of every array is skipped.
            var lentgh = jsonArray.length() - 1
            var i = 0
            while (i < lentgh) {
                val jsonObject = jsonArray[i] as JSONObject
                var storyurl = jsonObject["storyurl"] as String
                var storyimgurl = jsonObject["storyimgurl"] as String
                var storytitle = jsonObject["storytitle"] as String
                var storydesc = jsonObject["storydesc"] as String
                var auther = jsonObject["auther"] as String
                var autherimg = jsonObject["autherimg"] as String

                itemHomeVideoFeedList.add(ItemHomeVideoFeed(storyurl, storyimgurl, storytitle,storydesc,auther,autherimg))

                i++
            }
            lentgh = jsonArray2.length() - 1
            i = 0
            while (i < lentgh) {
                val jsonObject = jsonArray2[i] as JSONObject
                var storyurl = jsonObject["storyurl"] as String
                var storyimgurl = jsonObject["storyimgurl"] as String
                var storytitle = jsonObject["storytitle"] as String
                var storydesc = jsonObject["storydesc"] as String
                var auther = jsonObject["auther"] as String
                var autherimg = jsonObject["autherimg"] as String

                // Kitchen stories reuse ItemHomeVideoFeed because they carry the same six fields.
                itemHomeKitchenStoriesList.add(ItemHomeVideoFeed(storyurl, storyimgurl, storytitle,storydesc,auther,autherimg))

                i++
            }
            lentgh = jsonArray3.length() - 1
            i = 0
            while (i < lentgh) {
                val jsonObject = jsonArray3[i] as JSONObject
                // Photo entries carry a recipe id that photostoryviewPreview turns into a recipe
                // detail link.
                var recipeid = jsonObject["recipeid"] as String
                var imageurl = jsonObject["imageurl"] as String
                var username = jsonObject["username"] as String
                var userphoto = jsonObject["userphoto"] as String

                itemHomeUserPhotosStoriesList.add(ItemHomePhotoFeed(recipeid, imageurl, username, userphoto))

                i++
            }
            lentgh = jsonArray4.length() - 1
            i = 0
            while (i < lentgh) {
                val jsonObject = jsonArray4[i] as JSONObject
                // The recipe "id" serves both as the detail link parameter and as the seen-marker
                // value.
                var id = jsonObject["id"] as String
                var name = jsonObject["name"] as String
                var username = jsonObject["username"] as String
                var photourl = jsonObject["photourl"] as String
                var imageurl = jsonObject["imageurl"] as String

                itemHomeUserRecipesStoriesList.add(ItemHomeRecipeFeed(id, name, username, photourl, imageurl))

                i++
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Loads the four story thumbnails, marks stories already seen, wires story2 to story5 and
     * finally makes them visible. Everything shares one try: if any story list is empty, a [0]
     * lookup throws, so no click listener is attached and the circles are not made visible.
     */
    fun showResult2() {
        try {
            var appname = getString(R.string.appname)
            // Strips URL-encoded spaces from the appname string before it forms thumbnail file
            // names: "My%20App" becomes "MyApp".
            val regex = "%20".toRegex()
            appname = appname.replace(regex, "")
            Glide.with(this)
                .load("https://appmedia.example/images/stories/"+appname+"1.webp")
                .circleCrop()
                .into(story2)
            Glide.with(this)
                .load("https://appmedia.example/images/stories/"+appname+"2.webp")
                .circleCrop()
                .into(story3)
            Glide.with(this)
                .load("https://appmedia.example/images/stories/"+appname+"3.webp")
                .circleCrop()
                .into(story4)
            Glide.with(this)
                .load("https://appmedia.example/images/stories/"+appname+"4.webp")
                .circleCrop()
                .into(story5)

            // A circle counts as seen when its stored marker equals the key of the first item in
            // the current feed, so a new first item from the server brings back the unseen border.
            val pref = getSharedPreferences("pref", Context.MODE_PRIVATE)
            val kitchenstoryseen = pref.getString("kitchenstoryseen","").toString()
            val videofeedseen = pref.getString("videofeedseen","").toString()
            val userphotosseen = pref.getString("userphotosseen","").toString()
            val recipestoryseen = pref.getString("recipestoryseen","").toString()
            if(kitchenstoryseen == itemHomeKitchenStoriesList[0].storyurl) {
                story2.setBackgroundResource(R.drawable.circle_border_seen)
            }
            if(videofeedseen == itemHomeVideoFeedList[0].storyurl) {
                story3.setBackgroundResource(R.drawable.circle_border_seen)
            }
            if(userphotosseen == itemHomeUserPhotosStoriesList[0].imageurl) {
                story4.setBackgroundResource(R.drawable.circle_border_seen)
            }
            if(recipestoryseen == itemHomeUserRecipesStoriesList[0].id) {
                story5.setBackgroundResource(R.drawable.circle_border_seen)
            }

            // Each tap builds a new fullscreen dialog and rebinds the shared preview view fields
            // to it, while the pointer field keeps its value, so the dialog opens at the story
            // last reached.
            story2.setOnClickListener {
                val dialog: Dialog
                if(themeflag == 1)
                    dialog = Dialog(this,android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                else
                    dialog = Dialog(this,android.R.style.Theme_Light_NoTitleBar_Fullscreen)
                // Window features have to be requested before setContentView adds content.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setContentView(R.layout.dialogbox_story_preview)

                autherImageview = dialog.findViewById(R.id.autherImageview)
                authernameTextview = dialog.findViewById(R.id.authernameTextview)
                videoImgeview = dialog.findViewById(R.id.videoImgeview)
                viewleft = dialog.findViewById(R.id.viewleft)
                viewright = dialog.findViewById(R.id.viewright)
                videotitleTextview = dialog.findViewById(R.id.videotitleTextview)
                watchvideoButton = dialog.findViewById(R.id.watchvideoButton)
                closebuttonImageview = dialog.findViewById(R.id.closebuttonImageview)
                watchvideoButton.setText(getString(R.string.watch_video))

                // Going left from the first story closes the dialog and keeps the pointer at 0;
                // otherwise it shows the previous story.
                viewleft.setOnClickListener(View.OnClickListener {
                    kitchenstoriespreviewpointer--
                    if(kitchenstoriespreviewpointer<0) {
                        kitchenstoriespreviewpointer = 0
                        dialog.dismiss()
                    } else {
                        kitchenstoryviewPreview(kitchenstoriespreviewpointer)
                    }
                })

                // Stepping past the last story closes the dialog, rewinds to 0 and saves the first
                // story's URL as seen, so the border stays on the next launch. With 3 stories, a
                // right tap from the third makes the pointer 3, which is greater than 2.
                viewright.setOnClickListener(View.OnClickListener {
                    kitchenstoriespreviewpointer += 1
                    if(kitchenstoriespreviewpointer > (itemHomeKitchenStoriesList.size-1)) {
                        kitchenstoriespreviewpointer = 0
                        dialog.dismiss()
                        val editor = getSharedPreferences("pref", MODE_PRIVATE).edit()
                        editor.putString("kitchenstoryseen",itemHomeKitchenStoriesList[0].storyurl)
                        editor.commit()
                        story2.setBackgroundResource(R.drawable.circle_border_seen)
                    } else {
                        kitchenstoryviewPreview(kitchenstoriespreviewpointer)
                    }
                })

                // Renders the pointer's story before showing the dialog; this needs a non-empty
                // list, which the [0] checks above already required when the listener was
                // attached.
                kitchenstoryviewPreview(kitchenstoriespreviewpointer)

                closebuttonImageview.setOnClickListener(View.OnClickListener {
                    dialog.dismiss()
                })
                dialog.show()
            }

            // Same flow as story2, but over the video feed with videopreviewpointer and the
            // videofeedseen marker.
            story3.setOnClickListener {
                val dialog: Dialog
                if(themeflag == 1)
                    dialog = Dialog(this,android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                else
                    dialog = Dialog(this,android.R.style.Theme_Light_NoTitleBar_Fullscreen)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setContentView(R.layout.dialogbox_story_preview)

                autherImageview = dialog.findViewById(R.id.autherImageview)
                authernameTextview = dialog.findViewById(R.id.authernameTextview)
                videoImgeview = dialog.findViewById(R.id.videoImgeview)
                viewleft = dialog.findViewById(R.id.viewleft)
                viewright = dialog.findViewById(R.id.viewright)
                videotitleTextview = dialog.findViewById(R.id.videotitleTextview)
                watchvideoButton = dialog.findViewById(R.id.watchvideoButton)
                closebuttonImageview = dialog.findViewById(R.id.closebuttonImageview)
                watchvideoButton.setText(getString(R.string.watch_video))

                viewleft.setOnClickListener(View.OnClickListener {
                    videopreviewpointer--
                    if (videopreviewpointer < 0) {
                        videopreviewpointer = 0
                        dialog.dismiss()
                    } else {
                        storyviewPreview(videopreviewpointer)
                    }
                })

                viewright.setOnClickListener(View.OnClickListener {
                    videopreviewpointer += 1
                    if (videopreviewpointer > (itemHomeVideoFeedList.size - 1)) {
                        videopreviewpointer = 0
                        dialog.dismiss()
                        val editor = getSharedPreferences("pref", MODE_PRIVATE).edit()
                        editor.putString("videofeedseen",itemHomeVideoFeedList[0].storyurl)
                        editor.commit()
                        story3.setBackgroundResource(R.drawable.circle_border_seen)
                    } else {
                        storyviewPreview(videopreviewpointer)
                    }
                })

                storyviewPreview(videopreviewpointer)

                closebuttonImageview.setOnClickListener(View.OnClickListener {
                    dialog.dismiss()
                })
                dialog.show()
            }

            // Photo and recipe stories open through story4 and story5, which follow the same
            // pattern with their own lists and pointers.
            story4.setOnClickListener {
                story4()
            }

            story5.setOnClickListener {
                story5()
            }

            // Reached only when every step above ran without an exception.
            story2.visibility = View.VISIBLE
            story3.visibility = View.VISIBLE
            story4.visibility = View.VISIBLE
            story5.visibility = View.VISIBLE

        } catch (e: Exception) {
        }
    }

    /**
     * Opens the grid screen on the notification endpoint for the current language and region,
     * titled with the banner title from the last parse.
     */
    fun card0() {
        val newurl = "https://appbackend.example/"+getString(R.string.hbrecipes2)+"/commoncodes/notification.php?lang="+lang+"&region="+region
        val intent = Intent(this, GridActivity::class.java)
        intent.putExtra("url",newurl)
        intent.putExtra("pageTitle",bannertitle)
        intent.putExtra("sortable","no")
        startActivity(intent)
    }

    /**
     * Opens the grid screen on the new-arrivals endpoint; unlike card0 it also passes paging "no".
     */
    fun card1() {
        val newurl = "https://appbackend.example/"+getString(R.string.hbrecipes2)+"/commoncodes/newarrivals2.php?lang="+lang+"&catname="+getString(R.string.catname)+"&region="+region
        val intent = Intent(this, GridActivity::class.java)
        intent.putExtra("url",newurl)
        intent.putExtra("pageTitle",getString(R.string.banner2))
        intent.putExtra("sortable","no")
        intent.putExtra("paging","no")
        startActivity(intent)
    }

    fun story1() {
        val intent = Intent(this, UserProfileActivity::class.java)
        startActivity(intent)
    }

    /**
     * Photo-story dialog: the title row is hidden because photo entries have no title, and the
     * button leads to a recipe. Stepping past the last photo stores the first photo's image URL
     * under userphotosseen.
     */
    fun story4() {
        val dialog: Dialog
        if(themeflag == 1)
            dialog = Dialog(this,android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        else
            dialog = Dialog(this,android.R.style.Theme_Light_NoTitleBar_Fullscreen)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialogbox_story_preview)

        autherImageview = dialog.findViewById(R.id.autherImageview)
        authernameTextview = dialog.findViewById(R.id.authernameTextview)
        videoImgeview = dialog.findViewById(R.id.videoImgeview)
        viewleft = dialog.findViewById(R.id.viewleft)
        viewright = dialog.findViewById(R.id.viewright)
        videotitleTextview = dialog.findViewById(R.id.videotitleTextview)
        watchvideoButton = dialog.findViewById(R.id.watchvideoButton)
        closebuttonImageview = dialog.findViewById(R.id.closebuttonImageview)
        videotitleTextview.visibility = View.GONE
        watchvideoButton.setText(getString(R.string.view_recipe))

        viewleft.setOnClickListener(View.OnClickListener {
            photostoriespreviewpointer--
            if(photostoriespreviewpointer<0) {
                photostoriespreviewpointer = 0
                dialog.dismiss()
            } else {
                photostoryviewPreview(photostoriespreviewpointer)
            }
        })

        viewright.setOnClickListener(View.OnClickListener {
            photostoriespreviewpointer += 1
            if(photostoriespreviewpointer > (itemHomeUserPhotosStoriesList.size-1)) {
                photostoriespreviewpointer = 0
                dialog.dismiss()
                val editor = getSharedPreferences("pref", MODE_PRIVATE).edit()
                editor.putString("userphotosseen",itemHomeUserPhotosStoriesList[0].imageurl)
                editor.commit()
                story4.setBackgroundResource(R.drawable.circle_border_seen)
            } else {
                photostoryviewPreview(photostoriespreviewpointer)
            }
        })

        photostoryviewPreview(photostoriespreviewpointer)

        closebuttonImageview.setOnClickListener(View.OnClickListener {
            dialog.dismiss()
        })
        dialog.show()
    }

    /**
     * Recipe-story dialog with the same left/right rules as story4 over the user recipe list; the
     * seen marker is the first recipe's id, and the title shows the recipe name.
     */
    fun story5() {
        val dialog: Dialog
        if(themeflag == 1)
            dialog = Dialog(this,android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        else
            dialog = Dialog(this,android.R.style.Theme_Light_NoTitleBar_Fullscreen)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialogbox_story_preview)

        autherImageview = dialog.findViewById(R.id.autherImageview)
        authernameTextview = dialog.findViewById(R.id.authernameTextview)
        videoImgeview = dialog.findViewById(R.id.videoImgeview)
        viewleft = dialog.findViewById(R.id.viewleft)
        viewright = dialog.findViewById(R.id.viewright)
        videotitleTextview = dialog.findViewById(R.id.videotitleTextview)
        watchvideoButton = dialog.findViewById(R.id.watchvideoButton)
        closebuttonImageview = dialog.findViewById(R.id.closebuttonImageview)
        watchvideoButton.setText(getString(R.string.view_recipe))

        viewleft.setOnClickListener(View.OnClickListener {
            recipestoriespreviewpointer--
            if(recipestoriespreviewpointer<0) {
                recipestoriespreviewpointer = 0
                dialog.dismiss()
            } else {
                recipestoryviewPreview(recipestoriespreviewpointer)
            }
        })

        viewright.setOnClickListener(View.OnClickListener {
            recipestoriespreviewpointer += 1
            if(recipestoriespreviewpointer > (itemHomeUserRecipesStoriesList.size-1)) {
                recipestoriespreviewpointer = 0
                dialog.dismiss()
                val editor = getSharedPreferences("pref", MODE_PRIVATE).edit()
                editor.putString("recipestoryseen",itemHomeUserRecipesStoriesList[0].id)
                editor.commit()
                story5.setBackgroundResource(R.drawable.circle_border_seen)
            } else {
                recipestoryviewPreview(recipestoriespreviewpointer)
            }
        })

        recipestoryviewPreview(recipestoriespreviewpointer)

        closebuttonImageview.setOnClickListener(View.OnClickListener {
            dialog.dismiss()
        })
        dialog.show()
    }

    /**
     * Shows video-feed item i in the views of the last opened dialog; i must be a valid index. The
     * button listener captures i, so it opens the story on screen when it was set, and each call
     * replaces it.
     */
    fun storyviewPreview(i: Int) {
        Glide.with(this)
            .load(itemHomeVideoFeedList[i].autherimg)
            .circleCrop()
            .into(autherImageview)
        authernameTextview.text = itemHomeVideoFeedList[i].auther
        Glide.with(this)
            .load(itemHomeVideoFeedList[i].storyimgurl)
            .fitCenter()
            .into(videoImgeview)
        videotitleTextview.text = itemHomeVideoFeedList[i].storytitle

        watchvideoButton.setOnClickListener(View.OnClickListener {
            val intent = Intent(this, VideoPreviewActivity::class.java)
            intent.putExtra("storyurl", itemHomeVideoFeedList[i].storyurl)
            intent.putExtra("storyimgurl", itemHomeVideoFeedList[i].storyimgurl)
            intent.putExtra("auther", itemHomeVideoFeedList[i].auther)
            intent.putExtra("autherimg", itemHomeVideoFeedList[i].autherimg)
            intent.putExtra("storytitle", itemHomeVideoFeedList[i].storytitle)
            startActivity(intent)
        })
    }

    /**
     * Reads the kitchen story list with the same steps as storyviewPreview; both open
     * VideoPreviewActivity with the same five extras.
     */
    fun kitchenstoryviewPreview(i: Int) {
        Glide.with(this)
            .load(itemHomeKitchenStoriesList[i].autherimg)
            .circleCrop()
            .into(autherImageview)
        authernameTextview.text = itemHomeKitchenStoriesList[i].auther
        Glide.with(this)
            .load(itemHomeKitchenStoriesList[i].storyimgurl)
            .fitCenter()
            .into(videoImgeview)
        videotitleTextview.text = itemHomeKitchenStoriesList[i].storytitle

        watchvideoButton.setOnClickListener(View.OnClickListener {
            val intent = Intent(this, VideoPreviewActivity::class.java)
            intent.putExtra("storyurl", itemHomeKitchenStoriesList[i].storyurl)
            intent.putExtra("storyimgurl", itemHomeKitchenStoriesList[i].storyimgurl)
            intent.putExtra("auther", itemHomeKitchenStoriesList[i].auther)
            intent.putExtra("autherimg", itemHomeKitchenStoriesList[i].autherimg)
            intent.putExtra("storytitle", itemHomeKitchenStoriesList[i].storytitle)
            startActivity(intent)
        })
    }

    /**
     * Shows the uploader and the photo; the button opens the recipe detail screen for the photo's
     * recipe id in the current language, with an empty page title.
     */
    fun photostoryviewPreview(i: Int) {
        Glide.with(this)
            .load(itemHomeUserPhotosStoriesList[i].userphoto)
            .circleCrop()
            .into(autherImageview)
        authernameTextview.text = itemHomeUserPhotosStoriesList[i].username
        Glide.with(this)
            .load(itemHomeUserPhotosStoriesList[i].imageurl)
            .fitCenter()
            .into(videoImgeview)

        watchvideoButton.setOnClickListener(View.OnClickListener {
            val urlarg = "https://appbackend.example/"+getString(R.string.hbrecipes2)+"/commoncodes/searchdetails4.php?id="+itemHomeUserPhotosStoriesList[i].recipeid+"&lang="+lang
            val intent = Intent(this, DetailActivity::class.java)
            intent.putExtra("url", urlarg)
            intent.putExtra("id", itemHomeUserPhotosStoriesList[i].recipeid)
            intent.putExtra("lang", lang)
            intent.putExtra("pageTitle", "")
            startActivity(intent)
        })
    }

    /**
     * Shows a user recipe's author, image and name; the button opens MyRecipeDetailActivity titled
     * with that name and with frompage "home".
     */
    fun recipestoryviewPreview(i: Int) {
        Glide.with(this)
            .load(itemHomeUserRecipesStoriesList[i].userphoto)
            .circleCrop()
            .into(autherImageview)
        authernameTextview.text = itemHomeUserRecipesStoriesList[i].username
        Glide.with(this)
            .load(itemHomeUserRecipesStoriesList[i].imageurl)
            .fitCenter()
            .into(videoImgeview)
        videotitleTextview.text = itemHomeUserRecipesStoriesList[i].name

        watchvideoButton.setOnClickListener(View.OnClickListener {
                val newurl = "https://appbackend.example/"+getString(R.string.hbrecipes2)+"/commoncodes/myrecipedetail2.php?id="+itemHomeUserRecipesStoriesList[i].id
                val intent = Intent(this, MyRecipeDetailActivity::class.java)
                intent.putExtra("url", newurl)
                intent.putExtra("id", itemHomeUserRecipesStoriesList[i].id)
                intent.putExtra("pageTitle", itemHomeUserRecipesStoriesList[i].name)
                intent.putExtra("frompage","home")
                startActivity(intent)
        })

    }

    /**
     * Re-checks the home tab whenever the screen returns, because tapping another tab left that
     * item checked.
     */
    override fun onResume() {
        super.onResume()
        bottomNavigationView.menu.findItem(R.id.home).setChecked(true)
    }

    /**
     * Required because the billing client is built with this activity as its listener; premium
     * status itself is settled in queryPurchases.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK && purchases != null) {
        } else if (billingResult.responseCode ==  BillingClient.BillingResponseCode.USER_CANCELED) {
        } else {
        }
    }

    /**
     * Acknowledges a purchased item that has not been acknowledged yet; pending or already
     * acknowledged purchases are left as they are, and the acknowledgement listener does nothing
     * with the result.
     */
    fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            val acknowledgePurchaseResponseListener = AcknowledgePurchaseResponseListener {
            }
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                billingClient!!.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener)
            }
        }
    }

    /**
     * Decides premium status from owned purchases. Subscriptions are checked first, and one-time
     * products are queried only when no subscription is PURCHASED; the flag becomes 1 if either
     * list holds a purchased item and 0 only when both lack one. Example: no active subscription
     * plus one purchased in-app item still writes 1.
     */
    fun queryPurchases() {
        val editor = getSharedPreferences("pref", MODE_PRIVATE).edit()

        billingClient!!.queryPurchasesAsync(
            BillingClient.SkuType.SUBS,
            { billingResult, subscriptionlist ->
                if(subscriptionlist.any { it.purchaseState == Purchase.PurchaseState.PURCHASED }) {
                    editor.putInt("premiumuser",1)
                    editor.commit()
                    for (purchase in subscriptionlist) {
                        handlePurchase(purchase)
                    }
                }
                else {
                    // Nested in the subscription callback, so the in-app query runs only when no
                    // subscription qualified.
                    billingClient!!.queryPurchasesAsync(
                        BillingClient.SkuType.INAPP
                    ) { billingResult, inapplist ->
                            if(inapplist.any { it.purchaseState == Purchase.PurchaseState.PURCHASED }) {
                                editor.putInt("premiumuser",1)
                                editor.commit()
                                for (purchase in inapplist) {
                                    handlePurchase(purchase)
                                }
                            }
                            else {
                                editor.putInt("premiumuser",0)
                                editor.commit()
                            }
                    }
                }
            }
        )
    }

    /**
     * Consent dialog: agreeing stores 1 and disagreeing 2, while closing it any other way leaves
     * 0, so it appears again on the next launch. The termsaccept field is not updated, so loadAd,
     * which already ran in onCreate, sees the answer only from the next launch.
     */
    fun termsDialogbox() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val window = dialog.window
        if(window != null)
            // Replaces the default dialog background with a transparent one, so only the layout's
            // own drawing is visible.
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialog.setContentView(R.layout.dialogbox_policy_and_terms)
        dialog.show()
        val messageTextview = dialog.findViewById<TextView>(R.id.messageTextview)
        val privacylinkTextview = dialog.findViewById<TextView>(R.id.privacylinkTextview)
        val termslinkTextview = dialog.findViewById<TextView>(R.id.termslinkTextview)
        val disagreeTextview = dialog.findViewById<TextView>(R.id.disagreeTextview)
        val agreeTextview = dialog.findViewById<TextView>(R.id.agreeTextview)
        // LinkMovementMethod makes the anchor tags in the HTML message respond to taps.
        messageTextview.movementMethod = LinkMovementMethod.getInstance()
        messageTextview.text = HtmlCompat.fromHtml(this.getString(R.string.consent_dialog)+"Refer : <a href=\"https://www.youtube.com/t/terms\">YouTube's Terms of Service</a> and <a href=\"http://www.google.com/policies/privacy\">Google Privacy Policy</a> for more details.",HtmlCompat.FROM_HTML_MODE_LEGACY)
        termslinkTextview.setOnClickListener {
            // Any exception from opening the browser, such as no handler for the link, is caught
            // so the dialog stays usable.
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://appsite.example/terms.php")))
            }
            catch(e: Exception) {
            }
        }

        privacylinkTextview.setOnClickListener {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://appsite.example/privacy.php")))
            }
            catch(e: Exception) {
            }
        }

        agreeTextview.setOnClickListener {
            val editor = getSharedPreferences("pref", MODE_PRIVATE).edit()
            editor.putInt("termsaccept",1)
            editor.commit()
            dialog.dismiss()
        }

        disagreeTextview.setOnClickListener {
            val editor = getSharedPreferences("pref", MODE_PRIVATE).edit()
            editor.putInt("termsaccept",2)
            editor.commit()
            dialog.dismiss()
        }
    }

    /**
     * Shown on launches where terms were already answered and ratevar is still nonzero.
     */
    fun ratingDialogbox() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val window = dialog.window
        if(window != null)
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(R.layout.dialogbox_promote)
        dialog.show()

        val messageTextview = dialog.findViewById<TextView>(R.id.messageTextview)
        val laterButton = dialog.findViewById<TextView>(R.id.laterButton)
        val neverButton = dialog.findViewById<TextView>(R.id.neverButton)
        val rateButton = dialog.findViewById<TextView>(R.id.rateButton)

        messageTextview.text = getString(R.string.enjoyed_using)+ getString(R.string.toolbarname)+ getString(R.string.would_you_rate)

        laterButton.setOnClickListener {
            // "Later" only counts up; since any nonzero value keeps the prompt eligible, the
            // dialog returns on the next launch.
            ratevar += 1
            val editor = getSharedPreferences("pref", MODE_PRIVATE).edit()
            editor.putInt("ratevar",ratevar)
            editor.commit()
            dialog.dismiss()
        }

        neverButton.setOnClickListener {
            val editor = getSharedPreferences("pref", MODE_PRIVATE).edit()
            editor.putInt("ratevar",0)
            editor.commit()
            dialog.dismiss()
        }

        // Rating also stops the prompt. It tries the store app's market: link first and, when no
        // activity handles it, falls back to the web page.
        rateButton.setOnClickListener {
            val editor = getSharedPreferences("pref", MODE_PRIVATE).edit()
            editor.putInt("ratevar",0)
            editor.commit()
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("market://details?id="+getString(R.string.packagename))
            if(!MyStartActivity(intent)){
                intent.data = Uri.parse("https://play.google.com/store/apps/details?id="+getString(R.string.packagename))
                MyStartActivity(intent)
            }
            dialog.dismiss()
        }
    }

    /**
     * Offers the purchase screen to non-premium users. Showing the dialog and each button logs its
     * own analytics event, each inside its own try, so a logging error does not stop the dialog.
     */
    fun premiumDialogbox() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val window= dialog.window
        if(window != null)
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(R.layout.dialogbox_premium)
        dialog.show()

        try {
            val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
            val params = Bundle()
            params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "premiumDialogbox")
            mFirebaseAnalytics.logEvent(getString(R.string.appname)+"_premiumDialogbox", params)
        } catch (e: Exception) {
        }

        val laterButton = dialog.findViewById<TextView>(R.id.laterButton)
        val purchaseButton = dialog.findViewById<TextView>(R.id.purchaseButton)

        laterButton.setOnClickListener {
            dialog.dismiss()

            try {
                val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
                val params = Bundle()
                params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "premiumDialogbox_Later")
                mFirebaseAnalytics.logEvent(getString(R.string.appname)+"_premiumDialogbox_Later", params)
            } catch (e: Exception) {
            }
        }

        purchaseButton.setOnClickListener {
            val intent = Intent(this, PurchaseActivity::class.java)
            startActivity(intent)
            dialog.dismiss()

            try {
                val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
                val params = Bundle()
                params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "premiumDialogbox_Purchase")
                mFirebaseAnalytics.logEvent(getString(R.string.appname)+"_premiumDialogbox_Purchase", params)
            } catch (e: Exception) {
            }
         }
    }

    /**
     * Returns false only when no activity can handle the intent, so callers can try a fallback;
     * any other exception propagates.
     */
    private fun MyStartActivity(aIntent: Intent): Boolean {
        try {
            startActivity(aIntent)
            return true
        } catch (e: ActivityNotFoundException) {
            return false
        }

    }

    /**
     * Requests one interstitial for non-premium users, using the premium and terms values read at
     * launch. A terms answer of 2 adds the npa extra through the AdMob adapter to ask for
     * non-personalized ads; any other answer sends a plain request.
     */
    fun loadAd() {
        if (premiumuser == 0) {
            val adRequest: AdRequest
            if(termsaccept == 2)
            {
                val extras: Bundle = Bundle()
                extras.putString("npa", "1")
                adRequest = AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                    .build()
            }
            else
            {
                adRequest = AdRequest.Builder().build()
            }
            // The result arrives asynchronously, so card taps before onAdLoaded navigate without
            // an ad.
            InterstitialAd.load(this,getString(R.string.full_ad_unit_id_2), adRequest, object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    mInterstitialAd = null
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    mInterstitialAd = interstitialAd
                }

            })
        }
    }
}
