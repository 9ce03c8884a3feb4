/*
 * Shows the detail screen for one item: it reads an id and a server function name from the
 * launching intent, fetches that item's JSON and binds it to the views. onCreate sets up
 * preferences and calls setupDetail, which runs the request off the UI thread and hands a
 * non-empty reply to updateDetail on the UI thread. updateDetail fills the text fields and wires
 * the share, like, comment, bookmark and navigation actions and the image pager, then swaps the
 * progress view for the content. Like flags are stored in preferences under the item's uploadKey
 * and bookmarks under "bookmark_" plus fn_name, so both persist across visits.
 */
package th.go.obvivex.app.travel

import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.google.gson.Gson
import com.pixplicity.easyprefs.library.Prefs

import de.hdodenhof.circleimageview.CircleImageView

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONException
import org.json.JSONObject

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.TopDetailImageAdapter2
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.ImageUtils
import th.go.obvivex.app.library.utils.LinkUtils


/**
 * Reads its input from intent extras and keeps id and fn_name for later refetches and bookmark
 * checks.
 */
class DetailActivityTravel : AppCompatActivity() {

    /**
     * Item id sent in every detail request and stored as its decimal string in the bookmark set.
     */
    private var id :Int = 0
    /**
     * Server function name; it selects the request, the bookmark preference key and which optional
     * blocks updateDetail shows.
     */
    private var fn_name = ""

