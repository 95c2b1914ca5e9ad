/*
 * Runs the premium purchase screen. It applies the saved or system light or dark theme, shows a
 * blocking progress dialog, and connects a billing client that looks up two subscription products
 * and one one-time product. When product details arrive, their prices fill the cards and the
 * hidden content is revealed; tapping a card launches the billing flow for that product. Completed
 * purchases, whether from the flow or from the restore button's query, pass through
 * handlePurchase, which acknowledges them, stores the premium flag in the "pref" preferences and
 * restarts the app.
 */
package com.melvonex.breakfastrecipes

import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.ArrayList

/**
 * Holds the billing client, the three product details and the views they fill; the wiring in
 * onCreate must run before any card, restore or billing callback touches these lateinit fields.
 */
class PurchaseActivity : AppCompatActivity() {

    /**
     * Nullable so it can be dropped and rebuilt on disconnect; the restore button also replaces it
     * with a new instance, and every later call goes through whichever client was stored last.
     */
    var billingClient: BillingClient? = null
    lateinit var purchasesUpdatedListener: PurchasesUpdatedListener
    /**
     * Each stays null until the details query returns that product id; the card click handlers
     * treat null as not loaded yet and show a wait message instead of launching a flow.
     */
    var skudetailsmonthly : SkuDetails? = null
    var skudetailsyearly : SkuDetails? = null
    var skudetailsonetime : SkuDetails? = null
    lateinit var monthlyrate : TextView
    lateinit var yearlyrate : TextView
    lateinit var onetimerate : TextView
    lateinit var monthlycard : CardView
    lateinit var yearlycard : CardView
    lateinit var onetimecard : CardView
    lateinit var freetrialmsg : TextView
    lateinit var hostRelativelayout: RelativeLayout
    lateinit var managesubscriptionbtn : Button
    /**
     * 0 selects the light AppTheme and 1 the DarkTheme; it is set from the theme choice at the
     * start of onCreate.
     */
    var themeflag = 0
    /**
     * Non-cancellable dialog shown from onCreate until the first product's details arrive; its
     * cancelbutton, which finishes the activity, is the only way out.
     */
    lateinit var progressDialog: Dialog
    lateinit var progressTextview: TextView
    lateinit var cancelbutton: Button


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // theme_selection 0 follows the system night mode, 1 forces light and 2 forces dark. For
        // example, selection 0 on a device in night mode stores DarkTheme under "theme" and sets
        // themeflag to 1. Any other stored value matches no branch, so nothing is written and
        // themeflag keeps 0, giving the light theme.
        val sharedPreferences: SharedPreferences = getSharedPreferences ("pref", Context.MODE_PRIVATE)
        val themechoice = sharedPreferences.getInt("theme_selection", 0)
        val editor = getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
        when(themechoice) {
            0 ->  when(resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO -> {editor.putInt("theme",R.style.AppTheme);editor.commit();themeflag = 0}
                Configuration.UI_MODE_NIGHT_YES -> {editor.putInt("theme",R.style.DarkTheme);editor.commit();themeflag = 1}
                Configuration.UI_MODE_NIGHT_UNDEFINED -> {editor.putInt("theme",R.style.AppTheme);editor.commit();themeflag = 0}
            }
            1 -> {editor.putInt("theme",R.style.AppTheme);editor.commit();themeflag = 0}
            2 -> {editor.putInt("theme",R.style.DarkTheme);editor.commit();themeflag = 1}
        }
        // The theme must be set before setContentView so the inflated layout picks it up.
        if (themeflag == 1) setTheme(R.style.DarkTheme) else setTheme(R.style.AppTheme)

        setContentView(R.layout.activity_purchase)

        val closebutton : ImageView = findViewById(R.id.close_button)
        val heading : TextView = findViewById(R.id.purchase_heading)


        monthlyrate = findViewById(R.id.monthlyrate)
        yearlyrate = findViewById(R.id.yearlyrate)
        onetimerate= findViewById(R.id.onetimerate)
        monthlycard= findViewById(R.id.monthlycard)
        yearlycard = findViewById(R.id.yearlycard)
        onetimecard = findViewById(R.id.onetimecard)
        freetrialmsg = findViewById(R.id.freetrialmsg)
        val restorebutton: Button = findViewById(R.id.button_restore)
        val term: TextView = findViewById(R.id.termsofuse)
        managesubscriptionbtn = findViewById(R.id.managesubscriptionbtn)
        hostRelativelayout = findViewById(R.id.hostRelativelayout)

