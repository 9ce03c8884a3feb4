/*
 * Shows a paged list fetched from an HTTP service in a one-column RecyclerView, with
 * pull-to-refresh and loading more rows on scroll. After the view is inflated, a connectivity
 * check either shows a retry dialog or runs init, which sets up the list and sends the first
 * request. Each request body is the GsonObject serialized with its start and rows. Responses are
 * handled on the UI thread and appended by updateView, which advances the page and allows loading
 * again only after a full page. The scroll listener, both fetch paths and refresh share the
 * isLoadMore flag and the refreshGen counter so that fetches don't overlap and stale rows aren't
 * appended.
 */
package com.minemex.travel.travel.fragment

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
import th.go.obvivex.app.library.adapter.TravelOneFragmentAdapter
import th.go.obvivex.app.library.module.GridSpacingItemDecoration
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.JSArrayObject

class TaxListFragment0 : Fragment() {

    lateinit var tfa : TravelOneFragmentAdapter

    lateinit var v : View
    /**
     * Page size sent as rows. A response with exactly this many items allows the next page, and
     * the scroll listener pages only once the list holds at least this many items.
     */
    private var maxRows : Int = 10
    /**
     * A page index sent as start, not an item offset: it rises by one per non-empty page, so after
     * a first page of 10 the next request sends start 1.
     */
    private var startPage = 0
    private var gsobj : GsonObject = GsonObject()
    private var gson : Gson = Gson()
    private var json : String = ""
    private var fn_name : String = "onedayList"
    private var fn_detail_name : String = "onedayDetail"
    private var iServ : ConnectionServices = ConnectionServices()

    /**
     * Guards against overlapping fetches. Both fetch paths set it, and only updateView clears it,
     * when a full page arrives.
     */
    private var isLoadMore = false
    /**
     * Bumped on each refresh. A load-more response whose captured value no longer matches is
     * dropped, so old rows don't land in the cleared list.
     */
    private var refreshGen = 0
    private var visibleItemCount : Int = 0
    private var totalItemCount : Int = 0
    private var pastVisiblesItems :Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        v = inflater.inflate(R.layout.tab_fragment_travel, container, false)

        // Sets up the Prefs library with the activity's package name as the preferences name; the
        // activity must be attached here or the !! throws.
        Prefs.Builder()
                .setContext(activity)
                .setMode(Context.MODE_PRIVATE)
                .setPrefsName(activity!!.packageName)
                .setUseDefaultSharedPreference(true)
                .build()

        val p2 = v.findViewById<ProgressBar>(R.id.progressing2)
        p2.visibility = View.GONE

        iServ = ConnectionServices()
        checkInternetAlert()
        return v
    }

    /**
     * Retry loop: the accept button calls checkInternet, which reopens this dialog until a
     * connection exists and only then runs init.
     */
    private fun checkInternetAlert() {
        if (!iServ.isInternetConnected(context!!)) {
            val builder = AlertDialog.Builder(context!!)
            builder.setMessage(R.string.no_internet)

            builder.setPositiveButton(R.string.accept) { dialogInterface, _ ->
                checkInternet()
            }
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

    private fun dpToPx(dp: Int): Int {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics))
    }

    private fun init() {

        v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.GONE

        startPage = 0
        gsobj.start = startPage
        gsobj.rows = maxRows
        json = gson.toJson(gsobj)

        tfa = TravelOneFragmentAdapter(v.context, fn_detail_name)

        val layoutManager : GridLayoutManager
        // One span with zero spacing gives a plain vertical list; dpToPx(0) yields 0 px.
        val spanCount = 1
        val spacing = 0
        val includeEdge = false

        layoutManager = GridLayoutManager(v.context, spanCount)

        v.findViewById<RecyclerView>(R.id.recyclerview).addItemDecoration(GridSpacingItemDecoration(spanCount, dpToPx(spacing), includeEdge))

        v.findViewById<RecyclerView>(R.id.recyclerview).layoutManager = layoutManager
        v.findViewById<RecyclerView>(R.id.recyclerview).adapter = tfa

        v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.VISIBLE

        v.findViewById<RecyclerView>(R.id.recyclerview).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

                if (dy > 0) { //check for scroll down
                    visibleItemCount = layoutManager.childCount
                    totalItemCount = layoutManager.itemCount

                    pastVisiblesItems = layoutManager.findFirstVisibleItemPosition()

                    if (!isLoadMore) {

                        // True at the bottom of the list, e.g. 10 items with 6 on screen and first
                        // visible position 4 gives 6 + 4 >= 10.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            if (totalItemCount >= maxRows) {
                                initLoadMore()
                            }
                        }
                    }
                }
            }
        })

        v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener { this.refreshItems() }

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
        val p2 = v.findViewById<ProgressBar>(R.id.progressing2)
        p2.visibility = View.VISIBLE
        val service = HttpService(fn_name, json)
        // The generation is captured before the request so the callback can tell whether a refresh
        // ran meanwhile.
        val gen = refreshGen

        doAsync {
            val result = service.execute()
            uiThread {
                Log.e("result", result)

                v.findViewById<ProgressBar>(R.id.progressing2).visibility = View.GONE

                // Only a non-empty, non-"[]" response from the current generation reaches
                // updateView; otherwise isLoadMore stays as set at the start of this call.
                if (result.isNotEmpty() && gen == refreshGen) {
                    if (result != "[]") {
                        updateView(result)
                    }
                }
            }
        }
    }

    private fun callGetSync() {
        // Blocks the scroll listener while the first page loads; unlike the load-more path, this
        // response is not checked against refreshGen.
        isLoadMore = true
        val p1 = v.findViewById<ProgressBar>(R.id.progressing)
        p1.visibility = View.VISIBLE
        Log.e("fn_name", fn_name)
        Log.e("json", json)

        val service = HttpService(fn_name, json)

        doAsync {
            val result = service.execute()
            uiThread {
                Log.e("result", result)

                v.findViewById<ProgressBar>(R.id.progressing).visibility = View.GONE

                if (result.isNotEmpty()) {
                    if (result != "[]") {
                        updateView(result)
                    } else {
                        // The not-found panel replaces the list only when nothing has been loaded,
                        // so an empty reply never hides rows already shown.
                        if (tfa.itemCount == 0) {

                            v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.GONE
                            v.findViewById<LinearLayout>(R.id.not_found).visibility = View.VISIBLE
                        }
                    }
                } else {
                    if (tfa.itemCount == 0) {

                        v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.GONE
                        v.findViewById<LinearLayout>(R.id.not_found).visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * Bumping refreshGen first invalidates any load-more still in flight; then the adapter is
     * emptied and paging restarts at page 0 with 10 rows.
     */
    private fun reSendJson() {
        refreshGen += 1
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
        // Clears the swipe spinner at once, before the response arrives; callGetSync shows its own
        // progress bar instead.
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
    }

    internal fun updateView(result: String) {
        Log.e("aaa", "bbb")
        v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.VISIBLE

        val jArr = JSArrayObject(result)
        // getJSObject must return non-null here, or the !! throws on the UI thread.
        val vc  = jArr.getJSObject()!!
        if (vc.size > 0) {
            tfa.addDataArray(vc)
            startPage += 1
            // A short page, e.g. 7 of 10, counts as the end of the data and keeps loading blocked;
            // an empty page sets the block explicitly.
            if (vc.size == maxRows) {
                isLoadMore = false
            }
        } else {
            isLoadMore = true
        }
    }

}
