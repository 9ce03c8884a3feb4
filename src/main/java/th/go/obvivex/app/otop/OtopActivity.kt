/*
 * Shows a paged two-column grid of OTOP items fetched from a remote service, with a navigation
 * drawer whose header switches between a login button and the signed-in user's avatar and name. On
 * create, the drawer and header are set up, then a connectivity check either shows a retry panel
 * or runs init, which wires the grid and requests the first page. Each request serializes a
 * GsonObject holding start and maxRows, runs HttpService off the main thread, and hands a
 * non-empty result to updateList. The start, isLoadMore and requestId fields are shared by the
 * scroll listener, pull-to-refresh and the request callback, and together they decide when another
 * page may be requested.
 */
package th.go.obvivex.app.otop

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

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson

import de.hdodenhof.circleimageview.CircleImageView

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import kotlinx.android.synthetic.main.activity_otop.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.OtopAdapter
import th.go.obvivex.app.library.module.CustomNavigation
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.module.GridSpacingItemDecoration
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.User
import th.go.obvivex.app.main.LoginActivity

class OtopActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Name of the remote function passed to HttpService with every request.
     */
    private val functionName = "otopList"
    private var gsobj : GsonObject = GsonObject()
    private var gson = Gson()
    private var json = ""

    /**
     * Counts the full pages received so far and is sent as the start value. It goes back to 0 only
     * in refreshItems.
     */
    private var start: Int = 0
    private var maxRows: Int = 10
    /**
     * Holds the rows parsed from the most recent response. Its size decides whether more pages may
     * follow.
     */
    private var alist: ArrayList<String>? = null

    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisiblesItems: Int = 0
    /**
     * While true, the scroll listener does not start another request. It stays true after a short
     * page, which ends paging until a refresh.
     */
    private var isLoadMore : Boolean = false
    /**
     * Raised by each request, so a callback can tell whether a newer request has superseded it and
     * drop its own result.
     */
    private var requestId: Int = 0

    private lateinit var lm: LinearLayoutManager
    private lateinit var wa: OtopAdapter
    private lateinit var header: View
    private lateinit var user: User

    private val iService = ConnectionServices()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otop)
        setSupportActionBar(toolbar)


        val toggle = ActionBarDrawerToggle(
                this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()

        // The listener is set again in setupNavigationUser; setting it twice is harmless.
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)
        setupNavigationUser()


        checkInternetAlert()

    }


    private fun setupNavigationUser(){
        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener(this)

        // A null tint list keeps the menu icons in their own colors instead of the theme tint.
        navigationView.itemIconTintList = null

        header = navigationView.getHeaderView(0) as View
        setLoginButton()
        setLogOut()
        checkLogin()
    }

    private fun setLoginButton(){
        header.findViewById<Button>(R.id.login).setOnClickListener {
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent);
        }
    }

    private fun setLogOut(){
        header.findViewById<TextView>(R.id.logout).setOnClickListener {
            val builder: AlertDialog.Builder = AlertDialog.Builder(this)
            builder.setMessage("ยืนยันการออกจากระบบ?")
            // On confirm, logout clears the stored session and checkLogin redraws the header in
            // its logged-out state.
            builder.setPositiveButton("ยืนยัน") { dialog, which ->
                logout()
                Toast.makeText(applicationContext, "ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show()
            }
            builder.setNegativeButton("ยกเลิก") { dialog, which -> dialog.dismiss() }
            builder.show()
        }
    }

    /**
     * Builds a fresh User on each call, so the header reflects whatever login state is stored at
     * that moment.
     */
    private fun checkLogin(){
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

    private fun setLogInNav(){
        Log.e("userAvatar",user.userAvatar)
        Glide.with(this).load(user.userAvatar).centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL).into(header.findViewById<CircleImageView>(R.id.avatar))
        header.findViewById<TextView>(R.id.fullname).text = user.userFullname
    }

    fun logout() {
        // Only a session of type "fb" is also closed in the Facebook SDK. Other login types just
        // have their local data cleared.
        if (user.logInType == "fb") LoginManager.getInstance().logOut()
        user.clearUserData()
        checkLogin()
    }


    /**
     * With no connection, shows the status panel and wires retry, which loops back here until a
     * connection exists. Otherwise it goes straight to init.
     */
    private fun checkInternetAlert(){
        if (iService != null && iService?.isInternetConnected(this) == false) {
            val s = getResources().getString(R.string.no_internet)
            show_status(true, s)
            retry.setOnClickListener { checkInternet() }
        }
        else init()
    }


    private fun checkInternet() {
        if (iService != null && iService?.isInternetConnected(this) == false) checkInternetAlert()
        else init()
    }

    /**
     * The swipe container and the status panel are shown in turn: one is visible and the other
     * gone.
     */
    private fun show_status(is_show: Boolean, message:String = "") {
        if (is_show) {
            swipeRefreshLayout.visibility = View.GONE
            show_status.visibility = View.VISIBLE
            text_status.text = message
        } else {
            swipeRefreshLayout.visibility = View.VISIBLE
            show_status.visibility = View.GONE
        }
    }

    /**
     * Can run more than once, because retry calls it again, so the steps that add to the
     * RecyclerView first check for or clear earlier additions.
     */
    private fun init() {
        show_status(false)

        retry.setOnClickListener {
            checkInternet()
        }
        lm = GridLayoutManager(this, 2)
        wa = OtopAdapter(this)

        // 5 dp becomes pixels through dpToPx; at a density of 2.0 that gives a 10 px gap between
        // grid cells.
        if (recyclerview.itemDecorationCount == 0) recyclerview.addItemDecoration(GridSpacingItemDecoration(2, dpToPx(5), false))
        recyclerview?.itemAnimator = FadeInAnimator()
        (recyclerview?.itemAnimator as FadeInAnimator).addDuration = 200
        (recyclerview?.itemAnimator as FadeInAnimator).removeDuration = 200
        (recyclerview?.itemAnimator as FadeInAnimator).moveDuration = 200
        (recyclerview?.itemAnimator as FadeInAnimator).changeDuration = 200

        recyclerview?.layoutManager = lm
        recyclerview?.adapter = wa
        // Removes any listener left by an earlier init, so one scroll cannot start two requests.
        recyclerview.clearOnScrollListeners()
        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

                if (dy > 0) //check for scroll down
                {
                    visibleItemCount = lm!!.childCount
                    totalItemCount = lm!!.itemCount
                    pastVisiblesItems = lm!!.findFirstVisibleItemPosition()
                    if (!isLoadMore) {
                        // Asks for more once the last visible row reaches the end, and only when
                        // at least one full page is loaded. Example: 10 items, first visible
                        // position 6, 4 visible: 6 + 4 >= 10 and 10 >= 10, so a request starts.
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount && totalItemCount >= maxRows) {
                            callGetSync()
                        }
                    }
                }
            }
        })

        swipeRefreshLayout.setOnRefreshListener {
            refreshItems()
        }
        callGetSync()

    }

    private fun toggleProcessing(tt : String) {
        if(tt == "show")progressBar?.visibility = View.VISIBLE
        else progressBar?.visibility = View.GONE

    }


    /**
     * isLoadMore is set before the request starts so that further scroll events cannot queue a
     * second request for the same page. It is cleared in updateList when a full page arrives, or
     * here when the request returns nothing.
     */
    private fun callGetSync(){
        isLoadMore = true
        toggleProcessing("show")
        // The id is captured before the background work, so it can be compared with requestId when
        // the result comes back.
        val request = ++requestId
        doAsync {
            val result = runLongTask()
            uiThread {
                // Results of older requests are ignored, for example a page still in flight when a
                // refresh starts a new one.
                if (request == requestId) {
                    if (result.length > 0) {
                        updateList(result)
                    } else {
                        toggleProcessing("hide")
                        isLoadMore = false
                        // The "no data" status appears only when the adapter is still empty, so an
                        // empty later page keeps the items already shown.
                        if (wa.getItemCount() == 0) show_status(true, "ไม่พบข้อมูล")
                    }
                }
            }
        }
    }


    /**
     * Runs on the doAsync worker thread. Synchronized on the activity, so overlapping calls use
     * the shared json and gsobj fields one at a time.
     */
    @Synchronized
    internal fun runLongTask() : String{
        json = initSync()
        val id: String = HttpService(functionName,json).execute()
        return id
    }


    /**
     * Reuses the single gsobj, so the request body always carries the current start and maxRows.
     */
    private fun initSync() : String{
        gsobj.start = start
        gsobj.rows = maxRows
        return gson.toJson(gsobj)
    }

    internal fun updateList(result: String){
        Log.e("updateList","updateList")
        toggleProcessing("hide")
        // The parsed rows are appended, never replaced. Only refreshItems empties the adapter.
        alist = JSArrayObject(result).getJSObject()
        wa?.addDataArray(alist!!)

        // Only a full page moves start forward and re-enables loading. Example: with maxRows 10, a
        // page of 7 rows leaves start unchanged and isLoadMore true.
        if (alist?.size == maxRows) {
            start += 1
            isLoadMore = false
        }

        // start is still 0 when no full page has arrived yet, so an empty adapter then means the
        // first response held nothing.
        if (start == 0) {
            if (wa!!.getItemCount() == 0) {
                show_status(true, "ไม่พบข้อมูล")
            }
        }

    }

    /**
     * Resets paging and empties the adapter before asking again for the first page.
     */
    private fun refreshItems() {
        start = 0
        wa.clearDataArray()
        callGetSync()
        // Stops the swipe spinner right after the request is queued. The progressBar shows while
        // the load runs.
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

        CustomNavigation(this, item!!.itemId)
        // javaClass.simpleName here is always "OtopActivity", so this screen finishes after every
        // drawer selection.
        if(javaClass!!.simpleName != "MainActivity") finish()
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Converts dp to pixels with the display density and rounds to the nearest whole pixel.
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

    /**
     * Public with a View parameter so a layout onClick attribute can call it. The clicked view's
     * id selects the destination.
     */
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }

}
