/*
 * Shows a paged, searchable and sortable list of devices from the deviceList service in a
 * RecyclerView, after first checking for an Internet connection. init wires up the search field,
 * sort dialog, add button, swipe-to-refresh and a scroll listener, then requests the first page
 * through callGetSync. Each request builds its JSON in initSync from the shared paging, filter and
 * sort fields and runs HttpService off the UI thread. updateList then appends the rows on the UI
 * thread and advances the page counter. refreshItems resets paging, clears the adapter and bumps
 * loadGeneration so that responses from earlier requests are dropped.
 */
package th.go.obvivex.app.device

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.DeviceReferAdapter
import th.go.obvivex.app.library.module.CustomNavigation
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.User

class DeviceReferActivity :
    AppCompatActivity(),
    NavigationView.OnNavigationItemSelectedListener {
    private lateinit var lm: LinearLayoutManager
    private lateinit var wa: DeviceReferAdapter
    /**
     * Page counter sent as gsobj.start; it goes up by one per full page received, not by row
     * count.
     */
    private var start: Int = 0
    /**
     * True while a request is in flight or after a short last page; the scroll listener only
     * fetches while it is false.
     */
    private var isLoadMore = false
    private var pastVisiblesItems: Int = 0
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private val functionName = "deviceList"
    private var alist: ArrayList<String>? = null
    private var gsobj = GsonObject()
    private var gson = Gson()
    private var json = ""
    /**
     * Page size; a response with exactly this many rows means more pages may follow.
     */
    private var maxRows: Int = 10
    private val iService = ConnectionServices()
    private lateinit var user: User
    private var header: View? = null
    /**
     * Taken from the "normal_status" intent extra and sent with every request; "1" also hides the
     * add button and changes the search hint.
     */
    private var normal_status = "0"
    /**
     * One of "1" to "4", set from the sort dialog and sent with every request.
     */
    var sort_by = "1"
    private var keyword = ""
    /**
     * Incremented by each refresh; a callback whose captured value differs is ignored.
     */
    private var loadGeneration = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_refer)

        checkInternetAlert()
    }

    /**
     * If the connection check fails, this shows the offline message and makes the retry button
     * re-check, so the user loops here until init runs.
     */
    private fun checkInternetAlert() {
        // First we check for Internet connection.
        if (iService!=null && !iService.isInternetConnected(this)) {
            show_status(true,resources.getString(R.string.no_internet))
            findViewById<Button>(R.id.retry).setOnClickListener { checkInternet() }
        } else {
            init()
        }
    }

    private fun checkInternet() {
        // First we check for Internet connection.
        if (iService!=null && !iService.isInternetConnected(this)) {
            checkInternetAlert()
        } else {
            init()
        }
    }

    /**
     * Switches between the list and the status panel; the status text is only changed when the
     * panel is shown.
     */
    private fun show_status(isShow:Boolean, status:String = ""){
        if(isShow){
            findViewById<RecyclerView>(R.id.recyclerview).visibility = View.GONE
            findViewById<LinearLayout>(R.id.show_status).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_status).text = status
        } else {
            findViewById<RecyclerView>(R.id.recyclerview).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.show_status).visibility = View.GONE
        }
    }

    private fun init() {
        user = User(this)
        if (intent.hasExtra("normal_status")) {
            normal_status = intent.getStringExtra("normal_status")
        }
        // Any user class other than this one loses the add button and gets the alternate title.
        if (user.userClass != "C386E721D43CA73B2FBEAF"){
            findViewById<ImageView>(R.id.add_device_refer).visibility = View.GONE
            findViewById<TextView>(R.id.title_device_refer).text = getString(R.string.ps_text_60)
        }
        if (normal_status == "1"){
            findViewById<ImageView>(R.id.add_device_refer).visibility = View.GONE
            findViewById<TextView>(R.id.title_device_refer).text = getString(R.string.ps_text_60)
            findViewById<EditText>(R.id.keyword).setHint(R.string.ps_text_155)
        }
        findViewById<ImageView>(R.id.add_device_refer).setOnClickListener {
            // A toast and a request for fine location only appear when neither fine nor coarse
            // location is granted; either one is enough to open the add screen.
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                    this, Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(
                    applicationContext,getString(R.string.ps_text_160),
                    Toast.LENGTH_SHORT
                ).show()
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    100
                )
            }else{
                val intent = Intent(this, DeviceReferAddActivity::class.java)
                intent.putExtra("owner", "2")
                startActivity(intent)
            }
        }
        findViewById<ImageView>(R.id.search_button).setOnClickListener {
            refreshItems()
        }
        findViewById<EditText>(R.id.keyword).setOnEditorActionListener { v, actionId, event ->
            when (actionId) {
                EditorInfo.IME_ACTION_SEARCH -> {
                    refreshItems()
                }
            }
            // Returning false leaves the IME's default handling of the action in place.
            false
        }
        findViewById<ImageView>(R.id.sort_button).setOnClickListener {
            val builder = AlertDialog.Builder(this)
            val inflater = layoutInflater
            val dialogLayout = inflater.inflate(R.layout.dialog_sort, null)
            val sort_01 = dialogLayout.findViewById<LinearLayout>(R.id.sort_01)
            val sort_02 = dialogLayout.findViewById<LinearLayout>(R.id.sort_02)
            val sort_03 = dialogLayout.findViewById<LinearLayout>(R.id.sort_03)
            val sort_04 = dialogLayout.findViewById<LinearLayout>(R.id.sort_04)
            builder.setView(dialogLayout)
            builder.setTitle(getString(R.string.sort))
            builder.setNegativeButton(R.string.cancel) { _, _ ->
            }
            val dialog = builder.create()
            dialog.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
            dialog.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            dialog.show()
            // Each sort option stores its code, closes the dialog and reloads from the first page.
            sort_01.setOnClickListener {
                sort_by = "1"
                dialog.dismiss()
                refreshItems()
            }
            sort_02.setOnClickListener {
                sort_by = "2"
                dialog.dismiss()
                refreshItems()
            }
            sort_03.setOnClickListener {
                sort_by = "3"
                dialog.dismiss()
                refreshItems()
            }
            sort_04.setOnClickListener {
                sort_by = "4"
                dialog.dismiss()
                refreshItems()
            }
            val positiveButton: Button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            positiveButton.isEnabled = false
            val negativeButton: Button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            negativeButton.setOnClickListener {
                dialog.dismiss()
            }
        }
        var pid = 0
        show_status(false)
        findViewById<Button>(R.id.retry).setOnClickListener {
            checkInternet()
        }
        if (intent.hasExtra("id")) {
            // The "id" extra must be a decimal string, because parseInt throws on anything else;
            // pid is passed to the adapter.
            pid = Integer.parseInt(intent.getStringExtra("id"))
        }
        lm = LinearLayoutManager(this)
        wa = DeviceReferAdapter(this, pid)
        findViewById<RecyclerView>(R.id.recyclerview).itemAnimator = FadeInAnimator()
        (findViewById<RecyclerView>(R.id.recyclerview).itemAnimator as FadeInAnimator).addDuration = 200
        (findViewById<RecyclerView>(R.id.recyclerview).itemAnimator as FadeInAnimator).removeDuration = 200
        (findViewById<RecyclerView>(R.id.recyclerview).itemAnimator as FadeInAnimator).moveDuration = 200
        (findViewById<RecyclerView>(R.id.recyclerview).itemAnimator as FadeInAnimator).changeDuration = 200
        findViewById<RecyclerView>(R.id.recyclerview).layoutManager = lm
        findViewById<RecyclerView>(R.id.recyclerview).adapter = wa
        findViewById<RecyclerView>(R.id.recyclerview).addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                override fun onScrolled(
                    recyclerView: RecyclerView,
                    dx: Int,
                    dy: Int
                ) {
                    // Paging is only checked on downward scrolls. Example: with 10 rows, 6 on
                    // screen and the first visible at 4, 6+4 >= 10 means the last row is visible,
                    // so the next page is fetched.
                    if (dy > 0) {
                        visibleItemCount = lm.childCount
                        totalItemCount = lm.itemCount
                        pastVisiblesItems = (lm as LinearLayoutManager).findFirstVisibleItemPosition()
                        if (!isLoadMore) {
                            if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                                // No paging happens until at least one full page is loaded, so a
                                // short first result never triggers further requests.
                                if (totalItemCount >= maxRows) {
                                    callGetSync()
                                }
                            }
                        }
                    }
                }
            })
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener { this.refreshItems() }
        callGetSync()
    }

    private fun toggleProcessing(state: String) {
        if (state == "show") {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
        } else {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        }
    }

    /**
     * Flags the load as busy before starting and reads the keyword on the UI thread before the
     * worker runs.
     */
    private fun callGetSync() {
        isLoadMore = true
        toggleProcessing("show")
        keyword = findViewById<EditText>(R.id.keyword).text.toString()
        // Captures the generation so a result arriving after a refresh can be recognised as stale.
        // Example: a load starts at 0, the user refreshes to 1, and the old result is discarded
        // instead of being added to the cleared list.
        val generation = loadGeneration
        doAsync {
            val result = runLongTask()
            uiThread {
                if (generation != loadGeneration) return@uiThread
                // On an empty response the list stays as it is, and only the spinner and busy flag
                // are reset so scrolling can retry.
                if (result.isNotEmpty()) updateList(result) else {
                    toggleProcessing("hide")
                    isLoadMore = false
                }
            }
        }
    }

    fun runLongTask(): String {
        // Runs on the doAsync worker thread; initSync uses the keyword captured on the UI thread.
        json = initSync()
        return HttpService(functionName, json).execute()
    }

    /**
     * Reuses the single gsobj and overwrites every field on each call, so the JSON reflects the
     * current page, filter and sort.
     */
    private fun initSync(): String {
        gsobj.start = start
        gsobj.rows = maxRows
        gsobj.uid = user.userId
        gsobj.user_class = user.userClass
        gsobj.normal_status = normal_status
        gsobj.keyword = keyword
        gsobj.sort_by = sort_by
        json = gson.toJson(gsobj)
        return json
    }

    fun updateList(result: String) {
        Log.e("updateList", "updateList")
        toggleProcessing("hide")
        alist = JSArrayObject(result).getJSObject()
        wa.addDataArray(alist!!)
        if (wa.getItemCount() > 0) show_status(false)
        // Only a full page advances start and clears isLoadMore. Example: with maxRows 10, 10 rows
        // move start from 0 to 1, while 4 rows leave isLoadMore true and paging stops until the
        // next refresh.
        if (alist!=null && alist!!.size == maxRows) {
            start++
            isLoadMore = false
        }
        // The "no data" panel is only shown when the first page came back empty.
        if(start==0){
            if(wa.getItemCount()==0){
                show_status(true,applicationContext.resources.getString(R.string.nodata))
            }
        }
    }

    /**
     * The order matters: start and the generation are reset before the adapter is cleared and the
     * new first-page request begins.
     */
    fun refreshItems() {
        start = 0
        loadGeneration++
        wa.clearDataArray()
        callGetSync()
        // The swipe indicator is cleared as soon as the request starts; the progress bar from
        // callGetSync tracks the request itself.
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
    }

    /**
     * An open drawer is closed first; back only leaves the screen when no drawer is open.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Navigates by menu item id, then finishes this screen unless the running class is named
     * MainActivity, and closes the drawer.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this, item.itemId)
        if (this.javaClass.getSimpleName() != "MainActivity") {
            finish()
        }
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    private fun dpToPx(dps: Int): Int {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps.toFloat(), resources.displayMetrics))
    }

    /**
     * Passes the tapped bottom-bar view's id to CustomNavigationBottom.
     */
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }
}
