/*
 * Shows a two-column, paged grid of travel items fetched from a remote function, on a screen with
 * a navigation drawer. onCreate sets up the drawer and then checks connectivity. When offline, a
 * status panel with a retry button is shown; when online, init builds the grid and its scroll and
 * refresh listeners, then requests the first page. callGetSync sends the paging JSON on a
 * background thread and passes the reply to updateList on the UI thread, which appends the items
 * and advances the page counter. The isLoadMore flag, set before each request, stops the scroll
 * listener from starting overlapping requests.
 */
package th.go.obvivex.app.travel

import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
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
import th.go.obvivex.app.library.adapter.TravelAdapter
import th.go.obvivex.app.library.module.CustomNavigation
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.module.GridSpacingItemDecoration
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.JSArrayObject

class TravelActivity2 : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {


    /**
     * Assigned only in init, so any method that touches it must run after init has completed.
     */
    private lateinit var wa: TravelAdapter
    /**
     * Holds the GridLayoutManager created in init, which is a LinearLayoutManager subclass, so
     * findFirstVisibleItemPosition is available to the scroll listener.
     */
    private lateinit var lm: LinearLayoutManager
    private var alist: ArrayList<String>? = null
    private var pastVisiblesItems: Int = 0
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    /**
     * Counts full pages received, not items. It is sent as the start field of each request and
     * reset to 0 by refreshItems.
     */
    private var start: Int = 0
    /**
     * True while a request is in flight. It also stays true after a page shorter than maxRows, so
     * further scrolling asks for nothing more.
     */
    private var isLoadMore: Boolean = false
    private val functionName = "travelList"
    private val iServ:ConnectionServices = ConnectionServices()

