/*
 * Shows a three-column grid of categories under a highlight slider that advances on its own,
 * filling both from two HTTP requests run in AsyncTasks. onCreate locks the drawer, keeps the
 * navigation header and checks connectivity, then either shows a status message or calls init,
 * which wires the views and adapters and starts both requests. Each response is treated as empty
 * when blank or "[]"; otherwise it is parsed by JSArrayObject and appended to its adapter. A
 * non-empty slide response restarts a Timer that posts the update Runnable through the Handler,
 * and a pull-to-refresh clears both adapters and fetches again.
 */
package th.go.obvivex.app.citizenService

import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout

import de.hdodenhof.circleimageview.CircleImageView

import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import org.json.JSONException

import th.go.obvivex.app.R
import th.go.obvivex.app.library.adapter.CateList
import th.go.obvivex.app.library.adapter.HilightSlideList
import th.go.obvivex.app.library.animation.DepthPageTransformer
import th.go.obvivex.app.library.helper.ViewPagerCustomDuration2
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.module.GridSpacingItemDecoration
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.User

class CitizenServiceActivity : AppCompatActivity(){

    /**
     * Assigned a GridLayoutManager in init, which is a subclass of LinearLayoutManager, so the
     * declared type still fits.
     */
    private var layoutManager: LinearLayoutManager? = null
    private var mSwipeRefreshLayout: SwipeRefreshLayout? = null
    private var recyclerView: RecyclerView? = null
    private var not_found: LinearLayout? = null
    private var progressing: ProgressBar? = null
    private var show_content: LinearLayout? = null
    private var top_hilight: LinearLayout? = null

    private var tabDots: TabLayout? = null
    /**
     * Index of the next slide the timer will show: onPageSelected sets it to position + 1, and
     * update uses it before incrementing.
     */
    private var currentPage: Int = 0
    private var categoryList: CateList? = null
    private var highlightSlideList: HilightSlideList? = null
    /**
     * Last parsed category response, handed to the grid adapter by updateList.
     */
    private var alist: ArrayList<String>? = null
    /**
     * Last parsed slide response, handed to the slide adapter by SlideView.
     */
    private var alist2: ArrayList<String>? = null
    protected var LOG = "CitizenGuideActivity"
    /**
     * Service path passed to HttpService for the category grid; fn_name_hilight below is the one
     * for the slider.
     */
    protected var fn_name = "categoryListService/?cmd=citizen_guide"
    protected var fn_name_hilight = "citizenGuideSlide"
    private val iService = ConnectionServices()
    protected var mView = R.id.recyclerView
    protected var mRefresh = R.id.swipe_refresh_layout
    /**
     * A var because a cancelled java.util.Timer cannot schedule again, so SlideView replaces it
     * after each cancel.
     */
    private var timer = Timer()
    private val handler = Handler()
    private lateinit var user: User
    /**
     * Navigation header, assigned in onCreate; checkLogin and setLogInNav look up their views
     * inside it.
     */
    private lateinit var header: View

    /**
     * Locking the drawer closed stops it opening by swipe, and header must be set here before any
     * login UI code reads it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_citizen_service)
        val drawer = findViewById(R.id.drawer_layout) as DrawerLayout
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        header = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        user = User(this)
        checkInternetAlert()
    }

    /**
     * The timer is cancelled first so no new posts arrive, then any queued update is removed so it
     * cannot move the pager after destruction.
     */
    override fun onDestroy() {
        timer.cancel()
        handler.removeCallbacks(update)
        super.onDestroy()
    }

    /**
     * Takes a View so it can serve as a click handler; only the clicked view's id and this
     * activity go to CustomNavigationBottom.
     */
    fun customClickBottom(v: View){
        CustomNavigationBottom(this, v.id)
    }

    private fun checkLogin() {
        // Re-created so the check reads the stored state again, for example after logout has
        // cleared it.
        user = User(this)
        if (user.logInState) {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.GONE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.VISIBLE
            setLogInNav()
        }else{
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.VISIBLE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.GONE
        }
    }

    private fun setLogInNav() {
        Log.e("userAvatar",user.userAvatar)
        // Loads the avatar URL into the header's circle image, cropped to fill it, with Glide
        // caching on disk.
        Glide.with(this as FragmentActivity).load(user.userAvatar)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(header.findViewById<CircleImageView>(R.id.avatar))
        header.findViewById<TextView>(R.id.fullname).text = user.userFullname
    }

