/*
 * Shows the signed-in user's notices as a paged list that loads more as the user scrolls. If no
 * user is logged in, it opens the login screen and closes itself. If there is no connection, it
 * shows a status panel with a retry button. Once connected, init sets up the list and callGetSync
 * loads a page on a background thread. runLongTask builds the request from the start and maxRows
 * fields, and updateList appends the rows and decides whether another page may be requested. The
 * isLoadMore and requestCount fields make sure only one load is active at a time and only the
 * newest response is used.
 */
package th.go.obvivex.app.notice

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.NoticeAdapter
import th.go.obvivex.app.library.module.CustomNavigation
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.module.GridSpacingItemDecoration
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpServiceCompetition
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.User
import th.go.obvivex.app.main.LoginActivity

class NoticeActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    private lateinit var lm: LinearLayoutManager
    private lateinit var wa: NoticeAdapter
    private val functionName = "notiList"
    private var gsobj = GsonObject()
    private var gson = Gson()
    private var json = ""
    private val iService = ConnectionServices()

    /**
     * Counts the full pages loaded so far and is sent as the request's start value; refresh and
     * resend reset it to 0.
     */
    private var start = 0
    /**
     * Page size sent with each request; a response with exactly this many rows is treated as a
     * sign that more rows may follow.
     */
    private var maxRows = 15
    private var alist: ArrayList<String>? = null
    /**
     * While true, the scroll listener starts no new load. It stays true after a short page, so
     * paging stops until a refresh.
     */
    private var isLoadMore = false
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisiblesItems: Int = 0
    /**
     * Increased by each callGetSync, so a response can tell whether a newer request has replaced
     * it.
     */
    private var requestCount = 0

    private var header: View? = null

    private lateinit var user: User

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_noti)

        // The drawer is locked closed, so it can only open through code, not by a swipe.
        findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        user = User(this)
        // Returning right after finish stops the rest of setup from running for a user who is not
        // logged in.
        if(!user.logInState){
            val intent = Intent(this, LoginActivity::class.java)
            intent.putExtra("redirect","NoticeActivity")
            startActivity(intent)
            finish()
            return
        }
        checkInternetAlert()
    }

    private fun checkInternetAlert() {
        if(!iService.isInternetConnected(this)){
            val no_internet = resources.getString(R.string.no_internet)
            // The retry button runs checkInternet, which either shows this panel again or goes on
            // to init.
            findViewById<Button>(R.id.retry).setOnClickListener { checkInternet() }
            show_status(true,no_internet)
        }else{
            init()
        }
    }

    private fun checkInternet() {
        if(!iService.isInternetConnected(this)){
            checkInternetAlert()
        }else{

            init()

        }
    }

    /**
     * Hides the list when is_show is true and shows it otherwise. The retry button is shown only
     * when the status text equals the no_internet string.
     */
    private fun show_status(is_show: Boolean, status: String = "") {

        if(is_show) {
            findViewById<RecyclerView>(R.id.recyclerview).visibility = View.GONE
            findViewById<LinearLayout>(R.id.show_status).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_status).text = status
        }else{
            findViewById<RecyclerView>(R.id.recyclerview).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.show_status).visibility = View.GONE
        }

        val no_internet = resources.getString(R.string.no_internet)
        if(status == no_internet){
            findViewById<Button>(R.id.retry).visibility = View.VISIBLE
        }else{
            findViewById<Button>(R.id.retry).visibility = View.GONE
        }

    }

    /**
     * Each call adds another item decoration and scroll listener to the same RecyclerView.
     */
    private fun init(){
        show_status(false)
        findViewById<Button>(R.id.retry).setOnClickListener { checkInternet() }

        // A one-column GridLayoutManager is stored as a LinearLayoutManager, so lm can give the
        // visible positions to the scroll listener.
        lm = GridLayoutManager( this,1)
        wa = NoticeAdapter(this)

        findViewById<RecyclerView>(R.id.recyclerview).addItemDecoration(GridSpacingItemDecoration(1, dpToPx(5), false))
        findViewById<RecyclerView>(R.id.recyclerview).itemAnimator = FadeInAnimator()
        (findViewById<RecyclerView>(R.id.recyclerview).itemAnimator as FadeInAnimator).addDuration = 200
        (findViewById<RecyclerView>(R.id.recyclerview).itemAnimator as FadeInAnimator).removeDuration = 200
        (findViewById<RecyclerView>(R.id.recyclerview).itemAnimator as FadeInAnimator).moveDuration = 200
        (findViewById<RecyclerView>(R.id.recyclerview).itemAnimator as FadeInAnimator).changeDuration = 200

        findViewById<RecyclerView>(R.id.recyclerview).layoutManager = lm
        findViewById<RecyclerView>(R.id.recyclerview).adapter = wa
        findViewById<RecyclerView>(R.id.recyclerview).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls can start a load.
                if (dy > 0) //check for scroll down
                {

                    visibleItemCount = lm.childCount
                    totalItemCount = lm.itemCount
                    pastVisiblesItems = lm.findFirstVisibleItemPosition()

                    if (!isLoadMore) {
                        // For example, with 5 children visible from position 10 and 15 items in
                        // total, 5 + 10 >= 15, so the end of the list has been reached.
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount) {

                            // Loads more only if the list holds at least one full page, so a first
                            // page shorter than maxRows never triggers paging.
                            if(totalItemCount >= maxRows) {

                                callGetSync()

                            }

                        }
                    }

                }
            }
        })

        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            refreshItems()
        }

        // Loads the first page as soon as the list is ready.
        callGetSync()

    }

    private fun toggleProcessing(data: String) {

        if(data == "show")
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
        else
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE

    }

    private fun callGetSync(){

        // Set before the background work starts, so scroll events that arrive meanwhile cannot
        // start a second load.
        isLoadMore = true
        toggleProcessing("show")
        val requestNo = ++requestCount

        doAsync {

            val result = runLongTask()

            uiThread {
                // A response from a request that a later request has replaced is dropped. An
                // empty result skips updateList, hides the progress bar and re-enables paging.
                if(requestNo == requestCount) {
                    if((result.isNotEmpty()))
                        updateList(result)
                    else {
                        toggleProcessing("hide")
                        isLoadMore = false
                    }
                }

            }
        }

    }

    /**
     * Runs on the doAsync background thread. It rebuilds the request JSON and blocks until
     * HttpServiceCompetition returns the response text.
     */
    internal fun runLongTask(): String {

        json = initSync()
        Log.e("json",json)
        return HttpServiceCompetition(functionName,json).execute()

    }

    /**
     * Reloads User on every call, so the uid and class sent with the request match the stored
     * login at that moment.
     */
    private fun initSync(): String{

        user = User(this)
        gsobj.uid = user.userId
        gsobj.userclass = user.userClass
        gsobj.start = start
        gsobj.rows = maxRows

        return gson.toJson(gsobj)

    }

    /**
     * Called on the UI thread for a non-empty response from the newest request. It appends the
     * parsed rows to the adapter.
     */
    internal fun updateList(result: String) {

        // Sets the user's notice count to "0" each time a page arrives.
        user.userCountNoti = "0"

        toggleProcessing("hide")
        alist = JSArrayObject(result).getJSObject()
        wa.addDataArray(alist!!)

        // A full page moves start forward and re-enables paging. A shorter page leaves isLoadMore
        // true, so no further loads happen.
        if(alist!=null && alist?.size == maxRows){
            start++
            isLoadMore = false
        }

        // start is 0 only when the first page came back short. In that case an empty adapter shows
        // a status message in place of the list.
        if(start == 0){

            if(wa.itemCount == 0){

                show_status(true,"ไม่พบข้อมูล")

            }else{

                show_status(false)
            }

        }else{

            show_status(false)

        }

    }

    /**
     * Clears the list and reloads the first page. A response that was still pending is dropped
     * because requestCount has moved on.
     */
    private fun refreshItems() {

        start = 0
        wa.clearDataArray()
        callGetSync()
        // Stops the swipe spinner right after the request starts, so the progress bar alone shows
        // that a load is running.
        onItemsLoadComplete()

    }

    private fun onItemsLoadComplete() {

        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false

    }

    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * CustomNavigation handles the selected item. cls is this activity's own simple name, which is
     * never "MainActivity", so the activity always finishes after a selection.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        CustomNavigation(this, item.itemId)

        // Handle navigation view item clicks here.
        val cls = this@NoticeActivity.javaClass.simpleName

        if(cls != "MainActivity")
            finish()

        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Converts density-independent pixels to rounded pixels; for example, 5 dp at a density of 2.0
     * gives 10 px.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }

    /**
     * Does the same reset and reload as refreshItems, but leaves the swipe spinner unchanged.
     */
    private fun resend(){

        start = 0
        wa.clearDataArray()
        callGetSync()

    }

    /**
     * Passes the tapped view's id to CustomNavigationBottom, which handles the bottom navigation.
     */
    fun customClickBottom(v: View){

        CustomNavigationBottom(this, v.id)

    }

}
