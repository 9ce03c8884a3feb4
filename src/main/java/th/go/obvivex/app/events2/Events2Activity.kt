/*
 * Shows one featured event above a paged list of events for a chosen month, and reloads the list
 * when the user steps the month back or forward. The flow is onCreate to checkInternetAlert to
 * init, which sets up the RecyclerView and its scroll listener. Then setupMain fetches the
 * featured event, and updateMain fills the header, sets the month label and start_date, and asks
 * for the first list page. callGetSync and updateList share start, start_date, isLoadMore and
 * requestGen, so paging and month changes both go through that state. callGetSync needs init to
 * have run first, because it uses the adapter wa.
 */
package th.go.obvivex.app.events2

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import de.hdodenhof.circleimageview.CircleImageView
import jp.wasabeef.recyclerview.animators.FadeInAnimator
import kotlinx.android.synthetic.main.activity_events2.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.Object.ShowListObject
import th.go.obvivex.app.library.adapter.Events2ListAdapter
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.module.GridSpacingItemDecoration
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpServiceCompetition
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.User
import th.go.obvivex.app.travel.DetailActivityTravel

class Events2Activity : AppCompatActivity() {
    private lateinit var lm: LinearLayoutManager
    private lateinit var wa: Events2ListAdapter
    private lateinit var header:View
    private lateinit var user: User
    private val iService = ConnectionServices()
    /**
     * Blocks extra page requests while one is in flight. callGetSync sets it true, and only an
     * empty response or a full page in updateList sets it back to false.
     */
    private var isLoadMore:Boolean = false
    /**
     * Page counter sent as start in the list request. It rises by one after each full page and
     * goes back to 0 on a month change or refresh.
     */
    private var start: Int = 0

    /**
     * Rows asked for per page. A response of exactly this many rows means more may follow, and the
     * scroll listener will not load more until the list holds at least this many items.
     */
    private var maxRows = 10
    /**
     * Month filter sent with every list request. It comes from curr_date1 in updateMain, or is
     * built as "month-year" by the arrow handlers in setArrow.
     */
    private var start_date = ""
    private var tmpStartdate = ""
    /**
     * Rises by one for each list request, so a response that comes back after a newer request has
     * started can be recognised and dropped.
     */
    private var requestGen = 0

    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisiblesItems: Int = 0
    private var alist: ArrayList<String>?=null
    private val functionName = "eventsMain"

