/*
 * Shows a paged two-column grid of news items fetched from a server, with a navigation drawer
 * header that reflects the stored login state. Startup checks connectivity first, then init wires
 * the RecyclerView, scroll paging and pull-to-refresh before the first request. Each request
 * serialises start, maxRows, cid, cmd and recommend through GsonObject, posts them with
 * HttpServiceCompetition on a background thread, and hands the reply to updateList on the UI
 * thread. The fields start, isLoadMore and requestGeneration are shared between the scroll
 * listener, refresh and callbacks, and together they decide when another page may be fetched.
 */
package th.go.obvivex.app.news

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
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
import org.jetbrains.anko.uiThread

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.NewsAdapter
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.module.GridSpacingItemDecoration
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpServiceCompetition
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.User
import th.go.obvivex.app.main.LoginActivity

/**
 * The drawer is locked closed in onCreate, so its header views are kept up to date but the user
 * cannot swipe it open.
 */
class NewsActivity : AppCompatActivity() {
    var functionName: String = "newsList"
    /**
     * Page index sent as gsobj.start; it grows by one per full page, not by the number of rows.
     */
    private var start: Int = 0
    /**
     * True while a request is in flight, and it stays true after a page shorter than maxRows,
     * which stops further scroll paging.
     */
    private var isLoadMore: Boolean = false
    private val gsobj = GsonObject()
    private val gson = Gson()
    private var json = ""

    /**
     * Page size; a reply with exactly this many items means another page may exist.
     */
    private var maxRows: Int = 10
    /**
     * Bumped on refresh so replies to requests started earlier are dropped in callGetSync.
     */
    private var requestGeneration: Int = 0

    /**
     * Snapshots taken by the scroll listener on each downward scroll.
     */
    private var totalItemCount: Int = 0
    private var visibleItemCount: Int = 0
    private var pastVisiblesItems: Int = 0

    private val iService = ConnectionServices()
    /**
     * Items parsed from the most recent reply.
     */
    private var alist: ArrayList<String>? = null

    /**
     * Request fields copied into gsobj by initSync on every call.
     */
    private var cid = ""
    private var cmd = ""
    private var recommend = "0"

    private lateinit var lm: LinearLayoutManager
    private lateinit var wa: NewsAdapter
    private lateinit var header: View
    private lateinit var user: User

