/*
 * Shows one news-style item: onCreate reads the id, cmd, title and fn_name extras, then
 * callGetSync serializes id and cmd with Gson and sends them to HttpServiceCompetition on a
 * background thread. On the UI thread, updateList fills the screen from the JSON reply. It sets
 * the subject, an optional video button, the date, an HTML description with tappable images, a
 * downloadable file list, a share button and an image pager. The progress dialog opened in
 * onCreate is dismissed once the reply is handled or found empty. init_img must run after jo is
 * assigned in updateList, because it reads table_file and uploadKey from it.
 */
package th.go.obvivex.app.main

import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import jp.wasabeef.recyclerview.animators.FadeInAnimator
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONException
import th.go.obvivex.app.FullscreenActivity
import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.FileList
import th.go.obvivex.app.library.adapter.TopDetailImageAdapter
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.service.HttpServiceCompetition
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.ImageUtils
import th.go.obvivex.app.library.utils.LinkUtils

class DetailActivity : AppCompatActivity() {
    protected var LOG = ""
    /**
     * Only a default: onCreate overwrites it with the fn_name extra before any request is sent,
     * and runLongTask uses it as the service's first argument.
     */
    protected var fn_name = "newsDetail"

    private var gsobj: GsonObject = GsonObject()
    private var gson = Gson()
    private var json: String = ""
    private var news_id:String = ""
    /**
     * Holds the fn_name extra's fallback partner: when no "id" extra exists, the id comes from
     * news_id parsed as Int, e.g. news_id "42" gives id 42.
     */
    private var id:Int = 0
    private var cmd:String = ""
    private var alist = ArrayList<String>()
    private var imgcount:Int = 0
    /**
     * Filled from the reply's "file" array only when filecount is above zero.
     */
    private var alistFile = ArrayList<String>()

    private lateinit var mPagerAdapter: TopDetailImageAdapter
    private lateinit var progressing: ProgressDialog
    private lateinit var jo : JsonObject

