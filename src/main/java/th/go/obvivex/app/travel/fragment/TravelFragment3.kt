/*
 * Shows a two-column grid of items fetched page by page from the "restList" service, with
 * scroll-to-end loading and pull-to-refresh. onCreateView checks connectivity and calls init only
 * once a connection is found; init wires the grid and requests the first page. Scrolling to the
 * end calls initLoadMore and then callGetSyncLoadmore. Both request paths hand non-empty results
 * to updateView, which appends rows and advances the paging state. isLoadMore gates
 * scroll-triggered requests, and requestGen lets a refresh discard responses from requests started
 * before it.
 */
package th.go.obvivex.app.travel.fragment

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import com.pixplicity.easyprefs.library.Prefs
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.TravelFragmentAdapter
import th.go.obvivex.app.library.module.GridSpacingItemDecoration
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.JSArrayObject

class TravelFragment3 : Fragment() {
    /**
     * Set true when either request starts, and reset to false only by updateView after a full
     * page, so an empty, short or still-pending response blocks further scroll loads.
     */
    private var isLoadMore = false
    private var pastVisiblesItems: Int = 0
    /**
     * Counts non-empty pages received and is sent as "start": after two full pages it is 2, not a
     * row offset of 20.
     */
    private var startPage = 0
    private lateinit var tfa: TravelFragmentAdapter
    private var totalItemCount: Int = 0
    private lateinit var v : View

    private var visibleItemCount: Int = 0
    /**
     * Page size sent as "rows", and also the minimum item count before scrolling may load more.
     */
    protected var maxRows = 10
    private val gsobj = GsonObject()
    private val gson = Gson()
    private var json = ""
    private val fnName = "restList"
    private val fnDetailName = "restDetail"
    private var iServ = ConnectionServices()
    /**
     * Each request captures this value, and reSendJson increments it, so callbacks from requests
     * started before a refresh drop their results.
     */
    private var requestGen = 0
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {

        v = inflater.inflate(R.layout.tab_fragment_travel, container, false)

        // activity!! throws if the fragment is not attached when the view is created.
        Prefs.Builder()
                .setContext(activity)
                .setMode(Context.MODE_PRIVATE)
                .setPrefsName(activity!!.packageName)
                .setUseDefaultSharedPreference(true)
                .build()
        // The bottom load-more progress bar stays hidden until callGetSyncLoadmore shows it.
        val swipeRefresh: ProgressBar = this.v.findViewById(R.id.progressing2)
        swipeRefresh.visibility = View.GONE

        iServ = ConnectionServices()
        checkInternetAlert()
        return v
    }

    /**
     * While offline, each press of accept re-checks through checkInternet, which reopens this
     * dialog, so init runs only once a connection is found.
     */
    private fun checkInternetAlert(){
        val isInternet = iServ.isInternetConnected(context!!)
        if(!isInternet){
            AlertDialog.Builder(context!!)
                .setMessage(R.string.no_internet)
                .setPositiveButton(R.string.accept, DialogInterface.OnClickListener { _, _ ->
                    checkInternet()
                })
                .show()
        }else{
            init()
        }
    }

