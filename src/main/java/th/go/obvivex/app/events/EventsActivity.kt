/*
 * Shows a paged list of events in a RecyclerView, loading pages in the background with filters
 * taken from the launching intent, and runs a navigation drawer header that reflects the user's
 * login state. onCreate sets up the drawer header, then checks connectivity: offline shows a
 * status panel with a retry button, online goes to init, which wires the list and asks for the
 * first page. Each callGetSync request is tagged with a generation number so that only the newest
 * response reaches updateList. isLoadMore and start are shared by the scroll listener, callGetSync
 * and updateList to decide when the next page may be requested. Pull-to-refresh resets paging and
 * clears the adapter before loading again.
 */
package th.go.obvivex.app.events

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson

import de.hdodenhof.circleimageview.CircleImageView

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.EventsAdapter
import th.go.obvivex.app.library.module.CustomNavigation
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpServiceCompetition
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.User
import th.go.obvivex.app.main.LoginActivity

class EventsActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    private lateinit var lm: LinearLayoutManager
    private lateinit var wa: EventsAdapter
    private lateinit var header: View
    private lateinit var user: User

    /**
     * These three counts are overwritten by the scroll listener on each downward scroll and only
     * feed the load-more test.
     */
    private var visibleItemCount = 0
    private var totalItemCount = 0
    private var pastVisiblesItems = 0
    /**
     * Page index sent as the request's start value; it advances by one per full page, not by
     * maxRows.
     */
    private var start = 0
    private var maxRows = 10
    private val fn_name = "eventsList2"
    /**
     * True while a request is in flight, and also left true after a short page so that scrolling
     * stops asking for more.
     */
    private var isLoadMore = false
    /**
     * Bumped by every callGetSync; a response whose captured value no longer matches is ignored.
     */
    private var loadGeneration = 0
    private var json = ""
    private var gsobj = GsonObject()
    private var gson = Gson()
    private var alist: ArrayList<String>? = null
    private val iService: ConnectionServices = ConnectionServices()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_events)
        val drawerLayout = findViewById<View>(R.id.drawer_layout) as DrawerLayout
        // The drawer cannot be opened by swiping; onBackPressed still closes it if it is open.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        setupNavigationUser()
        checkInternetAlert()
    }

    private fun setupNavigationUser() {
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)
        findViewById<NavigationView>(R.id.nav_view).itemIconTintList = null
        header = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        setLoginButton()
        setLogOut()
        checkLogin()
    }

    private fun setLoginButton() {
        header.findViewById<Button>(R.id.login).setOnClickListener {
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
        }
    }

    private fun setLogOut() {
        header.findViewById<TextView>(R.id.logout).setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setMessage("ยืนยันการออกจากระบบ?")
            builder.setPositiveButton("ยืนยัน") { _, _ ->
                logout()
                Toast.makeText(applicationContext, "ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show()
            }
            builder.setNegativeButton("ยกเลิก") { di, _ ->
                di.dismiss()
            }
            builder.show()
        }
    }

    /**
     * A new User is built on each call, so the header always reflects the stored state at that
     * moment, such as right after logout cleared it.
     */
    private fun checkLogin() {
        user = User(this)
        if (user.logInState) {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.GONE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.VISIBLE
            setLogInNav()
        } else {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.VISIBLE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.GONE
        }
    }

    private fun setLogInNav() {
        Log.e("userAvatar", user.userAvatar)
        Glide.with(this)
                .load(user.userAvatar)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(header.findViewById<CircleImageView>(R.id.avatar))
        header.findViewById<TextView>(R.id.fullname).text = user.userFullname
    }

    /**
     * The Facebook session is closed only for logInType "fb"; stored data is cleared for every
     * type, and checkLogin then switches the header to the logged-out panel.
     */
    fun logout() {
        if (user.logInType == "fb") {
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        checkLogin()
    }

    /**
     * When offline, the retry button calls checkInternet, which either comes back here, resetting
     * the message and listener, or proceeds to init once a connection is found.
     */
    private fun checkInternetAlert() {
        if (iService != null && !iService.isInternetConnected(this)) {
            val str_on_process = resources.getString(R.string.no_internet)
            show_status(true, str_on_process)
            findViewById<Button>(R.id.retry).setOnClickListener { checkInternet() }
        } else {
            init()
        }
    }

    private fun checkInternet() {
        if (iService != null && !iService.isInternetConnected(this)) {
            checkInternetAlert()
        } else {
            init()
        }
    }

    /**
     * Swaps between the list and the status panel; the message is only set when the panel is
     * shown.
     */
    private fun show_status(is_show: Boolean, message: String = "") {
        if (is_show) {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.show_status).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_status).text = message
        } else {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.show_status).visibility = View.GONE
        }
    }

    /**
     * Runs only after a connectivity check passes, so the adapter and layout manager exist before
     * any request can call updateList.
     */
    private fun init() {
        show_status(false)
        findViewById<Button>(R.id.retry).setOnClickListener { view ->
            checkInternet()
        }

        lm = LinearLayoutManager(this)
        wa = EventsAdapter(this)
        findViewById<RecyclerView>(R.id.recyclerview).itemAnimator = FadeInAnimator()
        (findViewById<RecyclerView>(R.id.recyclerview).itemAnimator as FadeInAnimator).setAddDuration(200)
        (findViewById<RecyclerView>(R.id.recyclerview).itemAnimator as FadeInAnimator).setRemoveDuration(200)
        (findViewById<RecyclerView>(R.id.recyclerview).itemAnimator as FadeInAnimator).setMoveDuration(200)
        (findViewById<RecyclerView>(R.id.recyclerview).itemAnimator as FadeInAnimator).setChangeDuration(200)
        findViewById<RecyclerView>(R.id.recyclerview).layoutManager = lm
        findViewById<RecyclerView>(R.id.recyclerview).adapter = wa
        findViewById<RecyclerView>(R.id.recyclerview).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls are checked. Example: 5 children shown, first visible
                // position 5, 10 items total and maxRows 10, so 5 + 5 >= 10 and 10 >= 10 trigger a
                // load; with only 7 items total nothing loads.
                if (dy > 0) {
                    visibleItemCount = lm.childCount
                    totalItemCount = lm.itemCount
                    pastVisiblesItems = lm.findFirstVisibleItemPosition()
                    if (!isLoadMore) {
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount && totalItemCount >= maxRows) {
                            callGetSync()
                        }
                    }
                }
            }
        })
        // Pull-to-refresh goes through refreshItems, which resets paging before reloading.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener { refreshItems() }
        callGetSync()
    }

    /**
     * Any state other than "show" hides the progress bar.
     */
    private fun toggleProcessing(state: String) {
        if (state == "show") {
            if (findViewById<ProgressBar>(R.id.progressBar) != null) {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            }
        } else {
            if (findViewById<ProgressBar>(R.id.progressBar) != null) {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }
        }
    }

    /**
     * Sets isLoadMore first, so the scroll listener cannot start a second request while this one
     * runs.
     */
    private fun callGetSync() {
        isLoadMore = true
        toggleProcessing("show")
        val generation = ++loadGeneration
        doAsync {
            val result = runLongTask()
            uiThread {
                // A response that arrives after a newer request was started is dropped.
                if (generation != loadGeneration) return@uiThread
                // An empty response skips updateList; the progress bar is hidden and paging is
                // enabled again so a later scroll can ask once more.
                if (result.length > 0) updateList(result) else {
                    toggleProcessing("hide")
                    isLoadMore = false
                }
            }
        }
    }

    /**
     * Called on the doAsync background thread; it builds the request body from the current filters
     * and page, then runs the HttpServiceCompetition call with fn_name and returns its response
     * text.
     */
    internal fun runLongTask(): String {
        json = initSync()
        Log.e("events_search", json)
        val `is` = HttpServiceCompetition(fn_name, json)
        return `is`.execute()
    }

    /**
     * Filters come from the intent extras; an absent extra gives null. The shared gsobj is
     * overwritten on each call, so its start and rows always match the page being requested.
     */
    private fun initSync(): String {
        val intent = intent
        gsobj.start_date = intent.getStringExtra("search_by_start_date")
        gsobj.end_date = intent.getStringExtra("search_by_end_date")
        gsobj.keyword = intent.getStringExtra("search_by_word")
        gsobj.start = start
        gsobj.rows = maxRows
        return gson.toJson(gsobj)
    }

    /**
     * The calendar button sends the current filters to EventsSearchActivity; its listener is set
     * again on every successful response.
     */
    internal fun updateList(result: String) {
        findViewById<ImageView>(R.id.calendar_search).setOnClickListener {
            val intent = Intent(this, EventsSearchActivity::class.java)
            intent.putExtra("search_by_start_date", gsobj.start_date.toString())
            intent.putExtra("search_by_end_date", gsobj.end_date.toString())
            intent.putExtra("search_by_word", gsobj.keyword.toString())
            startActivity(intent)
        }

        toggleProcessing("hide")
        val js = JSArrayObject(result)
        alist = js.getJSObject()
        // The parsed rows are appended after any already shown, so earlier pages stay in the list.
        wa.addDataArray(alist!!)
        // Only a full page of maxRows items advances start and re-enables paging. Example: 10 rows
        // with maxRows 10 move start from 0 to 1; 4 rows leave start and isLoadMore unchanged, so
        // no more pages are requested.
        if (alist != null && alist!!.size == maxRows) {
            start++
            isLoadMore = false
        }

        // The "no data" panel appears only when no full page has arrived yet and the adapter is
        // still empty, as when the first response holds zero rows.
        if (start == 0) {
            if (wa.itemCount == 0) {
                show_status(true, "ไม่พบข้อมูล")
            }
        }
    }

    /**
     * start is reset and the adapter cleared before the request, so the new first page replaces
     * the old list; the new generation also makes any older in-flight response be dropped.
     */
    private fun refreshItems() {
        start = 0
        wa.clearDataArray()
        callGetSync()
        // Runs right after the request is started, so the swipe spinner stops at once while the
        // progress bar shows the load.
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        if (findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout) != null) {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        }
    }

    override fun onBackPressed() {
        if ((findViewById<View>(R.id.drawer_layout) as DrawerLayout).isDrawerOpen(GravityCompat.START)) {
            (findViewById<View>(R.id.drawer_layout) as DrawerLayout).closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * The simple name here is EventsActivity, never MainActivity, so choosing a drawer item always
     * finishes this screen after CustomNavigation is built with the item id.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val navigation = CustomNavigation(this, item.itemId)
        if (this.javaClass.simpleName != "MainActivity") {
            finish()
        }
        (findViewById<View>(R.id.drawer_layout) as DrawerLayout).closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Converts density-independent pixels to rounded pixels. Example: 16 dp at a density of 2.0
     * gives 32 px.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        val px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(),
                r.displayMetrics))
        return px
    }

    /**
     * Builds a CustomNavigationBottom from the clicked view's id; the instance is not kept.
     */
    fun customClickBottom(v: View) {
        val navigationBottom = CustomNavigationBottom(this, v.id)
    }
}
