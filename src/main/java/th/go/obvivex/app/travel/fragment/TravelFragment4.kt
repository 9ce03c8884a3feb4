/*
 * Shows a two-column grid of items fetched page by page through HttpService, with pull-to-refresh
 * and load-more on scroll. onCreateView waits for an internet connection, repeating a dialog until
 * one exists, then init builds the list and calls callGetSync for the first page. Each request
 * serializes gsobj (start, rows) to json, runs on a background thread and returns to the UI
 * thread, where updateView appends the parsed items and advances startPage. isLoadMore blocks new
 * page requests until a full page arrives, and requestGen lets a refresh discard responses still
 * in flight.
 */
package th.go.obvivex.app.travel.fragment

import android.content.Context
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

class TravelFragment4 : Fragment() {

    /**
     * True while a request is running, or once a short or empty page shows the list has ended; the
     * scroll listener only loads more while it is false.
     */
    internal var isLoadMore: Boolean = false
    private var pastVisiblesItems: Int = 0
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    /**
     * Advanced by one per non-empty page in updateView and sent as gsobj.start; after the first
     * page it is 1.
     */
    private var startPage: Int = 0
    /**
     * Bumped on refresh; each request captures it and ignores its response if it has changed
     * since.
     */
    private var requestGen = 0
    internal lateinit var tfa: TravelFragmentAdapter
    private var gsobj = GsonObject()
    private var gson = Gson()
    private var json = ""
    private var fn_name = "eatList"
    private var fn_detail_name = "eatDetail"
    private var iServ = ConnectionServices()
    internal lateinit var v: View
    /**
     * Page size sent as gsobj.rows and compared with the returned count to decide whether more
     * pages may exist.
     */
    protected var maxRows = 10

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment

        val v = inflater.inflate(R.layout.tab_fragment_travel, container, false)
        this.v = v
        // Configures the Prefs library in private mode, using the package name as the preferences
        // name.
        Prefs.Builder()
                .setContext(activity)
                .setMode(Context.MODE_PRIVATE)
                .setPrefsName(activity!!.packageName)
                .setUseDefaultSharedPreference(true)
                .build()
        val pb = v.findViewById<ProgressBar>(R.id.progressing2)
        pb.visibility = View.GONE
        iServ = ConnectionServices()
        checkInternetAlert()
        return v
    }

    /**
     * While offline, shows a dialog whose button calls checkInternet, which reopens this dialog
     * until a connection exists and then runs init.
     */
    private fun checkInternetAlert() {
        if (!iServ.isInternetConnected(context!!)) {
            val builder = AlertDialog.Builder(context!!)
            builder.setMessage(R.string.no_internet)
                    .setPositiveButton(R.string.accept,{ dialog, _ ->
                        checkInternet()
                    })
            builder.show()
        } else {
            init()
        }
    }

    private fun checkInternet() {
        if (!iServ.isInternetConnected(context!!)) {
            checkInternetAlert()
        } else {
            init()
        }
    }

    /**
     * Converts dp to pixels with the screen density and rounds; init passes 0.
     */
    private fun dpToPx(dp: Int): Int {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics))
    }

    private fun init() {


        val swipe = v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipe.visibility = View.GONE

        startPage = 0
        gsobj.start = startPage
        gsobj.rows = maxRows
        json = gson.toJson(gsobj)


        tfa = TravelFragmentAdapter(v.context, fn_detail_name)

        val gridLayoutManager = GridLayoutManager(v.context, 2)

        v.findViewById<RecyclerView>(R.id.recyclerview).addItemDecoration(GridSpacingItemDecoration(2, dpToPx(0), false))
        v.findViewById<RecyclerView>(R.id.recyclerview).layoutManager = gridLayoutManager
        v.findViewById<RecyclerView>(R.id.recyclerview).adapter = tfa

        swipe.visibility = View.VISIBLE

        v.findViewById<RecyclerView>(R.id.recyclerview)
                .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        if (dy > 0) {

                            visibleItemCount = gridLayoutManager.childCount // get count of ที่เห็น
                            totalItemCount = gridLayoutManager.itemCount // get count รายการทั้งหมด
                            pastVisiblesItems = gridLayoutManager.findFirstVisibleItemPosition() // ตำแหน่ง ของ รายการ ตัวแรกที่เห้น

                            // Loads more when the last item is on screen and the list holds at
                            // least one page; for example 10 items, first visible 6, 4 on screen
                            // gives 6 + 4 >= 10.
                            if (!isLoadMore && visibleItemCount + pastVisiblesItems >= totalItemCount && totalItemCount >= maxRows) {

                                initLoadMore()


                            }
                        }
                    }
                })
        v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener { refreshItems() }

        callGetSync()

    }

    private fun initLoadMore() {
        if (!isLoadMore) {
            gsobj.start = startPage
            json = gson.toJson(gsobj)
            callGetSyncLoadmore()
        }

    }

    private fun callGetSyncLoadmore() {
        isLoadMore = true
        val pb = v.findViewById<ProgressBar>(R.id.progressing2)
        pb.visibility = View.VISIBLE
        val service = HttpService(fn_name, json)
        // Captured before the thread starts, so a refresh that bumps requestGen meanwhile makes
        // this result stale.
        val gen = requestGen
        doAsync {
            val result = service.execute()
            uiThread {
                // hide progress bar
                Log.e("result", result)
                val pb = v.findViewById<ProgressBar>(R.id.progressing2)
                pb.visibility = View.GONE
                // The load-more bar is hidden before the stale check, so even a dropped response
                // clears it.
                if (gen != requestGen) return@uiThread

                // An empty body or an empty JSON array counts as no data; isLoadMore stays true,
                // so no further page is requested.
                if (result.isNotEmpty() && result != "[]") {
                    updateView(result)
                } else {

                    // The not-found view appears only when nothing has been loaded, so an empty
                    // later page keeps the existing items.
                    if (tfa.itemCount == 0) {
                        val swipe = v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
                        swipe.visibility = View.GONE
                        val ll = v.findViewById<LinearLayout>(R.id.not_found)
                        ll.visibility = View.VISIBLE
                    }

                }
            }
        }
    }

    private fun callGetSync() {
        isLoadMore = true
        val pb = v.findViewById<ProgressBar>(R.id.progressing)
        pb.visibility = View.VISIBLE
        val service = HttpService(fn_name, json)
        val gen = requestGen
        doAsync {
            val result = service.execute()
            uiThread {
                // hide progress bar
                Log.e("result", result)
                // Here the stale check comes first, so a dropped response leaves the main bar for
                // the newer request to hide.
                if (gen != requestGen) return@uiThread
                val pb = v.findViewById<ProgressBar>(R.id.progressing)
                pb.visibility = View.GONE

                if (result.isNotEmpty() && result != "[]") {
                    updateView(result)
                } else {
                    // Keeps the list locked so scrolling does not request more after an empty
                    // first page.
                    isLoadMore = true

                        if (tfa.itemCount == 0) {
                            val swipe = v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
                            swipe.visibility = View.GONE
                            val ll = v.findViewById<LinearLayout>(R.id.not_found)
                            ll.visibility = View.VISIBLE
                        }


                }
            }
        }
    }

    /**
     * Clears the adapter and restarts from page 0 with 10 rows; bumping requestGen first makes any
     * in-flight response be ignored.
     */
    private fun reSendJson() {
        requestGen++
        tfa.clearDataArray()
        maxRows = 10
        startPage = 0
        gsobj.start = startPage
        gsobj.rows = maxRows
        json = gson.toJson(gsobj)
        callGetSync()
    }

    private fun refreshItems() {
        reSendJson()
        // The refresh spinner stops right away, not when the new data arrives.
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        val swipe = v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipe.isRefreshing = false
    }

    internal fun updateView(result: String) {
        val swipe = v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipe.visibility = View.VISIBLE
        // The !! throws if the parser returns null.
        val data = JSArrayObject(result).getJSObject()!!
        val len = data.size
        // Only a full page unlocks loading more; 7 items with maxRows 10 advances startPage but
        // leaves isLoadMore true, marking the end of the list.
        if (len > 0) {

            tfa.addDataArray(data)
            startPage++

            if(len == maxRows) { isLoadMore = false }
        } else {
            isLoadMore = true
        }
    }

}