    fun logout() {
        // The Facebook SDK session is ended only for a "fb" login; stored user data is cleared for
        // every login type before the header is refreshed.
        if(user.logInType == "fb"){
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        checkLogin()
    }


    /** detect internet connection **/
    private fun checkInternetAlert() {
        // When offline, only the no_internet status is shown and init is not called, so the grid
        // and slider are never set up.
        if (iService != null && !iService.isInternetConnected(this)){
            val string = resources.getString(R.string.no_internet)
            show_status(true, string)
        }else{
            init()
        }
    }

    /** detect internet connection **/
    private fun checkInternet() {
        // When offline, this hands over to checkInternetAlert, which checks connectivity again
        // before showing the status.
        if (iService != null && !iService.isInternetConnected(this)){
            checkInternetAlert()
        }else{
            init()
        }
    }

    /**
     * Swaps between the swipe-refresh container and the status panel; text is applied only when
     * the panel is shown, so hiding ignores it.
     */
    private fun show_status(is_show: Boolean, text: String = "") {
        val refresh = findViewById(mRefresh) as SwipeRefreshLayout
        if(is_show){
            refresh.visibility = View.GONE
            (findViewById(R.id.show_status) as LinearLayout).visibility = View.VISIBLE
            (findViewById(R.id.text_status) as TextView).text = text
        }else{
            refresh.visibility = View.VISIBLE
            (findViewById(R.id.show_status) as LinearLayout).visibility = View.GONE
        }
    }

    /**
     * Expected to run once per activity: each call adds another spacing decoration and installs
     * new adapters.
     */
    private fun init() {
        progressing = findViewById(R.id.progressing) as ProgressBar
        not_found = findViewById(R.id.not_found) as LinearLayout
        show_content = findViewById(R.id.show_content) as LinearLayout
        top_hilight = findViewById(R.id.top_hilight) as LinearLayout

        layoutManager = GridLayoutManager(this,3)

        recyclerView = findViewById(mView) as RecyclerView

        val spanCount = 3 // 3 columns
        // Converted with screen density, so on a 2.0 density screen the gap is 16 px.
        val spacing = dpToPx(8) // 8dp
        val includeEdge = false
        recyclerView!!.addItemDecoration(GridSpacingItemDecoration(spanCount, spacing, includeEdge))

        // The durations below are in milliseconds: items fade in over 300, out over 100.
        recyclerView!!.itemAnimator = FadeInAnimator()
        recyclerView!!.itemAnimator!!.addDuration = 300
        recyclerView!!.itemAnimator!!.removeDuration = 100
        recyclerView!!.itemAnimator!!.moveDuration = 300
        recyclerView!!.itemAnimator!!.changeDuration = 300

        recyclerView!!.layoutManager = layoutManager
        // Tells the RecyclerView that adapter changes do not alter its own size, so it skips
        // relayout for them.
        recyclerView!!.setHasFixedSize(true)

        mSwipeRefreshLayout = findViewById(mRefresh) as SwipeRefreshLayout
        mSwipeRefreshLayout!!.setOnRefreshListener(
                object: SwipeRefreshLayout.OnRefreshListener {
                    override fun onRefresh() {
                        refreshItems()
                    }
                }
        )

        categoryList = CateList(this)
        recyclerView!!.adapter = categoryList

        //====== highlight =======//
        val mSlide = findViewById(R.id.pager_hilight) as ViewPagerCustomDuration2
        // The true argument draws pages in reverse order while DepthPageTransformer animates them.
        mSlide.setPageTransformer(true, DepthPageTransformer())
        mSlide.setScrollDurationFactor(3.0)

        tabDots = findViewById(R.id.tabDots) as TabLayout
        // The second argument keeps the dots in step when the adapter's page count changes.
        tabDots!!.setupWithViewPager(mSlide, true)

        highlightSlideList = HilightSlideList(this)
        // The same pager as mSlide, found again by id.
        val viewPager = findViewById(R.id.pager_hilight) as ViewPagerCustomDuration2
        viewPager.adapter = highlightSlideList

        (findViewById(R.id.pager_hilight) as ViewPagerCustomDuration2).setOnPageChangeListener(
                object : ViewPager.OnPageChangeListener {
                    override fun onPageScrollStateChanged(state: Int) {
                    }

                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                    }

                    override fun onPageSelected(position: Int) {
                        // Stores the page after the one selected, so after a swipe the timer
                        // continues from the next page instead of jumping back.
                        currentPage = position + 1
                    }
                }
        )

        // execute() uses AsyncTask's default serial executor, so the category request starts only
        // after the slide request finishes.
        callSyncGetSlide()

        /**call function sync and execute json data **/
        callSyncGet()
    }

    /** refresh page **/
    internal fun refreshItems() {
        // reSendJson only starts the requests and returns, so the swipe spinner stops at once
        // while the progress bar tracks the loading.
        reSendJson()
        onItemsLoadComplete()
    }

    /** stop refreshing **/
    internal fun onItemsLoadComplete() {
        mSwipeRefreshLayout!!.isRefreshing = false
    }

    /** restart data **/
    private fun reSendJson() {
        /** show processing **/
        toggleProcessing("show")

        // Both adapters append on each response, so they are cleared first; without this a refresh
        // would duplicate every item.
        highlightSlideList!!.clearDataArray()
        callSyncGetSlide()

        categoryList!!.clearDataArray()
        callSyncGet()
    }


