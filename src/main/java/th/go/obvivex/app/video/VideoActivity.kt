/*
 * Shows a paged list of videos in a RecyclerView, loaded from a remote service. On create it
 * checks connectivity: without internet it shows a status panel with a retry button, otherwise
 * init sets up the list, the scroll-to-load listener and pull-to-refresh, then requests the first
 * page. Each request writes start and maxRows into GsonObject as JSON, runs HttpServiceCompetition
 * inside doAsync, and appends the parsed rows to VideoAdapter on the UI thread. isLoadMore stops
 * requests from overlapping: it is set before each call and cleared only when a full page arrives
 * or a result is empty. Drawer menu items are passed to CustomNavigation.
 */
package th.go.obvivex.app.video

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson

import de.hdodenhof.circleimageview.CircleImageView

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import kotlinx.android.synthetic.main.activity_video.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.VideoAdapter
import th.go.obvivex.app.library.module.CustomNavigation
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpServiceCompetition
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.User
import th.go.obvivex.app.main.LoginActivity

class VideoActivity : AppCompatActivity(),
    NavigationView.OnNavigationItemSelectedListener {

    /**
     * Page counter sent to the service. It goes up by one only after a full page arrives, and
     * refreshItems resets it to 0.
     */
    private var start = 0
    private val functionName = "videoList"
    private val gsobj = GsonObject()
    private val gson = Gson()
    private var json = ""
    private val iService = ConnectionServices()
    /**
     * Page size. A page of exactly this many rows means more may follow, and scroll loading only
     * triggers once the list holds at least this many items.
     */
    private var maxRows = 10
    private lateinit var header: View

    /**
     * True while a request is running, and also after a short page. While true, the scroll
     * listener starts no new request.
     */
    private var isLoadMore = false
    /**
     * These three values are refreshed from the layout manager on every downward scroll event.
     */
    private var pastVisiblesItems: Int = 0
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0

    /**
     * Rows from the most recently parsed page.
     */
    private var alist: ArrayList<String>? = null
    private lateinit var user: User

    private lateinit var wa: VideoAdapter
    private lateinit var lm: LinearLayoutManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)

        // Locks the drawer closed so edge swipes do not open it.
        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        // Leads either to the no-internet status panel or to init.
        checkInternetAlert()
    }

    /**
     * Takes a View so it can serve as a click handler, and passes that view's id to
     * CustomNavigationBottom.
     */
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }

    private fun setupNavigationUser() {

        nav_view.setNavigationItemSelectedListener(this)
        nav_view.itemIconTintList = null
        header = nav_view.getHeaderView(0)
        setLoginButton()
        setLogOut()
        checkLogin()
    }

    private fun setLoginButton() {
        header.findViewById<Button>(R.id.login).setOnClickListener {
            val myIntent = Intent(
                this,
                LoginActivity::class.java
            )
            startActivity(myIntent)
        }
    }

    private fun setLogOut() {
        header.findViewById<TextView>(R.id.logout).setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setMessage("ยืนยันการออกจากระบบ?")
            builder.setPositiveButton("ยืนยัน") { dialog, which ->
                logout()
                Toast.makeText(this.applicationContext, "ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show()
            }
            builder.setNegativeButton("ยกเลิก") { dialog, which ->
                dialog.dismiss()
            }
            builder.show()
        }
    }

    /**
     * Builds a new User from this context on each call, so the header shows the current stored
     * state: exactly one of the two panels is visible.
     */
    private fun checkLogin() {

        user = User(this)

        // logInState is nullable, and !! throws if it is null.
        if (user.logInState!!) {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.GONE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.VISIBLE

            setLogInNav()
        }
        else {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.VISIBLE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.GONE
        }
    }
    
    private fun setLogInNav() {

        Log.e("userAvatar", user.userAvatar)

        Glide.with(this).load(user.userAvatar).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(header.findViewById<CircleImageView>(R.id.avatar))
        header.findViewById<TextView>(R.id.fullname).text = user.userFullname
    }

    /**
     * Logs out of Facebook only when the login type is "fb". It then clears the stored user data
     * and calls checkLogin, which switches the header to the logged-out panel.
     */
    fun logout() {
        if (user.logInType == "fb") {
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        checkLogin()
    }

    /**
     * The retry button calls checkInternet, which comes back here while still offline and calls
     * init once connected.
     */
    private fun checkInternetAlert() {
        if (!iService.isInternetConnected(this)) {
            val ns = resources.getString(R.string.no_internet)
            show_status(true, ns)
            retry.setOnClickListener {
                checkInternet()
            }
        }
        else init()
    }

    private fun checkInternet() {
        if (!iService.isInternetConnected(this)) checkInternetAlert()
        else init()
    }

    /**
     * Switches between the list container and the status panel. The text is only set when the
     * panel is shown.
     */
    private fun show_status(is_show: Boolean, text: String = "") {
        if (is_show) {
            swipeRefreshLayout.visibility = View.GONE
            show_status.visibility = View.VISIBLE
            text_status.text = text
        }
        else {
            swipeRefreshLayout.visibility = View.VISIBLE
            show_status.visibility = View.GONE
        }
    }

    private fun init() {

        show_status(false)

        retry.setOnClickListener {
            checkInternet()
        }

        // The layout manager and adapter are created here, so lm and wa are ready before any
        // scroll or fetch uses them.
        lm = LinearLayoutManager(this)
        wa = VideoAdapter(this)

        // Add, remove, move and change animations each last 200 ms.
        recyclerview.itemAnimator = FadeInAnimator()
        (recyclerview.itemAnimator as FadeInAnimator).addDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).removeDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).moveDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).changeDuration = 200
        recyclerview.layoutManager = lm
        recyclerview.adapter = wa

        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls check for the end of the list.
                if (dy > 0) {
                    visibleItemCount = lm.getChildCount()
                    totalItemCount = lm.getItemCount()
                    pastVisiblesItems = lm.findFirstVisibleItemPosition()
                    if (!isLoadMore) {
                        // Example: with 10 items loaded, first visible position 6 and 4 children
                        // on screen, 6 + 4 >= 10 and 10 >= 10, so the next page is requested.
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount && totalItemCount >= maxRows) {
                            callGetSync()
                        }
                    }
                }
            }
        })

        // Pull-to-refresh reloads from page 0.
        swipeRefreshLayout.setOnRefreshListener { refreshItems() }

        callGetSync()
    }

    /**
     * Any state other than "show" hides the bar. progressBar is accessed with ?., so a missing
     * view is skipped.
     */
    private fun toggleProcessing(state: String) {
        if (state == "show") progressBar?.visibility = View.VISIBLE
        else progressBar?.visibility = View.GONE
    }

    private fun callGetSync() {

        // Set before the worker starts, so scroll events during the request do not start a second
        // one.
        isLoadMore = true
        toggleProcessing("show")

        // The network call runs off the main thread. The result is handled in uiThread because it
        // touches views and the adapter.
        doAsync {
            var result = runLongTask()
            Log.e("result", result.toString())
            uiThread {
                // An empty result skips updateList; it hides the progress bar and releases
                // isLoadMore so a later scroll can try again.
                if (result.isNotEmpty()) updateList(result) else { toggleProcessing("hide"); isLoadMore = false }
            }
        }
    }

    /**
     * Builds the request JSON, stores it in json, calls execute and returns its String result. It
     * is called from the doAsync block.
     */
    internal fun runLongTask(): String {
        json = initSync()
        return HttpServiceCompetition(functionName, json).execute()
    }

    /**
     * Changes the single shared gsobj on every call, then serializes it with the current paging
     * values.
     */
    private fun initSync(): String {
        gsobj.start = start
        gsobj.rows = maxRows
        return gson.toJson(gsobj)
    }

    /**
     * Hides the progress bar, parses the response into a list of strings and appends that list to
     * the adapter.
     */
    internal fun updateList(result: String) {

        Log.e("updateList", "updateList")

        toggleProcessing("hide")

        alist = JSArrayObject(result).getJSObject()
        wa.addDataArray(alist!!)

        // Example with maxRows 10: a page of 10 rows moves start from 0 to 1 and allows more
        // loading. A page of 7 rows leaves isLoadMore true, so scrolling requests nothing more
        // until a refresh.
        if (alist?.size == maxRows) {
            start++
            isLoadMore = false
        }

        // The empty-state message appears only while start is still 0 and the adapter has no
        // items, for example when the first page is short and the list stays empty.
        if (start == 0) {
            if (wa.itemCount == 0) {
                show_status(true, "ไม่พบข้อมูล")
            }
        }
    }

    /**
     * Resets paging and clears the adapter before fetching, so the new first page is not appended
     * after old rows.
     */
    private fun refreshItems() {
        start = 0
        wa.clearDataArray()
        callGetSync()
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        // Turns off the swipe refresh spinner. swipeRefreshLayout is accessed with ?.
        swipeRefreshLayout?.isRefreshing = false
    }

    /**
     * Back closes an open drawer first and only leaves the screen when the drawer is already
     * closed.
     */
    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Passes the chosen item id to CustomNavigation, closes the drawer and returns true to mark
     * the selection as handled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this, item.itemId)
        if (javaClass.simpleName!= "MainActivity") {
            finish()
        }
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    private fun dpToPx(dp: Int): Int {
        val r = resources
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }
}