    private fun checkInternet(){
        val isInternet = iServ.isInternetConnected(context!!)
        if(!isInternet){
            checkInternetAlert()
        }else{
            init()
        }
    }
    private fun dpToPx(dp: Int): Int {
        val r = resources
        // Rounds to the nearest pixel; init passes 0, so the grid spacing is 0.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }
    private fun init(){
        val swipeRefresh: SwipeRefreshLayout = this.v.findViewById(R.id.swipeRefreshLayout)
        swipeRefresh.visibility = View.GONE
        // Paging restarts at start 0 with maxRows rows for the first request.
        startPage = 0
        gsobj.start = startPage
        gsobj.rows = maxRows
        json = gson.toJson(gsobj)

        tfa = TravelFragmentAdapter(this.v.context,fnDetailName)
        val mLayoutManager: RecyclerView.LayoutManager = GridLayoutManager(this.v.context, 2)
        val pixel = dpToPx(0)

        this.v.findViewById<RecyclerView>(R.id.recyclerview).addItemDecoration(GridSpacingItemDecoration(2,pixel,false))
        this.v.findViewById<RecyclerView>(R.id.recyclerview).layoutManager = mLayoutManager
        this.v.findViewById<RecyclerView>(R.id.recyclerview).adapter = tfa
        val swipeRefresh2: SwipeRefreshLayout = this.v.findViewById(R.id.swipeRefreshLayout)
        swipeRefresh2.visibility = View.VISIBLE
        this.v.findViewById<RecyclerView>(R.id.recyclerview).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls are checked, so scrolling up never triggers a load.
                if (dy > 0) {
                    visibleItemCount = mLayoutManager.childCount
                    totalItemCount = mLayoutManager.itemCount
                    pastVisiblesItems = (mLayoutManager as GridLayoutManager).findFirstVisibleItemPosition()
                    if (isLoadMore === false) {
                        // Fires when the last item is on screen and at least one page is loaded:
                        // with 10 items, first visible 8 and 2 children, 2 + 8 >= 10 and 10 >= 10,
                        // so it loads.
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount && totalItemCount >= maxRows) {
                            initLoadMore()
                        }
                    }
                }
            }
        })

        this.v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener { refreshItems() }

        callGetSync()
    }

    /**
     * Rebuilds the request with the current startPage; rows keep their value from init or
     * reSendJson.
     */
    private fun initLoadMore(){
        if( isLoadMore === false){
            gsobj.start = startPage
            json = gson.toJson(gsobj)
            callGetSyncLoadmore()
        }
    }

    /**
     * Uses the bottom progress bar (progressing2), while callGetSync uses the other one
     * (progressing).
     */
    private fun callGetSyncLoadmore(){
        isLoadMore = true
        val swipeRefresh1: ProgressBar = this.v.findViewById(R.id.progressing2)
        swipeRefresh1.visibility = View.VISIBLE

        val service = HttpService(fnName,json)
        val gen = requestGen
        doAsync {
            val result = service.execute()
            uiThread {
                // Logs the whole response body at error level.
                Log.e("result",result)
                val swipeRefresh: ProgressBar = this@TravelFragment3.v.findViewById(R.id.progressing2)
                swipeRefresh.visibility = View.GONE
                // The bar is hidden before the generation check, so a stale response still hides
                // it but adds no rows.
                if (gen != requestGen) return@uiThread
                // On an empty string or "[]", updateView is not called, so isLoadMore stays true
                // and no more scroll loads fire; the not_found view replaces the list only if
                // nothing is loaded yet.
                if( result.length > 0){
                    if(result !="[]"){
                        updateView(result)
                    }else{
                        if(tfa.getItemCount() == 0){
                            val swipeRefresh1: SwipeRefreshLayout = this@TravelFragment3.v.findViewById(R.id.swipeRefreshLayout)
                            swipeRefresh1.visibility = View.GONE

                            val swipeRefresh: LinearLayout = this@TravelFragment3.v.findViewById(R.id.not_found)
                            swipeRefresh.visibility = View.VISIBLE
                        }
                    }
                }else{
                    if(tfa.getItemCount() == 0){
                        val swipeRefresh1: SwipeRefreshLayout = this@TravelFragment3.v.findViewById(R.id.swipeRefreshLayout)
                        swipeRefresh1.visibility = View.GONE

                        val swipeRefresh: LinearLayout = this@TravelFragment3.v.findViewById(R.id.not_found)
                        swipeRefresh.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    private fun callGetSync(){
        isLoadMore = true
        val swipeRefresh1: ProgressBar = this.v.findViewById(R.id.progressing)
        swipeRefresh1.visibility = View.VISIBLE

        val service = HttpService(fnName,json)
        val gen = requestGen
        doAsync {
            val result = service.execute()
            uiThread {
                // Unlike the load-more path, a stale response returns before hiding its bar; the
                // newer request's callback hides it instead.
                if (gen != requestGen) return@uiThread
                Log.e("result",result)
                val swipeRefresh: ProgressBar = this@TravelFragment3.v.findViewById(R.id.progressing)
                swipeRefresh.visibility = View.GONE
                if( result.length > 0){
                    if(result !="[]"){
                        updateView(result)
                    }else{
                        if(tfa.getItemCount() == 0){
                            val swipeRefresh1: SwipeRefreshLayout = this@TravelFragment3.v.findViewById(R.id.swipeRefreshLayout)
                            swipeRefresh1.visibility = View.GONE

                            val swipeRefresh: LinearLayout = this@TravelFragment3.v.findViewById(R.id.not_found)
                            swipeRefresh.visibility = View.VISIBLE
                        }
                    }
                }else{
                    if(tfa.getItemCount() == 0){
                        val swipeRefresh1: SwipeRefreshLayout = this@TravelFragment3.v.findViewById(R.id.swipeRefreshLayout)
                        swipeRefresh1.visibility = View.GONE

                        val swipeRefresh: LinearLayout = this@TravelFragment3.v.findViewById(R.id.not_found)
                        swipeRefresh.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * Clears loaded rows and bumps requestGen before resetting paging to start 0, so responses
     * from earlier requests are ignored and the first page is fetched again.
     */
    private fun reSendJson(){
        tfa.clearDataArray()
        requestGen++
        maxRows = 10
        startPage = 0
        gsobj.start = startPage
        gsobj.rows = maxRows
        json = gson.toJson(gsobj)
        callGetSync()
    }

    private fun refreshItems() {
        reSendJson()
        // Stops the pull-to-refresh spinner right after the request starts, without waiting for
        // the response; progress is then shown by the progressing bar.
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        this.v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
    }
    /**
     * Runs on the UI thread from either request callback and is the only place that advances
     * startPage or re-enables scroll loading.
     */
    internal fun updateView(result: String) {
        val swipeRefresh: SwipeRefreshLayout = this.v.findViewById(R.id.swipeRefreshLayout)
        swipeRefresh.visibility = View.VISIBLE
        val dataArray = JSArrayObject(result)
        // getJSObject()!! throws if parsing yields null.
        val jsObject = dataArray.getJSObject()!!
        // A page of 7 with maxRows 10 still advances startPage but leaves isLoadMore true, so no
        // further page is requested.
        if(jsObject.size > 0){
            tfa.addDataArray(jsObject)
            startPage++
            // a full page means more rows may follow
            if(jsObject.size == maxRows){ isLoadMore = false }
        }else{
            // Zero parsed items also stop scroll loading until a refresh.
            isLoadMore = true
        }
    }
}
