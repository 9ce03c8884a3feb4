/*
 * Shows a paged list of documents in a RecyclerView that can be filtered by category, fetched from
 * remote services on background threads. onCreate reads optional cid and cmd extras and checks
 * connectivity. Once connected, init builds the list and asks for the categories first; the reply
 * either fills a Spinner whose selection drives each list load or, when there are no categories,
 * loads the list directly. Each page request serializes the shared GsonObject with the current
 * category, page counter and page size, and appends the reply to DocumentAdapter. Swipe-to-refresh
 * and category changes reset the counter and clear the adapter, and a request counter drops
 * replies from requests that a newer one has replaced.
 */
package th.go.obvivex.app.document

import android.content.Intent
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
import th.go.obvivex.app.library.adapter.DocumentAdapter
import th.go.obvivex.app.library.module.CustomNavigation
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.module.GridSpacingItemDecoration
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.HttpServiceCompetition
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.User
import th.go.obvivex.app.main.LoginActivity

class DocumentActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Scratch values written by the scroll listener on each downward scroll to decide whether the
     * end of the list has been reached.
     */
    private var visibleItemCount: Int = 0
    /**
     * Counts full pages received so far, not rows: it goes up by one per full page in updateList
     * and is sent as the start value of the request.
     */
    private var start: Int = 0
    /**
     * Gates the scroll listener. It is set while a request is pending and stays set after a page
     * shorter than maxRows, so no further pages are asked for until a refresh or category change.
     */
    private var isLoadMore = false
    private var pastVisiblesItems: Int = 0
    private var totalItemCount: Int = 0
    /**
     * Declared as LinearLayoutManager but holds a one-column GridLayoutManager, which still gives
     * the scroll listener findFirstVisibleItemPosition.
     */
    private lateinit var lm: LinearLayoutManager
    private lateinit var wa: DocumentAdapter
    private var alist: ArrayList<String>? = null

    private val functionName = "documentList"

    private val functionNameCate = "categoryList"

    private lateinit var header: View
    private lateinit var user: User

    /**
     * One request body shared by the category and list requests, which each overwrite its fields
     * just before serializing it.
     */
    private var gsobj = GsonObject()
    private var gson = Gson()
    private var json = ""
    /**
     * Page size sent as rows, and also the reply length that counts as a full page and allows the
     * next load.
     */
    private var maxRows = 15

    private val iService = ConnectionServices()

    private var alistCate: ArrayList<String> = ArrayList()

    /**
     * catelist and cateid are parallel lists: Spinner position i shows catelist[i] and filters by
     * cateid[i]. Index 0 holds an empty id, meaning no category filter.
     */
    private var catelist: ArrayList<String> = ArrayList()

    private var cateid: ArrayList<String> = ArrayList()

    /**
     * Category filter for list requests. It comes from the cid extra at start and from the Spinner
     * afterwards.
     */
    private var cid_choose = ""

    private var cmd = ""

    /**
     * Incremented by each list request so that only the reply to the latest one is applied.
     */
    private var requestId = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document)

        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)

        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        header = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        user = User(this)

        // A missing extra leaves an empty string, which means no category preselection (cid) or an
        // empty command (cmd).
        cid_choose = if (intent.hasExtra("cid")) intent.extras!!.getString("cid") else ""
        cmd = if (intent.hasExtra("cmd")) intent.extras!!.getString("cmd") else ""

        checkInternetAlert()
    }

    private fun setupNavigationUser() {

        // Wires both header buttons before checkLogin decides which of the two header blocks is
        // shown.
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
            builder.setPositiveButton("ยืนยัน"){dialog, which ->
                logout()
                Toast.makeText(applicationContext,"ออกจากระบบแล้ว",Toast.LENGTH_SHORT).show()
            }
            builder.setNegativeButton("ยกเลิก"){dialog,which ->
                dialog.dismiss()
            }
            builder.show()
        }
    }

    private fun checkLogin() {
        // Builds a new User so the header reflects the login state as it is stored now, for
        // example right after clearUserData.
        user = User(this)
        if (user.logInState){
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.GONE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.VISIBLE
            setLogInNav()
        }else{
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.VISIBLE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.GONE
        }
    }

    private fun setLogInNav() {
        Log.e("userAvatar", user.userAvatar)
        Glide
                .with(this)
                .load(user.userAvatar)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(header.findViewById<CircleImageView>(R.id.avatar))
        header.findViewById<TextView>(R.id.fullname).text = user.userFullname
    }

    fun logout(){
        // Facebook logins also end the Facebook SDK session; every login type then clears stored
        // user data and refreshes the header.
        if (user.logInType == "fb"){
            val fbm = LoginManager.getInstance()
            fbm.logOut()
        }
        user.clearUserData()
        checkLogin()
    }

    private fun checkInternetAlert() {
        // While offline the retry button rechecks connectivity, and init runs only once a
        // connection is found.
        if (!iService.isInternetConnected(this)) {

            val txt = resources.getString(R.string.no_internet)

            show_status(true, txt)
            findViewById<Button>(R.id.retry).setOnClickListener { checkInternet() }

        } else {

            init()
        }
    }

    private fun checkInternet()
    {
        if (!iService.isInternetConnected(this)) {

            checkInternetAlert()

        } else {

            init()
        }
    }

    private fun show_status(is_show: Boolean, text: String = "") {

        if (is_show) {

            findViewById<RecyclerView>(R.id.recyclerview).visibility = View.GONE
            findViewById<LinearLayout>(R.id.show_status).visibility = View.VISIBLE

            findViewById<TextView>(R.id.text_status).text = text

        } else {

            findViewById<RecyclerView>(R.id.recyclerview).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.show_status).visibility = View.GONE

        }

        // The retry button appears only for the no-internet message, so other status texts such as
        // the empty-list message hide it.
        if (text == resources.getString(R.string.no_internet)) {

            findViewById<Button>(R.id.retry).visibility = View.VISIBLE

        } else {

            findViewById<Button>(R.id.retry).visibility = View.GONE

        }

    }


    private fun init() {

        show_status(false)

        findViewById<Button>(R.id.retry).setOnClickListener {

            checkInternet()

        }

        // A single-column grid with 5 dp spacing; dpToPx converts the spacing for the screen
        // density.
        lm = GridLayoutManager(this, 1)
        wa = DocumentAdapter(this)

        findViewById<RecyclerView>(R.id.recyclerview).addItemDecoration(GridSpacingItemDecoration(1, dpToPx(5), false))

        findViewById<RecyclerView>(R.id.recyclerview).itemAnimator = FadeInAnimator()
        (findViewById<RecyclerView>(R.id.recyclerview).itemAnimator as FadeInAnimator).addDuration = 200
        (findViewById<RecyclerView>(R.id.recyclerview).itemAnimator as FadeInAnimator).removeDuration = 200
        (findViewById<RecyclerView>(R.id.recyclerview).itemAnimator as FadeInAnimator).moveDuration = 200
        (findViewById<RecyclerView>(R.id.recyclerview).itemAnimator as FadeInAnimator).changeDuration = 200


        findViewById<RecyclerView>(R.id.recyclerview).layoutManager = lm

        findViewById<RecyclerView>(R.id.recyclerview).adapter = wa

        findViewById<RecyclerView>(R.id.recyclerview).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls can trigger a load. Example: 15 items, 5 visible, first
                // visible at 10 gives 10 + 5 >= 15, and 15 >= maxRows, so the next page is
                // requested.
                if (dy > 0) {

                    visibleItemCount = lm.childCount
                    totalItemCount = lm.itemCount
                    pastVisiblesItems = lm.findFirstVisibleItemPosition()

                    if (!isLoadMore) {

                        if (visibleItemCount + pastVisiblesItems >= totalItemCount) {

                            // A list shorter than one page never asks for more.
                            if(totalItemCount>=maxRows)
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

        // Blocks the scroll listener while categories load; updateList clears the flag only after
        // a full page arrives.
        isLoadMore = true
        toggleProcessing("show")

        doAsync {

            val result = runLongTaskCate()

            uiThread {
                // An empty response hides the progress bar and offers a retry that asks only for
                // the categories again, since init has already set up the list.
                if (result.isNotEmpty())
                    updateCate(result)
                else {
                    toggleProcessing("hide")
                    show_status(true, resources.getString(R.string.no_internet))
                    findViewById<Button>(R.id.retry).setOnClickListener { show_status(false); callGetSyncCate() }
                }
            }
        }
    }

    fun runLongTaskCate(): String {

        gsobj.cmd = cmd
        json = gson.toJson(gsobj)

        // execute is called directly and its reply is returned, so this must run off the UI
        // thread, as callGetSyncCate does.
        return HttpService(functionNameCate, json).execute()

    }

    fun updateCate(result : String)
    {

        catelist = ArrayList()
        cateid = ArrayList()

        catelist.add("ทั้งหมด")
        cateid.add("")
        // Both lists are rebuilt with the all-categories entry first, so Spinner positions and ids
        // stay aligned with catelist.
        alistCate = JSArrayObject(result).getJSObject()!!

        if(alistCate.size > 0) {

            findViewById<LinearLayout>(R.id.spinner_block).visibility = View.VISIBLE

            for(a in alistCate) {
                // Each category element is expected to be a JSON object with string fields subject
                // and id.
                val jb = JsonParser().parse(a) as JsonObject
                catelist.add(jb.get("subject").asString)
                cateid.add(jb.get("id").asString)
            }

            val adapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, catelist)
            findViewById<Spinner>(R.id.spinner).adapter = adapter

            findViewById<Spinner>(R.id.spinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>) {
                }

                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {

                    // Any selection, including position 0 with its empty id, clears the list and
                    // reloads from the first page for that category.
                    cid_choose = cateid[position]

                    resend()

                }
            }

            // A preselected category from the intent is applied by its position in cateid, which
            // again calls onItemSelected and reloads. This branch never calls callGetSync itself;
            // list loads come from onItemSelected.
            if(cid_choose != "")
            {
                findViewById<Spinner>(R.id.spinner).setSelection(cateid.indexOf(cid_choose))
            }
        }
        else
        {
            findViewById<LinearLayout>(R.id.spinner_block).visibility = View.GONE
            // With no categories the Spinner is hidden and the unfiltered list is loaded at once.
            callGetSync()
        }
    }


    private fun toggleProcessing(CMD: String) {
        // Any value other than "show" hides the progress bar.
        if (CMD == "show") {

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

        // Example: a request for category A takes id 3, and the user then picks B, which takes id
        // 4. A's reply arrives with 3 != 4 and is dropped, so it cannot be appended to B's list.
        // Empty or superseded replies leave the progress bar and isLoadMore unchanged.
        val id = ++requestId
        isLoadMore = true
        toggleProcessing("show")

        doAsync {

            val result = runLongTask()

            uiThread {
                if (id == requestId && result.isNotEmpty())
                    updateList(result)
            }
        }
    }

    fun runLongTask(): String {

        json = initSync()
        Log.e("json",json)
        // Runs on the background thread started by callGetSync. The request JSON is logged before
        // the blocking call.
        return HttpServiceCompetition(functionName, json).execute()

    }

    private fun initSync(): String {

        // Writes the current filter, command and paging state into the shared body; callers set
        // start and cid_choose before this runs.
        gsobj.cid = cid_choose
        gsobj.cmd = cmd

        gsobj.start = start
        gsobj.rows = maxRows

        return gson.toJson(gsobj)
    }

    fun updateList(result: String) {
        Log.e("updateList",result)
        toggleProcessing("hide")
        alist = JSArrayObject(result).getJSObject()
        wa.addDataArray(alist!!)

        // Example: a reply with 15 rows moves start from 0 to 1 and re-enables loading. A later
        // reply with 7 rows leaves start at 1 and isLoadMore true, which ends paging.
        if (alist != null && alist!!.size == maxRows) {
            start++
            isLoadMore = false
        }

        // The empty-list message appears only when nothing has been loaded at all, meaning no full
        // page so far and an empty adapter.
        if (start == 0) {
            if (wa.itemCount == 0) {
                show_status(true, "ไม่พบข้อมูล")
                return
            }
        }

        show_status(false)

    }


    private fun refreshItems() {
        start = 0
        wa.clearDataArray()
        callGetSync()
        // Stops the refresh animation right after the request starts, without waiting for its
        // reply; the progress bar shows the load instead.
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        // Stop refresh animation
        if (findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout) != null)
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
    }

    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        CustomNavigation(this, item.itemId)
        // This class's simple name is DocumentActivity, so the activity finishes after every
        // navigation item.
        if (this.javaClass.simpleName != "MainActivity")
            this.finish()
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.closeDrawer(GravityCompat.START)
        return true
    }

    private fun dpToPx(dp: Int): Int {
        val r = resources
        // Rounds the density-scaled value; for example 5 dp at density 2.0 gives 10 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }

    private fun resend()
    {
        // Same reset as refreshItems but without touching the swipe animation. Clearing the
        // adapter first makes the first page of the new category replace the old rows.
        start = 0
        wa.clearDataArray()
        callGetSync()

    }

    fun customClickBottom(v: View) {
        // Passes the clicked view's id to CustomNavigationBottom, which chooses the destination.
        CustomNavigationBottom(this, v.id)
    }

}
