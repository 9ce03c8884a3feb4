/*
 * Shows a two-column grid of important places, loaded page by page from the remote list function
 * "importantPlaceList", with a navigation drawer, pull-to-refresh and a status panel for no
 * connection or no data. onCreate checks connectivity and either shows the status panel or calls
 * init, which rebuilds the RecyclerView and sends the first request. callGetSync builds a JSON
 * body from start and maxRows on a background thread and passes the reply to updateList on the UI
 * thread. The fields start, isLoadMore and requestToken are shared by the scroll listener, refresh
 * and the reply handler, and decide when another page may load and which reply is kept.
 */
package th.go.obvivex.app.importantPlace

import android.os.Bundle
import android.util.TypedValue
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import kotlinx.android.synthetic.main.activity_important_place.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.ImportantPlaceAdapter
import th.go.obvivex.app.library.module.CustomNavigation
import th.go.obvivex.app.library.module.GridSpacingItemDecoration
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.JSArrayObject

class ImportantPlaceActivity : AppCompatActivity(),
    NavigationView.OnNavigationItemSelectedListener {
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var adapter: ImportantPlaceAdapter

    private val iService = ConnectionServices()
    /**
     * Serves both as the page size sent to the server and as the full-page test: only a reply with
     * exactly maxRows items allows another page.
     */
    private var maxRows = 10
    /**
     * Goes up by one per full page, not by maxRows, and is sent unchanged as the start value in
     * the request body.
     */
    private var start: Int = 0
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisiblesItems: Int = 0
    /**
     * While true, the scroll listener sends no request; callGetSync sets it and only a full page
     * clears it, so a short or empty page stops further paging.
     */
    private var isLoadMore = false
    private var alist: ArrayList<String>? = null
    /**
     * Each callGetSync takes the next value; a reply is applied only if its value is still the
     * latest, e.g. a refresh while request 3 is pending sends 4, and reply 3 is dropped.
     */
    private var requestToken = 0

    // Call to Api
    private val functionName = "importantPlaceList"
    private val iServ = ConnectionServices()
    private var gsonObject = GsonObject()
    private var gson = Gson()
    private var json = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_important_place)

        setSupportActionBar(toolbar)

        // Links the drawer to the toolbar's menu icon; syncState makes the icon match the drawer's
        // current open or closed state.
        val toggle = ActionBarDrawerToggle(
            this, drawer_layout, toolbar,
            R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        drawer_layout!!.addDrawerListener(toggle)
        toggle.syncState()

        nav_view!!.setNavigationItemSelectedListener(this)

        // Call function when click button 'retry'
        retry.setOnClickListener {
            checkInternet()
        }

        checkInternetAlert()
    }

    private fun checkInternetAlert() {
        if (!iService.isInternetConnected(this)) {
            val title = resources.getString(R.string.no_internet)
            show_status(true, title)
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

    private fun show_status(
        is_show: Boolean,
        message: String = ""
    ) {
        if (is_show) {
            recyclerview!!.visibility = View.GONE
            show_status!!.visibility = View.VISIBLE
            text_status!!.text = message
        } else {
            recyclerview!!.visibility = View.VISIBLE
            show_status!!.visibility = View.GONE
        }
    }

    private fun init() {
        show_status(false)

        // Call function when click button 'retry'
        retry.setOnClickListener {
            checkInternet()
        }

        val spanCount = 2 // 2 columns
        val spacing = 5 // 5dp
        // span columns
        layoutManager =
            GridLayoutManager(this, spanCount);
        adapter = ImportantPlaceAdapter(this)
        // init runs again on each successful retry, so old spacing decorations and scroll
        // listeners are removed first; otherwise spacing would stack and each leftover listener
        // would also call callGetSync.
        while (recyclerview!!.itemDecorationCount > 0) {
            recyclerview!!.removeItemDecorationAt(0)
        }
        recyclerview!!.clearOnScrollListeners()
        recyclerview!!.addItemDecoration(GridSpacingItemDecoration(spanCount, dpToPx(spacing), false))
        recyclerview!!.setItemAnimator(FadeInAnimator())
        (recyclerview!!.getItemAnimator() as FadeInAnimator).addDuration = 200
        (recyclerview!!.getItemAnimator() as FadeInAnimator).removeDuration = 200
        (recyclerview!!.getItemAnimator() as FadeInAnimator).moveDuration = 200
        (recyclerview!!.getItemAnimator() as FadeInAnimator).changeDuration = 200
        recyclerview!!.layoutManager = layoutManager
        recyclerview!!.adapter = adapter
        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) {
                    visibleItemCount = layoutManager!!.getChildCount()
                    totalItemCount = layoutManager!!.getItemCount()
                    pastVisiblesItems = layoutManager!!.findFirstVisibleItemPosition()
                    // Loads when the last row is reached, e.g. 4 children from position 6 of 10
                    // items gives 10 >= 10; with fewer than maxRows items in total it never fires.
                    if (!isLoadMore && (visibleItemCount + pastVisiblesItems)
                        >= totalItemCount && totalItemCount >= maxRows
                    ) {
                        callGetSync()
                    }
                }
            }
        })
        swipeRefreshLayout.setOnRefreshListener {
            refreshItems()
        }
        // Call to Api
        callGetSync()
    }

    /**
     * Any value other than "show" hides the bar.
     */
    fun toggleProcessing(mProcessing: String) {
        when(mProcessing) {
            "show" -> progressBar?.visibility = View.VISIBLE
            else -> progressBar?.visibility = View.GONE
        }
    }

    private fun callGetSync() {
        isLoadMore = true
        toggleProcessing("show")
        val token = ++requestToken
        doAsync {
            val result = runLongTask()
            uiThread {
                // A stale reply returns here before hiding the progress bar, so the bar stays
                // visible until the latest request answers.
                if (token != requestToken) return@uiThread
                toggleProcessing("hide")
                // An empty reply skips updateList and leaves isLoadMore true, so scrolling
                // triggers no more requests.
                when (result.length > 0) {
                    true -> updateList(result)
                    false -> {}
                }
            }
        }
    }

    /**
     * Runs on the background thread from doAsync and writes the shared gsonObject fields.
     */
    fun runLongTask(): String {
        // The lock covers only setting and serializing the shared gsonObject, so overlapping
        // requests each send a matching start and rows pair; the HTTP call runs outside it.
        val body = synchronized(this) { initSync() }
        return HttpService(functionName, body).execute()
    }

    private fun initSync(): String {

        // Set parameter to model
        gsonObject.start = start
        gsonObject.rows = maxRows
        // Call function "toJson" passing parameter
        return gson.toJson(gsonObject)
    }

    fun updateList(result: String) {
        // Toggle processing
        toggleProcessing("hide")

        alist = JSArrayObject(result).getJSObject()
        adapter.addDataArray(alist!!)
        // A short page leaves start and isLoadMore unchanged, which marks the end of the list.
        if (alist?.size == maxRows) {
            start++
            isLoadMore = false
        }
        // The no-data panel appears only while start is still 0, e.g. a first reply that parses to
        // zero items with an empty adapter.
        if (start == 0) {
            if (adapter.getItemCount() == 0) {
                val applicationContext = getApplicationContext()
                val title = applicationContext.getResources().getString(R.string.nodata)
                show_status(true, title)
            }
        }
    } // end fun updateList

    // Call to Api
    private fun refreshItems() {
        start = 0
        adapter.clearDataArray()
        // Sending a new request makes any pending reply stale through requestToken.
        callGetSync()
        // This stops the refresh spinner as soon as the request is sent, not when the reply
        // arrives.
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        // Stop refresh animation
        swipeRefreshLayout?.isRefreshing = false
    }

    override fun onBackPressed() {
        if (drawer_layout!!.isDrawerOpen(GravityCompat.START)) {
            drawer_layout!!.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this, item.itemId)
        // This class's simple name is never "MainActivity", so the activity always finishes after
        // navigating.
        if (this.javaClass.simpleName != "MainActivity")
            finish()
        drawer_layout!!.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Rounds dp times screen density, e.g. 5 dp at density 1.5 gives 7.5, rounded to 8 px.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        return Math.round(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(),
                r.displayMetrics
            )
        )
    }
}
