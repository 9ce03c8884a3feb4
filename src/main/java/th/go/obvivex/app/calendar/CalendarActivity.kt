/*
 * Shows a paged list of calendar entries fetched from a remote service, on a screen with a
 * navigation drawer whose header follows the login state. On creation it wires the drawer and
 * header, then checks connectivity. When online it builds the list and fetches the first page.
 * Each page request serializes start and rows into JSON and runs HttpService on a background
 * thread. The parsed rows are then appended to the adapter on the UI thread. isLoadMore stops
 * scroll-triggered fetches from overlapping, and loadGeneration lets a pull-to-refresh discard
 * responses that were started before it.
 */
package th.go.obvivex.app.calendar

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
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
import th.go.obvivex.app.library.adapter.CalendarAdapter
import th.go.obvivex.app.library.module.CustomNavigation
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.User
import th.go.obvivex.app.main.LoginActivity

/**
 * The activity is its own drawer listener, so choosing a drawer item lands in
 * onNavigationItemSelected.
 */
class CalendarActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    private lateinit var header: View
    private lateinit var user:User
    private val fn_name      = "calendarList"
    private var gsobj        = GsonObject()
    private var gson         = Gson()
    private var json         = ""
    /**
     * maxRows is sent as the page size and compared with each result's size to decide whether
     * another page may follow. start goes up by one per full page, so it counts pages, not rows.
     */
    private var maxRows      = 10
    private var start        = 0
    private var pastVisiblesItems = 0
    private var visibleItemCount = 0
    private var totalItemCount      = 0
    /**
     * Set at the start of every fetch and cleared only when a full page arrives, so after a short
     * or empty page scrolling never fetches again.
     */
    private var isLoadMore       = false //for processing flag
    /**
     * Each fetch records this value when it starts, and its result is ignored if a refresh has
     * bumped it since.
     */
    private var loadGeneration   = 0

    private val iService   = ConnectionServices()

    lateinit private var wa: CalendarAdapter
    lateinit private var lm : LinearLayoutManager
    /**
     * Holds the most recently parsed page.
     */
    private var alist : ArrayList<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calendar)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // Ties the toolbar's drawer icon to the drawer. syncState makes the icon match the
        // drawer's current open or closed state.
        val toggle = ActionBarDrawerToggle(this, findViewById<DrawerLayout>(R.id.drawer_layout), findViewById<Toolbar>(R.id.toolbar), R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        toggle.syncState()

        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)
        setupNavigationUser()
        checkInternetAlert()
    }

    /**
     * header must be assigned before the three calls below, which all read the lateinit header.
     * Clearing the tint list keeps the menu icons' own colours.
     */
    private fun setupNavigationUser() {
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)
        findViewById<NavigationView>(R.id.nav_view).itemIconTintList = null
        header = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        setLoginButton()
        setLogOut()
        checkLogin()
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
            builder.setPositiveButton("ยืนยัน") { dialog, which ->
                logout()
                Toast.makeText(applicationContext, "ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show()
            }
            builder.setNegativeButton("ยกเลิก") { dialog, which ->
                dialog.dismiss()
            }
            builder.show()
        }
    }

    /**
     * A new User is built on every call, so the header always reflects freshly stored login data.
     * logout relies on this to switch the header back.
     */
    private fun checkLogin(){
        user = User(this)
        when {
            user.logInState -> {
                header.findViewById<LinearLayout>(R.id.not_login).visibility = View.GONE
                header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.VISIBLE
                setLogInNav()
            }
            else -> {
                header.findViewById<LinearLayout>(R.id.not_login).visibility = View.VISIBLE
                header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.GONE
            }
        }
    }

    private fun setLogInNav() {
        Log.e("userAvatar",user.userAvatar)
        Glide.with(this)
             .load(user.userAvatar)
             .centerCrop()
             .diskCacheStrategy(DiskCacheStrategy.ALL)
             .into(header.findViewById<CircleImageView>(R.id.avatar))

        header.findViewById<TextView>(R.id.fullname).text = user.userFullname
    }

    /**
     * The Facebook session is ended only for the "fb" login type. Stored user data is cleared for
     * every type, then the header is redrawn.
     */
    fun logout() {
        if (user.logInType == "fb") LoginManager.getInstance().logOut()
        user.clearUserData()
        checkLogin()
    }

    private fun checkInternetAlert() {
        // When offline, the list is never set up and only the status panel with the message is
        // shown. The retry button wired here is what starts the list later.
        if(!iService.isInternetConnected(this)){
            val str = resources.getString(R.string.no_internet)
            show_status(true,str)
            findViewById<Button>(R.id.retry).setOnClickListener {
                checkInternet()
            }
        }else {
            init()
        }
    }

    /**
     * Handler for the retry button. If still offline, it goes back through checkInternetAlert,
     * which shows the message again and rewires the button.
     */
    private fun checkInternet() {
        if(!iService.isInternetConnected(this)){
            checkInternetAlert()
        }else {
            init()
        }
    }

    /**
     * Swaps between the list and the status panel. The text is only written when the panel is
     * being shown.
     */
    private fun show_status(is_show: Boolean,str: String = "") {
        if(is_show){
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.show_status).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_status).text = str
        }else{
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.show_status).visibility = View.GONE
        }
    }

    /**
     * Shows the list, creates a fresh layout manager and adapter, attaches the scroll and refresh
     * listeners, and requests the first page.
     */
    private fun init() {
        show_status(false)
        findViewById<Button>(R.id.retry).setOnClickListener {
            checkInternet()
        }
        lm          = LinearLayoutManager(this)
        wa          = CalendarAdapter(this)

        val recyclerview = findViewById<RecyclerView>(R.id.recyclerview)
        with(recyclerview)  {
            recyclerview.itemAnimator = FadeInAnimator()
            (recyclerview.itemAnimator as FadeInAnimator).addDuration       = 200
            (recyclerview.itemAnimator as FadeInAnimator).removeDuration    = 200
            (recyclerview.itemAnimator as FadeInAnimator).moveDuration      = 200
            (recyclerview.itemAnimator as FadeInAnimator).changeDuration    = 200
            layoutManager = lm
            adapter = wa

            addOnScrollListener( object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // Example: with 5 visible rows, the first visible at position 5, and 10
                    // loaded, 5+5 >= 10 and 10 >= maxRows, so the next page is fetched. A first
                    // page shorter than maxRows never triggers more.
                    if (dy > 0) //check for scroll down
                    {
                        visibleItemCount = lm.childCount
                        totalItemCount = lm.itemCount
                        pastVisiblesItems = lm.findFirstVisibleItemPosition()

                        if (!isLoadMore) {
                            if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                                if (totalItemCount >= maxRows) {
                                    callGetSync()
                                }
                            }
                        }
                    }
                }
            })
        }
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            refreshItems()
        }
        callGetSync()
    }

    /**
     * Any string other than "show" hides the bar.
     */
    private fun toggleProcessing(str:String) {
        if (str=="show") {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility= View.VISIBLE
        } else {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        }
    }

    /**
     * The generation is read before going async. A result arriving after a refresh is dropped
     * without touching the list, the spinner or isLoadMore. An empty result hides progress and
     * shows "no data" only if nothing is listed yet.
     */
    private fun callGetSync() {
        isLoadMore = true
        toggleProcessing("show")
        val gen = loadGeneration
        doAsync {
            val result = runLongTask()
            uiThread {
                if (gen != loadGeneration) return@uiThread
                if (result.isNotEmpty()){
                    updateList(result)
                } else {
                    toggleProcessing("hide")
                    if (wa.itemCount==0){
                        show_status(true,"ไม่พบข้อมูล")
                    }
                }
            }
        }
    }

    /**
     * Runs on the doAsync worker thread, and execute blocks until the response string is
     * available.
     */
    internal fun runLongTask() : String {
        json = initSync()
        return HttpService(fn_name,json).execute()
    }

    /**
     * Reuses the shared gsobj, overwriting its paging fields with the current start and maxRows
     * before serializing it.
     */
    private fun initSync() : String {
        gsobj.start = start
        gsobj.rows  = maxRows
        return gson.toJson(gsobj)
    }

    /**
     * Appends the page. Only a page of exactly maxRows rows advances start and re-enables scroll
     * loading: for 10 rows, start goes from 0 to 1, while 7 rows leaves start unchanged and
     * loading stopped. "No data" appears only while start is still 0 and the adapter is empty.
     */
    internal fun updateList(result: String) {
        Log.e("updateList",result)
        toggleProcessing("hide")
        alist = JSArrayObject(result).getJSObject()
        wa.addDataArray(alist!!)
        if(alist!=null && alist!!.size == maxRows) {
            start++
            isLoadMore = false
        }
        if (start==0) {
            if (wa.itemCount==0){
                show_status(true,"ไม่พบข้อมูล")
            }
        }
    }

    /**
     * The generation is bumped before clearing, so a fetch already in flight cannot append old
     * rows to the reset list. The swipe spinner is stopped at once, and the progress bar tracks
     * the new load instead.
     */
    private fun refreshItems() {
        loadGeneration++
        start   = 0
        wa.clearDataArray()
        callGetSync()
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
    }

    /**
     * An open drawer is closed first. Only when it is already closed does back leave the screen.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(Gravity.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * CustomNavigation handles the chosen item. For this class the name check passes, so this
     * activity finishes after navigating and the drawer is closed.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this,item.itemId)
        if (this.javaClass.simpleName!="MainActivity") finish()
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Converts dp to pixels with the display density and rounds: 8 dp at density 2.0 gives 16.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }

    /**
     * The public method with a single View parameter has the shape android:onClick needs. It hands
     * the clicked view's id to CustomNavigationBottom.
     */
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this,v.id)
    }
}
