/*
 * Shows a paged two-column grid of items fetched from a remote service, loads further pages as the
 * user scrolls down, and reloads from the first page on swipe-to-refresh. onCreateView gates init
 * behind a connectivity check that re-prompts until the device is online. init wires the grid,
 * scroll listener and refresh listener, then calls callGetSync. Both fetch methods run HttpService
 * off the main thread and pass non-empty results to updateView on the UI thread. Shared fields tie
 * the calls together: startPage and json carry the paging request, isLoadMore blocks overlapping
 * or exhausted loads, and requestId lets responses from before a refresh be dropped.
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

class TravelFragment6 : Fragment() {

    internal lateinit var v: View
    internal lateinit var tfa: TravelFragmentAdapter

    /**
     * Serves as the page size sent to the server and as the paging threshold: a page of exactly
     * maxRows items re-enables loading, and the scroll trigger needs at least maxRows items in the
     * grid.
     */
    protected var maxRows = 10
    private var pastVisiblesItems: Int = 0
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    /**
     * True while a request is in flight, and also left true after a short or empty page, so
     * scrolling stops requesting once the data runs out.
     */
    private var isLoadMore = false
    /**
     * Counts the non-empty pages received; initLoadMore sends it as the start value, so after two
     * pages the next request carries start = 2.
     */
    private var startPage = 0
    /**
     * Each fetch captures this value before starting, and reSendJson increments it, so any
     * response that arrives after a refresh is ignored.
     */
    private var requestId = 0
    private var gsobj = GsonObject()
    private var gson = Gson()
    private var json = ""
    private var fn_name = "otopList"
    private var fn_detail_name = "otopDetail";

    private var iServ: ConnectionServices = ConnectionServices()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        v = inflater.inflate(R.layout.tab_fragment_travel, container, false)

        Prefs.Builder()
                .setContext(activity as Context?)
                .setMode(Context.MODE_PRIVATE)
                .setPrefsName(activity!!.packageName)
                .setUseDefaultSharedPreference(true)
                .build()


        // The footer spinner stays hidden until a load-more request starts.
        val prb = v.findViewById<ProgressBar>(R.id.progressing2);
        prb.setVisibility(View.GONE)

        iServ = ConnectionServices()

        checkInternetAlert()


        return v
    }

    /**
     * The accept button calls checkInternet, which comes back here while still offline, so init
     * only runs once a connection is seen.
     */
    private fun checkInternetAlert() {
        if (!iServ.isInternetConnected(context!!)) {
            val builder = AlertDialog.Builder(context!!)
            builder.setMessage(R.string.no_internet)
                    .setPositiveButton(R.string.accept) { dialog, id -> checkInternet() }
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
     * Example: at a display density of 2.0, 8 dp becomes 16 px; here it is only called with 0,
     * giving no grid spacing.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }


    private fun init() {
        v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.GONE;

        startPage = 0
        gsobj.start = startPage
        gsobj.rows = maxRows
        json = gson.toJson(gsobj)

        tfa = TravelFragmentAdapter(v.context, fn_detail_name)

        val mLayoutManager = GridLayoutManager(v.context, 2)
        v.findViewById<RecyclerView>(R.id.recyclerview).addItemDecoration(GridSpacingItemDecoration(2, dpToPx(0), false))
        v.findViewById<RecyclerView>(R.id.recyclerview)!!.layoutManager = mLayoutManager
        v.findViewById<RecyclerView>(R.id.recyclerview)!!.adapter = tfa

        v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.VISIBLE;

        v.findViewById<RecyclerView>(R.id.recyclerview).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Example: with 4 children shown, first visible position 6 and 10 items in total,
                // 4 + 6 >= 10 and 10 >= maxRows, so the next page is requested.
                if (dy > 0) {
                    visibleItemCount = mLayoutManager.childCount
                    totalItemCount = mLayoutManager.itemCount
                    pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition()
                    if (!isLoadMore) {
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount && totalItemCount >= maxRows) {
                            initLoadMore()
                        }
                    }
                }
            }
        })

        v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener { refreshItems() }
        callGetSync()
    }

    private fun initLoadMore() {
        if (!isLoadMore) {
            gsobj.start = startPage;
            json = gson.toJson(gsobj);
            callGetSyncLoadmore();
        }
    }


    /**
     * Clears the footer spinner before the requestId check, so a stale response still hides it;
     * callGetSync checks first and leaves its spinner alone when stale.
     */
    private fun callGetSyncLoadmore() {
        // Set before the request so further scroll events cannot start a second concurrent load.
        isLoadMore = true;
        val prb = v.findViewById<ProgressBar>(R.id.progressing2);
        prb.setVisibility(View.VISIBLE)
        val id = requestId

        val service = HttpService(fn_name, json);

        doAsync {
            val result = service.execute();
            uiThread {
                Log.e("result", result);
                val prb = v.findViewById<ProgressBar>(R.id.progressing2);
                prb.setVisibility(View.GONE)
                if (id != requestId) return@uiThread

                // Empty text or an empty JSON array counts as no data, and isLoadMore stays true,
                // so paging stops; the not-found panel appears only when the adapter holds
                // nothing.
                if (result.isNotEmpty() && result != "[]")
                    updateView(result)
                else if (tfa.itemCount == 0) {
                    v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.GONE;
                    v.findViewById<LinearLayout>(R.id.not_found).visibility = View.VISIBLE;
                }
            }
        }
    }

    private fun callGetSync() {
        isLoadMore = true;
        val prb = v.findViewById<ProgressBar>(R.id.progressing);
        prb.setVisibility(View.VISIBLE)
        val id = requestId

        val service = HttpService(fn_name, json);

        doAsync {
            val result = service.execute();
            uiThread {
                Log.e("result", result);
                if (id != requestId) return@uiThread
                val prb = v.findViewById<ProgressBar>(R.id.progressing);
                prb.setVisibility(View.GONE)

                if (result.isNotEmpty() && result != "[]")
                    updateView(result)
                else if (tfa.itemCount == 0) {
                    v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.GONE;
                    v.findViewById<LinearLayout>(R.id.not_found).visibility = View.VISIBLE;
                }
            }
        }
    }

    /**
     * Clears the adapter, restores page size and start to the first page, and invalidates
     * in-flight responses before reloading.
     */
    private fun reSendJson() {
        requestId++
        tfa.clearDataArray()
        maxRows = 10
        startPage = 0

        gsobj.start = startPage
        gsobj.rows = maxRows
        json = gson.toJson(gsobj)

        callGetSync()
    }

    /**
     * The refresh indicator is cleared right away, not when the asynchronous response arrives.
     */
    private fun refreshItems() {
        reSendJson()
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
    }

    /**
     * Example with maxRows 10: a page of 10 items advances startPage and reopens loading; a page
     * of 7 advances startPage but leaves isLoadMore true from the fetch, so no further page is
     * requested.
     */
    internal fun updateView(result: String) {
        v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.VISIBLE;
        val jso = JSArrayObject(result);
        val ary_v = jso.getJSObject()!!;

        if (ary_v.size > 0) {
            tfa.addDataArray(ary_v)
            startPage++
            if (ary_v.size == maxRows)
                isLoadMore = false
        } else {
            isLoadMore = true;
        }
    }


}
