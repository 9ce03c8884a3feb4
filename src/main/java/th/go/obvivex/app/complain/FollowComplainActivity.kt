/*
 * Shows the signed-in user's complaint list as a paged RecyclerView that loads more rows on scroll
 * and reloads on pull-to-refresh. onCreate checks connectivity first: when offline it shows a
 * status panel whose retry button repeats the check, and when online it runs init, which wires up
 * the list and requests the first page. Each request runs off the main thread through runLongTask,
 * which serializes the page index, page size and user id into JSON for HttpService. The result
 * comes back on the UI thread, where updateList appends it. The scroll listener, the refresh and
 * the callbacks share isLoadMore, start and loadGeneration, which keep one page in flight and
 * discard results made stale by a refresh.
 */
package th.go.obvivex.app.complain

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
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
import th.go.obvivex.app.library.adapter.FollowComplainList
import th.go.obvivex.app.library.module.CustomNavigation
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.User
import th.go.obvivex.app.main.LoginActivity

class FollowComplainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    private var navigationView: NavigationView? = null
    private lateinit var header: View
    private lateinit var user: User

    /**
     * Name of the remote function passed to HttpService along with the JSON body on every request.
     */
    private val functionName = "complainList"
    private val iService = ConnectionServices()

    /**
     * Page index sent as gsobj.start; it grows by one per full page, not by maxRows, so after two
     * full pages of 10 it is 2. refreshItems resets it to 0.
     */
    private var start = 0
    /**
     * Page size sent as gsobj.rows; a response with exactly this many items counts as full, and
     * the scroll listener only pages once the list holds at least this many.
     */
    private var maxRows = 10
    /**
     * Set before each request and cleared when a full page arrives or the request fails, so a short
     * page stops all further load-more calls.
     */
    private var isLoadMore = false
    /**
     * Bumped by refreshItems; each request remembers the value at launch and drops its result if
     * it has changed, so a response from before a refresh is not appended to the cleared list.
     */
    private var loadGeneration = 0
    /**
     * Scroll snapshot from lm taken in onScrolled; together with the next two fields it decides
     * whether the last row is on screen.
     */
    private var visibleItemCount = 0
    private var totalItemCount: Int = 0
    private var pastVisiblesItems: Int = 0

    private lateinit var wa: FollowComplainList
    private lateinit var lm: LinearLayoutManager

    private var alist: ArrayList<String>? = null

    private var gsobj = GsonObject()
    private val iServ = ConnectionServices()
    private val gson = Gson()
    private var json = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_follow_complain)
        // The drawer header is kept because the login, logout, avatar and name views are looked up
        // inside it rather than in the activity layout.
        header = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        user = User(this)

        checkInternetAlert()
    }

    private fun setupNavigationUser() {
    }


    private fun setLoginButton() {
        header.findViewById<Button>(R.id.login).setOnClickListener {
            startActivity(Intent(this@FollowComplainActivity,LoginActivity::class.java))
        }
    }

    private fun setLogOut() {

        header.findViewById<TextView>(R.id.logout).setOnClickListener { _ ->
            val builder = AlertDialog.Builder(this)

            builder.setMessage("ยืนยันการออกจากระบบ?")

            builder.setPositiveButton("ยืนยัน", { dialogInterface, i ->
                logout()
                Toast.makeText(applicationContext, "ออกจากระบบแล้ว" , Toast.LENGTH_SHORT).show()
            })

            builder.setNegativeButton("ยกเลิก",{ dialogInterface, i -> dialogInterface.dismiss()})

            builder.show()
        }


    }

    /**
     * Re-reads the stored user and switches the header between its signed-in and signed-out
     * sections; when signed out it also opens LoginActivity.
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
            startActivity(Intent(this, LoginActivity::class.java))

        }

    }

    private fun setLogInNav() {
        Glide.with(this)
                .load(user.userAvatar)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(header.findViewById<CircleImageView>(R.id.avatar))
        header.findViewById<TextView>(R.id.fullname).setText(user.userFullname)

    }


    /**
     * Facebook sessions are closed through LoginManager before the stored user data is wiped;
     * checkLogin then sees the cleared state and opens LoginActivity.
     */
    fun logout(){
        //logout FB and clear data
        if(user.logInType == "fb"){
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        checkLogin()
    }

    /**
     * When offline, the list is hidden behind the status panel and retry is bound to
     * checkInternet, which loops back here while there is still no connection.
     */
    private fun checkInternetAlert() {
        if (iService != null && !iService!!.isInternetConnected(this)) {
            // show status message when there is no Internet access
            val str = resources.getString(R.string.no_internet)

            show_status(true, str)
            findViewById<Button>(R.id.retry).setOnClickListener {
                checkInternet()
            }
        } else {
            init()
        }
    }

    private fun checkInternet() {
        if (iService != null && !iService!!.isInternetConnected(this)) {
            checkInternetAlert()
        } else {
            init()
        }

    }

    /**
     * True hides the SwipeRefreshLayout and shows the panel with text; false shows the list and
     * hides the panel without touching its text.
     */
    private fun show_status(isShow: Boolean, text: String = "") {
        if (isShow) {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = SwipeRefreshLayout.GONE
            findViewById<LinearLayout>(R.id.show_status).visibility = LinearLayout.VISIBLE
            findViewById<TextView>(R.id.text_status).text = text
        } else {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = SwipeRefreshLayout.VISIBLE
            findViewById<LinearLayout>(R.id.show_status).visibility = LinearLayout.GONE
        }
    }

    private fun init() {
        show_status(false)

        // Retry is rebound here too, so a status panel shown later, such as the empty-list
        // message, still re-runs the connectivity check and init.
        findViewById<Button>(R.id.retry).setOnClickListener{
            checkInternet()
        }

        lm = LinearLayoutManager(this)
        wa = FollowComplainList(this)


        // Add, remove, move and change animations are all set to 200 ms on the same
        // FadeInAnimator.
        findViewById<RecyclerView>(R.id.recyclerview).itemAnimator = FadeInAnimator()
        (findViewById<RecyclerView>(R.id.recyclerview).itemAnimator as FadeInAnimator).addDuration = 200
        (findViewById<RecyclerView>(R.id.recyclerview).itemAnimator as FadeInAnimator).removeDuration = 200
        (findViewById<RecyclerView>(R.id.recyclerview).itemAnimator as FadeInAnimator).moveDuration = 200
        (findViewById<RecyclerView>(R.id.recyclerview).itemAnimator as FadeInAnimator).changeDuration = 200

        findViewById<RecyclerView>(R.id.recyclerview).layoutManager = lm
        findViewById<RecyclerView>(R.id.recyclerview).adapter = wa

        findViewById<RecyclerView>(R.id.recyclerview).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

                if (dy > 0) //check for scroll down
                {

                    visibleItemCount = lm.childCount
                    totalItemCount = lm.itemCount
                    pastVisiblesItems = lm.findFirstVisibleItemPosition()

                    // Loads the next page when no load is in flight, the last visible row reaches
                    // the end of the list, and the list already holds a full page. Example: 5
                    // visible rows starting at position 5 in a list of 10 gives 5+5 >= 10 and 10
                    // >= 10, so callGetSync runs.
                    if (!isLoadMore && visibleItemCount + pastVisiblesItems >= totalItemCount && totalItemCount >= maxRows) {
                        callGetSync()
                    }
                }

            }
        })

        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener { refreshItems() }

        callGetSync()
    }

    /**
     * Any state other than "show" hides the progress bar.
     */
    private fun toggleProcessing(state: String) {
        if (state == "show") {
            val progressBar = findViewById<ProgressBar>(R.id.progressBar)
            if (progressBar != null) {
                progressBar.visibility = ProgressBar.VISIBLE
            }

        } else {
            val progressBar = findViewById<ProgressBar>(R.id.progressBar)
            if (progressBar != null) {
                progressBar.visibility = ProgressBar.GONE
            }

        }
    }

    /**
     * Marks a load as in flight and records the current generation before the background request
     * starts. An empty response ends the load, hides the progress bar and shows the empty-list
     * message if nothing is listed.
     */
    private fun callGetSync() {
        isLoadMore = true
        toggleProcessing("show")
        val gen = loadGeneration
        doAsync {
            val result = runLongTask()
            uiThread {
                // A stale response leaves the progress bar and isLoadMore to the newer request
                // started by the refresh.
                if (gen != loadGeneration) return@uiThread
                if (result.length > 0) {
                    updateList(result)
                } else {
                    toggleProcessing("hide")
                    isLoadMore = false
                    if (wa.itemCount == 0) show_status(true, "ไม่พบข้อมูล")
                }
            }
        }
    }

    /**
     * Runs on the doAsync worker thread and blocks on HttpService.execute, returning the raw
     * response text, which callGetSync treats as either empty or data.
     */
    internal fun runLongTask(): String {

        // The lock on gsobj is held while its fields are set and serialized, so two overlapping
        // requests cannot interleave those writes.
        val body = synchronized(gsobj) { initSync() }
        Log.e("functionName", functionName)
        Log.e("json", body)

        return HttpService(functionName, body).execute()
    }

    /**
     * Writes the current page index, page size and user id into the shared gsobj and serializes
     * it; the caller holds the gsobj lock.
     */
    private fun initSync(): String {

        gsobj.start = start
        gsobj.rows = maxRows
        gsobj.uid = user.userId
        return gson.toJson(gsobj)
    }

    /**
     * Appends the parsed rows to the adapter. A short page leaves isLoadMore true, so the scroll
     * listener stops paging until a later full page clears it.
     */
    internal fun updateList(result: String) {
        Log.e("updateList", "updateList")

        toggleProcessing("hide")

        alist = JSArrayObject(result).getJSObject()


        wa.addDataArray(alist!!)
        if (alist!!.size == maxRows) {
            start++
            isLoadMore = false
        }

        // start is still 0 here only when the first page came back short, so an empty first page
        // shows the no-data status at this point.
        if (start == 0) {
            if (wa.itemCount == 0) {
                show_status(true, "ไม่พบข้อมูล")
            }
        }

    }

    /**
     * Bumping loadGeneration first makes any in-flight response get discarded; the list is then
     * cleared and page 0 is requested.
     */
    private fun refreshItems() {

        loadGeneration++
        start = 0
        wa.clearDataArray()
        callGetSync()

        // The swipe spinner stops at once rather than when the new page arrives; the progress bar
        // shown by callGetSync tracks the request.
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {

        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.isRefreshing = false
        }
    }


    /**
     * Back closes an open drawer first and only leaves the screen when the drawer is already shut.
     */
    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }


    /**
     * CustomNavigation handles the selected item id; this screen then finishes unless its class
     * name is MainActivity, and the drawer closes.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.

        CustomNavigation(this, item.itemId)

        if (this.javaClass.simpleName != "MainActivity") {
            finish()
        }

        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.closeDrawer(GravityCompat.START)

        return true
    }


    override fun onResume() {
        super.onResume()
        recheckLogin()
    }

    /**
     * A fresh User is read on every resume, so a logout done elsewhere, or a return from
     * LoginActivity without signing in, closes this screen.
     */
    private fun recheckLogin() {
        user = User(this)
        if (!user.logInState) {
            finish()
        }
    }


    /**
     * Passes the tapped view's id to CustomNavigationBottom.
     */
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }
}