    /**
     * Both are built with the activity as context at construction and replaced in updateList when
     * the reply lists files.
     */
    private var lm1: LinearLayoutManager = LinearLayoutManager(this@DetailActivity)
    private var sl1: FileList = FileList(this@DetailActivity)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)

        val drawer = findViewById(R.id.drawer_layout) as DrawerLayout
        // Locking the drawer closed stops it from being swiped open on this screen.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        news_id = intent.extras!!.getString("news_id", "0")
        // The default is evaluated eagerly, so news_id must parse as an Int even when an "id"
        // extra is present.
        id = intent.extras!!.getInt("id", news_id.toInt())
        title = intent.extras!!.getString("title")
        fn_name = intent.extras!!.getString("fn_name")
        if(intent.hasExtra("cmd")) {
            // Left as an empty string when the extra is absent, and that empty value is still sent
            // in the request.
            cmd = intent.extras!!.getString("cmd")
        }
        Log.e("wit detail",fn_name)

        var title_detail = findViewById(R.id.title_detail) as TextView
        title_detail.text = title

        gsobj = GsonObject()
        gson = Gson()

        // Indeterminate and not cancelable, so the user waits until callGetSync or updateList
        // dismisses it.
        progressing = ProgressDialog.show(this@DetailActivity, "Please wait.", "Loading...", true, false)

        callGetSync()
    }

    fun customClickBottom(v:View) {
        CustomNavigationBottom(this@DetailActivity,v.id)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * runLongTask runs inside doAsync, off the UI thread. Only the uiThread block touches views.
     */
    private fun callGetSync() {
        doAsync {
            var result = runLongTask()
            Log.e("wit result",result)
            uiThread {
                // updateList runs only for a non-empty result other than "[]". Otherwise the
                // progress dialog is dismissed here.
                if(result.isNotEmpty() && result != "[]"){
                    updateList(result)
                } else {
                    progressing.dismiss()
                }
            }
        }
    }

    /**
     * Builds the request body first, storing it in json, then passes fn_name and that body to
     * HttpServiceCompetition and returns its raw string reply.
     */
    internal fun runLongTask(): String {
        json = initSync()
        Log.e("jsonjson", json)
        return HttpServiceCompetition(fn_name, json).execute()
    }

    /**
     * Copies the current id and cmd into the shared gsobj before serializing it, so it reflects
     * the values read in onCreate.
     */
    private fun initSync(): String {
        gsobj.id = id
        gsobj.cmd = cmd

        return gson.toJson(gsobj)
    }

    /**
     * result must parse to a JSON object. The cast fails for an array or a primitive. subject,
     * create_date, description, filecount, link and imgcount are read with get and asString or
     * asInt, so each must be present.
     */
    internal fun updateList(result: String) {
        val element = JsonParser().parse(result)
        jo = element as JsonObject

        val subject = findViewById(R.id.subj) as TextView
        subject.text = jo.get("subject").asString

        // The video button appears only when youtubeId exists and is non-empty. When the key
        // exists but is empty, the button keeps its layout visibility.
        if(jo.has("youtubeId")) {
            var youtubeId = jo.get("youtubeId").asString

            if(youtubeId != "") {
                val videoButton = findViewById(R.id.videoButton) as TextView
                videoButton.visibility = View.VISIBLE
                videoButton.setOnClickListener(View.OnClickListener {
                    // The vnd.youtube: scheme asks Android for an app that handles YouTube ids
                    // directly.
                    val videoIntent = Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:$youtubeId"))
                    startActivity(videoIntent)
                })
            }
        } else {
            val videoButton = findViewById(R.id.videoButton) as TextView
            videoButton.visibility = View.GONE
        }


        var create_date = jo.get("create_date").asString

        // An empty create_date hides the date row instead of showing a blank line.
        if(create_date == "") {
            val date = findViewById(R.id.date) as TextView
            date.visibility = View.GONE
        } else {
            val date = findViewById(R.id.date) as TextView
            date.visibility = View.VISIBLE

            val date1 = findViewById(R.id.date) as TextView
            date1.text = jo.get("create_date").asString
        }

        var desc = jo.get("description").asString

        // LinkUtils sets the description first. The Spannable assigned at the end of this block
        // then becomes the TextView's text.
        LinkUtils(this@DetailActivity).setTextViewHTML(findViewById(R.id.desc) as TextView, desc)

        val imageUtils = ImageUtils(this@DetailActivity,findViewById(R.id.desc) as TextView)
        val html: Spannable = imageUtils.getSpannableHtmlWithImageGetter(desc)
        // Each tap on an image embedded in the description passes that image's src URL to
        // showImage.
        imageUtils.setClickListenerOnHtmlImageGetter(html) { imgSrcUrl ->
            showImage(imgSrcUrl)
        }
        val descImageGetter = findViewById(R.id.desc) as TextView
        descImageGetter.text = html


        // The download section and its container are shown only for a positive filecount. Zero or
        // less hides both.
        if (jo.get("filecount").asInt > 0) {

            // The "file" element is turned back into JSON text because JSArrayObject takes a
            // string.
            val data = jo.get("file").toString()
            alistFile = JSArrayObject(data).getJSObject() as ArrayList<String>

            sl1 = FileList(this@DetailActivity, alistFile)
            findViewById<RecyclerView>(R.id.recycler_download).adapter = sl1
            // A one-column grid lays the files out one per row.
            lm1 = GridLayoutManager(this@DetailActivity, 1)
            findViewById<RecyclerView>(R.id.recycler_download).setItemAnimator(FadeInAnimator())
            (findViewById<RecyclerView>(R.id.recycler_download).getItemAnimator() as FadeInAnimator).addDuration = 300
            (findViewById<RecyclerView>(R.id.recycler_download).getItemAnimator() as FadeInAnimator).removeDuration = 300
            (findViewById<RecyclerView>(R.id.recycler_download).getItemAnimator() as FadeInAnimator).moveDuration = 300
            (findViewById<RecyclerView>(R.id.recycler_download).getItemAnimator() as FadeInAnimator).changeDuration = 300
            (findViewById<RecyclerView>(R.id.recycler_download)).setHasFixedSize(true)
            findViewById<RecyclerView>(R.id.recycler_download).layoutManager = lm1
            val show_file = findViewById(R.id.show_file) as LinearLayout
            show_file.visibility = View.VISIBLE
            val show_file_block = findViewById(R.id.show_file_block) as LinearLayout
            show_file_block.visibility = View.VISIBLE
        } else {

            val show_file = findViewById(R.id.show_file) as LinearLayout
            show_file.visibility = View.GONE
            val show_file_block = findViewById(R.id.show_file_block) as LinearLayout
            show_file_block.visibility = View.GONE
        }

        // link and subject are captured once here, so the share listener sends the values from
        // this reply.
        val url = jo.get("link").asString
        val subject1 = jo.get("subject").asString

        val imgShare = findViewById<ImageView>(R.id.action_share_detail)
        imgShare.setOnClickListener()
        {
            val subject = subject1
            val body = url

            // Plain-text ACTION_SEND with the subject and URL, shown through a chooser.
            val sharingIntent = Intent(Intent.ACTION_SEND)
            sharingIntent.type = "text/plain"
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
            sharingIntent.putExtra(Intent.EXTRA_TEXT, body)
            startActivity(Intent.createChooser(sharingIntent, "Share URL"))
        }

        imgcount = jo.get("imgcount").asInt
        // With imgcount above zero, the pager shows the "img" array. Otherwise it falls back to
        // display_image alone.
        if(imgcount > 0) {
            val data = jo.get("img").toString()
            alist = JSArrayObject(data).getJSObject() as ArrayList<String>
            init_img()
        } else {
            // No gallery images: show the single display image instead
            alist.add(jo.get("display_image").asString)
            init_img()
        }

        // Dismissed only after every view above is filled.
        progressing.dismiss()
    }

    private fun showImage(imgUrl: String) {
        // FullscreenActivity receives the single URL under the "one_img" extra.
        val intent = Intent(this@DetailActivity, FullscreenActivity::class.java)
        intent.putExtra("one_img", imgUrl)
        startActivity(intent)
    }

    @Throws(JSONException::class)
    private fun init_img() {
        // Needs jo from updateList, because setInit reads table_file and uploadKey from it.
        mPagerAdapter = TopDetailImageAdapter(this@DetailActivity, alist)
        mPagerAdapter.setInit(jo.get("table_file").asString,jo.get("uploadKey").asString)

        val viewPager: ViewPager = findViewById(R.id.pager_img) as ViewPager
        viewPager.setAdapter(mPagerAdapter)

        // A single image gets an empty counter and no page listener, so no wraparound happens.
        if (alist.size == 1) {
            val img_count = findViewById<View>(R.id.img_count) as TextView
            img_count.text = ""
        } else {
            val img_count = findViewById<View>(R.id.img_count) as TextView
            // The counter starts on the first page, e.g. 5 images give "1/5".
            img_count.text = "1/" + alist.size
            // Wraps around to the other end when the user drags past the first or last page
            (findViewById<View>(R.id.pager_img) as ViewPager).setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                // mCurrentPosition tracks the selected page. mScrollState keeps the previous
                // scroll state. isScroll records that a user drag began.
                private var mCurrentPosition = 0
                private var mScrollState = 0
                private var isScroll: Boolean = false
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                }

                override fun onPageSelected(position: Int) {
                    mCurrentPosition = position
                    val img_count = findViewById<View>(R.id.img_count) as TextView
                    // Position is zero-based, so page 2 of 5 shows "3/5".
                    img_count.text = (position + 1).toString() + "/" + alist.size
                }

                private val isScrollStateSettling: Boolean
                    get() = mScrollState == ViewPager.SCROLL_STATE_SETTLING


                override fun onPageScrollStateChanged(state: Int) {

                    // handleScrollState runs before mScrollState is updated, so the settling check
                    // compares against the state that came before this one.
                    handleScrollState(state)
                    mScrollState = state
                }
                private fun handleScrollState(state: Int) {
                    if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                        isScroll = true
                    }

                    // Wrapping is considered only when scrolling returns to idle after a user
                    // drag.
                    if (state == ViewPager.SCROLL_STATE_IDLE && isScroll) {
                        setNextItemIfNeeded()
                    }
                }
                // A drag that moved to a new page goes DRAGGING, then SETTLING, then IDLE. At IDLE
                // the previous state is SETTLING, so no jump happens. A drag against an edge goes
                // straight from DRAGGING to IDLE, and then the jump runs.
                private fun setNextItemIfNeeded() {
                    if (!isScrollStateSettling) {
                        handleSetNextItem()
                    }
                }

                private fun handleSetNextItem() {

                    val currentPager = findViewById<ViewPager>(R.id.pager_img)
                    // Derived from the adapter's count, e.g. 5 images give lastItemIndex 4.
                    val lastItemIndex = currentPager.adapter!!.count - 1

                    // Dragging past page 0 jumps with animation to the last page. Dragging past
                    // the last page jumps to page 0. Pages in between are left alone.
                    if (mCurrentPosition == 0) {
                        (findViewById<View>(R.id.pager_img) as ViewPager).setCurrentItem(lastItemIndex, true)
                    } else if (mCurrentPosition == lastItemIndex) {
                        (findViewById<View>(R.id.pager_img) as ViewPager).setCurrentItem(0, true)
                    }

                    // Reset only here, so isScroll stays true after a drag that settled on a new
                    // page.
                    isScroll = false
                }
            })
        }
    }
}
