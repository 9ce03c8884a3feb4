package th.go.obvivex.app.live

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
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson

import de.hdodenhof.circleimageview.CircleImageView

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import kotlinx.android.synthetic.main.activity_document.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.DocumentAdapter
import th.go.obvivex.app.library.module.CustomNavigation
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.module.GridSpacingItemDecoration
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpServiceCompetition
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.User
import th.go.obvivex.app.main.LoginActivity

class LiveActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Sent with every request as the name of the remote call that returns the list of live videos.
     */
    private val functionName = "liveVideoList"
    private var wa: DocumentAdapter? = null
    private val iService: ConnectionServices = ConnectionServices()

    /**
     * Set before each request and cleared only after an empty page or a full page, so the scroll
     * listener cannot start a second request while one is pending.
     */
    private var isLoadMore: Boolean = false
    private var totalItemCount: Int = 0
    private var visibleItemCount: Int = 0
    /**
     * Page size sent as rows. A page holding exactly this many items is what lets the next page
     * load.
     */
    private var maxRows: Int = 15
    private var lm: LinearLayoutManager? = null

    private val gsobj = GsonObject()
    private val gson = Gson()
    /**
     * Page index sent to the server, not a row offset. updateList adds one per full page, and
     * refresh sets it back to zero.
     */
    private var start: Int = 0
    /**
     * Each request captures this value. refreshItems increments it so that a response still in
     * flight from before the refresh is ignored when it arrives.
     */
    private var generation: Int = 0

    /**
     * Holds the JSON body of the most recent request.
     */
    private var json: String = ""

    private var pastVisiblesItems: Int = 0
    private var alist: ArrayList<String>? = null

    private var user: User? = null
    private var header: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document)

        val drawer = findViewById<View>(R.id.drawer_layout) as DrawerLayout
        // The drawer is locked closed, so it cannot be opened by swiping.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        val title = findViewById<TextView>(R.id.title_document)
        title.text = this.resources.getString(R.string.title_live)

        // Either shows the offline message with a retry button or goes straight to init when a
        // connection is present.
        checkInternetAlert()
    }

    private fun setupNavigationUser() {
        setLoginButton()
        setLogOut()
        checkLogin()
    }

    private fun setLoginButton() {
        val login = header!!.findViewById<Button>(R.id.login)
        login.setOnClickListener {
            val loginIntent = Intent(this@LiveActivity, LoginActivity::class.java)
            startActivity(loginIntent)
        }
    }

    private fun setLogOut() {
        val logout = header!!.findViewById<TextView>(R.id.logout)
        logout.setOnClickListener {
            val build_singleton = AlertDialog.Builder(this)
            build_singleton.setMessage("ยืนยันการออกจากระบบ?")
            build_singleton.setPositiveButton("ยืนยัน") { _, _ ->
                logout()
                Toast.makeText(applicationContext, "ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show()
            }
            build_singleton.setNegativeButton("ยกเลิก") { di, _ -> di.dismiss() }
            build_singleton.show()

        }
    }

    private fun checkLogin() {
        user = User(this)

        if (user!!.logInState) {
            val not_login = header!!.findViewById<LinearLayout>(R.id.not_login)
            not_login.visibility = View.GONE
            val loged_in = header!!.findViewById<LinearLayout>(R.id.loged_in)
            loged_in.visibility = View.VISIBLE
            //set value
            setLogInNav()
        } else {
            val not_login = header!!.findViewById<LinearLayout>(R.id.not_login)
            not_login.visibility = View.VISIBLE
            val loged_in = header!!.findViewById<LinearLayout>(R.id.loged_in)
            loged_in.visibility = View.GONE
        }
    }

    private fun setLogInNav() {
        Log.e("userAvatar", user!!.userAvatar)
        Glide.with(this)
                .load(user!!.userAvatar)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(header!!.findViewById<View>(R.id.avatar) as CircleImageView)

        val fullname = header!!.findViewById<TextView>(R.id.fullname)
        fullname.text = user!!.userFullname
    }

    fun logout() {

        if (user!!.logInType == "fb")
            LoginManager.getInstance().logOut()

        user!!.clearUserData()
        this.checkLogin()
    }

    private fun checkInternetAlert() {
        // While offline, the retry button runs checkInternet. That comes back here until a
        // connection is found, and then it calls init.
        if (!iService.isInternetConnected(this)) {
            show_status(true, this.resources.getString(R.string.no_internet))
            findViewById<Button>(R.id.retry).setOnClickListener { checkInternet() }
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
     * With the default empty status, the retry button is hidden. The button is visible only when
     * the text equals the no-internet string, whichever branch runs.
     */
    private fun show_status(is_show: Boolean, status: String = "") {
        if (is_show) {
            val recyclerview = findViewById<RecyclerView>(R.id.recyclerview)
            recyclerview.visibility = View.GONE
            val showStatus = findViewById<LinearLayout>(R.id.show_status)
            showStatus.visibility = View.VISIBLE
            val textStatus = findViewById<TextView>(R.id.text_status)
            textStatus.text = status
        } else {
            val recyclerview = findViewById<RecyclerView>(R.id.recyclerview)
            recyclerview.visibility = View.VISIBLE
            val showStatus = findViewById<LinearLayout>(R.id.show_status)
            showStatus.visibility = View.GONE
        }
        if (status == this.resources.getString(R.string.no_internet)) {
            val retry = findViewById<Button>(R.id.retry)
            retry.visibility = View.VISIBLE
        } else {
            val retry = findViewById<Button>(R.id.retry)
            retry.visibility = View.GONE
        }
    }

    private fun init() {
        // Reveals the list and hides any offline message left from an earlier failed check.
        show_status(false)

        findViewById<Button>(R.id.retry).setOnClickListener {
            checkInternet()
        }
        // A grid with a single span, so items are laid out as one column.
        lm = GridLayoutManager(this, 1)
        wa = DocumentAdapter(this@LiveActivity)
        // One column with 5 dp spacing, converted to pixels for the current screen density.
        recyclerview.addItemDecoration(GridSpacingItemDecoration(1, dpToPx(5), false))
        recyclerview.itemAnimator = FadeInAnimator()
        (recyclerview.itemAnimator as FadeInAnimator).addDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).removeDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).moveDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).changeDuration = 200
        recyclerview.layoutManager = lm
        recyclerview.adapter = wa

        // load the next page when scrolled to the end of the list
        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

                // Only downward scrolls are checked. Upward scrolls and the zero-delta callbacks
                // made during layout never trigger a load.
                if (dy > 0) {
                    visibleItemCount = lm!!.childCount
                    totalItemCount = lm!!.itemCount
                    pastVisiblesItems = lm!!.findFirstVisibleItemPosition()
                    if (!isLoadMore) {
                        // This fires when the last adapter item is on screen and the list holds at
                        // least one full page. For example, 5 visible items starting at position
                        // 10 with 15 in total gives 15 >= 15, so it loads. If the first page
                        // returns 7 items, 7 < 15 and scrolling never requests more.
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount && totalItemCount >= maxRows) {
                            callGetSync()
                        }
                    }
                }
            }
        })

        //for refresh
        swipeRefreshLayout.setOnRefreshListener { refreshItems() }
        // Loads the first page, using start 0 unless it was changed earlier.
        callGetSync()

    }

    private fun toggleProcessing(state: String) {
        if (state == "show") {
            // The synthetic view can be missing from the layout, so it is checked before its
            // visibility is changed.
            if (progressBar != null)
                progressBar.visibility = View.VISIBLE
        } else {
            if (progressBar != null)
                progressBar.visibility = View.GONE
        }
    }
    private fun callGetSync() {
        isLoadMore = true
        toggleProcessing("show")
        // The generation at send time. It is compared on the UI thread after the network call
        // returns.
        val requestGeneration = generation
        doAsync {
            // Runs on the doAsync background thread, so the blocking HTTP call stays off the main
            // thread.
            val result = runLongTask()

            uiThread {
                // A refresh happened after this request was sent. The result is dropped and
                // isLoadMore is left to the newer request.
                if (requestGeneration != generation) return@uiThread
                // An empty response skips updateList, so the list and start keep their current
                // values; the bar is hidden and isLoadMore is released.
                if (result.isNotEmpty()) {
                    updateList(result)
                } else {
                    toggleProcessing("hide")
                    isLoadMore = false
                }
            }
        }
    }

    internal fun runLongTask(): String {
        json = initSync()
        // Logs the request body at error level.
        Log.e("json", json)
        return HttpServiceCompetition(functionName, json).execute()
    }

    private fun initSync(): String {
        // Writes into the shared GsonObject, so the body reflects start at the moment the request
        // is built.
        gsobj.start = start
        gsobj.rows = maxRows
        return gson.toJson(gsobj)
    }

    internal fun updateList(result: String) {
        Log.e("updateList",result)
        toggleProcessing("hide")

        // Parses the response text into a list of strings for the adapter.
        alist = JSArrayObject(result).getJSObject()

        // Appends rather than replaces. Clearing the list is left to refreshItems.
        wa!!.addDataArray(alist!!)
        // Only a page of exactly maxRows items moves start forward and releases isLoadMore. For
        // example, 15 items move start from 0 to 1 and allow another load. A shorter page leaves
        // isLoadMore true, which stops further paging until the next refresh.
        if (alist != null && alist!!.size == maxRows) {
            start += 1
            isLoadMore = false
        }

        // The waiting-for-broadcast message appears only when the first page added nothing. Any
        // items already in the adapter keep the list visible.
        if (start == 0 && wa!!.itemCount == 0) {
            show_status(true, "--- รอการถ่ายทอดสด ---")
        } else {
            show_status(false)
        }
    }

    private fun refreshItems() {
        // Invalidates any response still pending before the list is cleared and reloaded.
        generation += 1
        start = 0
        wa!!.clearDataArray()
        callGetSync()
        // Clears the swipe indicator as soon as the reload is started, not when its response
        // arrives.
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.isRefreshing = false
    }

    override fun onBackPressed() {
        // Lets the back key close an open drawer before leaving the activity.
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Navigation to the chosen destination is handed to CustomNavigation using the menu item
        // id.
        CustomNavigation(this@LiveActivity, item.itemId)
        // The runtime class name here is LiveActivity, so this activity finishes after each
        // selection.
        if (this.javaClass.simpleName != "MainActivity")
            this@LiveActivity.finish()
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    private fun dpToPx(dp: Int): Int {
        val r = resources
        // Rounds the density-scaled value. For example, 5 dp at density 2.0 gives 10 px, and at
        // density 1.5 gives 7.5, which rounds to 8 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }

    private fun resend() {
        start = 0
        wa!!.clearDataArray()
        callGetSync()
    }

    fun customClickBottom(v: View) {
        // Hands the clicked view's id to CustomNavigationBottom, which handles the bottom bar
        // action.
        CustomNavigationBottom(this@LiveActivity, v.id)
    }
}
