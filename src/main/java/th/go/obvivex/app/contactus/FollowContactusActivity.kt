/*
 * Shows the signed-in user's contact records as a list that loads one page at a time from the
 * remote function "contactusList", with a navigation drawer whose header reflects the login state.
 * onCreate calls init, which sets up the RecyclerView, the scroll and pull-to-refresh listeners,
 * and the first callGetSync. callGetSync runs runLongTask in the background: initSync builds the
 * JSON for the page, HttpService sends it, and the reply is handed to updateList on the UI thread.
 * The fields start, isLoadMore and loadGeneration are shared between these steps and decide
 * whether another page may be requested. onResume closes the screen once the user is no longer
 * logged in.
 */
package th.go.obvivex.app.contactus

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import jp.wasabeef.recyclerview.animators.FadeInAnimator
import kotlinx.android.synthetic.main.activity_follow_complain.*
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

/**
 * Acts as the drawer's item listener; a selected item is handed to CustomNavigation, and then this
 * screen is closed.
 */
class FollowContactusActivity : AppCompatActivity(),NavigationView.OnNavigationItemSelectedListener  {
    private var gsobj = GsonObject()
    private var gson = Gson()
    private var json: String = ""

    /**
     * Page index sent as gsobj.start. It begins at 0, goes up by one after each full page, and
     * goes back to 0 on refresh.
     */
    private var start: Int = 0
    /**
     * Page size. It is sent as rows and also decides whether more pages may exist, both before
     * scrolling loads more and when a reply arrives.
     */
    private var maxRows: Int = 10

    private lateinit var wa: FollowComplainList


    private lateinit var header: View
    /**
     * True while a request is running, and stays true after a short final page, which blocks the
     * scroll listener. Only a full page or an empty reply clears it.
     */
    private var isLoadMore: Boolean = false
    /**
     * Raised by every refresh. callGetSync keeps the value it started with, so a reply to an older
     * request is ignored.
     */
    private var loadGeneration: Int = 0
    private var alist: ArrayList<String>? = null
    private lateinit var lm: LinearLayoutManager
    private lateinit var user: User

    private val functionName = "contactusList"

    private val iService = ConnectionServices()

