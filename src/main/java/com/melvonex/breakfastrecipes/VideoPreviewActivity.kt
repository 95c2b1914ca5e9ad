/*
 * Plays one YouTube video passed in by intent extras and shows its author, bookmark, share, report
 * and subscribe controls, plus a grid of other videos. onCreate picks the theme from shared
 * preferences, binds the views and reads the extras. It sends the user home if the video or author
 * is on a blocked list, starts the player and wires the report dialog. onResume clears the video
 * list and calls contentLoader, which wires the remaining buttons and fills the grid from the
 * offline store first and then from the network through jsonProcess and showResult. storyurl holds
 * the bare video id and is shared by the player and the bookmark table, while youtubeurl is the
 * full link used for blocking and sharing.
 */
package com.melvonex.breakfastrecipes

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar
import com.google.android.youtube.player.YouTubeBaseActivity
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerView
import com.google.firebase.analytics.FirebaseAnalytics

import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

/**
 * Extends YouTubeBaseActivity so the YouTubePlayerView in the layout can initialize, and passes
 * itself to initialize so the two callbacks below receive the result.
 */
class VideoPreviewActivity : YouTubeBaseActivity(), YouTubePlayer.OnInitializedListener {

    lateinit var appBar: AppBarLayout
    lateinit var toolbar: Toolbar
    lateinit var backbtn: ImageView
    lateinit var channelimg: ImageView
    lateinit var channelname: TextView
    lateinit var storybookmark: ImageView
    lateinit var report: ImageView
    lateinit var storyshare: ImageView
    lateinit var storytitleTextView: TextView
    lateinit var recyclervideos: RecyclerView
    lateinit var foodbookoriginalsheading: TextView
    lateinit var subscribe: ImageView

    private lateinit var adapter: RecyclerVideoAdapter
    private lateinit var gridLayoutManager: GridLayoutManager
    /**
     * jsonProcess appends to this list and never clears it, so onResume empties it before every
     * reload. Nothing in this class adds to the second list; it is handed to the adapter as it
     * stands.
     */
    var itemVideoDataList: ArrayList<ItemVideoData> = ArrayList()
    var itemRecommendVideoDataList: ArrayList<ItemVideoData> = ArrayList()

    /**
     * youtubeurl is the raw "storyurl" extra and storyurl is the id cut from it. For example,
     * "…watch?v=abc123" gives "abc123", and a value with no '=' gives lastIndexOf -1 + 1 = 0,
     * which keeps the whole string.
     */
    lateinit var youtubeurl: String
    lateinit var storyurl: String
    lateinit var argStoryimgurl: String
    lateinit var argAuther: String
    lateinit var argAutherimg: String
    lateinit var argStorytitle: String
    lateinit var parentLayout: View
    lateinit var db: DatabaseHandler

    /**
     * 0 means the light AppTheme and 1 means DarkTheme; onCreate sets it before any view is
     * inflated.
     */
    var themeflag = 0

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val prefs = getSharedPreferences("pref", MODE_PRIVATE)
        // theme_selection is 0 to follow the system, 1 for light and 2 for dark; the branch also
        // saves the chosen style resource under "theme".
        val themeselection = prefs.getInt("theme_selection", 0)
        val premiumuser = prefs.getInt("premiumuser", 0)