    //sync
    private var json:String = ""
    /**
     * Request object reused by initSync, which overwrites its start, rows and start_date before
     * each serialization.
     */
    private var gsobj :GsonObject = GsonObject()
    private var gson:Gson = Gson()
    private var mDateSetListener: DatePickerDialog.OnDateSetListener? = null
    private var slo: List<ShowListObject> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_events2)

        // Locks the drawer closed, so it cannot be swiped open; onBackPressed still closes it if
        // it is open.
        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        header = nav_view.getHeaderView(0)

        user = User(this)

        checkInternetAlert()
    }

    /**
     * Maps a month number string "1" to "12" to the abbreviated label shown in setmonth. Any other
     * input, such as "0" or "13", falls back to the label for "1".
     */
    private fun getMonthName(m: String):String{
        var monthName = ""

        when(m){
            "1" -> {
                monthName = "ม.ค."
            }
            "2" -> {
                monthName = "ก.พ."
            }
            "3" -> {
                monthName = "มี.ค."
            }
            "4" -> {
                monthName = "เม.ย."
            }
            "5" -> {
                monthName = "พ.ค."
            }
            "6" -> {
                monthName = "มิ.ย."
            }
            "7" -> {
                monthName = "ก.ค."
            }
            "8" -> {
                monthName = "ส.ค."
            }
            "9" -> {
                monthName = "ก.ย."
            }
            "10" -> {
                monthName = "ต.ค."
            }
            "11" -> {
                monthName = "พ.ย."
            }
            "12" -> {
                monthName = "ธ.ค."
            }
            else -> {
                monthName = "ม.ค."
            }
        }

        return monthName
    }

    /**
     * Inverse of getMonthName, used by setArrow to read the month back out of the label. An
     * unknown label gives "1", so both functions must use the same labels for the arrows to step
     * correctly.
     */
    private fun getMonthNum(m: String):String{
        var monthNum = ""

        when(m){
            "ม.ค." -> {
                monthNum = "1"
            }
            "ก.พ." -> {
                monthNum = "2"
            }
            "มี.ค." -> {
                monthNum = "3"
            }
            "เม.ย." -> {
                monthNum = "4"
            }
            "พ.ค." -> {
                monthNum = "5"
            }
            "มิ.ย." -> {
                monthNum = "6"
            }
            "ก.ค." -> {
                monthNum = "7"
            }
            "ส.ค." -> {
                monthNum = "8"
            }
            "ก.ย." -> {
                monthNum = "9"
            }
            "ต.ค." -> {
                monthNum = "10"
            }
            "พ.ย." -> {
                monthNum = "11"
            }
            "ธ.ค." -> {
                monthNum = "12"
            }
            else -> {
                monthNum = "1"
            }
        }

        return monthNum
    }

    fun customClickBottom(v: View) {
        // Passes this activity and the id of the clicked view to CustomNavigationBottom.
        CustomNavigationBottom(this,v.id)
    }

    /*
    **  On Log In
    */
    private fun checkLogin(){
        // Reads User again, so the header reflects any change made by logout; then it shows
        // exactly one of the not_login and loged_in panels.
        user = User(this)
        if(user.logInState){
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.GONE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.VISIBLE

            setLogInNav()
        }else{
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.VISIBLE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.GONE
        }
    }

    //set FullName,Avatar on login
    private fun setLogInNav(){
        Log.e("userAvatar",user.userAvatar)
        //Load Avatar
        Glide.with(this)
                .load(user.userAvatar)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(header.findViewById<CircleImageView>(R.id.avatar))

        //Username
        (header.findViewById<TextView>(R.id.fullname)).text = user.userFullname
    }

    fun logout() {
        // Ends the Facebook session only for users whose logInType is "fb"; stored user data is
        // cleared in every case before the header is redrawn.
        if(user.logInType == "fb")
            LoginManager.getInstance().logOut()

        user.clearUserData()

        checkLogin()
    }


    /*************************************************
    **         Internet Process block : Start
    *************************************************/
    private fun checkInternetAlert(){
        // When offline, shows the no_internet text and wires retry to checkInternet, so each tap
        // checks again until init can run.
        if(!iService.isInternetConnected(this)){
            var text = resources.getString(R.string.no_internet)
            show_status(true,text)
            retry.setOnClickListener { checkInternet() }
        }else
            init()
    }

    private fun checkInternet(){
        if(!iService.isInternetConnected(this))
            checkInternetAlert()
        else
            init()
    }

    /**
     * Switches between the list (swipeRefreshLayout) and the status panel. message_show is used
     * only when is_show is true.
     */
    fun show_status(is_show:Boolean,message_show:String = ""){
        if (is_show) {
            //  no internet : start
            swipeRefreshLayout.visibility = ScrollView.GONE
            show_status.visibility = LinearLayout.VISIBLE

            (text_status as TextView).text = message_show
            //  no internet : end
        } else {
            swipeRefreshLayout.visibility = ScrollView.VISIBLE
            show_status.visibility = LinearLayout.GONE
        }
    }


    /*************************************************
    **         Internet Process block : End
    *************************************************/

    private fun init(){
        show_status(false)

        // Retry is rewired here as well, so tapping it after the no-data message shown by
        // setupMain runs the whole init again.
        retry.setOnClickListener(object:View.OnClickListener{
            override fun onClick(p0: View?) {
                checkInternet()
            }
        })

        // A grid with one span lays items out as a single column. It is held as a
        // LinearLayoutManager, which GridLayoutManager extends, so the scroll listener can call
        // findFirstVisibleItemPosition.
        lm = GridLayoutManager(this, 1)
        wa = Events2ListAdapter(this)

        // init can run more than once through retry, and this check keeps 5dp spacing decorations
        // from stacking on each run.
        if (recyclerview.itemDecorationCount == 0)
            recyclerview.addItemDecoration(GridSpacingItemDecoration(1, dpToPx(5), false))
        recyclerview.itemAnimator = FadeInAnimator()
        (recyclerview.itemAnimator as FadeInAnimator).addDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).removeDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).moveDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).changeDuration = 200

        recyclerview.layoutManager = lm
        recyclerview.adapter = wa

        /* RecyclerView additional */
        recyclerview.clearOnScrollListeners()
        // Cleared just before, so repeated init calls leave only one listener.
        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Loads the next page only on a downward scroll, with no request in flight, once
                // the last item is visible and the list holds at least maxRows items. Example: 10
                // items, first visible 6 and 4 visible gives 6 + 4 >= 10, so a request goes out.
                if (dy > 0)
                {
                    visibleItemCount = lm.childCount
                    totalItemCount = lm.itemCount
                    pastVisiblesItems = lm.findFirstVisibleItemPosition()
                    if (!isLoadMore) {
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            if(totalItemCount >= maxRows)
                                callGetSync()
                        }
                    }
                }
            }
        })

        //Setup Main
        setupMain()
        setArrow()
    }

    private fun setArrow(){
        // Steps one month back. The label must be "<month label> <year>", otherwise the split
        // index or toInt throws. Example: month 1 with year 2567 becomes month 12 with year 2566,
        // and start_date becomes "12-2023", because 543 is subtracted from the label year.
        imageView21.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                //Change The Month Label
                var currDate = setmonth.text
                var curDateArr = currDate.split(" ")
                var curMonth = getMonthNum(curDateArr[0])
                var curYear = curDateArr[1].toInt()
                var newMonth = curMonth!!.toInt() - 1
                var newYear = curDateArr[1].toInt()
                Log.e("curMonth",curMonth)
                if(curMonth == "1"){
                    newMonth = 12
                    newYear = newYear!!-1
                }

                var monthName = getMonthName(newMonth.toString())

                setmonth.text = monthName+" "+newYear

                //Call the AsyncFunction
                start_date = (newMonth)!!.toString() + "-" + (newYear - 543)
                // Resets paging and empties the adapter, so the new month's list starts from its
                // first page.
                start = 0
                wa.clearDataArray()
                callGetSync()
            }
        })

        // Steps one month forward. Example: month 12 with year 2566 becomes month 1 with year
        // 2567, and start_date becomes "1-2024".
        imageView27.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                //Change The Month Label
                var currDate = setmonth.text
                var curDateArr = currDate.split(" ")
                var curMonth = getMonthNum(curDateArr[0])
                var curYear = curDateArr[1].toInt()
                var newMonth = curMonth!!.toInt() + 1
                var newYear = curDateArr[1].toInt()
                Log.e("curMonth",curMonth)
                if(curMonth == "12"){
                    newMonth = 1
                    newYear = newYear!!+1
                }

                var monthName = getMonthName(newMonth.toString())

                setmonth.text = monthName+" "+newYear

                //Call the AsyncFunction
                start_date = (newMonth)!!.toString() + "-" + (newYear - 543)
                start = 0
                wa.clearDataArray()
                callGetSync()
            }
        })
    }

    /**
     * Asks eventsMain for a single record (start 0, rows 1) for the featured event. An empty
     * result or "[]" hides the list and shows the status panel with a fixed message instead.
     */
    private fun setupMain() {
        val gobj = GsonObject()
        gobj.start = 0
        gobj.rows = 1
        val jsonS: String = gson.toJson(gobj)

        val httpService: HttpServiceCompetition = HttpServiceCompetition(functionName, jsonS)

        doAsync {
            val mainResult = httpService.execute()

            uiThread {
                if(mainResult.length > 0 && mainResult != "[]"){
                    Log.e("HaveData",mainResult)
                    updateMain(mainResult)
                }else{
                    Log.e("NoData","NoData")
                    var message = "ไม่พบข้อมูล"

                    show_status(true,message_show = message)
                }
            }
        }
    }

    /**
     * Expects a JSON object, and the cast throws on an array. The first list page is requested
     * only from here, so the list waits until the featured event has loaded.
     */
    fun updateMain(result:String){
        var jo = JsonParser().parse(result) as JsonObject

        subject.text = jo.get("subject").asString
        detail.text = jo.get("description").asString
        date.text = jo.get("event_date").asString

        Glide.with(this)
                .load(jo.get("display_image").asString)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .fitCenter()
                .into(img)

        //Set main Event to open the Detail
        main.setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
                val intent = Intent(this@Events2Activity, DetailActivityTravel::class.java)
                // DetailActivityTravel gets the event id and title, plus fn_name "events2Detail".
                intent.putExtra("id", jo.get("id").asInt)
                intent.putExtra("title", jo.get("title_detail").asString)
                intent.putExtra("fn_name", "events2Detail")
                startActivity(intent)
            }
        })

        // curr_date becomes the label that setArrow later splits, so it must follow the same
        // "<month label> <year>" form.
        setmonth.text = jo.get("curr_date").asString

        var currDate = jo.get("curr_date1").asString

        // curr_date1 is used as the month filter as given, with no year conversion.
        start_date = currDate
        callGetSync()
    }

    /**
     * Resets paging, clears the list, then reloads both the list and the featured event.
     */
    private fun refreshItems() {
        // Load items
        start = 0
        wa.clearDataArray()
        callGetSync()
        setupMain()
        // Load complete
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
    }

    private fun toggleProcessing(toggle: String){
        // Any value other than "show" hides the progress bar.
        if(toggle == "show"){
            if(progressBar!=null)
                progressBar.visibility = ProgressBar.VISIBLE
        }else{
            if(progressBar!=null)
                progressBar.visibility = ProgressBar.GONE
        }
    }

    /*************************************************
    **         Sync Process block : Start
    *************************************************/
    private fun callGetSync() {

            // Set before the background call, so further scrolling cannot start a second request.
            isLoadMore = true
            Log.e("start_date02",start_date)
            toggleProcessing("show")
            val gen = ++requestGen
            // The body is built on the UI thread from the current start and start_date, so later
            // changes do not affect a request that is already in flight.
            val body = initSync()
            doAsync {
                val result = HttpServiceCompetition("events2List", body).execute()
                Log.e("result",result.toString())

                uiThread {
                    // An empty response skips updateList, hides the progress bar and allows
                    // another request. A response to a request that a newer one has replaced is
                    // dropped.
                    if (gen == requestGen) {
                        if (result.length > 0) updateList(result) else { toggleProcessing("hide"); isLoadMore = false }
                    }
                }
        }

    }

    /**
     * Appends the parsed rows to the adapter. Only a page of exactly maxRows rows advances start
     * and allows more loading. A page of 7 rows leaves isLoadMore true, so scrolling stops asking
     * for pages until a month change or refresh sends a new request.
     */
    fun updateList(l:String){
        try{
            Log.e("updateList","updateList")
            toggleProcessing("hide")
            /* Convert JSON array to list */
            alist = JSArrayObject(l).getJSObject()

            wa.addDataArray(alist!!)

            if(alist!=null && alist!!.size == maxRows){
                start++
                isLoadMore = false
            }
        }finally {

        }
    }

    /**
     * Runs the list request on the calling thread and blocks until it returns; the request body is
     * also stored in json.
     */
    fun runLongTask(): String {
        json = initSync()
        return HttpServiceCompetition("events2List", json).execute()
    }

    /**
     * Writes the current page, page size and month into the shared gsobj and returns its JSON
     * form.
     */
    private fun initSync():String{
        gsobj.start = start
        gsobj.rows = maxRows
        gsobj.start_date = start_date
        return gson.toJson(gsobj)
    }
    /*************************************************
    **         Sync Process block : End
    *************************************************/

    override fun onBackPressed() {
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // closed.
        if (drawer_layout.isDrawerOpen(Gravity.START)) {
            drawer_layout.closeDrawer(Gravity.START)
        } else {
            super.onBackPressed()
        }
    }


    /**
     * Converts dp to pixels using the screen density and rounds the result. For example, 5dp at
     * density 2.0 gives 10px.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }
}