    var list_of_items = arrayOf(
            "ทั้งหมด",
            "ข่าวประชาสัมพันธ์",
            "ข่าวประกาศ/จัดซื้อจัดจ้าง",
            "ข่าวสมัครงาน",
            "ข่าวจาก Facebook",
            "การฝึกอบรม",
            "ข่าวแจ้งเตือนภัย")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news)
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        header = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        user = User(this)

        // When fn_name is absent the default "newsList" is kept.
        val extras = intent.extras
        if (extras != null) {
            functionName = extras.getString("fn_name") ?: functionName
            findViewById<TextView>(R.id.title_news).text = extras.getString("title")
        }

        if (intent.hasExtra("cmd")) {
            cmd = intent.extras!!.getString("cmd")
            if (cmd == "knowledge") {
            }
        }

        // Loading starts only through this check, so no request is made while offline.
        checkInternetAlert()
    }

    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }

    /**
     * Wires the header buttons and then shows the panel that matches the current login state.
     */
    private fun setupNavigationUser() {
        setLoginButton()
        setLogOut()
        checkLogin()
    }

    private fun setLoginButton() {
        header.findViewById<View>(R.id.login).setOnClickListener {
            val intent = Intent(this@NewsActivity, LoginActivity::class.java)
            startActivity(intent)
        }
    }

    private fun setLogOut() {
        header.findViewById<View>(R.id.logout).setOnClickListener {
            val dialog = AlertDialog.Builder(this@NewsActivity)
            dialog.setMessage("ยืนยันการออกจากระบบ?")
            dialog.setPositiveButton("ยืนยัน") { dialog, which ->
                logout()
                Toast.makeText(applicationContext, "ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show()
            }
            dialog.setNegativeButton("ยกเลิก") { dialog, which -> dialog.dismiss() }
            dialog.show()
        }
    }

    /**
     * user is set in onCreate and refreshed by checkLogin. A Facebook session is ended as well as
     * the stored user data.
     */
    fun logout() {
        if (user.logInType == "fb") {
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        checkLogin()
    }

    /**
     * Creates User again so it reads the stored state after a login or logout.
     */
    private fun checkLogin() {
        user = User(this@NewsActivity)
        if (user.logInState) {
            header.findViewById<View>(R.id.not_login).visibility = View.GONE
            header.findViewById<View>(R.id.loged_in).visibility = View.VISIBLE
            setLogInNav()
        } else {
            header.findViewById<View>(R.id.not_login).visibility = View.VISIBLE
            header.findViewById<View>(R.id.loged_in).visibility = View.GONE
        }
    }

    private fun setLogInNav() {
        Log.e("userAvatar", user.userAvatar)
        Glide.with(this)
                .load(user.userAvatar)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(header.findViewById<View>(R.id.avatar) as CircleImageView)

        (header.findViewById<View>(R.id.fullname) as TextView).text = user.userFullname
    }

    // check internet, show alert when offline
    private fun checkInternetAlert() {
        // Offline: the status panel replaces the list, and retry repeats the check through
        // checkInternet until the connection is back.
        if (!iService.isInternetConnected(this@NewsActivity)) {
            var message = "${resources.getString(R.string.no_internet)}"
            show_status(true, message)
            findViewById<Button>(R.id.retry).setOnClickListener({
                checkInternet()
            })
        } else {
            init()
        }
    }

    // check internet
    private fun checkInternet() {
        if (!iService.isInternetConnected(this@NewsActivity)) {
            checkInternetAlert()
        } else {
            init()
        }
    }

    // show or hide the status message
    internal fun show_status(is_show: Boolean, text: String = "") {
        // The status panel and the swipe layout are shown one at a time; false restores the list
        // and hides the message.
        if (is_show) {
            Log.e("kai news bbb", text)
            var message = text
            findViewById<View>(R.id.swipeRefreshLayout).visibility = View.GONE
            findViewById<View>(R.id.show_status).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_status).text = message
        } else {
            findViewById<View>(R.id.swipeRefreshLayout).visibility = View.VISIBLE
            findViewById<View>(R.id.show_status).visibility = View.GONE
        }
    }

    /**
     * Sets up the list once a connection is known, then starts the first page request.
     */
    private fun init() {
        this.show_status(false)

        findViewById<Button>(R.id.retry).setOnClickListener({
            checkInternet()
        })

        // Two columns, matching the span count given to GridSpacingItemDecoration.
        this.lm = GridLayoutManager(this@NewsActivity, 2)

        this.wa = NewsAdapter(this@NewsActivity)
        // 5 dp spacing is converted to pixels for the current screen density.
        this.findViewById<RecyclerView>(R.id.recyclerview).addItemDecoration(GridSpacingItemDecoration(2, dpToPx(5), false))

        this.findViewById<RecyclerView>(R.id.recyclerview).setItemAnimator(FadeInAnimator())
        this.findViewById<RecyclerView>(R.id.recyclerview).itemAnimator!!.addDuration = 200
        this.findViewById<RecyclerView>(R.id.recyclerview).itemAnimator!!.removeDuration = 200
        this.findViewById<RecyclerView>(R.id.recyclerview).itemAnimator!!.moveDuration = 200
        this.findViewById<RecyclerView>(R.id.recyclerview).itemAnimator!!.changeDuration = 200

        this.findViewById<RecyclerView>(R.id.recyclerview).layoutManager = lm
        this.findViewById<RecyclerView>(R.id.recyclerview).adapter = wa

        // Loads the next page when the user scrolls down to the end of the loaded items.
        findViewById<RecyclerView>(R.id.recyclerview).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls can trigger paging.
                if (dy > 0) {
                    visibleItemCount = lm.childCount
                    totalItemCount = lm.itemCount
                    pastVisiblesItems = lm.findFirstVisibleItemPosition()

                    if (!isLoadMore) {
                        // Example: 10 items, first visible position 6 and 4 visible children gives
                        // 6 + 4 = 10, so the end is reached.
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                            // Needs at least one full page loaded, so a short first page never
                            // triggers another request.
                            if (totalItemCount >= maxRows) {
                                callGetSync()
                            }
                        }
                    }
                }
            }
        })

        // Pull-to-refresh clears the list and loads from page 0.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                refreshItems()
            }
        })

        val spinner = findViewById<Spinner>(R.id.cate_list)
        setOnItemSelectedListener(spinner, this)

        this.callGetSync()
    }

    private fun setOnItemSelectedListener(spinner: Spinner, personalBoardActivity: NewsActivity) {
    }

    /**
     * Sets cid from the index, clears the list and requests again; start and requestGeneration are
     * left as they are.
     */
    private fun reSendJson(i: Int = 0) {
        cid = i.toString()

        this@NewsActivity.wa.clearDataArray()
        this.callGetSync()
    }

    /**
     * "show" makes the progress bar visible; any other value hides it.
     */
    private fun toggleProcessing(s: String) {
        if (s == "show") {
            if (findViewById<ProgressBar>(R.id.progressBar) != null) findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        } else {
            if (findViewById<ProgressBar>(R.id.progressBar) != null) findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        }
    }

    /**
     * Marks a load as running and fetches one page off the UI thread.
     */
    private fun callGetSync() {
        isLoadMore = true
        this.toggleProcessing("show")
        // Captures the generation so a refresh made while this request runs makes its reply stale.
        val generation = requestGeneration

        doAsync {
            val result = runLongTask()
            uiThread {
                // Stale reply: nothing is shown and isLoadMore is left as the newer request set
                // it.
                if (generation != requestGeneration) return@uiThread
                // An empty string or an empty JSON array means no more items; isLoadMore stays
                // true, so scrolling fetches nothing further.
                if (result.length > 0 && result != "[]") {
                    this@NewsActivity.updateList(result)
                } else {
                    this@NewsActivity.toggleProcessing("hide")
                    // The no-result message appears only when the list is empty, and retry is
                    // hidden because the connection works.
                    if (this@NewsActivity.wa.itemCount == 0) {
                        var message = "${getString(R.string.no_result)}"
                        this@NewsActivity.show_status(true, message)
                        findViewById<Button>(R.id.retry).visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * Blocks on the network call, so it must run on a background thread as callGetSync does.
     */
    internal fun runLongTask(): String {
        json = initSync()
        return HttpServiceCompetition(functionName, json).execute()
    }

    /**
     * Writes the paging and filter fields into the shared gsobj and returns it as JSON.
     */
    private fun initSync(): String {
        gsobj.start = start
        gsobj.rows = maxRows
        gsobj.cid = cid
        gsobj.cmd = cmd
        gsobj.recommend = recommend
        return gson.toJson(gsobj)
    }

    /**
     * Appends the parsed page to the adapter and decides whether scroll paging may continue.
     */
    internal fun updateList(result: String) {
        this.toggleProcessing("hide")
        alist = JSArrayObject(result).getJSObject()
        this@NewsActivity.wa.addDataArray(alist as ArrayList<String>)
        // Example: with maxRows 10, a reply of 10 items moves start from 0 to 1 and allows paging;
        // a reply of 7 leaves isLoadMore true.
        if (alist!!.size == maxRows) {
            start += 1
            isLoadMore = false //load more done
        }

        // Still on page 0 with an empty adapter means the first reply held no usable items.
        if (start == 0) {
            if (this@NewsActivity.wa.itemCount == 0) {
                var message = "${getString(R.string.no_result)}"
                this@NewsActivity.show_status(true, message)
            }
        }
    }

    /**
     * Resets paging and the list, then requests page 0.
     */
    private fun refreshItems() {
        // Makes any reply still in flight stale before the new request captures the new value.
        requestGeneration += 1
        start = 0
        this@NewsActivity.wa.clearDataArray()
        callGetSync()
        // Stops the refresh spinner at once; the progress bar then shows the request still
        // running.
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        if (findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout) != null) findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setRefreshing(false)
    }

    /**
     * An open drawer is closed before Back can leave the screen.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Example: 5 dp at a display density of 2.0 gives 10.0, rounded to 10 px.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }
}
