/*
 * Shows the detail page for one record whose id, title and service name arrive as intent extras.
 * onCreate shows a blocking progress dialog and calls callGetSync. That method sends a JSON body
 * holding the id to HttpService on a worker thread, then passes the reply to updateList on the UI
 * thread. updateList fills the subject, date, HTML description, file list, share, love,
 * navigation, comment and image pager, then dismisses the dialog. The love state is a Prefs
 * boolean keyed by the record's uploadKey; tapping the love row flips it and sends addLove or
 * removeLove. The field jo is assigned in updateList and read later by init_img, so init_img must
 * only run after that assignment.
 */
package th.go.obvivex.app.main

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pixplicity.easyprefs.library.Prefs

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONException
import org.json.JSONObject

import th.go.obvivex.app.FullscreenActivity
import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.FileList
import th.go.obvivex.app.library.adapter.TopDetailImageAdapter
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.ImageUtils
import th.go.obvivex.app.library.utils.LinkUtils

class DetailTravelActivity : AppCompatActivity() {
    /**
     * Created in init_img; stays null until a reply has been shown.
     */
    private var mPagerAdapter: TopDetailImageAdapter? = null
    /**
     * Dismissed either when the fetch returns an empty result or at the end of updateList.
     */
    private lateinit var progressing: ProgressDialog
    /**
     * Record id from the "id" extra, copied into gsobj by initSync.
     */
    private var id_2: Int = 0
    protected var LOG = "PhuketGames"
    /**
     * Replaced in onCreate by the "fn_name" extra. It names the HttpService call and decides, in
     * updateList, whether the comment row is hidden ("galleryDetail").
     */
    protected var fn_name = "travelDetail"
    private var imgcount: Int = 0
    private var gsobj:GsonObject= GsonObject();
    private var gson:Gson = Gson();
    /**
     * Request body last built by runLongTask; still empty when onCreate logs it.
     */
    private var json : String = ""
    private lateinit var jo: JsonObject
    /**
     * Image URLs for the pager, filled in updateList from "img" or from the single
     * "display_image".
     */
    private var alist = ArrayList<String>()
    private var alistFile = ArrayList<String>()

    /**
     * Both are replaced in updateList, so these initial values are never attached to a view.
     */
    private var lm1: LinearLayoutManager = LinearLayoutManager(this)
    private var sl1: FileList = FileList(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail_travel)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // The !! throws if the intent has no extras, and getInt yields 0 when "id" is absent.
        id_2 = intent.extras!!.getInt("id")
        title = intent.extras!!.getString("title")
        // The !! throws if "fn_name" is missing, so callers must always supply it.
        fn_name = intent.extras!!.getString("fn_name")!!
        Log.e("init","id : "+id_2)
        Log.e("init","fn_name : "+fn_name)
        gsobj= GsonObject();
        gson = Gson()

        Log.e("init","json : "+json)
        // Indeterminate and not cancelable (last argument false), so the screen stays blocked
        // until one of the two dismiss paths runs.
        progressing = ProgressDialog.show(this, "Please wait.",
                "Loading...", true, false)

        callGetSync()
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

    private fun callGetSync(){
        doAsync {
            // Any exception from the request becomes an empty string, so the UI branch only
            // dismisses the dialog and leaves the layout unfilled.
            val result = try { runLongTask() } catch (e: Exception) { e.printStackTrace(); "" }
            uiThread { _ ->
                if (!result.isEmpty()) {
                    updateList(result)
                } else {
                    progressing.dismiss()
                }
            }
        }
    }

    /**
     * Runs on the doAsync worker thread and returns the raw reply text; it also stores the request
     * body in json as a side effect.
     */
    internal fun runLongTask(): String {
        json = initSync()
        val service = HttpService(fn_name, json)
        val s = service.execute()
        return s
    }

    /**
     * Serializes the shared gsobj after setting its id, so the body carries id_2 plus whatever
     * other fields GsonObject serializes.
     */
    private fun initSync():String{
        gsobj.id = id_2
        val json = gson.toJson(gsobj)

        return json;
    }