        // The purchase content stays hidden until a product's details arrive in
        // connectBillingClient, so no card is shown with an empty price.
        hostRelativelayout.visibility = View.INVISIBLE

        progressDialog = Dialog(this)
        progressDialog.setCancelable(false)
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progressDialog.setContentView(R.layout.dialogbox_progress)
        progressTextview = progressDialog.findViewById(R.id.progressTextview)
        cancelbutton = progressDialog.findViewById(R.id.cancelbutton)

        // show progressbar
        progressTextview.text = getString(R.string.please_wait)
        cancelbutton.setOnClickListener({
            finish()
        })
        progressDialog.show()

        closebutton.setOnClickListener({
            onBackPressed()
        })


        // Receives the outcome of every launchBillingFlow on clients built with this listener.
        // Only an OK result with a non-null list is processed, each purchase going to
        // handlePurchase; cancellation and other errors leave the screen unchanged.
        purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
            if (billingResult.getResponseCode() ==  BillingResponseCode.OK && purchases != null) {
                for (purchase in purchases) {
                    handlePurchase(purchase)
                }
            } else if (billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED) {
                // user canceled the purchase flow; nothing to do
            }
        }

        // Must follow the listener assignment above, because the client builder reads the lateinit
        // purchasesUpdatedListener.
        connectBillingClient()


        //connection monthly
        monthlycard.setOnClickListener {

            // The details object names the product the flow will sell; the purchase result arrives
            // later in purchasesUpdatedListener rather than through the returned response code.
            if(skudetailsmonthly!=null){

                val flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skudetailsmonthly!!)
                    .build()

                val responseCode = billingClient!!.launchBillingFlow(this, flowParams).responseCode

            }
            else Toast.makeText(this,getString(R.string.please_wait_or_reload),Toast.LENGTH_SHORT).show()


        }

        //connection yearly
        yearlycard.setOnClickListener {

            if(skudetailsyearly!=null)
            {

                val flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skudetailsyearly!!)
                    .build()

                val responseCode = billingClient!!.launchBillingFlow(this, flowParams).responseCode

            }
            else Toast.makeText(this,getString(R.string.please_wait_or_reload),Toast.LENGTH_SHORT).show()

        }

        //connection onetime
        onetimecard.setOnClickListener {


            // Same pattern for the one-time product, whose details come from the INAPP query.
            if(skudetailsonetime!=null){

                val flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skudetailsonetime!!)
                    .build()

                val responseCode = billingClient!!.launchBillingFlow(this, flowParams).responseCode
            }
            else Toast.makeText(this,getString(R.string.please_wait_or_reload),Toast.LENGTH_SHORT).show()


        }



        //restore subscription button
        restorebutton.setOnClickListener {
            try {
                // Builds another client with the same listener and stores it in the field, so
                // later acknowledgements and queries go through it. Purchases are queried only
                // once this connection reports OK.
                billingClient =
                    BillingClient.newBuilder(this).setListener(purchasesUpdatedListener).enablePendingPurchases().build()
                billingClient!!.startConnection(object : BillingClientStateListener {
                    override fun onBillingSetupFinished(billingResult: BillingResult) {
                        if (billingResult.responseCode ==  BillingResponseCode.OK) {
                            queryPurchases()
                        }
                    }

                    override fun onBillingServiceDisconnected() {
                    }
                })
            }catch (e: Exception){

            }
        }




        //manage subscription button
        managesubscriptionbtn.setOnClickListener {
            // Opens the store's subscription management page in whatever app handles the view
            // intent.
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://play.google.com/store/account/subscriptions")
            startActivity(intent)
        }

        term.setOnClickListener {
            try {
                // An exception, for example when no app can open the link, is caught so the tap
                // does nothing instead of crashing.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://app-legal.example/terms.php")))
            }catch (e: Exception){

            }

        }






        // Obtain the FirebaseAnalytics instance.
        try {
            // Logs one screen-view event whose name is the app name resource plus a fixed suffix.
            // Any failure is swallowed, so analytics cannot stop the screen from opening.
            val firebaseAnalytics = FirebaseAnalytics.getInstance(this)

            //screenviews
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "PurchaseActivity")
            firebaseAnalytics.logEvent(getString(R.string.appname) + "_Purchase_Activity", bundle)
        }catch (e: Exception){

        }


    }


    /**
     * Only purchases in the PURCHASED state unlock premium; purchases in any other state fall
     * through with no change. The flag is written with commit, which writes synchronously, because
     * triggerRebirth ends the process right afterwards.
     */
    fun handlePurchase(purchase: Purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

            // The acknowledgement result is not inspected.
            val acknowledgePurchaseResponseListener = AcknowledgePurchaseResponseListener { billingResult ->
            }

            // Acknowledge the purchase if it hasn't already been acknowledged.
            if (!purchase.isAcknowledged()) {
                // The token identifies this purchase to the billing service; the call uses the
                // current billingClient, so a client must be stored by this point.
                val acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build()
                billingClient!!.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener)
            }

            // Grant entitlement to the user.
            val editor = getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
            editor.putInt("premiumuser",1)
            editor.commit()

            Toast.makeText(this,getString(R.string.congrats_premium_member),Toast.LENGTH_SHORT).show()

            // Restarts the app so it starts again with the new premiumuser value; the process
            // exits inside this call.
            triggerRebirth(this)

        }
    }


    /**
     * Builds the launch intent for this package and turns its component into a restart intent that
     * clears the existing task. It starts that intent, then exits the process with status 0 so
     * every activity and all in-memory state are recreated. The !! throws if the package has no
     * launch intent.
     */
    fun triggerRebirth(context: Context) {
        val packageManager: PackageManager = context.getPackageManager()
        val intent: Intent = packageManager.getLaunchIntentForPackage(context.getPackageName())!!
         // default activity
        val componentName: ComponentName? = intent.getComponent()
        val mainIntent: Intent = Intent.makeRestartActivityTask(componentName)
        context.startActivity(mainIntent)
        Runtime.getRuntime().exit(0)
    }


    /**
     * Checks subscriptions first and falls back to one-time purchases only when none are returned.
     * List size alone decides: zero subscriptions and one in-app purchase still set premiumuser to
     * 1, while two empty lists reset it to 0. Both nested callbacks share the same editor.
     */
    fun queryPurchases(){

        val editor = getSharedPreferences("pref", Context.MODE_PRIVATE).edit()

        billingClient!!.queryPurchasesAsync(BillingClient.SkuType.SUBS) { billingResult, subscriptionList ->

            if(subscriptionList.size>0){

                editor.putInt("premiumuser",1)
                editor.commit()

                //display subscription restored toast
                runOnUiThread {
                    // runOnUiThread is used because the query callback is not assumed to run on
                    // the main thread, and the Toast needs it.
                    Toast.makeText(this, resources.getString(R.string.sub_restored), Toast.LENGTH_SHORT).show()
                }


                // Each returned purchase goes through handlePurchase, which acknowledges it if
                // needed and restarts the app when it is in the PURCHASED state.
                for (purchase in subscriptionList) {
                    handlePurchase(purchase)
                }

            }
            else {
                //query InApp to see if user bought onetime purchase
                billingClient!!.queryPurchasesAsync(BillingClient.SkuType.INAPP) { result, inapplist ->

                    if(inapplist.size>0){

                        editor.putInt("premiumuser",1)
                        editor.commit()

                        for (purchase in inapplist) {
                            handlePurchase(purchase)
                        }

                    }
                    else{

                        // With neither a subscription nor a one-time purchase found, premium
                        // access is revoked.
                        editor.putInt("premiumuser",0)
                        editor.commit()

                        runOnUiThread {
                            Toast.makeText(this, resources.getString(R.string.sub_no_records), Toast.LENGTH_SHORT).show()
                        }

                    }




                }

            }

        }



    }

    /**
     * Creates a client wired to purchasesUpdatedListener with pending purchases enabled, then
     * connects it. Once setup succeeds it runs two independent detail queries, one for the
     * subscription ids and one for the one-time id, whose callbacks fill the cards in whichever
     * order they return. If setup does not report OK, no query runs and the progress dialog stays
     * until the user cancels.
     */
    fun connectBillingClient(){

        billingClient =
                BillingClient.newBuilder(this).setListener(purchasesUpdatedListener).enablePendingPurchases().build()
            billingClient!!.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode ==  BillingResponseCode.OK) {
                        // The BillingClient is ready.

                        //subscriptions
                        val skuList : MutableList<String> = ArrayList()
                        // These ids must match the sku checks in the callbacks below; an id the
                        // store does not return is simply absent from the result, leaving its
                        // details null.
                        skuList.add("recipes_monthly3")
                        skuList.add("recipes_yearly3")

                        //inapps

                        val skuList2 : MutableList<String> = ArrayList()
                        skuList2.add("recipes_inapp")


                        val params =
                            SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.SUBS)
                        val params2 =
                            SkuDetailsParams.newBuilder().setSkusList(skuList2).setType(BillingClient.SkuType.INAPP)


                        // Only OK results are read, and only SERVICE_UNAVAILABLE shows a network
                        // message; other error codes leave the dialog up.
                        billingClient!!.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
                            // Process the result.

                            if (billingResult.responseCode ==  BillingResponseCode.OK) {
                                if (skuDetailsList == null) {} else {

                                    // View updates are posted to the main thread, since the
                                    // callback is not assumed to run there.
                                    runOnUiThread {

                                        for (skudetails in skuDetailsList) {

                                            if (skudetails.sku.equals("recipes_monthly3")) {

                                                // The price string comes formatted from the store;
                                                // for example, a price of "$2.99" shows as "$2.99 /
                                                // " followed by the month string.
                                                this@PurchaseActivity.monthlyrate.setText(skudetails.price + " / " + getString(R.string.month))
                                                skudetailsmonthly=skudetails

                                                // Whichever product loads first dismisses the
                                                // dialog. The guard skips the call when the activity
                                                // is closing or the dialog is already gone, so later
                                                // products do not dismiss it again, and any
                                                // remaining exception is swallowed.
                                                try {
                                                    if (!this@PurchaseActivity.isFinishing() && !this@PurchaseActivity.isDestroyed() && progressDialog != null && progressDialog.isShowing()) {
                                                        progressDialog.dismiss()
                                                    }
                                                }catch (e: Exception){

                                                }

                                                hostRelativelayout.visibility = View.VISIBLE
                                            } else if (skudetails.sku.equals("recipes_yearly3")) {

                                                this@PurchaseActivity.yearlyrate.setText(skudetails.price + " / " + getString(R.string.year))
                                                skudetailsyearly = skudetails

                                                try {
                                                    if (!this@PurchaseActivity.isFinishing() && !this@PurchaseActivity.isDestroyed() && progressDialog != null  && progressDialog.isShowing()) {
                                                        progressDialog.dismiss()
                                                    }
                                                }catch (e: Exception){

                                                }

                                                hostRelativelayout.visibility = View.VISIBLE

                                            }

                                            // Runs for every subscription product returned, not
                                            // just the two ids above. A non-empty free trial
                                            // period on any of them shows the trial message, and
                                            // nothing here hides it again.
                                            val trialPeriod = skudetails.freeTrialPeriod

                                            if (trialPeriod.length > 0) {
                                                freetrialmsg.visibility = View.VISIBLE
                                            }



                                        }

                                    }
                                }
                            }
                            else if (billingResult.responseCode ==  BillingResponseCode.SERVICE_UNAVAILABLE)
                            {
                                runOnUiThread {
                                    Toast.makeText(this@PurchaseActivity, getString(R.string.no_network), Toast.LENGTH_SHORT).show()
                                }
                            }
                        }

                        //handler to retrieve inapp details
                        billingClient!!.querySkuDetailsAsync(params2.build()) { billingResult, skuDetailsList ->
                            // Process the result.

                            if (billingResult.responseCode ==  BillingResponseCode.OK) {
                                if (skuDetailsList == null) {} else {

                                    runOnUiThread {
                                        for (skudetails in skuDetailsList) {

                                            if (skudetails.sku.equals("recipes_inapp")) {
                                                // The one-time price is shown without a period
                                                // suffix.
                                                this@PurchaseActivity.onetimerate.setText(skudetails.price)
                                              skudetailsonetime = skudetails

                                                try {
                                                    if (!this@PurchaseActivity.isFinishing() && !this@PurchaseActivity.isDestroyed() && progressDialog != null && progressDialog.isShowing()) {
                                                        progressDialog.dismiss()
                                                    }
                                                }catch (e: Exception){

                                                }

                                                hostRelativelayout.visibility = View.VISIBLE

                                            }

                                        }
                                    }
                                }
                            }
                            else if (billingResult.responseCode ==  BillingResponseCode.SERVICE_UNAVAILABLE)
                            {
                                runOnUiThread {
                                    Toast.makeText(this@PurchaseActivity, getString(R.string.no_network), Toast.LENGTH_SHORT).show()
                                }
                            }
                        }


                    }
                }

                // Ends the lost client and reruns the whole connect-and-query sequence with a new
                // one, which overwrites the stored details and prices when it succeeds.
                override fun onBillingServiceDisconnected() {
                    // drop the old client and reconnect with a fresh one
                    billingClient!!.endConnection()
                    billingClient = null
                    connectBillingClient()
                }
            })

    }

}
