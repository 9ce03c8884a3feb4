/*
 * Shows a device history list that loads page by page, with a spinner that filters the list by
 * device. onCreate checks the connection first and only then calls init, which builds the list,
 * starts the device spinner request and requests the first page. callGetSync sends the current
 * page index and filter, and updateList appends what comes back. Paging state is shared by
 * callGetSync, updateList, the scroll listener and refreshItems through start, isLoadMore and
 * loadGeneration.
 */
package th.go.obvivex.app.device

import android.graphics.PorterDuff
import android.os.Bundle
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import jp.wasabeef.recyclerview.animators.FadeInAnimator
import kotlinx.android.synthetic.main.activity_device_history.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.DeviceHistoryAdapter
import th.go.obvivex.app.library.module.CustomNavigation
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.User

class DeviceHistoryActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    private val LOG: String = "DeviceHistoryActivity"
    private var gsobj = GsonObject()
    private var gson = Gson()
    private var json = ""
    /**
     * Page counter, not a row offset: it goes up by one for each full page received and goes back
     * to 0 on refresh.
     */
    private var start = 0
    /**
     * Page size sent as rows; a reply with exactly this many rows counts as full.
     */
    private var maxRows = 10
    private var pastVisiblesItems = 0
    private var visibleItemCount = 0
    private var totalItemCount = 0
    private lateinit var wa: DeviceHistoryAdapter
    private var alist: ArrayList<String>? = null
    private lateinit var lm: LinearLayoutManager
    private val iService = ConnectionServices()
    private lateinit var user: User
    private var header: View? = null
    private var alistCate: ArrayList<String> = ArrayList()
    private var catelist: ArrayList<String> = ArrayList()
    private var cateid: ArrayList<String> = ArrayList()
    private var device_id_choose = ""
    /**
     * While true, the scroll listener will not request another page.
     */
    private var isLoadMore = false
    /**
     * Goes up on each refresh so that replies to older requests can be recognised and dropped.
     */
    private var loadGeneration = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_history)
        user = User(this)
        checkInternetAlert()
    }

    /**
     * With no connection, shows the status panel and makes retry call checkInternet, which comes
     * back here until a connection exists.
     */
    private fun checkInternetAlert() {
        if(iService != null && !iService.isInternetConnected(this)){
            val msg = resources.getString(R.string.no_internet)
            showStatus(true, msg)
            findViewById<Button>(R.id.retry).setOnClickListener { checkInternet() }
        }else{
            init()
        }
    }

    private fun checkInternet() {
        if(iService != null && !iService.isInternetConnected(this)){
            checkInternetAlert()
        }else{
            init()
        }
    }

    /**
     * The same panel shows both the no-internet and the no-data messages; false only hides it.
     */
    private fun showStatus(boolean: Boolean, textMsg:String = "") {
        if(boolean){
            show_status.visibility = View.VISIBLE
            text_status.text = textMsg
        }else{
            show_status.visibility = View.GONE
        }
    }

    private fun init() {
        showStatus(false)

        val retry = findViewById<Button>(R.id.retry)
        retry.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view:View){
                checkInternet()
            }
        })

        // An id passed in the intent becomes the first filter, and updateSpinner later selects it.
        if(intent.hasExtra("device_id")){
            device_id_choose = intent.getStringExtra("device_id")
        }

        callSpinnerDevice()
        user = User(this)

        lm = LinearLayoutManager(this)

        wa = DeviceHistoryAdapter(this)
        recyclerview.itemAnimator = FadeInAnimator()
        (recyclerview.itemAnimator as FadeInAnimator).addDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).removeDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).moveDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).changeDuration = 200
        recyclerview.layoutManager = lm
        recyclerview.adapter = wa

        // load the next page when scrolled to the end of the list
        recyclerview.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if(dy > 0){
                    visibleItemCount = lm.childCount
                    totalItemCount = lm.itemCount
                    pastVisiblesItems = lm.findFirstVisibleItemPosition()

                    // Example: with 10 rows loaded, 6 children and the first visible row at 4, 6+4
                    // >= 10 and 10 >= maxRows, so the next page is requested. The last check stops
                    // paging when the first page was short.
                    if(!isLoadMore && (visibleItemCount + pastVisiblesItems) >= totalItemCount && totalItemCount >= maxRows){
                        callGetSync()
                    }
                }
            }
        })
        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                refreshItems()
            }
        })

        callGetSync()
    }

    /**
     * Only "show" shows the bar; any other text hides it.
     */
    private fun toggleProcessing(toggleTx:String) {
        if(toggleTx == "show"){
            if(progressBar != null){progressBar.visibility = View.VISIBLE}
        }else{
            if(progressBar != null){progressBar.visibility = View.GONE}
        }
    }

    /**
     * Sends start, maxRows, the user id, the device filter and a fixed normal_status of "1".
     */
    private fun callGetSync(){
        // Blocks further scroll-triggered loads until updateList receives a full page; a short
        // response leaves this true, so paging stops there.
        isLoadMore = true
        toggleProcessing("show")
        gsobj.start = start
        gsobj.rows = maxRows
        gsobj.uid = user.userId
        gsobj.device_search = device_id_choose
        gsobj.normal_status = "1"
        json = gson.toJson(gsobj)

        var service = HttpService("deviceHistoryList",json)
        // The request runs off the main thread; an empty result skips updateList, leaving the list
        // as it is and allowing another load. A response to a request made before the latest
        // refresh is dropped.
        val generation = loadGeneration
        doAsync{
            var result = service.execute()
            uiThread{
                if(generation == loadGeneration){
                    if(result.length > 0){
                        updateList(result)
                    }else{
                        toggleProcessing("hide")
                        isLoadMore = false
                    }
                }
            }
        }
    }

    /**
     * Appends rows and never replaces them, so a refresh must clear the adapter first. Example: 10
     * rows advance start and allow paging; 7 rows leave start as it is and isLoadMore true.
     */
    fun updateList(result:String) {
        toggleProcessing("hide")
        alist = JSArrayObject(result).getJSObject()
        wa.addDataArray(alist!!)

        if(alist!=null && alist!!.size == maxRows){
            start++
            isLoadMore = false
        }

        // The no-data message appears only on the first page when the adapter is still empty after
        // the append.
        if(start == 0){
            if(wa.getItemCount() == 0){ showStatus(true, applicationContext.resources.getString(R.string.nodata)) }
        }
    }
    override fun onBackPressed() {
        if(drawer_layout.isDrawerOpen(GravityCompat.START)){
            drawer_layout.closeDrawer(GravityCompat.START)
        }else{
            super.onBackPressed()
        }
    }

    /**
     * Starts CustomNavigation with the chosen item id. This class's simple name is never
     * "MainActivity", so the activity always finishes here.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val navigation = CustomNavigation(this, item.itemId)
        if(javaClass.simpleName != "MainActivity"){finish()}
        return true
    }

    /**
     * Scales dp by the display density and rounds the result, e.g. 8 dp at density 2.0 gives 16
     * px.
     */
    private fun dpToPx(dp: Int): Int {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(),
                resources.displayMetrics))
    }

    /**
     * Public, taking a View, so that it can be bound as a click handler; the clicked view's id is
     * passed to CustomNavigationBottom.
     */
    fun customClickBottom(v:View) {
        val navigation = CustomNavigationBottom(this, v.id)
    }
    /**
     * Marks the QA bottom tab as selected: it gives the tab the selected background and tints its
     * icon and label with btm_tint.
     */
    private fun setTintMenuBottom(){
        findViewById<LinearLayout>(R.id.btm_nav_qa).setBackgroundResource(R.drawable.bg_btm_select)
        findViewById<ImageView>(R.id.img_btm_nav_qa).setColorFilter(ContextCompat.getColor(this, R.color.btm_tint), PorterDuff.Mode.MULTIPLY)
        findViewById<TextView>(R.id.text_btm_nav_qa).setTextColor(resources.getColor(R.color.btm_tint))
    }

    /**
     * Bumping loadGeneration before the new request means any reply still in flight is ignored.
     * The pull-to-refresh spinner stops right away, and progressBar shows the actual load instead.
     */
    private fun refreshItems() {
        start = 0
        loadGeneration++
        showStatus(false)
        wa.clearDataArray()
        callGetSync()
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        if(swipeRefreshLayout!=null){
            swipeRefreshLayout.isRefreshing = false
        }
    }

    /**
     * This also sets isLoadMore, but the callGetSync that runs right after in init sets it again.
     * Device names come from categoryList with cmd "deviceHistory", keyed by the user id.
     */
    private fun callSpinnerDevice(){
        isLoadMore = true
        val j = GsonObject()
        j.cmd = "deviceHistory"
        j.parent_id = user.userId
        val json = gson.toJson(j)
        val service = HttpService("categoryList", json)
        doAsync {
            var result = service.execute()
            uiThread {
                if(result.length > 0){
                    updateSpinner(result)
                }
            }
        }
    }

    /**
     * Builds two parallel lists, labels in catelist and ids in cateid, so that a spinner position
     * maps straight to an id. The spinner stays hidden when no devices come back.
     */
    fun updateSpinner(result: String) {
        catelist = ArrayList()
        cateid = ArrayList()
        catelist.add(" ------ เครื่องวัดความดันทั้งหมด ------ ")
        // The first label is paired with an empty id, the same value device_id_choose holds by
        // default, so choosing it removes the device filter.
        cateid.add("")
        alistCate = JSArrayObject(result).getJSObject()!!
        if(alistCate.size > 0){
            val spinner = findViewById<Spinner>(R.id.spinner_device)
            spinner.visibility = View.VISIBLE
            for(i in 0 until alistCate.size){
                // Each entry is a JSON object string that must have "subject" and "id".
                val jsobj = JsonParser().parse(alistCate[i]) as JsonObject
                val cate = jsobj.get("subject").asString
                catelist.add(cate)
                val cate_id = jsobj.get("id").asString
                cateid.add(cate_id)
            }
            val adapter = ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, catelist)
            findViewById<Spinner>(R.id.spinner_device).adapter = adapter
            findViewById<Spinner>(R.id.spinner_device).onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                    // Any selection the spinner reports, including one caused by the setSelection
                    // below, sets the filter and reloads from page 0.
                    device_id_choose = cateid[pos]
                    refreshItems()
                }
                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }
            // Selects the entry whose id was given in the intent, so the spinner matches the
            // filter already in use.
            if(device_id_choose!=""){
                findViewById<Spinner>(R.id.spinner_device).setSelection(cateid.indexOf(device_id_choose))
            }
        }
    }

}