    /**
     * Expects one JSON object and reads it twice: as a Gson JsonObject (jo) and as an org.json
     * JSONObject (jsarray). A key missing from jo makes jo.get return null and the following
     * asString call throw.
     */
    internal fun updateList(result: String) {
        Log.e("updateList", result)
        val parser = JsonParser()
        jo = parser.parse(result) as JsonObject

        findViewById<TextView>(R.id.subj).text = jo.get("subject").asString
        // An empty create_date hides the date view instead of showing a blank line.
        if(jo.get("create_date").asString == "") {
            findViewById<TextView>(R.id.date).visibility = View.GONE
        }else {
            findViewById<TextView>(R.id.date).visibility = View.VISIBLE
            findViewById<TextView>(R.id.date).text = jo.get("create_date").asString
        }

        val desc: String = jo.get("description").asString
        val urlUtils = LinkUtils(this)
        // The text set here by LinkUtils is overwritten further down by the spannable from
        // ImageUtils, which is what stays on screen.
        urlUtils.setTextViewHTML(findViewById<TextView>(R.id.desc), desc)


        val textViewHtmlWithImgAsBitmapGetterDemo = ImageUtils(this, findViewById<TextView>(R.id.desc))
        val spannableHtml = textViewHtmlWithImgAsBitmapGetterDemo.getSpannableHtmlWithImageGetter(desc)
        textViewHtmlWithImgAsBitmapGetterDemo.setClickListenerOnHtmlImageGetter(spannableHtml,
            object : ImageUtils.Callback {
                // imgTag is the tapped image's source, opened full screen by showImage.
                override fun onImageClick(imgTag: String) {
                    showImage(imgTag)
                }
            })
        findViewById<TextView>(R.id.desc).text = spannableHtml
        // The raw JSON text of the "file" array is handed to JSArrayObject, and its result is cast
        // to a list of strings.
        val s = jo.get("file").toString()
        val jsa = JSArrayObject(s)
        alistFile = jsa.getJSObject() as ArrayList<String>

        sl1 = FileList(this, alistFile)
        findViewById<RecyclerView>(R.id.recycler_download).adapter = sl1
        //customize layout manager
        lm1 = GridLayoutManager(this, 1)

        // The add, remove, move and change animations each last 300 ms.
        findViewById<RecyclerView>(R.id.recycler_download).itemAnimator = FadeInAnimator()
        (findViewById<RecyclerView>(R.id.recycler_download).itemAnimator as FadeInAnimator).addDuration = 300
        (findViewById<RecyclerView>(R.id.recycler_download).itemAnimator as FadeInAnimator).removeDuration = 300
        (findViewById<RecyclerView>(R.id.recycler_download).itemAnimator as FadeInAnimator).moveDuration = 300
        (findViewById<RecyclerView>(R.id.recycler_download).itemAnimator as FadeInAnimator).changeDuration = 300
        findViewById<RecyclerView>(R.id.recycler_download).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recycler_download).layoutManager = lm1

        // The file list is bound whatever the count; only its container's visibility depends on
        // filecount.
        if(jo.get("filecount").asInt > 0) {
            findViewById<LinearLayout>(R.id.show_file).visibility = View.VISIBLE
        }else{
            findViewById<LinearLayout>(R.id.show_file).visibility = View.GONE
        }
        //init share
        val link = jo.get("link").asString
        val subj = jo.get("subject").asString
        // subj and link are captured when the reply arrives, so sharing always sends the values
        // from this response.
        findViewById<ImageView>(R.id.action_share_detail).setOnClickListener {
            val intent_share = Intent(android.content.Intent.ACTION_SEND)
            intent_share.setType("text/plain")
            intent_share.putExtra(Intent.EXTRA_SUBJECT, subj)
            intent_share.putExtra(Intent.EXTRA_TEXT, link)
            startActivity(Intent.createChooser(intent_share, "Share URL"))
        }

        // The love row is always shown, while the comment row is hidden only for the
        // "galleryDetail" call.
        findViewById<LinearLayout>(R.id.detail_love).visibility = View.VISIBLE
        if(fn_name == "galleryDetail"){
            findViewById<LinearLayout>(R.id.detail_comment).visibility = View.GONE
        }else {
            findViewById<LinearLayout>(R.id.detail_comment).visibility = View.VISIBLE
        }
        // Values read through jsarray are turned into text with toString, so a JSON null arrives
        // as the string "null". The navigation check below depends on this.
        var jsarray = JSONObject(result)
        setInitLove(jsarray)
        // A true flag under this uploadKey means this device already loved the record, so the
        // active heart is drawn at once.
        if(Prefs.getBoolean(jsarray.get("uploadKey").toString(), false)){
            setLove()
        }