    private var gsobj: GsonObject = GsonObject()
    private var gson: Gson = Gson()
    private var json: String = ""
    /**
     * Page size, sent as rows. It is also the minimum item count before scrolling can trigger
     * another load.
     */
    private var maxRows: Int = 10
    private val iService = ConnectionServices()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_travel)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        val toggle = ActionBarDrawerToggle(this,
                findViewById<DrawerLayout>(R.id.drawer_layout),
                findViewById<Toolbar>(R.id.toolbar),
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close)
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        toggle.syncState()
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)

        checkInternetAlert()
    }
    /**
     * When offline, the retry button calls checkInternet, which comes back here until a connection
     * is found.
     */
    private fun checkInternetAlert() {
        if (iService!=null && !iService.isInternetConnected(this)) {
            var text = this.resources.getString(R.string.no_internet)
            show_status(true,text)
            findViewById<Button>(R.id.retry).setOnClickListener { checkInternet() }
        } else {
            init()
        }
    }
    private fun checkInternet() {
        if (iService!=null && !iService.isInternetConnected(this)) {
            checkInternetAlert()
        }else{
            init()
        }
    }
    /**
     * Switches between the list and the status panel; the text applies only when showing the
     * panel.
     */
    private fun show_status(is_show: Boolean, text: String = "")
    {
        if(is_show)
        {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.show_status).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_status).text = text
        }
        else
        {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.VISIBLE
            findViewById<LinearLayout >(R.id.show_status).visibility = View.GONE
        }
    }
    /**
     * Can run again after each successful retry, so it builds a fresh adapter and guards against
     * stacking decorations and scroll listeners.
     */
    private fun init() {
        show_status(false)

        findViewById<Button>(R.id.retry).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View) {
                checkInternet()
            }

        })

        lm = GridLayoutManager(this, 2)
        wa = TravelAdapter(this)
        findViewById<RecyclerView>(R.id.recyclerview).run {
            // Without the count check, a second init would add another spacing decoration and
            // double the gaps.
            if (itemDecorationCount == 0) addItemDecoration(GridSpacingItemDecoration(2, dpToPx(5), false))
            itemAnimator = FadeInAnimator()
            (itemAnimator as FadeInAnimator).addDuration = 200
            (itemAnimator as FadeInAnimator).removeDuration = 200
            (itemAnimator as FadeInAnimator).moveDuration = 200
            (itemAnimator as FadeInAnimator).changeDuration = 200
            layoutManager = lm
            adapter = wa
        }

        // Clears listeners so that only one load trigger exists after init re-runs.
        findViewById<RecyclerView>(R.id.recyclerview).clearOnScrollListeners()
        findViewById<RecyclerView>(R.id.recyclerview).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) {
                    visibleItemCount = lm.childCount
                    totalItemCount = lm.itemCount
                    pastVisiblesItems = lm.findFirstVisibleItemPosition()

                    // load the next page once the end of the list is reached
                    if (!isLoadMore && visibleItemCount + pastVisiblesItems >= totalItemCount && totalItemCount >= maxRows) {
                        callGetSync()
                    }
                }
            }
        })

        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
                .setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                    override fun onRefresh() {
                        refreshItems()
                    }
                })

        // Requests the first page using start as it currently stands.
        callGetSync()
    }

    private fun toggleProcessing(s: String) {
        if(s == "show")
        {
            findViewById<ProgressBar?>(R.id.progressBar)?.visibility = View.VISIBLE
        }
        else
        {
            findViewById<ProgressBar?>(R.id.progressBar)?.visibility = View.GONE
        }
    }

    /**
     * Sets the flag before the background work. An empty reply hides the spinner and clears the
     * flag so a later scroll can try again.
     */
    private fun callGetSync() {
        isLoadMore = true
        toggleProcessing("show")
        doAsync {
            var result = runLongTask()
            uiThread {
                if (result.isNotEmpty()) {
                    updateList(result)
                } else {
                    toggleProcessing("hide")
                    isLoadMore = false
                }
            }
        }
    }
    /**
     * Called inside doAsync, so the request JSON is built and sent off the UI thread.
     */
    fun runLongTask(): String {
        json = initSync()
        return HttpService(functionName, json).execute()
    }
    /**
     * Reuses one GsonObject and overwrites start and rows each call. After two full pages, the
     * request carries start=2, rows=10.
     */
    private fun initSync(): String {
        gsobj.start = start
        gsobj.rows = maxRows
        return gson.toJson(gsobj)
    }

    fun updateList(result: String) {
        Log.e("updateList", "updateList")
        toggleProcessing("hide")
        // The !! on the next line throws if parsing yields null.
        alist = JSArrayObject(result).getJSObject()
        wa.addDataArray(alist!!)
        // Example: 10 items advance start to 1 and clear the flag; 7 items leave both unchanged,
        // which ends paging.
        if (alist != null && alist!!.size == maxRows) {
            start++
            isLoadMore = false
        }
        // Shows the fixed empty-data message only when no full page has arrived and the adapter
        // holds nothing.
        if (start == 0) {
            if (wa.itemCount == 0) {
                show_status(true, "ไม่พบข้อมูล")
            }
        }
    }

    /**
     * Resets paging and clears items before requesting page 0. The refresh indicator is turned off
     * right away, not when the reply arrives.
     */
    private fun refreshItems() {
        start = 0
        wa.clearDataArray()
        callGetSync()
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete()
    {
        findViewById<SwipeRefreshLayout?>(R.id.swipeRefreshLayout)?.isRefreshing = false
    }

    /**
     * An open drawer takes the back press first; otherwise the default back handling runs.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * After CustomNavigation handles the selected item, this screen finishes unless its runtime
     * class name is MainActivity, and the drawer is closed.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this, item.itemId)
        if (this.javaClass.simpleName != "MainActivity") {
            finish()
        }
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Converts using the display density, so 5 dp at density 2.0 gives 10 px.
     */
    private fun dpToPx(dp: Int) = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics))

    /**
     * A public method taking one View, which is the signature a layout's android:onClick attribute
     * requires.
     */
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }

}
