/*
 * Shows the shopping list screen: it picks a light or dark theme from stored preferences, lists
 * ingredient titles from DatabaseHandler in a staggered grid, and lets the user add personal
 * ingredients through a dialog. Non-premium users also get a native AdMob ad, and every visit is
 * logged to Firebase Analytics. Preferences under "pref" are shared state: onCreate writes the
 * resolved "theme" key, and the add-ingredient dialog reads it back to pick its own style. The
 * bottom navigation and the promotion dialog launch other screens, and the promotion dialog can
 * also open the store listing for another app.
 */
package com.melvonex.breakfastrecipes

import android.app.AlertDialog
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics

class ShoppinglistActivity : AppCompatActivity() {
    /**
     * Returning true for every item tells BottomNavigationView to mark the tapped item as
     * selected, including ids not handled here.
     */
    private fun setupBottomNavigationView() {
        bottomNavigationView.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.home -> {
                    val intent=Intent(this, HomeActivity::class.java)
                    // REORDER_TO_FRONT brings an existing HomeActivity instance forward instead of
                    // stacking a new one, and finishAffinity then closes this activity and those
                    // below it in the task that share its affinity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    startActivity(intent)
                    finishAffinity()
                }
                R.id.recipe_finder -> {
                    val intent=Intent(this, RecipeStoreActivity::class.java)
                    startActivity(intent)
                }
                R.id.videos -> {
                    val intent=Intent(this, VideosActivity::class.java)
                    startActivity(intent)
                }
                R.id.favorites -> {
                    val intent=Intent(this, FavoritesActivity::class.java)
                    startActivity(intent)
                }
            }
            true
        }
    }

    lateinit var  appBar: AppBarLayout
    lateinit var toolbar: Toolbar
    lateinit var shoppinglist: RecyclerView
    lateinit var db:DatabaseHandler
    lateinit var tv1: TextView
    lateinit var tv2: TextView
    lateinit var promotebtn: ImageView
    lateinit var bottomNavigationView:BottomNavigationView
    lateinit var shoppinglistButtonFloat: FloatingActionButton
    private lateinit var gridLayoutManager: StaggeredGridLayoutManager
    /**
     * Overwritten in onCreate from the "premiumuser" preference with a default of 0, so the 1 here
     * only holds before onCreate runs; 0 means ads are requested.
     */
    var premiumuser:Int=1
    /**
     * 1 means the dark theme was chosen and 0 the light one; set while resolving the theme and
     * read right after to call setTheme.
     */
    var themeflag = 0
    var termsaccept=0


    /** Called when the activity is first created.  */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // All preferences in this class live in the private "pref" file, so keys written here are
        // seen by addIngredienttoPersonalShoppinglist and promoteFunction.
        val sharedPreferences = getSharedPreferences("pref", MODE_PRIVATE)
        val themeselection = sharedPreferences.getInt("theme_selection", 0)
        premiumuser = sharedPreferences.getInt("premiumuser", 0)
        termsaccept = sharedPreferences.getInt("termsaccept", 0)
        val shoppinglist_promote =
            sharedPreferences.getInt("shoppinglist_promote",0)

        val editor = getSharedPreferences("pref", MODE_PRIVATE).edit()
        // A theme_selection of 0 follows the system night mode, 1 forces light and 2 forces dark;
        // any other value writes no "theme" key and leaves themeflag at 0, so the light theme is
        // applied.
        when (themeselection) {
            0 -> run {
                val currentNightMode = resources.configuration.uiMode and
                        Configuration.UI_MODE_NIGHT_MASK
                when (currentNightMode) {
                    Configuration.UI_MODE_NIGHT_UNDEFINED, Configuration.UI_MODE_NIGHT_NO -> {
                        // Night mode is not active, we're using the light theme
                        editor.putInt("theme", R.style.AppTheme)
                        // commit writes synchronously, so the "theme" key is already stored when
                        // the add-ingredient dialog reads it later.
                        editor.commit()
                        themeflag = 0
                    }
                    Configuration.UI_MODE_NIGHT_YES -> {
                        // Night mode is active, we're using dark theme
                        editor.putInt("theme", R.style.DarkTheme)
                        editor.commit()
                        themeflag = 1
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
        // setTheme must run before setContentView, or the inflated views would keep the manifest
        // theme.
        if (themeflag==1){
            setTheme(R.style.DarkTheme)
        }else{
            setTheme(R.style.AppTheme)
        }
        setContentView(R.layout.activity_shoppinglist)
        db= DatabaseHandler(this)
        appBar=findViewById(R.id.appBar)
        toolbar=findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.title = resources.getString(R.string.shopping_list)
        shoppinglist = findViewById(R.id.shoppinglist)
        tv1 = findViewById(R.id.tv1)
        tv2 = findViewById(R.id.tv2)
        promotebtn = findViewById(R.id.promotebtn)
        bottomNavigationView = findViewById(R.id.nav_view)
        shoppinglistButtonFloat = findViewById(R.id.shoppinglistButtonFloat)
        // Marks the shopping list tab as current before the listener is attached in
        // setupBottomNavigationView, so this selection starts no activity.
        bottomNavigationView.selectedItemId = R.id.shopping_list
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setupBottomNavigationView()
        shoppinglistButtonFloat.setOnClickListener {
            addIngredienttoPersonalShoppinglist()
        }
        // The column count comes from an integer resource, so it can differ per screen size or
        // orientation.
        gridLayoutManager = StaggeredGridLayoutManager(resources.getInteger(R.integer.home_screen_size_finder), StaggeredGridLayoutManager.VERTICAL)
        shoppinglist.setLayoutManager(gridLayoutManager)
        loadshoppinglist()
        val ad_frame_layout1 = findViewById<FrameLayout>(R.id.ad_frame)
        // For example, a stored premiumuser of 0 builds the loader and requests an ad; any other
        // value hides the ad frame, so it takes no space.
        if (premiumuser==0){
            val adLoader = AdLoader.Builder(this, getString(R.string.native_ad_unit_content))
                .forNativeAd { unifiedNativeAd -> // Show the ad.
                    ad_frame_layout1.visibility = View.VISIBLE
                    val adView = layoutInflater
                        .inflate(R.layout.nativead_detail2, null) as NativeAdView
                    populateNativeAdView(unifiedNativeAd, adView)
                    // Clearing the frame first keeps only the newest ad if the callback fires more
                    // than once.
                    ad_frame_layout1.removeAllViews()
                    ad_frame_layout1.addView(adView)
                }
                .build()

            // When termsaccept is stored as 2, the request carries the npa extra set to "1", which
            // the AdMob adapter treats as a request for non-personalized ads.
            if (sharedPreferences.getInt("termsaccept", 0) == 2) {
                val extras = Bundle()
                extras.putString("npa", "1")
                adLoader.loadAd(
                    AdRequest.Builder().addNetworkExtrasBundle(
                        AdMobAdapter::class.java,
                        extras
                    ).build()
                )
            } else {
                adLoader.loadAd(AdRequest.Builder().build())
            }
        }else{
            ad_frame_layout1.visibility = View.GONE
        }
        // Analytics errors are caught and ignored, so a logging failure cannot stop the screen
        // from opening.
        try {
            val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "ShoppinglistActivity")
            mFirebaseAnalytics.logEvent(getString(R.string.appname)+"_Shoppinglist_Activity", bundle)
        } catch (e: Exception) {
        }
        if(shoppinglist_promote==1){
            promotebtn.visibility=View.GONE
        }else{
            promotebtn.visibility=View.GONE
        }

        promotebtn.setOnClickListener {
            promoteFunction()
        }
    }

    /**
     * Called on start and after each added ingredient; a new adapter is built every time from a
     * fresh database read. With no titles nothing is set, so the tv1 and tv2 placeholders stay
     * visible and any earlier adapter is kept.
     */
    fun loadshoppinglist(){
        val titledata:ArrayList<ItemShoppinglistTitleData> = db.getIngredientTitles()
        if (titledata.size>0){
            tv1.visibility=View.GONE
            tv2.visibility=View.GONE
            val adapter = RecyclerShoppinglistAdapter(this, this, titledata)
            shoppinglist.adapter = adapter
        }
    }

    fun addIngredienttoPersonalShoppinglist(){
        val view = LayoutInflater.from(this).inflate(R.layout.dialogbox_ingredient, null)
        val ingredientET = view.findViewById<EditText>(R.id.ingredient)
        val sharedPreferences = applicationContext.getSharedPreferences("pref", MODE_PRIVATE)
        // Reads the "theme" value that onCreate stored, falling back to AppTheme when none exists,
        // so the dialog style matches the activity.
        val dialogTheme = if (sharedPreferences.getInt("theme", R.style.AppTheme)==R.style.DarkTheme){
            R.style.MyAlertDialogThemeblack
        }else{
            R.style.MyAlertDialogThemewhite
        }
        val builder = AlertDialog.Builder(ContextThemeWrapper(this, dialogTheme))
        builder.setView(view)
        builder.setTitle(getString(R.string.add_ing))
        builder.setPositiveButton(R.string.add) { dialog, which ->
            val ingredient = ingredientET.text.toString()
            // Only the exact empty string is rejected; text made only of spaces is still saved.
            if (ingredient != "") {
                // After the insert the list is reloaded from the database so the new ingredient
                // shows at once.
                db.addIngredient("1", getString(R.string.personal_shopping_list), ingredient)
               loadshoppinglist()
            }
        }
        val dialog = builder.create()
        dialog.show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The toolbar up arrow enabled in onCreate arrives as android.R.id.home and is treated
        // like the back button; the item is still passed to super afterwards.
        if (id == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Opening another tab moves the checked item, so the shopping list tab is checked again
        // whenever this screen comes back to the foreground.
        bottomNavigationView?.menu?.findItem(R.id.shopping_list)?.isChecked =true
    }

    /**
     * The asset views have to be registered on the NativeAdView before setNativeAd at the end, so
     * the SDK can track clicks and impressions on them.
     */
    private fun populateNativeAdView(nativeAd: NativeAd, adView: NativeAdView) {
        adView.headlineView = adView.findViewById(R.id.contentad_headline)
        adView.mediaView = adView.findViewById(R.id.contentad_image)
        adView.callToActionView = adView.findViewById(R.id.contentad_call_to_action)
        // Some assets are guaranteed to be in every NativeAd.
        (adView.headlineView as TextView).setText(nativeAd.getHeadline())
        val mediaContent = nativeAd.mediaContent

        // The media view is filled only when the ad supplies media content; otherwise it keeps its
        // empty state.
        if (mediaContent != null) {
            adView.mediaView?.setMediaContent(mediaContent)
        }

        if (nativeAd.callToAction == null) {
            // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift
            // when an ad has no call to action.
            adView.callToActionView?.visibility= View.INVISIBLE
        } else {
            adView.callToActionView?.visibility= View.VISIBLE
            (adView.callToActionView as Button).text = nativeAd.callToAction
        }
        adView.setNativeAd(nativeAd)
    }

    //************promote********************//
    fun promoteFunction() {
        // A bare Dialog with no title and a transparent window lets the dialogbox_premium layout
        // draw its own background and shape.
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(R.layout.dialogbox_premium)
        dialog.show()
        try {
            val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "promoteShoppingList")
            mFirebaseAnalytics.logEvent(getString(R.string.appname)+"_promoteShoppingList", bundle)
        } catch (e: Exception) {
        }
        val titleTextview  = dialog.findViewById<TextView >(R.id.titleTextview )
        val messageTextview   = dialog.findViewById<TextView >(R.id.messageTextview )
        val laterButton = dialog.findViewById<Button>(R.id.laterButton)
        val purchaseButton = dialog.findViewById<Button>(R.id.purchaseButton)
        val imageView = dialog.findViewById<ImageView>(R.id.imageView)
        titleTextview .setText(getString(R.string.shopping_list_promote_title))
        messageTextview  .setText(getString(R.string.shopping_list_promote_message))
        purchaseButton.setText(getString(R.string.download))
        imageView.setImageResource(R.drawable.shoppinglist_logo)
        laterButton.setOnClickListener(View.OnClickListener { dialog.dismiss()
            try {
                val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "promoteShoppingList_Later")
                mFirebaseAnalytics.logEvent(getString(R.string.appname)+"_promoteShoppingList_Later", bundle)
            } catch (e: Exception) {
            }
        })
        // Tries the store app URI first and falls back to the web listing. It then dismisses the
        // dialog and stores shoppinglist_promote as 1, which onCreate reads on later visits.
        purchaseButton.setOnClickListener(View.OnClickListener {
            var intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("market://details?id=com.melvonex.myshoppinglist")
            if (!MystartActivity(intent)) {
                // No store app available, fall back to the web page
                intent.data = Uri.parse("https://play.google.com/store/apps/details?id=com.melvonex.myshoppinglist")
                MystartActivity(intent)
            }
            dialog.dismiss()
            val editor = getSharedPreferences("pref", MODE_PRIVATE).edit()
            editor.putInt("shoppinglist_promote", 1)
            editor.commit()
            try {
                val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "promoteShoppingList_Download")
                mFirebaseAnalytics.logEvent(getString(R.string.appname)+"_promoteShoppingList_Download", bundle)
            } catch (e: Exception) {
            }

        })
    }

/**
 * Wraps startActivity so a missing handler returns false instead of throwing
 * ActivityNotFoundException; the purchase button uses this result to choose the web fallback.
 */
private fun MystartActivity(aIntent: Intent?): Boolean {
    return try {
        startActivity(aIntent)
        true
    } catch (e: ActivityNotFoundException) {
        false
    }
}
}
