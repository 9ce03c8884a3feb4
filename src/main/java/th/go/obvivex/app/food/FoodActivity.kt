/*
 * Shows a paged two-column grid of food items fetched from a remote service, with a navigation
 * drawer whose header reflects the stored login state. onCreate wires the drawer and then checks
 * connectivity, and only when online does init build the grid, its scroll and refresh listeners,
 * and request the first page. Each request serializes start and rows to JSON, runs HttpService on
 * a background thread and applies the reply on the UI thread only if no newer request began
 * meanwhile. isLoadMore gates scroll-triggered loading, and start advances only when a full page
 * of maxRows items arrives.
 */
package th.go.obvivex.app.food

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

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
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

import kotlinx.android.synthetic.main.activity_food.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.FoodAdapter
import th.go.obvivex.app.library.module.CustomNavigation
import th.go.obvivex.app.library.module.GridSpacingItemDecoration
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.User
import th.go.obvivex.app.main.LoginActivity

class FoodActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Declared as LinearLayoutManager but assigned a GridLayoutManager in init, which still
     * provides findFirstVisibleItemPosition for the scroll check.
     */
    private lateinit var lm: LinearLayoutManager
    private lateinit var wa: FoodAdapter
    private lateinit var user: User
    private val functionName = "foodList"
    private val gsobj: GsonObject = GsonObject()
    private val gson: Gson = Gson()
    /**
     * Holds the last request body built by initSync; it is written on the background thread.
     */
    private var json: String = ""
    private var alist: ArrayList<String>? = null
    /**
     * Page size sent to the service, and also the minimum item count before scrolling can request
     * another page.
     */
    private var maxRows = 10
    /**
     * Page counter rather than an item offset: it goes up by one per full page and is reset to 0
     * by refreshItems.
     */
    private var start = 0
    private val iService = ConnectionServices()
    /**
     * True while a request is in flight, and left true after a short page so no further pages are
     * requested.
     */
    private var isLoadMore = false
    /**
     * Incremented per request so replies from superseded requests can be recognised and dropped.
     */
    private var requestSeq = 0
    private var visibleItemCount = 0
    private var totalItemCount = 0
    private var pastVisiblesItems = 0
    private lateinit var header: View


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_food)

        setSupportActionBar(toolbar)
        val toggle = ActionBarDrawerToggle(
            this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()
        nav_view.setNavigationItemSelectedListener(this)

        // Until checkInternetAlert reaches init, wa and lm are uninitialized and the grid has no
        // listeners.
        setupNavigationUser()
        checkInternetAlert()
    }

    private fun setupNavigationUser() {
        nav_view.setNavigationItemSelectedListener(this)
        nav_view.itemIconTintList = null
        // Index 0 is the drawer's first header view, the one holding the login, logout, avatar and
        // name views.
        header = nav_view.getHeaderView(0)
        setLoginButton()
        setLogOut()
        checkLogin()
    }

    private fun setLoginButton() {
        this.header.findViewById<Button>(R.id.login).setOnClickListener {
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
        }
    }

    private fun setLogOut() {
        this.header.findViewById<TextView>(R.id.logout).setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setMessage("ยืนยันการออกจากระบบ?")
            builder.setPositiveButton("ยืนยัน") { dialog, which ->
                logout()
                Toast.makeText(applicationContext, "ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show()
            }
            builder.setNegativeButton("ยกเลิก") { dialog, _ ->
                dialog.dismiss()
            }
            builder.show()
        }
    }

    /**
     * Builds a fresh User on each call, so after logout the cleared state is read again and the
     * header switches to the not-logged-in block.
     */
    private fun checkLogin() {
        this.user = User(this)
        if (this.user.logInState) {
            this.header.findViewById<LinearLayout>(R.id.not_login).visibility = View.GONE
            this.header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.VISIBLE
            setLogInNav()
        } else {
            this.header.findViewById<LinearLayout>(R.id.not_login).visibility = View.VISIBLE
            this.header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.GONE
        }
    }

    private fun setLogInNav() {
        Log.e("userAvatar", this.user.userAvatar)
        Glide.with(this).load(this.user.userAvatar).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(this.header.findViewById<CircleImageView>(R.id.avatar))
        this.header.findViewById<TextView>(R.id.fullname).text = this.user.userFullname
    }


    /**
     * Users whose logInType is "fb" are also logged out of the Facebook SDK before the stored user
     * data is cleared.
     */
    fun logout() {
        if (this.user.logInType == "fb") {
            LoginManager.getInstance().logOut()
        }
        this.user.clearUserData()
        checkLogin()
    }

    /**
     * Shows either the status message or the grid, never both at once.
     */
    private fun show_status(is_show: Boolean, status: String = "") {
        if (is_show) {
            this.recyclerview.visibility = View.GONE
            this.show_status.visibility = View.VISIBLE
            this.text_status.text = status
        } else {
            this.recyclerview.visibility = View.VISIBLE
            this.show_status.visibility = View.GONE
        }
    }

    private fun init() {
        show_status(false)
        this.retry.setOnClickListener {
            // After init has run, wa is always initialized, so in practice this branch depends on
            // connectivity alone.
            if (::wa.isInitialized && iService.isInternetConnected(this)) {
                show_status(false)
                refreshItems()
            } else {
                checkInternet()
            }
        }

        lm = GridLayoutManager(this, 2)
        wa = FoodAdapter(this)
        val spanCount = 2 // 2 columns
        // 5dp becomes 10px on a density-2.0 screen, via dpToPx.
        val leftRightSpacing = dpToPx(5)
        val includeEdge = false
        recyclerview.addItemDecoration(
            GridSpacingItemDecoration(
                spanCount,
                leftRightSpacing,
                includeEdge
            )
        )
        recyclerview.itemAnimator = FadeInAnimator()
        (recyclerview.itemAnimator as FadeInAnimator).apply {
            addDuration = 200
            removeDuration = 200
            moveDuration = 200
            changeDuration = 200
        }
        recyclerview.layoutManager = lm
        recyclerview.adapter = wa

        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls are checked. With 10 items loaded, first visible position
                // 4 and 6 children on screen, 6 + 4 >= 10 and 10 >= maxRows, so the next page is
                // requested.
                if (dy > 0) {
                    visibleItemCount = lm.childCount
                    totalItemCount = lm.itemCount
                    pastVisiblesItems = lm.findFirstVisibleItemPosition()
                    if (!isLoadMore) {
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount && totalItemCount >= this@FoodActivity.maxRows)
                            callGetSync()
                    }
                }
            }
        })

        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                this@FoodActivity.refreshItems()
            }
        })

        // Loads the first page, page 0.
        callGetSync()
    }

    /**
     * When offline, shows the no-internet message and waits for retry. Otherwise it runs init.
     */
    private fun checkInternetAlert() {
        if (iService != null && !iService.isInternetConnected(this)) {
            var str = this.resources.getString(R.string.no_internet)
            show_status(true, str)
            // Once init has run, its own retry listener is kept, so a retry refreshes instead.
            if (!::wa.isInitialized) this.retry.setOnClickListener { checkInternet() }
        }else{
            this.init()
        }
    }

    /**
     * Retry path from the offline screen, which re-checks connectivity before either showing the
     * message again or building the grid.
     */
    private fun checkInternet() {
        if (iService != null && !iService.isInternetConnected(this)) {
            this.checkInternetAlert()
        }else{
            this.init()
        }
    }

    /**
     * Any value other than "show" hides the progress bar.
     */
    private fun toggleProcessing(state: String) {
        if (state == "show") {
            this.progressBar?.visibility = View.VISIBLE
        } else{
            this.progressBar?.visibility = View.GONE
        }
    }

    private fun callGetSync() {
        // Set before the background work starts, so scroll events during the request cannot start
        // a second one.
        this.isLoadMore = true
        toggleProcessing("show")
        val requestId = ++this.requestSeq
        doAsync {
            val result = runLongTask()
            uiThread {
                // If refresh starts request 2 while request 1 is still running, request 1's reply
                // finds requestSeq at 2 and is discarded.
                if (requestId != this@FoodActivity.requestSeq) return@uiThread
                if (result.isNotEmpty()) {
                    updateList(result)
                } else {
                    toggleProcessing("hide")
                    this@FoodActivity.isLoadMore = false
                }
            }
        }
    }

    /**
     * Runs on the doAsync background thread and returns the raw response text for the request.
     */
    fun runLongTask(): String {
        this.json = initSync()
        return HttpService(functionName, json).execute()
    }

    /**
     * Copies the paging state into the shared GsonObject and serializes it as the request body.
     */
    private fun initSync(): String {
        gsobj.start = this.start
        gsobj.rows = this.maxRows
        return gson.toJson(gsobj)
    }

    fun updateList(result: String) {
        Log.e("updateList", "updateList")
        toggleProcessing("hide")

        this.alist = JSArrayObject(result).getJSObject()
        // New items are appended, so earlier pages stay in the grid.
        wa.addDataArray(this.alist!!)
        // With maxRows 10, a reply of 10 items moves start from 0 to 1 and re-enables loading. A
        // reply of 7 leaves isLoadMore true, which stops scroll loading at the end of the data.
        if (this.alist != null && this.alist!!.size == this.maxRows) {
            this.start++
            this.isLoadMore = false
        }

        // The no-data message appears only while still on page 0 and the adapter holds nothing.
        if (this.start == 0) {
            if(wa.itemCount == 0) {
                val str = applicationContext.resources.getString(R.string.nodata)
                show_status(true, str)
            }
        }
    }

    /**
     * Resets to page 0 and clears the grid. The new request supersedes any in-flight one through
     * requestSeq.
     */
    private fun refreshItems() {
        this.start = 0
        wa.clearDataArray()
        callGetSync()
        // Stops the swipe spinner right after dispatch, not when the reply arrives. The progress
        // bar shows loading instead.
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        swipeRefreshLayout?.isRefreshing = false;
    }

    //  Close the drawer on back press if it is open
    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Passes the selected item id to CustomNavigation. Since this class's simple name is
     * "FoodActivity", finish always runs. Returning true marks the selection as handled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this, item.itemId)
        if (this.javaClass.getSimpleName() != "MainActivity") {
            finish()
        }
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Converts density-independent pixels to pixels for the current display, rounding to the
     * nearest integer.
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