    /**
     * These three are written by the scroll listener on each downward scroll and only read there.
     */
    private var pastVisiblesItems: Int = 0
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_follow_complain)
        // The header must be looked up before init and the login helpers, which find their views
        // inside it.
        header = nav_view.getHeaderView(0)

        init()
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
            builder.setNegativeButton("ยกเลิก") { di, _ -> di.dismiss() }
            builder.show()
        }
    }

    /**
     * Shows the header section that matches the stored login state. When logged out, it also opens
     * LoginActivity.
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
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
        }
    }

    private fun setLogInNav() {
        Glide.with(this).load(user.userAvatar)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(header.findViewById<de.hdodenhof.circleimageview.CircleImageView>(R.id.avatar))
        header.findViewById<TextView>(R.id.fullname).text = user.userFullname
    }

    /**
     * The Facebook session is closed only for the "fb" login type. Stored user data is then
     * cleared, and the header is checked again.
     */
    fun logout() {
        if (user.logInType == "fb") {
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        checkLogin()
    }

    /**
     * When offline, shows the no-internet panel and points retry at checkInternet. When online, it
     * goes straight to init.
     */
    private fun checkInternetAlert() {
        if (!iService.isInternetConnected(this)) {
            val errortxt = resources.getString(R.string.no_internet)
            show_status(true, errortxt)
            retry.setOnClickListener { checkInternet() }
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
     * Switches between the list and the status panel. The default empty message is only used when
     * hiding the panel.
     */
    private fun show_status(is_show: Boolean, message: String = "") {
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
     * Builds a new layout manager and a new adapter on each call, so a retry starts with an empty
     * list.
     */
    private fun init() {
        user = User(this)
        Log.e("init","init")
        show_status(false)

        retry.setOnClickListener {
            checkInternet()
        }

        lm = LinearLayoutManager(this)
        wa = FollowComplainList(this)
        recyclerview.itemAnimator = FadeInAnimator()
        (recyclerview.itemAnimator as FadeInAnimator).addDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).removeDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).moveDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).changeDuration = 200
        recyclerview!!.layoutManager = lm
        recyclerview!!.adapter = wa
        // Loads the next page once the list is scrolled to its end
        recyclerview!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls can trigger a load.
                if (dy > 0) {
                    visibleItemCount = lm.childCount
                    totalItemCount = lm.itemCount
                    pastVisiblesItems = lm.findFirstVisibleItemPosition()

                    if (!isLoadMore) {
                        // Example: 5 children are shown, the first visible position is 5 and
                        // itemCount is 10. Then 5+5 >= 10, so the end has been reached.
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount) {

                            // If the first page held fewer than maxRows items, nothing more is
                            // requested.
                            if (totalItemCount >= maxRows) {
                                callGetSync()
                            }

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


    private fun toggleProcessing(state: String) {
        if (state == "show") {
            progressBar?.visibility = View.VISIBLE
        } else {
            progressBar?.visibility = View.GONE
        }
    }

    private fun callGetSync() {
        Log.e("callGetSync","callGetSync")
        // Set before the background work starts, so scroll events during the request cannot start
        // a second one.
        isLoadMore = true
        toggleProcessing("show")
        val generation = loadGeneration
        doAsync {
            val result: String = runLongTask()

            Log.e("result",result)
            uiThread {
                // A reply to a request made before the last refresh is dropped. An empty response
                // leaves the list as it was and allows the next request.
                if (generation == loadGeneration) {
                    if (result.isNotEmpty()) {
                        updateList(result)
                    } else {
                        toggleProcessing("hide")
                        isLoadMore = false
                    }
                }
            }
        }
    }

    /**
     * Runs on the background thread and waits for HttpService.execute, returning the raw reply
     * string.
     */
    internal fun runLongTask(): String {
        json = initSync()
        return HttpService(functionName, json).execute()
    }

    /**
     * Writes the page index, page size and user id into the shared gsobj, then serialises it as
     * the request body.
     */
    private fun initSync(): String {
        Log.e("initSync","initSync")
        gsobj.start = start
        gsobj.rows = maxRows
        gsobj.uid = user.userId
        Log.e("initSync2","initSync2")
        return gson.toJson(gsobj)
    }

    /**
     * Runs on the UI thread. It appends the parsed page to the adapter and hides the progress
     * indicator.
     */
    internal fun updateList(result: String) {
        Log.e("updateList",result)
        toggleProcessing("hide")
        progressBar?.visibility = View.GONE
        alist = JSArrayObject(result).getJSObject()
        wa.addDataArray(alist!!)

        // A reply of exactly maxRows items means more may follow. With 10 items, start goes from 0
        // to 1 and loading is allowed again. With 7 items, isLoadMore stays true, so scrolling
        // stops asking for more.
        if (alist?.size == maxRows) {
            start++
            isLoadMore = false
        }

        // The "no data" panel appears only while start is still 0 and the adapter is empty.
        if (start == 0) {
            if (wa.itemCount == 0) {
                show_status(true, "ไม่มีข้อมูล")
            }
        }

    }

    /**
     * start is reset and the generation raised before the list is cleared, so a reply still in
     * flight is dropped. The swipe spinner is stopped at once, and progressBar shows the new load
     * instead.
     */
    private fun refreshItems() {
        start=0
        loadGeneration++
        wa.clearDataArray()
        callGetSync()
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

    /**
     * javaClass.simpleName is always FollowContactusActivity here, so the screen closes after
     * every selection.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this, item.itemId)
        if (javaClass.simpleName != "MainActivity") {
            finish()
        }
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    private fun setupNavigationUser() {

    }

    /**
     * Checked on every return to the screen, for example after coming back from LoginActivity
     * without signing in.
     */
    override fun onResume() {
        super.onResume()

        recheckLogin()

    }

    /**
     * Closes the screen when the stored user is no longer logged in.
     */
    private fun recheckLogin() {
        user = User(this)
        if(!user.logInState){
            finish()
        }
    }

    /**
     * Public and takes a View, so it can serve as a layout onClick handler. It passes the view's
     * id to CustomNavigationBottom.
     */
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }
}