    /**
     * Function names whose items get the like and comment blocks; any other fn_name hides both.
     */
    private val appTravel = arrayOf("travelDetail","eatDetail","restDetail","events2Detail")

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_travel_detail)

        // Both extras are required: a missing extras bundle or a missing "fn_name" throws here
        // through the !! operators.
        id = intent.extras!!.getInt("id")
        fn_name = intent.extras!!.getString("fn_name")!!


        // Must be built before setupDetail, because updateDetail and the bookmark helpers read
        // Prefs and need it configured first.
        Prefs.Builder()
            .setContext(this)
            .setMode(ContextWrapper.MODE_PRIVATE)
            .setPrefsName(packageName)
            .setUseDefaultSharedPreference(true)
            .build()

        setupDetail()

        // The back button just closes this screen; nothing is returned to the caller.
        val bntBack =  findViewById<CircleImageView>(R.id.back)
        bntBack.setOnClickListener {
            finish()
        }


    }

    /**
     * True hides the scroll content and shows the progress block; false does the reverse.
     */
    private fun showProgress(isShow:Boolean){
        if(!isShow){
            findViewById<ScrollView>(R.id.show_detail).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.show_progress).visibility = View.GONE
        }else{
            findViewById<ScrollView>(R.id.show_detail).visibility = View.GONE
            findViewById<LinearLayout>(R.id.show_progress).visibility = View.VISIBLE
        }
    }

    override fun onResume() {

        // Runs on every return to the foreground, so counts and like state are fetched again after
        // CommentActivity or FullscreenActivity closes.
        setupDetail()
        super.onResume()
    }

    private fun setupDetail(){
        // Content stays hidden until updateDetail finishes and calls showProgress(false).
        showProgress(true)

        // The request body is the JSON form of a GsonObject that carries only the id.
        val obj = GsonObject()
        obj.id = id
        val json= Gson().toJson(obj)
        val service = HttpService(fn_name, json!!)


        doAsync() {
            val result = service.execute()
            uiThread {

                // An empty reply or an empty JSON array counts as no data: the spinner is hidden
                // but the content stays hidden, so the screen is left blank.
                if(result.isNotEmpty() && result != "[]") {
                    updateDetail(result)
                }else{
                    findViewById<LinearLayout>(R.id.show_progress).visibility = View.GONE
                }
            }

        }
    }

    /**
     * Expects result to be a JSON object; org.json's get throws JSONException for any key used
     * below that is missing, so subject, location, phone, website, lat, lng, love, comment,
     * uploadKey, imgcount, img and table_file must all be present.
     */
    fun updateDetail(result:String){


        // Sets all action icons to black first, then the share icon is given a gray filter right
        // after.
        val colorFilter = LightingColorFilter(Color.BLACK, Color.BLACK)

        findViewById<ImageView>(R.id.action_like_detail).colorFilter = colorFilter
        findViewById<ImageView>(R.id.action_comment_detail).colorFilter = colorFilter
        findViewById<ImageView>(R.id.action_share_detail).colorFilter = colorFilter
        findViewById<ImageView>(R.id.action_navigation).colorFilter = colorFilter

        findViewById<ImageView>(R.id.action_share_detail).colorFilter = LightingColorFilter(Color.GRAY,Color.BLACK)


        val jsarray = JSONObject(result)

        findViewById<TextView>(R.id.subj).text = jsarray["subject"].toString()

        //find_date
        if(fn_name == "newsDetail"){
            findViewById<TextView>(R.id.create_date).text = jsarray["create_date"].toString()
            findViewById<TextView>(R.id.create_date).visibility = View.VISIBLE
        }else{
            findViewById<TextView>(R.id.create_date).visibility = View.GONE
        }

        //check date box
            findViewById<LinearLayout>(R.id.show_date_between).visibility = View.GONE
            findViewById<LinearLayout>(R.id.show_date).visibility = View.GONE
            // JSON null turns into the string "null" through toString, so this check alone still
            // shows the location block with the text "null".
            if(jsarray["location"].toString().isNotEmpty()){
                findViewById<LinearLayout>(R.id.show_location).visibility = View.VISIBLE
                findViewById<TextView>(R.id.detail_location).text = jsarray["location"].toString()
            }else{
                findViewById<LinearLayout>(R.id.show_location).visibility = View.GONE
            }

            val working_hours = jsarray["working_hours"].toString()
            // Treats both an empty value and JSON null, which prints as "null", as absent; phone
            // and website below use the same check.
            if(working_hours.isNotEmpty() &&  working_hours != "null"){
                findViewById<LinearLayout>(R.id.show_working_hours).visibility = View.VISIBLE
                findViewById<TextView>(R.id.working_hours).text = working_hours
            }else{
                findViewById<LinearLayout>(R.id.show_working_hours).visibility = View.GONE
            }

            val phone = jsarray["phone"].toString()
            if(phone.isNotEmpty() && phone != "null"){
                findViewById<LinearLayout>(R.id.show_phone).visibility = View.VISIBLE
                findViewById<TextView>(R.id.phone).text = phone
            }else{
                findViewById<LinearLayout>(R.id.show_phone).visibility = View.GONE
            }

            val website = jsarray["website"].toString()
            if(website.isNotEmpty() && website != "null"){
                findViewById<LinearLayout>(R.id.show_website).visibility = View.VISIBLE
                findViewById<TextView>(R.id.website).text = website
            }else{
                findViewById<LinearLayout>(R.id.show_website).visibility = View.GONE
            }



        val desc = jsarray["description"].toString()
        val lnk = LinkUtils(this)
        lnk.setTextViewHTML(findViewById<TextView>(R.id.desc), desc)

        // The spannable built here is what ends up in the desc view, since it is assigned below
        // after setTextViewHTML; tapping an embedded image opens it full screen through showImage.
        val ih = ImageUtils(this,findViewById<TextView>(R.id.desc))
        val spannable = ih.getSpannableHtmlWithImageGetter(desc)
        ih.setClickListenerOnHtmlImageGetter(spannable, object : ImageUtils.Callback {
            override fun onImageClick(url: String) {

                showImage(url)
            }
        })
        findViewById<TextView>(R.id.desc).text = spannable


        // The cast requires imgcount to arrive as a JSON integer; any other type throws
        // ClassCastException.
        val imgCount = jsarray["imgcount"] as Int
        val imgJsArray = JSArrayObject(jsarray["img"].toString())



        // The share sheet sends the item's link as plain text with the subject as the message
        // subject.
        val link = jsarray["link"].toString()
        val subj = jsarray["subject"].toString()
        findViewById<ImageView>(R.id.action_share_detail).setOnClickListener {
            val shareIntent = Intent(Intent.ACTION_SEND)

            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subj)
            shareIntent.putExtra(Intent.EXTRA_TEXT, link)
            startActivity(Intent.createChooser(shareIntent, "Share URL"))
        }






        // For the four travel function names the love and comment blocks are shown and the love
        // toggle is wired; a stored true flag for this uploadKey draws the heart as already liked.
        if(this.appTravel.contains(fn_name)) {
                findViewById<LinearLayout>(R.id.detail_love).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.detail_comment).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.block_rate).visibility = View.GONE
                setInitLove(jsarray)
                if(Prefs.getBoolean(jsarray["uploadKey"].toString(),false)){
                    setLove()

                }
        }else{
                findViewById<LinearLayout>(R.id.detail_love).visibility = View.GONE
                findViewById<LinearLayout>(R.id.detail_comment).visibility = View.GONE
                findViewById<LinearLayout>(R.id.block_rate).visibility = View.GONE
        }

        val listData = ArrayList<String>()
        // With images, the parsed img array feeds the pager; with none, the single display_image
        // value is used, so the pager always has at least one entry.
        if(imgCount > 0){
            init_img(imgJsArray.getJSObject()!!,jsarray)
        }else{

            listData?.add(jsarray["display_image"].toString())
            init_img(listData,jsarray)
        }

        // Draws the bookmark icon from the stored set, then each tap toggles the id in or out of
        // it.
        init_bookmark(id)
        findViewById<ImageView>(R.id.action_bookmark_detail).setOnClickListener{
            if(checkBookmark(id)){
                removeBookmark(id)
            }else{
                addBookmark(id)
            }

        }






        // Navigation is offered only when both coordinates are non-empty and not JSON null.
        if(jsarray["lat"].toString() != "" && jsarray["lng"].toString() != "" &&
            jsarray["lat"].toString() != "null" && jsarray["lng"].toString() != "null"){
            init_naviagtion(jsarray)
            findViewById<ImageView>(R.id.action_navigation).visibility = View.VISIBLE
        }else{
            findViewById<ImageView>(R.id.action_navigation).visibility = View.GONE
        }

        // The like count shown here is replaced later by setLoveTxt when a love request returns.
        findViewById<TextView>(R.id.like_count_detail).text = jsarray["love"].toString()
        findViewById<TextView>(R.id.comment_count_detail).text = jsarray["comment"].toString()


        init_comment(jsarray)


        showProgress(false)



    }

    override fun onSupportNavigateUp(): Boolean {

        finish();
        return true
    }

    /**
     * Wraps the toggle so a missing id, table_info or uploadKey key only prints a stack trace
     * instead of crashing the click.
     */
    private fun setInitLove(jsarray: JSONObject){
        findViewById<LinearLayout>(R.id.detail_love).setOnClickListener{
            try {

                initLove(jsarray)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

    }

    private fun setLove(){

        // Switches to the filled heart tinted red; removeLove restores the outline heart tinted
        // black.
        findViewById<ImageView>(R.id.action_like_detail).setImageDrawable(resources.getDrawable(R.drawable.like_active))
        val filter2 = LightingColorFilter(Color.RED, Color.argb(255, 194, 0, 0))
        findViewById<ImageView>(R.id.action_like_detail).colorFilter = filter2


    }

    private fun init_naviagtion(jsarray: JSONObject){
        val la = jsarray["lat"].toString()
        val lo = jsarray["lng"].toString()
        // Both values are already checked in updateDetail, so this repeats the empty check as a
        // guard.
        if(la.isNotEmpty() && lo.isNotEmpty()) {
            setClickIconNav(la, lo)
        }
    }

    private fun setClickIconNav(la:String,lo:String){

        findViewById<ImageView>(R.id.action_navigation).visibility = View.VISIBLE

        findViewById<ImageView>(R.id.action_navigation).setOnClickListener{
            // Builds a navigation URI from the raw strings, for example lat "1.5" and lng "2.5"
            // give "google.navigation:q=1.5,2.5"; startActivity throws if no app handles that
            // scheme.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=$la,$lo"))

            startActivity(intent)
        }

    }

    private fun init_comment(jsarray: JSONObject){
        val uploadKey = jsarray["uploadKey"].toString()
        val tid = jsarray["id"].toString()
        // Without an uploadKey no comment click listener is set, so the comment block does nothing
        // when tapped.
        if(uploadKey.isNotEmpty()) {
            setClickIconComment(uploadKey, tid)
        }

    }

    private fun setClickIconComment(uploadKey:String,tid:String){

        findViewById<LinearLayout>(R.id.detail_comment).setOnClickListener{
            val i = Intent(this, CommentActivity::class.java)
            i.putExtra("uploadKey", uploadKey)
            i.putExtra("tid", tid)

            // CommentActivity receives "activity_travel" for events and "travel_full" for every
            // other function.
            if(fn_name == "events2Detail")
                i.putExtra("cmd", "activity_travel")
            else
                i.putExtra("cmd", "travel_full")

            startActivity(i)


        }

    }

    private fun showImage(imgUrl: String){

        val intent = Intent(this, FullscreenActivity::class.java)
        intent.putExtra("one_img",imgUrl)
        startActivity(intent)

    }

    /**
     * Flips the stored like flag for this uploadKey before sending the matching request, so a tap
     * on a liked item unlikes it and the next tap likes it again; both branches return true.
     */
    fun initLove(jsarray: JSONObject): Boolean{
        var res = false


        if(Prefs.getBoolean(jsarray["uploadKey"].toString(),false)){
            Prefs.putBoolean(jsarray["uploadKey"].toString(),false)
            res = removeLove(jsarray)
        }else{
            Prefs.putBoolean(jsarray["uploadKey"].toString(),true)
            res = addLove(jsarray)
        }
        return res

    }

    /**
     * Sends the item id, parsed as an integer, and its table_info name to the "addLove" function,
     * then shows the liked icon at once without waiting for the reply.
     */
    private fun addLove(jsarray: JSONObject) : Boolean{

        val like_fn = "addLove"

        val g = GsonObject()
        g.id = Integer.parseInt(jsarray["id"].toString())
        g.table = jsarray["table_info"].toString()

        val json= Gson().toJson(g)

        callGetLove(like_fn,json)

        setLove()

        return true
    }

    /**
     * The reply is expected to be a JSON object with a "love" field; an empty reply or "[]" leaves
     * the count unchanged.
     */
    private fun callGetLove(like_fn:String,json:String){


        val service = HttpService(like_fn,json)

        doAsync {
            val result = service.execute()
            uiThread{

                if(result.isNotEmpty() && result != "[]") {
                    val jsonObject = JSONObject(result)

                    setLoveTxt(jsonObject)
                }


            }

        }
    }

    /**
     * Same body as addLove but sent to "removeLove", and the heart is reset to the black outline
     * immediately.
     */
    private fun removeLove(jsarray: JSONObject) : Boolean{

        val like_fn = "removeLove"
        val g = GsonObject()

        val gson = Gson()

        g.id = Integer.parseInt(jsarray["id"].toString())
        g.table = jsarray["table_info"].toString()


        val json= gson.toJson(g)
        callGetLove(like_fn,json)
        val drawable = resources.getDrawable(R.drawable.ic_heart)
        findViewById<ImageView>(R.id.action_like_detail).setImageDrawable(drawable)
        val filter = LightingColorFilter(Color.BLACK, Color.BLACK)
        findViewById<ImageView>(R.id.action_like_detail).colorFilter = filter
        return true
    }

    /**
     * Shows the like total taken from the server's reply to addLove or removeLove.
     */
    fun setLoveTxt(jo:JSONObject){
        findViewById<TextView>(R.id.like_count_detail).text = jo["love"].toString()
    }

    private fun init_img(alist: ArrayList<String>,jo: JSONObject){
        //Initialize slide show adapter
        val adapter = TopDetailImageAdapter2(this)
        adapter.addDataArray(alist)
        adapter.setInit(jo["table_file"].toString(),jo["uploadKey"].toString())
        findViewById<ViewPager>(R.id.pager_img).adapter = adapter


        // A single image hides the counter and adds no page listener, so wrap-around only applies
        // to two or more images.
        if(alist.size == 1){
            findViewById<TextView>(R.id.img_count).text = ""
            findViewById<TextView>(R.id.img_count).visibility = View.GONE
        }else{
            findViewById<TextView>(R.id.img_count).visibility = View.VISIBLE
            // Starts at the first page, for example "1/3" with three images.
            findViewById<TextView>(R.id.img_count).text = "1/"+alist.size

            findViewById<ViewPager>(R.id.pager_img).setOnPageChangeListener(object : ViewPager.OnPageChangeListener {

                override fun onPageScrolled(position: Int, positionOffset: Float,
                                            positionOffsetPixels: Int) {

                }

                // Keeps the selected index for wrap-around and shows it one-based, so position 2
                // of 3 shows "3/3".
                override fun onPageSelected(position: Int) {
                    mCurrentPosition = position
                    findViewById<TextView>(R.id.img_count).text = (position+1).toString() + "/"+alist.size
                }
                // Set when a drag starts and cleared only after handleSetNextItem runs.
                private  var isScroll = false
                override fun onPageScrollStateChanged(state: Int) {


                    // handleScrollState runs before mScrollState is updated, so during it
                    // mScrollState still holds the previous state.
                    handleScrollState(state);
                    mScrollState = state;

                }

                /**
                 * Helper method that handles a ViewPager scroll state
                 */

                private fun handleScrollState(state: Int) {
                    if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                        isScroll = true;
                    }
                    // Reached when the pager goes idle after a drag; whether it wraps depends on
                    // the state just before idle.
                    if (state == ViewPager.SCROLL_STATE_IDLE && isScroll) {
                        setNextItemIfNeeded();
                    }

                }

                /**
                 * Helper method that sets the current item of the ViewPager to the first/last item if needed
                 */

                private fun setNextItemIfNeeded() {
                    // If SETTLING came just before IDLE the page moved, so no wrap happens; IDLE
                    // right after DRAGGING means the drag did not change page, such as a drag past
                    // the first or last image.
                    if (!isScrollStateSettling()) {
                        handleSetNextItem();
                    }
                }




                private fun handleSetNextItem() {
                    val adapter = findViewById<ViewPager>(R.id.pager_img).adapter
                    val lastPosition = adapter!!.count - 1



                    // Wraps around the ends: with three images, a drag that stays on page 0 jumps
                    // to page 2, and one that stays on page 2 jumps to page 0.
                    if (mCurrentPosition == 0) {
                        findViewById<ViewPager>(R.id.pager_img).setCurrentItem(lastPosition, true);
                    } else if (mCurrentPosition == lastPosition) {
                        findViewById<ViewPager>(R.id.pager_img).setCurrentItem(0, true);
                    }
                    isScroll = false


                }


                /**
                 * Return true if ViewPager is settling, false otherwise
                 */

                private fun isScrollStateSettling(): Boolean {
                    return mScrollState == ViewPager.SCROLL_STATE_SETTLING
                }

                // Tracks the last page reported by onPageSelected; it starts at 0 to match the
                // pager's first page.
                private var mCurrentPosition: Int = 0
                private var mScrollState: Int = 0
            })
        }




    }

    /**
     * Shows the filled bookmark icon if the id is in this function's bookmark set, otherwise the
     * outline icon.
     */
    private fun init_bookmark(i:Int){
        if(checkBookmark(i))
            findViewById<ImageView>(R.id.action_bookmark_detail).setImageDrawable(resources.getDrawable(R.drawable.ic_bookmark_active))
        else
            findViewById<ImageView>(R.id.action_bookmark_detail).setImageDrawable(resources.getDrawable(R.drawable.ic_bookmark))
    }

    /**
     * Looks up the id's string form in the set stored under "bookmark_" plus fn_name, for example
     * "42" in "bookmark_eatDetail"; a missing key returns the empty default set, so the result is
     * false.
     */
    private fun checkBookmark(i:Int):Boolean{
        var res = false
        val listDum = dummySet()

        var result = Prefs.getOrderedStringSet("bookmark_$fn_name",listDum)
        var json = i.toString()

        if(result.isNullOrEmpty()){
            res =  false
        }else{
            if(result.contains(json)){
                res =  true
            }
        }
        return res
    }

    /**
     * Adds the id and stores the set again only when it is not already present, so repeated taps
     * cannot add a duplicate.
     */
    private fun addBookmark(i:Int) {
        val listDum = dummySet()
        var result = Prefs.getOrderedStringSet("bookmark_$fn_name",listDum)
        var json = i.toString()
        if(result.isNullOrEmpty()){
            result.add(json)
            Prefs.putOrderedStringSet("bookmark_$fn_name",result)
            findViewById<ImageView>(R.id.action_bookmark_detail).setImageDrawable(resources.getDrawable(R.drawable.ic_bookmark_active))

        }else if(!result.contains(json)){

            result.add(json)
            Prefs.putOrderedStringSet("bookmark_$fn_name",result)
            findViewById<ImageView>(R.id.action_bookmark_detail).setImageDrawable(resources.getDrawable(R.drawable.ic_bookmark_active))

        }
    }

    /**
     * Removes every entry equal to the id and stores the set again; an empty or missing set is
     * left unwritten and the icon is unchanged.
     */
    private fun removeBookmark(i:Int){
        val listDum = dummySet()
        var result = Prefs.getOrderedStringSet("bookmark_$fn_name",listDum)
        var json = i.toString()
        if(result.isNotEmpty()){
            if(result.contains(json)){
                val it = result.iterator()
                while(it.hasNext()){
                    val cRemove = it.next()
                    if(cRemove == json){
                        it.remove()
                    }
                }

            }
            Prefs.putOrderedStringSet("bookmark_$fn_name",result)
            findViewById<ImageView>(R.id.action_bookmark_detail).setImageDrawable(resources.getDrawable(R.drawable.ic_bookmark))
        }


    }
    /**
     * Default returned by the preference lookups when no bookmark set has been stored yet.
     */
    private fun dummySet():Set<String>{
        return HashSet<String>()
    }





}
