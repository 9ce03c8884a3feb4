/*
 * Shows a paged list of items from a remote service in a RecyclerView, with pull-to-refresh and
 * loading more on scroll. onCreate reads the intent extras and checks connectivity; with a
 * connection, init sets up the list and calls callGetSync. callGetSync runs runLongTask off the UI
 * thread, where initSync builds the JSON request from start, front, maxRows and possibly the user
 * id, then passes the response to updateList on the UI thread. The scroll listener, refreshItems
 * and updateList share isLoadMore and start: isLoadMore blocks overlapping requests, and start
 * only advances when a full page arrives. Without a connection, a status panel with a retry button
 * replaces the list.
 */
package th.go.obvivex.app.follow

import android.os.Bundle
import android.util.Log
import android.util.TypedValue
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

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson

import de.hdodenhof.circleimageview.CircleImageView

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.find
import org.jetbrains.anko.uiThread

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.InformAdapter
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.module.GridSpacingItemDecoration
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpServiceCompetition
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.User

class FollowActivity : AppCompatActivity() {

    private val iService = ConnectionServices()
    private lateinit var header: View
    private lateinit var wa: InformAdapter
    private lateinit var lm: LinearLayoutManager
    /**
     * These three scroll counters are refreshed from the layout manager on each downward scroll
     * and are read only by the load-more test.
     */
    private var pastVisiblesItems: Int = 0
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    /**
     * Becomes true when a request starts. It turns false again only when a full page arrives or a
     * request yields an empty result, so after a short page, scrolling sends no further requests.
     */
    private var isLoadMore: Boolean = false
    /**
     * Sent as the page size in the request. It is also the minimum item count before load-more can
     * fire, and the count that marks a page as full.
     */
    private var maxRows: Int = 10
    /**
     * Goes up by one for each full page, not by maxRows, and is sent as-is in the request.
     */
    private var start: Int = 0
    private var functionName: String = "informList"
    private var json: String = ""
    private var alist: ArrayList<String>? = null
    private val gsobj = GsonObject()
    private val gson = Gson()
    /**
     * Set from the "front" extra. When it is "0" and a user is logged in outside the admin menu,
     * initSync adds that user's id to the request.
     */
    private var front: String = "0"
    private lateinit var user: User

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_follow)
        (find(R.id.drawer_layout) as DrawerLayout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        header = find<NavigationView>(R.id.nav_view).getHeaderView(0)
        user = User(this)
        if (intent.extras != null) {
            front = intent.extras!!.getString("front", "0")
            val t = intent.extras!!.getString("title", "")
            if(t != ""){
                (find(R.id.title_follow) as TextView).text = t
            }
        }
        // Set before the connectivity check so that retry works when the status panel is shown on
        // first launch.
        find<Button>(R.id.retry).setOnClickListener {
            checkInternet()
        }
        checkInternetAlert()
        setTintMenuBottom()
    }

    private fun setTintMenuBottom() {
    }


    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }

    /**
     * Builds a new User so that state cleared by logout is read again before the header panels are
     * toggled.
     */
    private fun checkLogin() {
        user = User(this)

        if (user.logInState) {
            (header.find(R.id.not_login) as LinearLayout).visibility = View.GONE
            (header.find(R.id.loged_in) as LinearLayout).visibility = View.VISIBLE
            setLogInNav()

        } else {
            (header.find(R.id.not_login) as LinearLayout).visibility = View.VISIBLE
            (header.find(R.id.loged_in) as LinearLayout).visibility = View.GONE
        }
    }

    private fun setLogInNav() {
        Log.e("userAvatar", user.userAvatar)
        Glide.with(this)
                .load(user.userAvatar)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(header.find<CircleImageView>(R.id.avatar));
        header.find<TextView>(R.id.fullname).text = user.userFullname
    }

    fun logout() {
        if (user.logInType == "fb") {
            var loginManager =  LoginManager.getInstance();
            loginManager.logOut()
        }
        user.clearUserData()
        checkLogin()
    }

    /**
     * With no connection, shows the status panel with the no-internet message; otherwise builds
     * the list.
     */
    private fun checkInternetAlert() {
        if (iService != null && !iService.isInternetConnected(this)) {
            show_status(true, resources.getString(R.string.no_internet))
        } else {
            init()
        }
    }

    /**
     * Retry path: reaches the status panel through checkInternetAlert, or rebuilds the list
     * through init.
     */
    private fun checkInternet() {
        if (iService != null && !iService.isInternetConnected(this)) {
            checkInternetAlert()
        } else {
            init()
        }
    }

    private fun show_status(is_show: Boolean, text: String = "") {

        if (is_show) {
            find<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.GONE
            find<LinearLayout>(R.id.show_status).visibility = View.VISIBLE
            find<TextView>(R.id.text_status).text = text

        } else {
            find<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.VISIBLE
            find<LinearLayout>(R.id.show_status).visibility = View.GONE
        }
    }

    /**
     * Can run more than once, after each successful retry. Each run creates a new adapter, so
     * previously shown items are dropped.
     */
    private fun init() {
        show_status(false)
        find<Button>(R.id.retry).setOnClickListener {
            checkInternet()
        }

        lm = GridLayoutManager(this, 1)
        wa = InformAdapter(this)
        // Removes decorations left by an earlier init. Without this, the spacing would be added
        // again on each retry.
        while (find<RecyclerView>(R.id.recyclerview).itemDecorationCount > 0) {
            find<RecyclerView>(R.id.recyclerview).removeItemDecorationAt(0)
        }
        find<RecyclerView>(R.id.recyclerview).addItemDecoration(GridSpacingItemDecoration(1, dpToPx(5), false))
        find<RecyclerView>(R.id.recyclerview).itemAnimator = FadeInAnimator()
        (find<RecyclerView>(R.id.recyclerview).itemAnimator as FadeInAnimator).addDuration = 200
        (find<RecyclerView>(R.id.recyclerview).itemAnimator as FadeInAnimator).removeDuration = 200
        (find<RecyclerView>(R.id.recyclerview).itemAnimator as FadeInAnimator).moveDuration = 200
        (find<RecyclerView>(R.id.recyclerview).itemAnimator as FadeInAnimator).changeDuration = 200
        find<RecyclerView>(R.id.recyclerview).layoutManager = lm
        find<RecyclerView>(R.id.recyclerview).adapter = wa
        // Clears listeners from an earlier init so that one scroll cannot trigger several
        // requests.
        find<RecyclerView>(R.id.recyclerview).clearOnScrollListeners()
        find<RecyclerView>(R.id.recyclerview).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) {
                    visibleItemCount = lm.childCount
                    totalItemCount = lm.itemCount
                    pastVisiblesItems = lm.findFirstVisibleItemPosition()

                    if (!isLoadMore) {
                        // Example with maxRows 10 and 10 items loaded: 4 visible children starting
                        // at position 6 gives 4 + 6 >= 10, so the next page is requested. A list
                        // with fewer than 10 items never triggers this.
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount && totalItemCount >= maxRows) {
                            callGetSync()
                        }
                    }
                }
            }
        });

        find<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener { refreshItems() }

        callGetSync()
    }

    /**
     * Resets paging and empties the adapter before fetching page 0 again. The spinner is hidden
     * right after the request is queued, because callGetSync returns before the response arrives.
     */
    private fun refreshItems() {
        start = 0
        wa.clearDataArray()
        callGetSync()
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
    }

    private fun toggleProcessing(state: String) {
        if (state == "show") {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
        } else {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        }
    }


    /**
     * isLoadMore is set on the UI thread before the background work starts, so scroll events
     * during the request do not queue a second one. Any exception in the request becomes an empty
     * result, which hides the progress bar and allows loading again.
     */
    private fun callGetSync() {
        isLoadMore = true
        toggleProcessing("show")
        doAsync {
            val result = try {
                runLongTask()
            } catch (e: Exception) {
                ""
            }
            Log.e("result", result)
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
     * Appends the parsed items. Example with maxRows 10: a 10-item page moves start from 0 to 1
     * and re-enables load-more; a 7-item page leaves both start and the blocked flag as they are.
     */
    internal fun updateList(result: String) {
        toggleProcessing("hide")
        alist = JSArrayObject(result).getJSObject()
        wa.addDataArray(alist!!)
        if (alist?.count() == maxRows) {
            start++
            isLoadMore = false
        }

        // start is still 0 only when no full page has arrived yet, so the empty-data message
        // appears only for a first load that left the adapter empty.
        if (start == 0) {
            if (wa.itemCount == 0) {
                show_status(true, "ไม่พบข้อมูล");
            }
        }
    }

    /**
     * Runs on the background thread from callGetSync and blocks until the service call returns.
     */
    internal fun runLongTask(): String {
        json = initSync()
        Log.e("json", json)
        Log.e("functionName", functionName)
        val service = HttpServiceCompetition(functionName, json)
        val res = service.execute()
        return res
    }

    /**
     * Copies the current paging state into the shared GsonObject and serialises it. The uid field
     * is set only in the logged-in, non-admin, front "0" case.
     */
    private fun initSync(): String {
        gsobj.start = start
        gsobj.front = front
        gsobj.rows = maxRows
        val isAdmin = intent.getStringExtra("admin_menu")
        if (user.logInState) {
            // Outside the admin menu, the personal list (front == "0") is limited to the logged-in user
            if (isAdmin == "admin_menu" && isAdmin != null) {
                Log.e("You Can Pass", "okokok");
            } else if (front == "0"){
                gsobj.uid = user.userId
            }
        }

        return gson.toJson(gsobj)
    }

    /**
     * An open navigation drawer is closed first; only a second back press leaves the activity.
     */
    override fun onBackPressed() {
        if ((find(R.id.drawer_layout) as DrawerLayout).isDrawerOpen(GravityCompat.START)) {
            (find(R.id.drawer_layout) as DrawerLayout).closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Converts using the screen density. For example, 5 dp at density 2.0 gives 10 px, which is
     * the item spacing used in init.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        val px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
        return px
    }

}
