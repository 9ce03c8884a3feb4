/*
 * Shows a paged list in a RecyclerView, fetching each page on a background thread and appending it
 * through ActivityFragmentAdapter. When there is no connection, a status panel with a retry button
 * replaces the list, and the list is only set up once a connection is found. Paging state is
 * shared between the scroll listener, callGetSync and updateList. isLoadMore blocks overlapping
 * loads, start picks the page to request, and requestId drops responses that a pull-to-refresh has
 * superseded.
 */
package th.go.obvivex.app.events3

import android.os.Bundle
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson

import java.util.ArrayList

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import kotlinx.android.synthetic.main.activity_events3.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.ActivityFragmentAdapter
import th.go.obvivex.app.library.module.CustomNavigation
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpServiceCompetition
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.User

/**
 * Also handles navigation drawer item selections, which it forwards to CustomNavigation.
 */
class Events3Activity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    /**
     * These three hold the layout manager's counts from the latest downward scroll and are only
     * read inside the scroll listener.
     */
    private var totalItemCount: Int = 0
    private var visibleItemCount: Int = 0
    private var pastVisiblesItems: Int = 0
    private val gsobj = GsonObject()
    private val gson = Gson()
    private val iService = ConnectionServices()
    private var json = ""
    /**
     * Counts the full pages received so far and is sent as the request's start value. After two
     * full pages of 10 it is 2, and refreshItems resets it to 0.
     */
    private var start = 0
    private var maxRows = 10
    private val fn_name = "activityFrontList"
    private var isLoadMore = false
    /**
     * Increases with each request, so only the response for the newest request is applied.
     */
    private var requestId = 0
    private lateinit var lm: LinearLayoutManager
    private lateinit var wa: ActivityFragmentAdapter
    private var user : User? = null
    private var alist: ArrayList<String>? = null
    private var header: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_events3)
        // The drawer cannot be swiped open, though onBackPressed still closes it if it is open.
        findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        checkInternetAlert()
    }

    private fun checkInternetAlert() {
        if (!iService.isInternetConnected(this)) {
            val ms = resources.getString(R.string.no_internet)
            // Retry checks the connection again and loops back here until one is found.
            findViewById<Button>(R.id.retry).setOnClickListener {
                checkInternet()
            }
            show_status(true, ms)
        } else {
            init()
        }
    }

    private fun checkInternet() {
        if (!iService.isInternetConnected(this)) {
            checkInternetAlert()
        } else {
            init()
        }
    }

    /**
     * Shows either the list or the status panel, never both. When is_show is false the status text
     * is left unchanged.
     */
    private fun show_status(is_show: Boolean, text: String = "") {
        if (is_show) {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.show_status).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_status).text = text
        } else {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.show_status).visibility = View.GONE
        }
    }

    private fun init() {
        show_status(false)
        // The listener is replaced so that retry from the status panel reruns the connection check
        // after setup.
        findViewById<Button>(R.id.retry).setOnClickListener {
            checkInternet()
        }
        lm = LinearLayoutManager(this)
        wa = ActivityFragmentAdapter(this)

        recyclerview.itemAnimator = FadeInAnimator()
        (recyclerview.itemAnimator as FadeInAnimator).addDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).removeDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).moveDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).changeDuration = 200
        recyclerview.layoutManager = lm
        recyclerview.adapter = wa

        // Loads the next page only while scrolling down and no load is in progress.
        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) {
                    visibleItemCount = lm.childCount
                    totalItemCount = lm.itemCount
                    pastVisiblesItems = lm.findFirstVisibleItemPosition()

                    if (!isLoadMore) {
                        // For example, 5 visible children starting at position 5 in a list of 10
                        // gives 10 >= 10, so the end has been reached. The maxRows guard stops
                        // paging when the first response was shorter than a page.
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                            // do pagination.
                            if (totalItemCount >= maxRows) {
                                callGetSync()
                            }
                        }
                    }
                }
            }
        })
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener { refreshItems() }
        callGetSync()
    }

    //-- Execute Async task
    private fun callGetSync() {
        // Set before the request starts so further scroll events don't queue duplicate page loads.
        // It is cleared after a full page or an empty result.
        isLoadMore = true
        toggleProcessing("show")
        // The id is captured before the background work so it can be compared with requestId when
        // the result arrives.
        val id = ++requestId
        doAsync {
            val result = runLongTask()
            uiThread {
                // A response from a request superseded by a refresh is dropped.
                if (id != requestId) return@uiThread
                // An empty result hides the progress bar and clears isLoadMore, so scrolling
                // can retry the request.
                if (result.isNotEmpty()) {
                    updateList(result)
                } else {
                    toggleProcessing("")
                    isLoadMore = false
                }
            }
        }
    }

    private fun runLongTask(): String {
        // The request body is kept in json as well as being sent.
        json = initSync()
        return HttpServiceCompetition(fn_name, json).execute()
    }

    //-- Build request JSON
    private fun initSync(): String {
        val context = intent
        gsobj.start = start
        gsobj.rows = maxRows
        return gson.toJson(gsobj).toString()
    }

    private fun updateList(result: String) {
        toggleProcessing("")
        val jsaObj = JSArrayObject(result)
        alist = jsaObj.getJSObject()
        wa.addDataArray(alist!!)
        // Only a full page advances start and allows another load. A shorter page leaves
        // isLoadMore set, so scrolling stops fetching until a new request completes with a full
        // page.
        if (alist?.size == maxRows) {
            start++
            isLoadMore = false
        }
        // This fires only when the very first page request produced no items, and it then shows a
        // fixed message in the status panel.
        if (start == 0 && wa.itemCount == 0){
            show_status(true, "ไม่พบข้อมูล")
        }
    }

    private fun toggleProcessing(mode: String) {
        if (mode == "show") {
            progressBar?.visibility = View.VISIBLE
        } else {
            progressBar?.visibility = View.GONE
        }
    }

    /**
     * Clearing the adapter and resetting start before callGetSync makes the new request fetch the
     * first page again.
     */
    private fun refreshItems() {
        // Load items
        start = 0
        wa.clearDataArray()
        callGetSync()
        // The swipe spinner is stopped right after the request starts, so only progressBar shows
        // the load in progress.
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        swipeRefreshLayout?.isRefreshing = false
    }

    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this@Events3Activity, item.itemId)

        // The check is made on this class's own simple name, and in that case the screen closes
        // after navigating.
        if (this@Events3Activity::class.java.simpleName != "MainActivity") {
            finish()
        }
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Converts dp to pixels with the display density and rounds the result, so 8 dp at density 2.0
     * gives 16 px.
     */
    private fun dpToPx(dp: Int): Int {
        return Math.round(
                TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        dp.toFloat(),
                        resources.displayMetrics))
    }


    /**
     * Passes the clicked view's id to CustomNavigationBottom, which decides where to go.
     */
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this@Events3Activity, v.id)
    }
}