    /** get data from server **/
    private fun callSyncGet() {
        object : AsyncTask<Void, Void, String>() {

            override fun onPreExecute() {
                super.onPreExecute()

                /** show processing **/
                toggleProcessing("show")
                // Content stays hidden while loading; onPostExecute decides between content and
                // the not-found view.
                show_content!!.visibility = View.GONE
            }

            override fun doInBackground(vararg voids: Void): String? {
                // Runs on the background thread; the empty second argument is passed unchanged.
                val sender = HttpService(fn_name,"")
                return sender.execute()
            }

            override fun onPostExecute(message: String) {
                super.onPostExecute(message)
                Log.d(LOG, message)

                /** Check if message response is empty **/
                if(message.length == 0 || message == "[]"){
                    Log.d(LOG, message)

                    /** hide processing **/
                    toggleProcessing("hide")

                    /** show no data view **/
                    show_content!!.visibility = View.GONE
                    not_found!!.visibility = View.VISIBLE

                    Log.d(LOG, "no data")
                }
                else{
                    try {
                        /** hide processing **/
                        toggleProcessing("hide")
                        not_found!!.visibility = View.GONE
                        show_content!!.visibility = View.VISIBLE

                        // Throws JSONException when the body is not a valid array, which lands in
                        // the catch below.
                        val array = JSArrayObject(message)
                        alist = array.getJSObject()
                        updateList(alist)

                    }catch (e: JSONException) {
                        Log.e(LOG, e.toString())

                        /** hide processing **/
                        toggleProcessing("hide")

                        /** show no data view **/
                        if(categoryList!!.itemCount == 0){
                            show_content!!.visibility = View.GONE
                            not_found!!.visibility = View.VISIBLE
                        }
                    }
                }
            }
        }.execute()
    }

    /** update data list **/
    private fun updateList(array: ArrayList<String>?) {
        // Appends rather than replaces, which is why reSendJson clears the adapter first.
        categoryList!!.addDataArray(array)
    }


    /** get data from server **/
    private fun callSyncGetSlide() {
        object : AsyncTask<Void, Void, String>() {

            override fun onPreExecute() {
                super.onPreExecute()

                // The highlight area stays hidden until a usable slide response arrives.
                top_hilight!!.visibility = View.GONE
            }

            override fun doInBackground(vararg voids: Void): String? {
                val sender = HttpService(fn_name_hilight,"")
                return sender.execute()
            }

            override fun onPostExecute(message: String) {
                super.onPostExecute(message)
                Log.e("callSyncGetSlide", message)

                /** Check if message response is empty **/
                if(message.length == 0 || message == "[]"){
                    top_hilight!!.visibility = View.GONE
                    Log.d(LOG, message)
                }
                else{
                    try {
                        // Shown before parsing; the catch hides it again if the body is not a
                        // valid array.
                        top_hilight!!.visibility = View.VISIBLE
                        val array = JSArrayObject(message)
                        alist2 = array.getJSObject()
                        SlideView()
                    }catch (e: JSONException) {
                        top_hilight!!.visibility = View.GONE
                        Log.e(LOG, e.toString())
                    }
                }
            }
        }.execute()
    }

    private fun SlideView() {
        highlightSlideList!!.addDataArray(alist2)

        // Cancelling the old timer keeps a refresh from leaving two timers advancing the pager at
        // once.
        timer.cancel()
        timer = Timer()
        startSlide()
    }

    private fun startSlide() {
        // First tick after 3000 ms, then one every 8000 ms; TimerTask runs on the timer's own
        // thread, so the page change is posted through the handler instead of touching views
        // directly.
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                handler.post(update)

            }
        }, 3000, 8000) // delay, period
    }

    internal fun getUpdate(): Runnable {
        return update
    }

    /**
     * Held in a field so the timer and onDestroy's removeCallbacks refer to the same Runnable
     * instance, which removal needs to match.
     */
    private val update = object : Runnable {
        override fun run() {
            // The slide index wraps once it reaches or passes the page count (a swipe and the
            // increment below can both move it past the last page), so with 3 pages the timer
            // shows 0, 1, 2 and then starts again at 0. The page is set before currentPage is
            // incremented.
            if (currentPage >= highlightSlideList!!.count) {
                currentPage = 0
            }
            (findViewById(R.id.pager_hilight) as ViewPagerCustomDuration2).setCurrentItem(currentPage++ , true)
        }
    }

    /** toggle show/hide processing bar **/
    private fun toggleProcessing(state: String) {
        // Any value other than "show" hides the bar, including a mistyped one.
        if(state == "show"){
            progressing!!.visibility = View.VISIBLE
        }else{
            progressing!!.visibility = View.GONE
        }
    }

    /** Override handle event when click back button **/
    override fun onBackPressed() {
        val drawer = findViewById(R.id.drawer_layout) as DrawerLayout
        // Back closes an open drawer first; only when it is closed does the activity handle back
        // as usual.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }


    private fun dpToPx(dp: Int): Int {
        val r = resources
        // applyDimension multiplies dp by the screen density, then the result is rounded: 8 dp at
        // density 2.625 gives 21 px.
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(),
                r.displayMetrics
        ))
    }
}
