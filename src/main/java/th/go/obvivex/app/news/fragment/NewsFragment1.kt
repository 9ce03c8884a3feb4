/*
 * Shows news items in a two-column grid, fetched page by page from a remote list endpoint, with
 * pull-to-refresh and paging when scrolling down. onCreateView sets up preferences and checks
 * connectivity, showing a dialog until a connection exists, then init wires the RecyclerView and
 * starts the first request. Each request sends gsobj (start, rows), serialized into json, through
 * HttpService on a background thread and handles the reply on the UI thread. updateView appends
 * items and advances startPage. isLoadMore controls whether paging may start, and requestGen lets
 * a refresh ignore replies to older requests.
 */
package th.go.obvivex.app.news.fragment

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import com.pixplicity.easyprefs.library.Prefs
import kotlinx.android.synthetic.main.tab_fragment_travel.view.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.NewsFragmentAdapter
import th.go.obvivex.app.library.module.GridSpacingItemDecoration
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.JSArrayObject

class NewsFragment1 : androidx.fragment.app.Fragment() {
    internal lateinit var v: View
    internal lateinit var tfa: NewsFragmentAdapter
    /**
     * Sent as gsobj.start and incremented once per non-empty page in updateView, so after two
     * appended pages it is 2.
     */
    private var startPage: Int = 0
    protected var maxRows: Int = 10
    private val gsobj = GsonObject()
    private val gson = Gson()
    private var json = ""
    private val fn_name = "newsList?cmd=network_news&noti=1"
    private val fn_detail_name = "newsDetail"
    /**
     * True while a request is running, or when no further page is expected; the scroll listener
     * only starts paging while it is false.
     */
    private var isLoadMore: Boolean = false

    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisiblesItems: Int = 0
    private var iServ = ConnectionServices()
    /**
     * Each request captures this value, and reSendJson increments it, so replies to requests
     * started before a refresh are discarded.
     */
    private var requestGen = 0

    //--------------------------------------------------------
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        v = inflater.inflate(R.layout.tab_fragment_travel, container, false)
        Prefs.Builder()
                .setContext(activity as Context?)
                .setMode(Context.MODE_PRIVATE)
                .setPrefsName(activity!!.packageName)
                .setUseDefaultSharedPreference(true)
                .build()
        val pgs = v.findViewById(R.id.progressing2) as ProgressBar
        pgs.visibility = View.GONE

        iServ = ConnectionServices()
        checkInternetAlert()