        // An empty or null lat or lng means there is no location, so the navigation icon is hidden.
        if (jsarray.get("lat").toString() != "" && jsarray.get("lng").toString() != "" &&
            jsarray.get("lat").toString() != "null" && jsarray.get("lng").toString() != "null") {
            init_naviagtion(jsarray)
            findViewById<ImageView>(R.id.action_navigation).visibility = View.VISIBLE
        }else {
            findViewById<ImageView>(R.id.action_navigation).visibility = View.GONE
        }
        // Both counters show the server's numbers as text, without formatting.
        findViewById<TextView>(R.id.like_count_detail).text = jsarray.get("love").toString()
        findViewById<TextView>(R.id.comment_count_detail).text = jsarray.get("comment").toString()

        init_comment(jsarray)

        // With imgcount 0, alist gets only display_image, so its size is 1 and init_img leaves the
        // counter blank.
        imgcount = jo.get("imgcount").asInt
        if(imgcount > 0) {
            val s1 = jo.get("img").toString()
            val fp = JSArrayObject(s1)
            alist = fp.getJSObject() as ArrayList<String>
            init_img()
        }else{
            alist.add(jo.get("display_image").asString)
            init_img()
        }

        // Reached only if every step above succeeded.
        progressing.dismiss();
    }

    /**
     * The click handler keeps the jsarray from this reply and reuses its uploadKey, id and
     * table_info on every tap.
     */
    private fun setInitLove(jsarray:JSONObject){
        findViewById<LinearLayout>(R.id.detail_love).setOnClickListener() {
            try {
                initLove(jsarray)
            }catch (e:JSONException) {
                e.printStackTrace()
            }
        }
    }

    private fun setLove(){
        findViewById<ImageView>(R.id.action_like_detail).setImageDrawable(resources.getDrawable(R.drawable.like_active))

        // The filter's add colour is opaque red 0xC2, which gives the active heart its red tint.
        val filterLike = LightingColorFilter(-0x10000, Color.argb(255, 0xC2, 0x0, 0x0))
        findViewById<ImageView>(R.id.action_like_detail).colorFilter = filterLike
    }

    private fun init_naviagtion(jsarray:JSONObject){
        val la = jsarray.get("lat").toString()
        val lo = jsarray.get("lng").toString()
        // updateList has already rejected empty and "null" values; this check repeats the empty
        // case.
        if(la.isNotEmpty() && lo.isNotEmpty()) {
            setClickIconNav(la,lo)
        }
    }

    private fun setClickIconNav(la:String,lo:String){
        findViewById<ImageView>(R.id.action_navigation).visibility = View.VISIBLE

        findViewById<ImageView>(R.id.action_navigation).setOnClickListener() {
            // For lat "7.88" and lng "98.39" the URI becomes "google.navigation:q=7.88,98.39".
            val gmmIntentUri = Uri.parse("google.navigation:q="+la+","+lo)
            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
            startActivity(mapIntent)
        }
    }

    private fun init_comment(jsarray:JSONObject){
        val uploadKey = jsarray.get("uploadKey").toString()
        val tid = jsarray.get("id").toString()

        // With an empty uploadKey no listener is attached, so tapping the comment row does
        // nothing.
        if(uploadKey.isNotEmpty()) {
            setClickIconComment(uploadKey,tid)
        }
    }

    private fun setClickIconComment(uploadKey:String,tid:String){
        findViewById<LinearLayout>(R.id.detail_comment).setOnClickListener() {
            // CommentActivity receives the uploadKey and the record id as "tid".
            val intent_comment = Intent(this@DetailTravelActivity, th.go.obvivex.app.main.CommentActivity::class.java)
            intent_comment.putExtra("uploadKey", uploadKey)
            intent_comment.putExtra("tid", tid)
            startActivity(intent_comment)
        }
    }

    /**
     * The Prefs flag is flipped before the request is sent and does not depend on its outcome.
     * Both branches return true, so the result is always true.
     */
    fun initLove(jsarray:JSONObject):Boolean{
        var isLove = false
        if(Prefs.getBoolean(jsarray.get("uploadKey").toString(), false)) {
            Prefs.putBoolean(jsarray.get("uploadKey").toString(), false)
            isLove = removeLove(jsarray)
        }else{
            Prefs.putBoolean(jsarray.get("uploadKey").toString(), true)
            isLove = addLove(jsarray)
        }
        return isLove
    }

    private fun addLove(jsarray:JSONObject):Boolean{
        val like_fn = "addLove"
        val gobj = GsonObject()
        // parseInt throws NumberFormatException if "id" is not a plain integer.
        gobj.id = Integer.parseInt(jsarray.get("id").toString())
        gobj.table = jsarray.get("table_info").toString()
        val gson = Gson()
        val json = gson.toJson(gobj)

        // The request runs in the background, so the heart turns active immediately, before the
        // server replies.
        callGetLove(like_fn,json)
        setLove()

        return true
    }

    /**
     * The service is built on the UI thread and executed on a worker. An empty or "[]" reply
     * leaves the counter unchanged; any other reply must be a JSON object with "love".
     */
    private fun callGetLove(like_fn:String,json:String){
        val service = HttpService(like_fn, json)
        doAsync {
            val result = service.execute()
            uiThread { _ ->
                if (!result.isEmpty() && result != "[]") {
                    val jsarray = JSONObject(result)
                    setLoveTxt(jsarray)
                }
            }
        }
    }

    private fun removeLove(jsarray:JSONObject):Boolean{
        val like_fn = "removeLove"
        val gobj = GsonObject()
        val gson = Gson()
        gobj.id = Integer.parseInt(jsarray.get("id").toString())
        gobj.table = jsarray.get("table_info").toString()
        val json = gson.toJson(gobj)

        callGetLove(like_fn,json)
        // Restores the plain heart and replaces the red filter set by setLove with a different
        // one.
        findViewById<ImageView>(R.id.action_like_detail).setImageDrawable(resources.getDrawable(R.drawable.ic_heart))
        val filterLike = LightingColorFilter(-0x1000000, -0x1000000)
        findViewById<ImageView>(R.id.action_like_detail).colorFilter = filterLike

        return true
    }

    /**
     * The parameter jo shadows the field jo; only the reply passed in is read.
     */
    internal fun setLoveTxt(jo:JSONObject){
        findViewById<TextView>(R.id.like_count_detail).text=jo.get("love").toString()
    }

    private fun showImage(imgUrl:String){
        val intent_img = Intent(this@DetailTravelActivity,FullscreenActivity::class.java)
        // The image URL travels under the "one_img" extra.
        intent_img.putExtra("one_img",imgUrl)
        startActivity(intent_img)
    }

    private fun init_img(){
        mPagerAdapter =  TopDetailImageAdapter(this,alist)
        // Reads table_file and uploadKey from the field jo, so it must be called after updateList
        // has assigned it.
        mPagerAdapter!!.setInit(jo.get("table_file").asString,jo.get("uploadKey").asString)
        findViewById<ViewPager>(R.id.pager_img).adapter = mPagerAdapter

        // A single image gets a blank counter and no page listener, so there is no wrap-around.
        if(alist.size == 1){
            findViewById<TextView>(R.id.img_count).text = ""
        }else {
            findViewById<TextView>(R.id.img_count).text = "1/" + alist.size
            findViewById<ViewPager>(R.id.pager_img).setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                // Holds the state before the current change, because onPageScrollStateChanged
                // updates it only after handleScrollState runs.
                private var mScrollState: Int = 0
                private var isScroll = false
                private var mCurrentPosition: Int = 0

                private val isScrollStateSettling:Boolean
                    get() = mScrollState == ViewPager.SCROLL_STATE_SETTLING

                override fun onPageSelected(i: Int) {
                    mCurrentPosition = i
                    // Positions are zero-based, so page i=2 of 5 shows "3/5".
                    findViewById<TextView>(R.id.img_count).text = (i + 1).toString() + "/" + alist.size
                }

                override fun onPageScrolled(i: Int, v: Float, i2: Int) {}

                override fun onPageScrollStateChanged(i: Int) {
                    handleScrollState(i)
                    // The order matters: isScrollStateSettling still sees the previous state here.
                    // That means the wrap runs only when idle follows a drag directly, not after a
                    // settle.
                    mScrollState = i
                }

                // wraps around to the other end once a drag settles on the first or last page
                private fun handleScrollState(state: Int) {
                    if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                        isScroll = true
                    }
                    if (state == ViewPager.SCROLL_STATE_IDLE && isScroll) {
                        setNextItemIfNeeded()
                    }
                }

                private fun setNextItemIfNeeded() {
                    if (!isScrollStateSettling) {
                        handleSetNextItem()
                    }
                }

                private fun handleSetNextItem() {
                    // With 4 images lastPosition is 3: from page 0 the pager jumps to 3, from 3 it
                    // jumps to 0, and middle pages stay put.
                    val lastPosition = findViewById<ViewPager>(R.id.pager_img).adapter!!.count - 1
                    when (mCurrentPosition) {
                        0 -> findViewById<ViewPager>(R.id.pager_img).setCurrentItem(lastPosition, true)
                        lastPosition -> findViewById<ViewPager>(R.id.pager_img).setCurrentItem(0, true)
                    }
                    isScroll = false
                }
            })
        }
    }
}
