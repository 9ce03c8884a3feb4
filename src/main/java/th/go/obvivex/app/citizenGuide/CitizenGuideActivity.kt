/*
 * Shows a paged, category-filtered list of citizen guide entries, with a navigation drawer whose
 * header reflects the stored login state. onCreate reads an optional category id, sets up the
 * drawer header, then checks connectivity before init builds the RecyclerView. init loads
 * categories first; when categories exist, the spinner's selection callback starts the list load,
 * otherwise callGetSync is called directly. Paging state (start, isLoadMore, requestId) is shared
 * by the scroll listener, the category spinner, swipe-to-refresh and the background fetches, and
 * every fetch result is applied on the UI thread.
 */
package th.go.obvivex.app.citizenGuide

import android.annotation.TargetApi
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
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
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import de.hdodenhof.circleimageview.CircleImageView

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.CitizenGuideAdapter
import th.go.obvivex.app.library.module.CustomNavigation
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.module.GridSpacingItemDecoration
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.User
import th.go.obvivex.app.main.LoginActivity

class CitizenGuideActivity : AppCompatActivity(),NavigationView.OnNavigationItemSelectedListener {

    /**
     * Endpoint name passed to HttpService for the list request, whose body is the JSON built by
     * initSync.
     */
    private val functionName = "citizenGuideList"
    /**
     * Endpoint for the category list; it is sent with an empty body.
     */
    private val functionNameCate = "categoryList/?cmd=citizen_guide"
    private lateinit var wa:CitizenGuideAdapter
    private lateinit var lm: LinearLayoutManager
    private val gsobj = GsonObject()
    private val gson = Gson()
    private var json = ""
    private var start = 0
    /**
     * Page size: sent as rows, and compared with the returned count to decide whether another page
     * may exist.
     */
    private var maxRows = 15
    private var alist : ArrayList<String>? = null
    /**
     * While true, the scroll listener will not request another page; it is set before each fetch
     * and cleared only after a full page or an empty response.
     */
    private var isLoadMore = false
    /**
     * Incremented for each list request so that late responses from superseded requests can be
     * recognised and dropped.
     */
    private var requestId = 0
    private val iService = ConnectionServices()
    private lateinit var user : User
    private lateinit var header : View
    private var visibleItemCount = 0
    private var totalItemCount = 0
    private var pastVisiblesItems = 0
    private var alistCate = ArrayList<String>()
    private var catelist = ArrayList<String>()
    private var cateid = ArrayList<String>()
    /**
     * Category id sent with list requests; an empty string pairs with the first spinner entry,
     * which has an empty id.
     */
    private var cid_choose = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_citizen_guide)

        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        // The drawer cannot be opened by swiping; onBackPressed and onNavigationItemSelected still
        // close it if it is open.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        if(intent.hasExtra("cid")){
            val b: Bundle = intent.extras!!
            // A cid extra preselects that category once the spinner is filled in updateCate.
            cid_choose = b.getString("cid")!!
        }

        setupNavigationUser()
        checkInternetAlert()
    }

    private fun setupNavigationUser(){
        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener(this)
        // Clearing the tint list lets menu icons keep their own colours instead of the default
        // tint.
        navigationView.itemIconTintList = null
        header = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        setLoginButton()
        setLogOut()
        // Runs last because it reads the header view assigned above.
        checkLogin()
    }

    private fun setLoginButton() {
        header.findViewById<Button>(R.id.login).setOnClickListener {
            val intent=Intent(this, LoginActivity::class.java)
            startActivity(intent)
        }
    }

    private fun setLogOut(){
        header.findViewById<TextView>(R.id.logout).setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setMessage("ยืนยันการออกจากระบบ?")
            builder.setPositiveButton("ยืนยัน") { dialog, which ->
                logout()
                Toast.makeText(applicationContext,"ออกจากระบบแล้ว",Toast.LENGTH_SHORT).show()
            }
            builder.setNegativeButton("ยกเลิก") { dialog, which -> dialog.dismiss() }
            builder.show()
        }
    }

    private fun checkLogin() {
        // A fresh User is read each time, so calling this again after logout picks up the cleared
        // data.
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
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(header.findViewById<CircleImageView>(R.id.avatar))
        header.findViewById<TextView>(R.id.fullname).text = user.userFullname

    }

    fun logout(){
        // Facebook logins also need the Facebook SDK session cleared; other login types only clear
        // local user data.
        if(user.logInType == "fb") {
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        // Re-running checkLogin switches the header back to the logged-out section.
        checkLogin()
    }

    private fun checkInternetAlert(){
        if (iService != null && !iService.isInternetConnected(this)) {
            val msg = resources.getString(R.string.no_internet)
            // The retry button re-runs the connectivity check, looping back here while still
            // offline.
            findViewById<Button>(R.id.retry).setOnClickListener {
                checkInternet()
            }
            show_status(true,msg)
        } else {
            init()
        }
    }

    private fun checkInternet(){
        // Same test as checkInternetAlert, used by retry so that a restored connection proceeds to
        // init.
        if (iService != null && !iService.isInternetConnected(this)) {
            checkInternetAlert()
        } else {
            init()
        }
    }

    private fun show_status(is_show: Boolean,TypeMassage:String = "") {
        if (is_show) {
            findViewById<RecyclerView>(R.id.recyclerview).visibility = View.GONE
            findViewById<LinearLayout>(R.id.show_status).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_status).text = TypeMassage
        } else {
            findViewById<RecyclerView>(R.id.recyclerview).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.show_status).visibility = View.GONE
        }

        // Retry is shown only for the no-internet message; the no-data message hides it.
        if(TypeMassage == resources.getString(R.string.no_internet)){
            findViewById<Button>(R.id.retry).visibility = View.VISIBLE
        }else{
            findViewById<Button>(R.id.retry).visibility = View.GONE
        }
    }

    private fun init() {
        this.show_status(false)
        // Replaces the offline retry listener, so later retries run checkInternet.
        findViewById<Button>(R.id.retry).setOnClickListener {
            checkInternet()
        }
        // A one-column grid behaves as a vertical list; it is held as LinearLayoutManager, which
        // GridLayoutManager extends, for findFirstVisibleItemPosition.
        lm = GridLayoutManager(this@CitizenGuideActivity, 1)
        wa = CitizenGuideAdapter(this)
        // One column of 5dp spacing, converted to pixels for the current screen density.
        findViewById<RecyclerView>(R.id.recyclerview).addItemDecoration(GridSpacingItemDecoration(1, dpToPx(5), false))
        findViewById<RecyclerView>(R.id.recyclerview).itemAnimator = FadeInAnimator()
        (findViewById<RecyclerView>(R.id.recyclerview).itemAnimator as FadeInAnimator).addDuration = 200
        (findViewById<RecyclerView>(R.id.recyclerview).itemAnimator as FadeInAnimator).removeDuration = 200
        (findViewById<RecyclerView>(R.id.recyclerview).itemAnimator as FadeInAnimator).moveDuration = 200
        (findViewById<RecyclerView>(R.id.recyclerview).itemAnimator as FadeInAnimator).changeDuration = 200
        findViewById<RecyclerView>(R.id.recyclerview).layoutManager = lm
        findViewById<RecyclerView>(R.id.recyclerview).adapter = wa
        findViewById<RecyclerView>(R.id.recyclerview).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolling can trigger paging.
                if (dy > 0) {
                    visibleItemCount = lm.childCount
                    totalItemCount = lm.itemCount
                    pastVisiblesItems = lm.findFirstVisibleItemPosition()

                    if (!isLoadMore) {
                        // True once the last item is on screen: with 15 items, 5 visible and the
                        // first visible at position 10, 5 + 10 >= 15 requests the next page.
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                            // Fewer items than one page means the first response was short, so
                            // nothing more is requested.
                            if(totalItemCount < maxRows){
                                return
                            }
                            callGetSync()
                        }
                    }
                }
            }
        })
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener { refreshItems() }

        callGetSyncCate()
    }

    private fun callGetSyncCate() {
        // Blocks scroll paging while categories load; the following list fetch resets it.
        isLoadMore = true
        toggleProcessing("show")
        doAsync {
            val backgroundCallResult = runLongTaskCate()
            uiThread {
                // An empty response loads the list without categories.
                if (backgroundCallResult.length > 0) updateCate(backgroundCallResult)
                else callGetSync()
            }
        }
    }

    internal fun runLongTaskCate(): String {
        // Returns the raw response text; callGetSyncCate treats an empty result as no categories.
        val hs = HttpService(functionNameCate,"")
        return hs.execute()
    }

    @TargetApi(Build.VERSION_CODES.N)
    internal fun updateCate(str: String) {
        // Index 0 of both lists is the all-categories entry with an empty id, so a spinner
        // position indexes cateid directly.
        catelist = ArrayList<String>()
        cateid = ArrayList<String>()
        catelist.add("ทั้งหมด")
        cateid.add("")

        alistCate = JSArrayObject(str).getJSObject()!!
        if(alistCate.size > 0) {
            // The category picker is shown only when the server returned at least one category.
            findViewById<LinearLayout>(R.id.spinner_block).visibility = View.VISIBLE

            for (a in alistCate) {
                val js = JsonParser().parse(a) as JsonObject
                // Each category is a JSON object whose subject fills the spinner and whose id is
                // kept at the same position.
                catelist.add(js.get("subject").asString)
                cateid.add(js.get("id").asString)
            }
            val langAdapter = ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, catelist)
            findViewById<Spinner>(R.id.spinner).adapter = langAdapter

            //select spinner listener
            findViewById<Spinner>(R.id.spinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                // Also fires for the spinner's initial selection, which is what triggers the first
                // list load when categories exist; each change restarts paging through resend.
                override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                    cid_choose = cateid[position]
                    this@CitizenGuideActivity.resend()
                }
                override fun onNothingSelected(parent: AdapterView<*>) {

                }
            }
            //spinner select
            if(cid_choose != ""){
                // Moves the spinner to the category passed in the intent, whose selection callback
                // reloads the list for it.
                findViewById<Spinner>(R.id.spinner).setSelection(cateid.indexOf(cid_choose))
            }
        }else{
            findViewById<LinearLayout>(R.id.spinner_block).visibility = View.GONE
            // Without categories nothing would select the spinner, so the list is loaded directly.
            callGetSync()
        }
    }

    private fun toggleProcessing(type: String) {
        if (type == "show") {
            // Null check covers layouts without a progress bar.
            if (findViewById<ProgressBar>(R.id.progressBar) != null) {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            }

        } else {
            if (findViewById<ProgressBar>(R.id.progressBar) != null) {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }
        }
    }

    private fun callGetSync() {
        isLoadMore = true
        toggleProcessing("show")
        // Captured per request; when the category changes mid-request, requestId moves on (3 to 4,
        // say) and response 3 is ignored when it arrives.
        val reqId = ++requestId
        doAsync {
            val backgroundCallResult = runLongTask()
            uiThread {
                if (reqId != requestId) return@uiThread
                if (backgroundCallResult.length > 0) updateList(backgroundCallResult)
                else {
                    toggleProcessing("hide")
                    isLoadMore = false
                    if (wa.getItemCount() == 0) this@CitizenGuideActivity.show_status(true,"ไม่พบข้อมูล")
                }
            }
        }
    }

    internal fun runLongTask(): String {
        // Runs on the background thread and reads cid_choose and start as they are when the
        // request starts.
        json = initSync()
        Log.e("json",json)
        val hs = HttpService(functionName,json)
        return hs.execute()
    }

    private fun initSync(): String {
        gsobj.cid = cid_choose
        // start counts full pages received, not items: after two full pages of 15 it is 2.
        gsobj.start = start
        gsobj.rows = maxRows
        return gson.toJson(gsobj)
    }

    @TargetApi(Build.VERSION_CODES.N)
    internal fun updateList(str: String) {
        Log.e("updateList",str)
        toggleProcessing("hide")
        alist = JSArrayObject(str).getJSObject()
        // Appends the page to whatever the adapter already holds; refresh and resend clear it
        // first.
        wa.addDataArray(alist!!)

        // Only a full page advances start and unlocks paging; a short page (say 7 of 15) leaves
        // isLoadMore true, so scrolling requests nothing more.
        if(alist != null && alist?.size == maxRows ){
            start++
            isLoadMore = false
        }

        // start still 0 means the first page was short, so an empty adapter shows the no-data
        // status; otherwise the list is shown.
        if (start == 0) {
            if (wa.getItemCount() == 0) {
                this@CitizenGuideActivity.show_status(true,"ไม่พบข้อมูล")
            } else this@CitizenGuideActivity.show_status(false)
        } else this@CitizenGuideActivity.show_status(false)
    }

    private fun refreshItems() {
        // Resets paging to the first page for the current category before refetching.
        start = 0
        wa.clearDataArray()
        callGetSync()
        // Stops the swipe indicator immediately; the progress bar shown by callGetSync covers the
        // pending request.
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        if (findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout) != null) {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setRefreshing(false)
        }
    }

    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        // Back first closes an open drawer and leaves the activity only when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Navigation to the chosen menu item is handled by CustomNavigation from the item id.
        CustomNavigation(this, item.itemId)

        // This class is final and its simple name is never MainActivity, so selecting any item
        // finishes this screen.
        if(this::class.java.simpleName != "MainActivity"){
            finish()
        }
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Converts density-independent pixels to pixels, rounded: 5dp at density 2.0 gives 10px.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        return Math.round(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(),
                r.displayMetrics))
    }

    @TargetApi(Build.VERSION_CODES.N)
    private fun resend() {
        // Same reset as refreshItems without touching the swipe indicator; called on every
        // category selection.
        start = 0
        wa.clearDataArray()
        callGetSync()
    }

    fun customClickBottom(v: View) {
        // Passes the tapped view's id to CustomNavigationBottom, which handles the bottom bar
        // action.
        CustomNavigationBottom(this, v.id)
    }
}