        return v
    }

    //--------------------------------------------------------
    private fun checkInternetAlert() {
        // context!! throws if the fragment is no longer attached.
        if (iServ.isInternetConnected(context!!)) {
            init()
        } else {
            val builder = AlertDialog.Builder(context!!)
            builder.setMessage(R.string.no_internet)
            // If still offline, checkInternet calls checkInternetAlert again, so the dialog
            // repeats with no limit until a connection is found.
            builder.setPositiveButton(R.string.accept) { _, _ -> checkInternet() }
            builder.show()
        }
    }

    //--------------------------------------------------------
    private fun checkInternet() {
        if (iServ.isInternetConnected(context!!)) {
            init()
        } else {
            checkInternetAlert()
        }
    }

    //--------------------------------------------------------
    private fun dpToPx(dp: Int): Int {
        val displayMetrics = resources.displayMetrics
        // For example, 5 dp on a screen with density 2.0 gives 10 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), displayMetrics))
    }

    //--------------------------------------------------------
    private fun init() {
        val swipeRefreshLayout = v.findViewById(R.id.swipeRefreshLayout) as SwipeRefreshLayout
        swipeRefreshLayout.visibility = View.GONE

        startPage = 0
        gsobj.start = startPage
        gsobj.rows = maxRows
        json = gson.toJson(gsobj)

        tfa = NewsFragmentAdapter(v.context, fn_detail_name)
        val layoutManager = GridLayoutManager(v.context, 2)
        v.recyclerview.addItemDecoration(GridSpacingItemDecoration(2, dpToPx(5), false)) // 2 columns
        v.recyclerview.layoutManager = layoutManager
        v.recyclerview.adapter = tfa

        swipeRefreshLayout.visibility = View.VISIBLE
        // Load the next page when the end of the list is reached
        v.recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) {
                    visibleItemCount = layoutManager.childCount
                    totalItemCount = layoutManager.itemCount
                    pastVisiblesItems = layoutManager.findFirstVisibleItemPosition()
                    // With 4 visible children, the first visible at position 6 and 10 items in
                    // total, 4 + 6 >= 10 triggers a load.
                    if (!isLoadMore && visibleItemCount + pastVisiblesItems >= totalItemCount) {
                        // If the first page returned fewer than maxRows items, the end of the list
                        // never triggers paging.
                        if (totalItemCount >= maxRows) {
                            initLoadMore()
                        }
                    }
                }
            }
        })

        v.swipeRefreshLayout.setOnRefreshListener { refreshItems() }
        callGetSync()
    }

    //--------------------------------------------------------
    private fun initLoadMore() {
        if (!isLoadMore) {
            gsobj.start = startPage
            json = gson.toJson(gsobj)
            callGetSyncLoadmore()
        }
    }

    //--------------------------------------------------------
    private fun callGetSyncLoadmore() {
        // Set before the request starts, so further scroll events cannot start a second page load
        // while this one runs.
        this.isLoadMore = true

        val gen = requestGen
        val pgs = v.findViewById(R.id.progressing2) as ProgressBar
        pgs.visibility = View.VISIBLE

        val service = HttpService(fn_name, json)

        doAsync {
            val result = service.execute()
            uiThread {
                Log.e("result", result)
                v.progressing2.visibility = View.GONE
                // The small progress bar is hidden even for a stale reply, because only load-more
                // requests use it.
                if (gen != requestGen) return@uiThread
                if (result.isNotEmpty() && result != "[]") {
                    updateView(result)
                } else {
                    // An empty later page leaves the list in place. updateView is not called, so
                    // isLoadMore stays true and paging stops.
                    if (tfa.itemCount == 0) {
                        v.swipeRefreshLayout.visibility = View.GONE
                        v.not_found.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    //--------------------------------------------------------
    private fun callGetSync() {
        this.isLoadMore = true

        val gen = requestGen
        val pgs = v.findViewById(R.id.progressing) as ProgressBar
        pgs.visibility = View.VISIBLE

        val service = HttpService(fn_name, json)

        doAsync {
            val result = service.execute()
            uiThread {
                Log.e("result", result)
                // The stale check runs before the spinner is hidden, so a stale reply leaves the
                // spinner showing for the newer request that is still running.
                if (gen != requestGen) return@uiThread
                v.progressing.visibility = View.GONE
                if (result.isNotEmpty() && result != "[]") {
                    updateView(result)
                } else {
                    if (tfa.itemCount == 0) {
                        v.swipeRefreshLayout.visibility = View.GONE
                        v.not_found.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    //-----------------------------------------------------------
    private fun reSendJson() {
        // Incremented before the list is cleared, so replies still arriving for the old list are
        // dropped instead of being appended.
        requestGen++
        tfa.clearDataArray()
        maxRows = 10
        startPage = 0
        gsobj.rows = maxRows
        gsobj.start = startPage
        json = gson.toJson(gsobj)
        callGetSync()
    }

    //--------------------------------------------------------
    private fun refreshItems() {
        reSendJson()
        // Stops the swipe indicator at once, without waiting for the reply; the progressing bar
        // shows the load instead.
        onItemsLoadComplete()
    }

    //--------------------------------------------------------
    private fun onItemsLoadComplete() {
        v.swipeRefreshLayout.isRefreshing = false
    }

    //--------------------------------------------------------
    internal fun updateView(result: String) {
        v.swipeRefreshLayout.visibility = View.VISIBLE

        val jras = JSArrayObject(result)
        // !! throws if the parser returns null for the reply.
        val dataArray = jras.getJSObject()!!
        if (dataArray.size > 0) {
            tfa.addDataArray(dataArray)
            startPage++
            if (dataArray.size == maxRows) {
                isLoadMore = false
            }
        } else {
            // An empty array keeps paging closed until a refresh.
            isLoadMore = true
        }
    }
    //--------------------------------------------------------
}
