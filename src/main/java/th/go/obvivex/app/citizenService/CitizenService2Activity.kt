/*
 * Shows a three-column grid of items fetched from the "iconCitizenList" service and, above it, a
 * highlight slider fetched from "iconCitizenHiList" that advances on its own. The navigation
 * drawer is locked closed. onCreate checks the connection: when offline, only a status message
 * replaces the swipe-refresh area; otherwise init wires the RecyclerView, ViewPager and refresh
 * listener, then starts one AsyncTask per list. Each task parses its JSON reply on the main thread
 * and hands the strings to its adapter. The slide task also restarts a Timer whose ticks post the
 * update Runnable through the Handler; onDestroy stops both.
 */
package th.go.obvivex.app.citizenService

import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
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
import th.go.obvivex.app.library.adapter.CitizenHiList
import th.go.obvivex.app.library.animation.DepthPageTransformer
import th.go.obvivex.app.library.helper.ViewPagerCustomDuration2
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.module.GridSpacingItemDecoration
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.User

class CitizenService2Activity : AppCompatActivity() {

    private var sl: CateList? = null
    private var sl2: CitizenHiList? = null
    private lateinit var user: User
    private var lm: LinearLayoutManager? = null
    private lateinit var header: View
    private var alist: ArrayList<String>? = null
    private var alist2: ArrayList<String>? = null
    private var show_content: LinearLayout? = null
    private var top_hilight: LinearLayout? = null
    /**
     * Log tag used for the fetch and parse messages of both lists.
     */
    protected var LOG = "CitizenGuideActivity"
    protected var fn_name = "iconCitizenList"
    protected var fn_name_hilight = "iconCitizenHiList"
    private val iService = ConnectionServices()
    /**
     * Layout ids looked up by init and show_status: the grid's RecyclerView and the
     * SwipeRefreshLayout that wraps it.
     */
    protected var mView = R.id.listView
    protected var mRefresh = R.id.mSwipeRefreshLayout
    private var rv: RecyclerView? = null
    private var tabDots: TabLayout? = null
    private var progressing: ProgressBar? = null
    private var not_found: LinearLayout? = null
    private var mSwipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * Index of the next slide the auto-advance will show; written by the page listener and by the
     * update Runnable.
     */
    private var currentPage: Int = 0
    /**
     * Replaced with a new Timer in SlideView, since a cancelled Timer cannot schedule tasks again.
     */
    private var timer = Timer()
    /**
     * Created with the activity on the main thread, so posted Runnables run there; Timer ticks
     * arrive on the Timer's own thread.
     */
    private val handler = Handler()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_citizen_service2)


        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        header = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)

        user = User(this)
        checkInternetAlert()

    }

    /**
     * Passes this activity and the tapped view's id to CustomNavigationBottom.
     */
    fun customClickBottom(v: View) {
        val context = this
        CustomNavigationBottom(context, v.id)
    }

    private fun checkLogin() {

        // Rebuilt so the login state and profile fields are read again, e.g. after logout clears
        // them.
        user = User(this@CitizenService2Activity)

        // Shows exactly one of the two header sections: the logged-in block with avatar and name,
        // or the not-logged-in block.
        if (user.logInState) {
            val mRegBtn = header.findViewById<LinearLayout>(R.id.not_login)
            mRegBtn.visibility = View.GONE
            val mLoginBtn = header.findViewById<LinearLayout>(R.id.loged_in)
            mLoginBtn.visibility = View.VISIBLE

            //set data
            setLogInNav()
        } else {
            val mRegBtn = header.findViewById<LinearLayout>(R.id.not_login)
            mRegBtn.visibility = View.VISIBLE
            val mLoginBtn = header.findViewById<LinearLayout>(R.id.loged_in)
            mLoginBtn.visibility = View.GONE
        }
    }

    private fun setLogInNav() {
        Log.e("userAvatar", user.userAvatar)
        //set user avatar
        Glide.with(this).load(user.userAvatar).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(header.findViewById(R.id.avatar) as CircleImageView)

        //set name
        val u_name = header.findViewById<TextView>(R.id.fullname)
        u_name.text = user.userFullname

    }

    /**
     * Signs out of Facebook only for "fb" logins, then wipes the stored user and refreshes the
     * drawer header to its logged-out state.
     */
    fun logout() {

        /*log-out facebook*/
        if (user.logInType == "fb") {
            LoginManager.getInstance().logOut()
        }

        /*clear stored user data*/
        user.clearUserData()

        checkLogin()

    }

    private fun checkInternetAlert() {

        // check connection
        if (iService != null && !iService.isInternetConnected(this)) {
            val msg = getResources().getString(R.string.no_internet)

            show_status(true, msg)
        } else {
            init()
        }
    }

    private fun checkInternet() {
        // check connection
        if (iService != null && !iService.isInternetConnected(this)) {
            checkInternetAlert()
        } else {
            init()
        }
    }

    /**
     * true hides the list area and shows str in the status panel; false reverses the two views and
     * leaves the text as it was.
     */
    private fun show_status(is_show: Boolean, str: String="") {

        val showTable = findViewById<View>(mRefresh) as SwipeRefreshLayout

        if (is_show) {
            showTable.setVisibility(View.GONE)
            findViewById<LinearLayout>(R.id.show_status).setVisibility(View.VISIBLE)

            findViewById<TextView>(R.id.text_status).text = str
        } else {
            showTable.setVisibility(View.VISIBLE)
            findViewById<LinearLayout>(R.id.show_status).setVisibility(View.GONE)
        }
    }

    //================================================

    private fun init() {

        progressing = findViewById(R.id.progress)
        not_found = findViewById(R.id.not_found)
        show_content = findViewById(R.id.show_content)
        top_hilight = findViewById(R.id.top_hilight)

        val ctx = this

        // Three columns; the spacing decoration below is given the same span count and a 1 dp gap.
        lm = GridLayoutManager(ctx, 3)

        rv = findViewById<View>(mView) as RecyclerView

        rv!!.addItemDecoration(GridSpacingItemDecoration(3, dpToPx(1), false))
        rv!!.itemAnimator = FadeInAnimator()
        rv!!.itemAnimator!!.addDuration = 300
        rv!!.itemAnimator!!.removeDuration = 100
        rv!!.itemAnimator!!.moveDuration = 300
        rv!!.itemAnimator!!.changeDuration = 300

        rv!!.layoutManager = lm
        rv!!.setHasFixedSize(true)

        // SwipeRefreshLayout
        mSwipeRefreshLayout = findViewById<View>(mRefresh) as SwipeRefreshLayout
        // A pull-down calls refreshItems, which refetches both lists.
        mSwipeRefreshLayout!!.setOnRefreshListener { refreshItems() }

        this.sl = CateList(ctx)

        rv!!.adapter = sl

        val viewPager = findViewById<ViewPagerCustomDuration2>(R.id.pager_hilight)
        viewPager.setPageTransformer(true, DepthPageTransformer())
        // slower animation
        viewPager.setScrollDurationFactor(3.0)
        // With autoRefresh true, the tab dots are rebuilt when the pager's adapter is set or its
        // data changes, so attaching them before the adapter is set still works.
        findViewById<TabLayout>(R.id.tabDots).setupWithViewPager(viewPager, true)

        //========================== call api slider ========================================
        this.sl2 = CitizenHiList(this)
        val viewHiPager = findViewById<ViewPagerCustomDuration2>(R.id.pager_hilight)
        viewHiPager.setAdapter(sl2)

        findViewById<ViewPagerCustomDuration2>(R.id.pager_hilight).setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                // Stores the page after the one selected, so the next tick continues from wherever
                // a swipe left the slider.
                currentPage = position + 1
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })

        //ทำสไลด์ด้านบน
        callSyncGetSlide()

        callSyncGet()

    }

    /**
     * The swipe indicator is cleared as soon as the fetches start; while they run, loading is
     * shown by the progress bar that reSendJson turns on.
     */
    internal fun refreshItems() {
        // Load items
        reSendJson()

        // Load complete
        onItemsLoadComplete()
    }

    internal fun onItemsLoadComplete() {
        // Stop refresh animation
        mSwipeRefreshLayout!!.isRefreshing = false
    }

    /**
     * Both adapters are cleared before refetching, because the fetch callbacks append to them
     * rather than replace.
     */
    private fun reSendJson() {
        toggleProcessing("show")

        sl2!!.clearDataArray()
        callSyncGetSlide()

        sl!!.clearDataArray()
        callSyncGet()
    }

    //ทำเมนูด้านล่าง
    private fun callSyncGet() {

        object : AsyncTask<Void, Void, String>()
        {
            override fun onPreExecute() {
                super.onPreExecute()

                // The grid is hidden while its fetch runs; onPostExecute shows either the grid or
                // the not-found view.
                toggleProcessing("show")

                show_content!!.visibility = View.GONE
            }

            override fun doInBackground(vararg voids: Void): String
            {
                val mService = HttpService(fn_name, "")
                // Runs off the main thread and returns the raw reply string that onPostExecute
                // inspects.
                return mService.execute()
            }

            override fun onPostExecute(message: String)
            {

                super.onPostExecute(message)
                Log.d(LOG,message)
                // An empty reply and an empty JSON array are both treated as having no data.
                if (message.length != 0 && message != "[]")
                {
                    try {
                        toggleProcessing("hide")
                        not_found!!.visibility = View.GONE
                        // The content is shown before parsing, so a parse failure on a non-empty
                        // adapter leaves the earlier items visible.
                        show_content!!.visibility = View.VISIBLE

                        val `object` = JSArrayObject(message)
                        alist = `object`.getJSObject()
                        updateList(alist)
                    } catch (e: JSONException) {
                        Log.e(LOG, e.toString())

                        toggleProcessing("hide")

                        // The not-found view replaces the grid only when the adapter holds no
                        // items.
                        if (sl!!.itemCount == 0)
                        {
                            // nothing to show
                            show_content!!.visibility = View.GONE
                            not_found!!.visibility = View.VISIBLE
                        }
                    }

                }
                else
                {
                    Log.d(LOG,message)
                    toggleProcessing("hide")

                    // nothing to show
                    show_content!!.visibility = View.GONE
                    not_found!!.visibility = View.VISIBLE
                    Log.d(LOG, "no data")

                }
            }
        }.execute()

    }

    private fun updateList(arr: ArrayList<String>?)
    {
        sl!!.addDataArray(arr)
    }

    private fun callSyncGetSlide() {

        object : AsyncTask<Void, Void, String>()
        {
            override fun onPreExecute() {
                super.onPreExecute()
                // The highlight strip stays hidden until a non-empty reply parses.
                top_hilight!!.visibility = View.GONE
            }

            override fun doInBackground(vararg voids: Void): String
            {
                val mService = HttpService(fn_name_hilight, "")
                return mService.execute()
            }

            override fun onPostExecute(message: String)
            {
                super.onPostExecute(message)
                Log.e("callSyncGetSlide", message)
                if (message.length != 0 && message != "[]") {

                    try {
                        top_hilight!!.visibility = View.VISIBLE

                        val `object` = JSArrayObject(message)
                        alist2 = `object`.getJSObject()

                        // Only called after alist2 has been filled from a parsed reply.
                        SlideView()

                    } catch (e: JSONException) {
                        top_hilight!!.visibility = View.GONE
                        Log.e(LOG, e.toString())
                    }

                }
                else
                {
                    Log.d(LOG,message)
                    top_hilight!!.visibility = View.GONE
                } }
        } .execute()

    }

    private fun SlideView()
    {
        // Appends the parsed slides; reSendJson clears the adapter first on refresh, so slides are
        // not duplicated.
        sl2!!.addDataArray(alist2)

        // Cancels the old schedule before starting a new one, so a refresh does not leave two
        // timers advancing the slider.
        timer.cancel()
        timer = Timer()

        startSlide()

    }

    private fun startSlide()
    {
        // Auto start of viewpager
        timer.schedule(object : TimerTask() {
            override fun run() {
                handler.post(update)
            }
        }, 3000, 8000)
    }

    internal val update: Runnable = Runnable {
        // Wraps to the first slide once the index reaches the slide count. Example with 3 slides:
        // after page 2 is selected, currentPage is 3, so this tick resets it to 0, shows slide 0
        // and leaves 1 for the next tick.
        if (currentPage >= sl2!!.getCount())
        {
            currentPage = 0
        }
        findViewById<ViewPagerCustomDuration2>(R.id.pager_hilight).setCurrentItem(currentPage++, true)
    }

    /**
     * Any value other than "show" hides the progress bar.
     */
    private fun toggleProcessing(s: String) {
        if (s == "show") {
            progressing!!.visibility = View.VISIBLE
        } else {
            progressing!!.visibility = View.GONE
        }
    }


    override fun onBackPressed()
    {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        // An open drawer is closed first; Back leaves the activity only when the drawer is already
        // shut.
        if (drawer.isDrawerOpen(Gravity.START))
        {
            drawer.closeDrawer(Gravity.START)
        }
        else
        {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // Stops future ticks and drops any update already posted, so nothing touches the pager
        // after the activity is gone.
        timer.cancel()
        handler.removeCallbacks(update)
        super.onDestroy()
    }

    /**
     * Converts dp to whole pixels using the screen density, e.g. 1 dp at density 2.0 gives 2 px.
     */
    private fun dpToPx(dp: Int): Int {
        val r = this.resources
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }


}
