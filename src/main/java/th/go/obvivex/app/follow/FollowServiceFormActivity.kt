/*
 * Shows a paged list of service forms fetched from a remote function, with an offline panel,
 * pull-to-refresh and loading of further pages on scroll. onCreate locks the drawer and checks
 * connectivity; when online, init sets up the recycler and listeners, and onResume then calls
 * refreshItems. refreshItems bumps generation, resets paging and calls callGetSync. callGetSync
 * builds the JSON request and sends it on a background thread, then on the UI thread drops replies
 * from an older generation before updateList appends them. start, isLoadMore and generation are
 * shared by the scroll listener, the loader and refresh.
 */
package th.go.obvivex.app.follow

import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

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

import kotlinx.android.synthetic.main.activity_follow_service_form.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.ServiceFormAdapter
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.module.GridSpacingItemDecoration
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpServiceCompetition
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.User

class FollowServiceFormActivity : AppCompatActivity() {


    private val iService = ConnectionServices()

    /**
     * Snapshot of the layout manager taken by the scroll listener on each downward scroll.
     */
    private var pastVisiblesItems: Int = 0
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    /**
     * Counts full pages received and is sent as the request's start; refreshItems resets it to 0.
     */
    private var start = 0
    /**
     * Page size sent as rows. A reply of exactly this many items allows another load, and the
     * scroll listener only loads once the list holds at least this many.
     */
    private var maxRows = 10
    /**
     * Blocks overlapping loads. callGetSync sets it, and it is cleared only on an empty reply or a
     * full page, so after a short page scrolling loads nothing more.
     */
    private var isLoadMore = false
    /**
     * Bumped by each refresh so replies requested before it are dropped in callGetSync.
     */
    private var generation = 0
    private var alist : ArrayList<String>? = null
    private var functionName = "serviceFormList"
    private var json = ""
    /**
     * Reused for every request: initSync overwrites start and rows each time and sets uid only in
     * some cases.
     */
    private var gsobj = GsonObject()
    private var gson = Gson()
    private lateinit var wa : ServiceFormAdapter
    private lateinit var lm : LinearLayoutManager
    private lateinit var user : User
    private lateinit var header : View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_follow_service_form)

        findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        // Kept so checkLogin and setLogInNav can switch the header's logged-in and logged-out
        // panels.
        header = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)

        user = User(this)


        // Either shows the offline panel with a retry button or calls init; the first list load
        // then comes from onResume.
        checkInternetAlert()
        setTintMenuBottom()



    }

    // Navigation Bottom
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }

//    Nav Bottom
    private fun setTintMenuBottom(){

    }

    private fun checkLogin(){
        user = User(this)
        if(user.logInState){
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
        Glide.with(this)
                .load(user.userAvatar)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(header.findViewById<CircleImageView>(R.id.avatar))

        header.findViewById<TextView>(R.id.fullname).text = user.userFullname
    }

    /**
     * Facebook sign-out is called only when the login type is "fb"; stored user data is cleared in
     * every case and the header is redrawn.
     */
    fun logout(){
        if(user.logInType == "fb"){
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        checkLogin()
    }

    //Check Internet
    private fun checkInternetAlert(){
        if(!iService.isInternetConnected(this)){
            val err_status = this.resources.getString(R.string.no_internet)
            show_status(true,err_status)
            retry.setOnClickListener { checkInternet() }
        } else {
            init()
        }
    }

    /**
     * Retry path from the offline panel. It calls refreshItems itself because onResume has already
     * run with wa uninitialised.
     */
    private fun checkInternet(){
        if(!iService.isInternetConnected(this)){
            checkInternetAlert()
        } else {
            init()
            refreshItems()
        }
    }

    /**
     * Swaps between the refreshable list and the status panel, setting the panel text when it is
     * shown.
     */
    private fun show_status(is_show: Boolean,message: String = ""){
        if(is_show){
            swipeRefreshLayout.visibility = View.GONE
            show_status.visibility = View.VISIBLE
            text_status.text = message
        } else {
            swipeRefreshLayout.visibility = View.VISIBLE
            show_status.visibility = View.GONE
        }
    }

    private fun init(){
        show_status(false)
        retry.setOnClickListener { checkInternet() }
        // One-column grid, which is still a LinearLayoutManager, so findFirstVisibleItemPosition
        // is available to the scroll listener.
        lm = GridLayoutManager(this, 1)
        wa =  ServiceFormAdapter(this)
        
        recyclerview.addItemDecoration(GridSpacingItemDecoration(1, dpToPx(5), false))
        recyclerview.itemAnimator = FadeInAnimator()
        (recyclerview.itemAnimator as FadeInAnimator).addDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).removeDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).moveDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).changeDuration = 200
        recyclerview.layoutManager = lm
        recyclerview.adapter = wa

        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) {
                    visibleItemCount = lm.getChildCount()
                    totalItemCount = lm.getItemCount()
                    pastVisiblesItems = lm.findFirstVisibleItemPosition()
                    if (!isLoadMore) {
                        // Loads when the last item is on screen, e.g. 5 visible from position 6
                        // with 10 total: 5 + 6 = 11 ≥ 10, and 10 ≥ maxRows.
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                            if(totalItemCount >= maxRows) {
                                callGetSync()
                            }
                        }
                    }
                }
            }
        })

        swipeRefreshLayout.setOnRefreshListener { refreshItems() }
    }


    /**
     * Clears the adapter before loading page 0. onItemsLoadComplete stops the refresh spinner at
     * once, not when the reply arrives; toggleProcessing shows progress meanwhile.
     */
    private fun refreshItems(){
        generation++
        start = 0
        wa.clearDataArray()
        callGetSync()
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete(){
        swipeRefreshLayout?.isRefreshing = false
    }

    //    To show or hide ProgressBar
    private fun toggleProcessing(s : String){
        when(s){
            "show"-> progressBar?.visibility = View.VISIBLE

            else -> progressBar?.visibility = View.GONE
        }
    }

    /**
     * Captures generation before the background work so the UI callback can tell whether a refresh
     * happened in between.
     */
    private fun callGetSync(){
        isLoadMore = true
        toggleProcessing("show")
        val gen = generation
        doAsync {
            val result = runLongTask()
            Log.e("result",result)
            uiThread {
                if (gen != generation) return@uiThread
                // An empty reply string hides the progress bar and lets scrolling try again.
                if(result.isNotEmpty()) {
                    updateList(result)
                } else {
                    toggleProcessing("hide")
                    isLoadMore = false
                }
            }
        }
    }

    /**
     * Parses the reply into strings for the adapter. With maxRows 10, a 10-item page moves start
     * from 0 to 1 and re-enables loading; a 7-item page leaves both unchanged.
     */
    fun updateList(result:String){
        Log.e("updateList","updateList")
        toggleProcessing("hide")
        alist = JSArrayObject(result).getJSObject()

        wa.addDataArray(alist!!)

        if(alist?.size == maxRows){
            start++
            isLoadMore = false
        }

        // The no-data message appears only while still on page 0 with an empty adapter, so a first
        // page that comes back full never shows it.
        if(start == 0) {
            if (wa.itemCount == 0) {
                show_status(true, "ไม่พบข้อมูล")
            }
        }
    }

    /**
     * Runs on the doAsync worker thread. It builds the request body and returns the string from
     * HttpServiceCompetition for functionName.
     */
    fun runLongTask(): String {
        json = initSync()
        Log.e("json",json)
        Log.e("functionName",functionName)
        return HttpServiceCompetition(functionName,json).execute()
    }

    private fun initSync(): String{
        gsobj.start = start
        gsobj.rows = maxRows

        // Extra set by the launching screen. When it equals "admin_menu", no uid is set by this
        // call.
        val admin = intent.getStringExtra("admin_menu")


        // For a signed-out user no uid is set either, so only start and rows are set here.
        if(user.logInState){
            if(admin == "admin_menu" && admin != null) {
                Log.e("You Can Pass","okokok")
            } else {
                gsobj.uid = user.userId
            }
        }

        val strjson = gson.toJson(gsobj)
        return strjson
    }


    override fun onBackPressed() {
        // The drawer is locked closed, but if it is open, back closes it instead of leaving the
        // screen.
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        // Opened offline, init has not run yet; the retry button loads the list then.
        if (::wa.isInitialized) refreshItems()
    }

    /**
     * Converts dp to rounded pixels for the current density, e.g. 5 dp at density 2.0 gives 10 px.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }
    
}
