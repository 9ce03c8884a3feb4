/*
 * Shows a two-column grid of gallery items that are fetched page by page through
 * HttpServiceCompetition, with a status panel for no connection or no data. onCreate checks
 * connectivity, and init then sets up the grid, the scroll listener and pull-to-refresh before
 * making the first request. callGetSync fetches off the UI thread and passes the body to
 * updateList. These steps share the page counter start, the isLoadMore flag and the refreshCount
 * generation. Retry goes through checkInternet, which reuses the grid if init has already run.
 */
package th.go.obvivex.app.gallery

import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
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
import th.go.obvivex.app.library.adapter.GalleryFragmentAdapter
import th.go.obvivex.app.library.module.CustomNavigation
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.module.GridSpacingItemDecoration
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpServiceCompetition
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.User

/**
 * Implements drawer item selection even though onCreate locks the drawer closed; onBackPressed
 * still closes the drawer if it is open.
 */
class GalleryActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    private var user: User? = null
    /**
     * Used here only for connectivity checks.
     */
    private val iService: ConnectionServices = ConnectionServices()
    /**
     * Request body from the most recent initSync call; it is written on the background thread by
     * runLongTask.
     */
    private var json: String = ""
    /**
     * The last page parsed by updateList; it is replaced on every successful reply.
     */
    private var alist: ArrayList<String>? = null
    // start from number
    private var start = 0
    // rows requested per page
    private var maxRows = 10
    // should be loadmore or not
    private var isLoadMore = false
    // bumped on refresh so replies to earlier requests are ignored
    private var refreshCount = 0
    /**
     * Scratch values that onScrolled refills on each downward scroll; no other method reads them.
     */
    private var visibleItemCount = 0
    private var totalItemCount = 0
    private var pastVisiblesItems = 0
    // customizeRecyclerView
    private lateinit var lm: LinearLayoutManager
    /**
     * lateinit, so checkInternet tests isInitialized to tell whether init already ran and the grid
     * can be reused.
     */
    private lateinit var wa: GalleryFragmentAdapter
    // customize json
    private val functionName = "galleryList"
    /**
     * One instance is reused for every request; only start and rows are set before serialising.
     */
    private var gsobj = GsonObject()
    private var gson = Gson()
    private var header: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery)
        findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        // click retry
        findViewById<Button>(R.id.retry).setOnClickListener { checkInternet() }
        // Init for no internet
        checkInternetAlert()
    }

    /**
     * Shows the no-internet message when offline; otherwise it sets up the grid through init.
     */
    private fun checkInternetAlert() {
        if (!iService.isInternetConnected(this)) { // If no Internet
            val no_internet = this.resources.getString(R.string.no_internet)
            // Show notification and refresh button
            show_status(true,no_internet)
        }else{
            init()
        }
    }

    /**
     * Three cases: offline shows the message again, an initialised grid just re-requests the
     * current page, and otherwise init runs for the first time.
     */
    private fun checkInternet() {
        if (!iService.isInternetConnected(this)) { // If no Internet
           checkInternetAlert()
        }else if (::wa.isInitialized) {
            show_status(false)
            callGetSync()
        }else{
            init()
        }
    }

    /**
     * Swaps the list for the status panel; str is only used when showing, and hiding leaves the
     * old text in place.
     */
    private fun show_status(is_show: Boolean,str : String = ""){
        if(is_show){
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.show_status).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_status).text = str
        }else{
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.show_status).visibility = View.GONE
        }

    }

    /**
     * Each call adds another decoration and scroll listener, so it must run only once;
     * checkInternet avoids a second call once wa exists. It also replaces the retry listener set
     * in onCreate.
     */
    private fun init(){
        show_status(false)
        // click retry
        findViewById<Button>(R.id.retry).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                checkInternet()
            }
        })
        // set grid layout
        val span : Int = 2
        // GridLayoutManager is a LinearLayoutManager, which is why lm can be typed that way and
        // still give findFirstVisibleItemPosition.
        lm = GridLayoutManager(this, span)
        wa = GalleryFragmentAdapter(this)
        // Converted with dpToPx, so on a screen with density 2.0 this gives 10 px of spacing.
        val sSpaceDp = 5
        findViewById<RecyclerView>(R.id.recyclerview).addItemDecoration(
                GridSpacingItemDecoration(span, dpToPx(sSpaceDp), false))
        findViewById<RecyclerView>(R.id.recyclerview).itemAnimator = FadeInAnimator()
        // The cast holds because the animator was set to a FadeInAnimator on the line above.
        findViewById<RecyclerView>(R.id.recyclerview).itemAnimator.run {(this as FadeInAnimator).addDuration = 200 }
        findViewById<RecyclerView>(R.id.recyclerview).itemAnimator.run {(this as FadeInAnimator).removeDuration = 200 }
        findViewById<RecyclerView>(R.id.recyclerview).itemAnimator.run {(this as FadeInAnimator).moveDuration = 200 }
        findViewById<RecyclerView>(R.id.recyclerview).itemAnimator.run {(this as FadeInAnimator).changeDuration = 200 }
        findViewById<RecyclerView>(R.id.recyclerview).layoutManager = lm
        findViewById<RecyclerView>(R.id.recyclerview).adapter = wa
        findViewById<RecyclerView>(R.id.recyclerview).addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Upward scrolls and scrolls with no vertical movement never trigger a load.
                if (dy > 0) //check for scroll down
                {
                    visibleItemCount = lm.childCount
                    totalItemCount = lm.itemCount
                    pastVisiblesItems = lm.findFirstVisibleItemPosition()

                    if (!isLoadMore) {
                        // Example: with 10 items, the first visible at position 6 and 4 on screen,
                        // 6 + 4 >= 10 means the end is reached.
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                            // Last Item in the page -> will load further items
                            if (totalItemCount >= maxRows) {
                                // Needs at least maxRows items loaded, so a first page shorter
                                // than 10 never asks for more.
                                callGetSync()
                            }
                        }
                    }
                }
            }
        })
        // Reload
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                refreshItems()
            }

        })
        // call
        callGetSync()


    }

    /**
     * Any value other than "show" hides the progress bar.
     */
    private fun toggleProcessing(s: String){
        if (s == "show") {
            if (findViewById<ProgressBar>(R.id.progressBar) != null)
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        } else {
            if (findViewById<ProgressBar>(R.id.progressBar) != null)
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        }
    }

    /**
     * Setting isLoadMore first keeps onScrolled from starting a second request while this one
     * runs. Only a full page or a failed request (empty body) clears it, so after a short page no
     * more pages are requested until a refresh.
     */
    private fun callGetSync() {
        isLoadMore = true
        this.toggleProcessing("show")
        // Captures the generation so that the reply can be matched against refreshes made while it
        // was in flight.
        val gen = refreshCount
        // Fetch in the background, update the list on the UI thread
        doAsync {
            val result = runLongTask()
            uiThread{
                // A reply from before a refresh is dropped without touching isLoadMore, which the
                // newer request has already set.
                if (gen != refreshCount) return@uiThread
                // An empty body counts as a failure: the spinner is hidden and loading is allowed
                // again.
                if (!result.isEmpty()) {
                    updateList(result)
                } else {
                    toggleProcessing("hide")
                    isLoadMore = false
                }
            }
        }
    }

    /**
     * Runs on the background thread from doAsync.
     */
    private fun runLongTask(): String {
        json = initSync()
        return HttpServiceCompetition(functionName, json).execute()
    }

    private fun initSync(): String {
        // Init json class
        gsobj.start = start
        gsobj.rows = maxRows
        // Init json
        return gson.toJson(gsobj)
    }

    /**
     * Any exception from parsing or the adapter is thrown again on the UI thread.
     */
    private fun updateList(result: String) {
        try {
            Log.e("updateList", "updateList")
            this.toggleProcessing("hide")
            alist = JSArrayObject(result).getJSObject()

            // Should be update the list
            wa.addDataArray(alist!!)

            // bottom : to load more
            if (alist!!.size == maxRows) {
                // start counts full pages, not rows: after two full pages of 10 it is 2, and
                // initSync sends that value with rows = 10.
                start++
                isLoadMore = false
            }

            // The message only shows when the first page comes back with no items; a short later
            // page leaves start above 0 or items in the grid.
            if (start == 0 && wa.itemCount == 0) {
                // nothing loaded: show the no data message
                val ctx = this.applicationContext
                val no_data = ctx.resources.getString(R.string.nodata)
                show_status(true,no_data)
            }
        } catch (e: Exception) {
            throw e
        }

    }

    /**
     * start is reset and refreshCount bumped before the new request, so replies still in flight
     * are discarded by callGetSync.
     */
    private fun refreshItems() {
        start = 0
        refreshCount++
        wa.clearDataArray()
        callGetSync()
        // Stops the swipe spinner straight away rather than when data arrives; the progress bar
        // shows the actual loading.
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        // Stop refresh animation

        if (findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout) != null)
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false

    }

    override fun onBackPressed() {
        // Back closes an open drawer first and only then leaves the activity.
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(Gravity.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this, item.itemId)
        // The class is final, so simpleName is always GalleryActivity and finish() always runs
        // after navigating.
        if (javaClass.simpleName != "MainActivity") {
            finish()
        }

        //close navigation drawer
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)

        // Returning true marks the item as handled.
        return true
    }

    private fun dpToPx(dp: Int): Int {
        val r = resources
        // Rounds to the nearest pixel, so 5 dp at density 1.5 gives 7.5, which becomes 8.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }

    /**
     * Public with a single View parameter, the signature that an XML onClick handler needs; the
     * view id picks the target.
     */
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this,v.id)
    }

}