        val editor = getSharedPreferences("pref", MODE_PRIVATE).edit()
        // The when has no else branch, so any other stored value leaves themeflag at 0 and the
        // light theme is used.
        when (themeselection) {
            0 -> {
                // Follow the system night mode
                val currentNightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                when (currentNightMode) {
                    Configuration.UI_MODE_NIGHT_NO, Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                        editor.putInt("theme", R.style.AppTheme)
                        editor.commit()
                        themeflag = 0
                    }
                    Configuration.UI_MODE_NIGHT_YES -> {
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

        // setTheme has to run before setContentView, because views inflated earlier would keep the
        // old theme.
        if (themeflag == 1) {
            setTheme(R.style.DarkTheme)
        } else {
            setTheme(R.style.AppTheme)
        }
        setContentView(R.layout.activity_video_preview)

        parentLayout = findViewById(android.R.id.content)
        db = DatabaseHandler(this)

        appBar = findViewById(R.id.appBar)
        toolbar = findViewById(R.id.toolbar)
        backbtn = findViewById(R.id.backbtn)
        channelimg = findViewById(R.id.channelimg)
        channelname = findViewById(R.id.channelname)
        storybookmark = findViewById(R.id.storybookmark)
        report = findViewById(R.id.report)
        storyshare = findViewById(R.id.storyshare)
        storytitleTextView = findViewById(R.id.storytitle)
        recyclervideos = findViewById(R.id.recyclervideos)
        foodbookoriginalsheading = findViewById(R.id.foodbookoriginalsheading)
        subscribe = findViewById(R.id.subscribe)

        val args = intent

        // getStringExtra returns null for a missing extra and toString turns that into the text
        // "null", so these lateinit fields are always set.
        youtubeurl = args.getStringExtra("storyurl").toString()
        // The video id is the part after the last '='
        storyurl = youtubeurl.substring(youtubeurl.lastIndexOf("=") + 1)

        argStoryimgurl = args.getStringExtra("storyimgurl").toString()
        argAuther = args.getStringExtra("auther").toString()
        argAutherimg = args.getStringExtra("autherimg").toString()
        argStorytitle = args.getStringExtra("storytitle").toString()

        // Blocked lists hold '|'-delimited entries
        val blockedListVideo = prefs.getString("blockedListVideo", "")
        val blockedListChannel = prefs.getString("blockedListChannel", "")

        // Entries are wrapped in '|' on both sides, so only whole entries match. A list "|a|bc|"
        // matches "|bc|" but not "|b|".
        if (blockedListVideo!!.contains("|$youtubeurl|") || blockedListChannel!!.contains("|$argAuther|")) {
            Toast.makeText(this, getString(R.string.blocked_content), Toast.LENGTH_SHORT).show()
            startActivity(Intent(this, HomeActivity::class.java))
            // finishAffinity closes this task's activities, so Back cannot return to the blocked
            // video.
            finishAffinity()
        }

        toolbar.title = argStorytitle
        val youTubePlayerView = findViewById<YouTubePlayerView>(R.id.playerview)
        // Initialization is asynchronous; the player is only usable once onInitializationSuccess
        // is called.
        youTubePlayerView.initialize(getString(R.string.youtube_key), this)

        backbtn.setOnClickListener { onBackPressed() }

        // An empty author image only hides the view; Glide is still asked to load into it.
        if (argAutherimg == "") {
            channelimg.visibility = View.GONE
        }
        Glide.with(applicationContext).load(argAutherimg).centerCrop().into(channelimg)
        val clean = HtmlContentCleaner()
        channelname.text = clean.htmlcontentclearer(argAuther)
        storytitleTextView.text = clean.htmlcontentclearer(argStorytitle)

        // radio0 blocks the video and radio1 blocks both the video and its author. Both append to
        // the stored string, starting from "|" when the key is missing, so the first block of "x"
        // stores "|x|". With no button checked the id is -1 and nothing happens.
        report.setOnClickListener {
            val alert = AlertDialog.Builder(this@VideoPreviewActivity)
            val inflater = LayoutInflater.from(this@VideoPreviewActivity)
            val view = inflater.inflate(R.layout.dialogbox_report_video,null)
            val radiogroup = view.findViewById<RadioGroup>(R.id.radioGroup1)
            alert.setView(view)
            alert.setTitle(getString(R.string.report))
            alert.setPositiveButton(getString(R.string.report)) { dialog, i ->
                val checked = radiogroup.checkedRadioButtonId

                when (checked) {
                    R.id.radio0 -> {
                        val blockVideo = prefs.getString("blockedListVideo", "|") + youtubeurl + "|"
                        val pref = getSharedPreferences("pref", MODE_PRIVATE)
                        val editor2 = pref.edit()
                        editor2.putString("blockedListVideo", blockVideo)
                        editor2.commit()
                        startActivity(Intent(this, HomeActivity::class.java))
                        finishAffinity()
                    }
                    R.id.radio1 -> {
                        val blockVideo = prefs.getString("blockedListVideo", "|") + youtubeurl + "|"
                        val blockChannel = prefs.getString("blockedListChannel", "|") + argAuther + "|"
                        val pref = getSharedPreferences("pref", MODE_PRIVATE)
                        val editor2 = pref.edit()
                        editor2.putString("blockedListVideo", blockVideo)
                        editor2.putString("blockedListChannel", blockChannel)
                        editor2.commit()
                        startActivity(Intent(this, HomeActivity::class.java))
                        finishAffinity()
                    }
                }
            }
            alert.show()
        }

            // Analytics errors are swallowed so that logging can never stop the screen from
            // opening.
            try {
                val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "VideoPreviewActivity")
                firebaseAnalytics.logEvent(
                    getString(R.string.appname) + "_Video_Preview_Activity",
                    bundle
                )
            } catch (e: Exception) {

            }
        }

    /**
     * Called from every onResume, so the listeners are set again each time. bookmarkvalue is a
     * local that the click lambda captures and flips between 0 and 1, which keeps the icon and the
     * database in step without querying the count again.
     */
    fun contentLoader() {
        var bookmarkvalue = db.getVideoBookmarksCount(storyurl)
        if (bookmarkvalue > 0) {
            storybookmark.setImageResource(R.drawable.faverg)
        } else {
            storybookmark.setImageResource(R.drawable.ic_bookmark_border_black_24dp)
        }
        storybookmark.setOnClickListener {
            if (bookmarkvalue > 0) {
                db.deleteVideoBookmark(storyurl)
                storybookmark.setImageResource(R.drawable.ic_bookmark_border_black_24dp)
                bookmarkvalue = 0
                Snackbar.make(parentLayout, getString(R.string.removed_bookmark), Snackbar.LENGTH_SHORT).show()
            } else {
                // The bookmark is keyed by the bare id storyurl, the same key used by
                // getVideoBookmarksCount and deleteVideoBookmark.
                db.addVideoBookmark(storyurl, argStoryimgurl, argAuther, argAutherimg,argStorytitle,"")
                storybookmark.setImageResource(R.drawable.faverg)
                bookmarkvalue = 1
                val snackbar = Snackbar.make(parentLayout, getString(R.string.video_bookmarked), Snackbar.LENGTH_SHORT).setAction(getString(R.string.favviewall)) {
                    startActivity(Intent(this, VideosBookmarkedActivity::class.java))
                }
                snackbar.show()
            }
        }
        storyshare.setOnClickListener {
            // A link without "youtube.com" is taken as a bare id and turned into a watch URL. This
            // rewrites the youtubeurl field itself, so any later report in this screen stores the
            // full form.
            if(!youtubeurl.contains("youtube.com")){
                youtubeurl="https://www.youtube.com/watch?v="+youtubeurl
            }
            val shareintent = Intent()
            shareintent.action = Intent.ACTION_SEND
            shareintent.type = "text/plain"
            shareintent.putExtra(
                Intent.EXTRA_TEXT,
                getString(R.string.video_share) + youtubeurl
            )
            startActivity(Intent.createChooser(shareintent, getString(R.string.share_via)))
        }
        subscribe.setOnClickListener {
            // Prefer the YouTube app, fall back to any handler
            try {
                // setPackage limits the intent to the YouTube app. If that app is missing,
                // startActivity throws, and the catch sends the same URL to any handler.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/CHANNEL_ID_PLACEHOLDER"))
                intent.setPackage("com.google.android.youtube")
                startActivity(intent)
            } catch (e: Exception) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://www.youtube.com/channel/CHANNEL_ID_PLACEHOLDER")
                    )
                )
            }
        }
        // For this one author name the grid and its heading are hidden and only the subscribe
        // button shows; every other author gets the related-videos grid.
        if (argAuther == "Food Book Originals") {
            subscribe.visibility = View.VISIBLE
            recyclervideos.visibility = View.GONE
            foodbookoriginalsheading.visibility = View.GONE
        } else {
            subscribe.visibility = View.GONE
            recyclervideos.visibility = View.VISIBLE
            foodbookoriginalsheading.visibility = View.VISIBLE
            var apiurl = "https://api.example/videos/originals.php"
            var offlinestorecount = db.responseCountOfflinestore(apiurl)

            // A cached response is rendered at once, and the network request then runs in every
            // case to refresh the cache.
            if (offlinestorecount > 0) {
                val response = db.getResponseOfflinestore(apiurl)
                jsonProcess(response)
                showResult()
            }
            loadFromServer(apiurl)
        }
    }
    /**
     * A malformed URL leaves url null; url?.readText() then yields null and toString gives "null".
     * An IOException leaves result empty. Neither contains "\"data\"", so the handler does
     * nothing.
     */
    private fun loadFromServer(urlarg: String) {
        var url: URL? = null
        try {
            url = URL(urlarg)
        } catch (murle: MalformedURLException) {}
        var result = ""
        // A new single-thread executor is created on every call and shut down after its task; the result is
        // handed back through the main-looper handler because views and the database are touched
        // there.
        val service: ExecutorService = Executors.newSingleThreadExecutor()
        val handler: Handler = Handler(Looper.getMainLooper())
        service.execute {
            try {
                result = url?.readText().toString()
            } catch (e: IOException) {
            }
            handler.post {
                // Cache the response; only render directly when nothing was cached yet
                if (result.contains("\"data\"")) {
                    val offlinestorecount = db.responseCountOfflinestore(urlarg)
                    if (offlinestorecount > 0) {
                        val response = db.getResponseOfflinestore(urlarg)
                        if (result != response) {
                            db.updateResponseOfflinestore(urlarg, result)
                        }
                    } else if (offlinestorecount == 0) {
                        jsonProcess(result)
                        showResult()
                        db.addOfflinestore(urlarg, result)
                    }
                }
            }
        }
        service.shutdown()
    }
    /**
     * Reads the "data" array into itemVideoDataList; every field must be present and a String, or
     * the cast throws. An exception ends the loop, but items added before it stay in the list. An
     * array of 4 entries adds indices 0 to 2.
     */
    fun jsonProcess(data: String){
        try {
            val json = JSONObject(data)
            val jsonarray = (json.get("data") as JSONArray)
            var i=0
            // Stops one short of the array length: the server ends "data" with an empty entry, which
            // is not added.
            while(i < jsonarray.length() - 1) {
                val childjsonObject = jsonarray.get(i) as JSONObject
                val storyurl = childjsonObject.get("storyurl") as String
                val storyimgurl = childjsonObject.get("storyimgurl") as String
                val storytitle = childjsonObject.get("storytitle") as String
                val storydesc = childjsonObject.get("storydesc") as String
                val auther = childjsonObject.get("auther") as String
                val autherimg = childjsonObject.get("autherimg") as String
                itemVideoDataList.add(
                    ItemVideoData(
                        storyurl,
                        storyimgurl,
                        storytitle,
                        storydesc,
                        auther,
                        autherimg
                    )
                )
                i++
            }
        } catch (e: Exception) {/*not parsable*/}
    }
    /**
     * A new layout manager and adapter are built on every call, so the grid always reflects the
     * current list. The span count comes from an integer resource that can differ by screen size.
     */
    fun showResult() {
        gridLayoutManager = GridLayoutManager(this,this.resources.getInteger(R.integer.grid_screen_size_finder))
        recyclervideos.setLayoutManager(gridLayoutManager)
        adapter = RecyclerVideoAdapter(this, this, itemVideoDataList, itemRecommendVideoDataList)
        recyclervideos.setAdapter(adapter)
    }

    override fun onInitializationSuccess(
        provider: YouTubePlayer.Provider?,
        youTubePlayer: YouTubePlayer?,
        wasRestored: Boolean
    ) {
        // cueVideo loads the video without starting playback. When wasRestored is true the player
        // is bringing back its own saved state, so cueing again would reset it.
        if (!wasRestored && youTubePlayer != null) {
            youTubePlayer.cueVideo(storyurl)
        }
    }

    override fun onInitializationFailure(
        provider: YouTubePlayer.Provider?,
        youTubeInitializationResult: YouTubeInitializationResult?
    ) {
        // A failed initialization only shows a toast; the rest of the screen stays usable.
        Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
    }
    override fun onResume() {
        super.onResume()
        // Clearing first stops each resume from appending the same items a second time, since
        // contentLoader may call jsonProcess again.
        itemVideoDataList.clear()
        contentLoader()
    }
}
