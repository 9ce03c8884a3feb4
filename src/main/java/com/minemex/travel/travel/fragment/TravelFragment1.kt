/*
 * Loads a paged list from the "onedayList" service into a one-column RecyclerView and appends
 * further pages as the user scrolls down. It shows the list only after a connectivity check
 * passes; otherwise a dialog repeats the check until it does. Each request body is the Gson
 * serialization of gsobj, which holds start and rows. isLoadMore blocks overlapping requests, and
 * refreshGen lets pull-to-refresh discard responses that were already in flight. Results reach the
 * adapter only through updateView on the UI thread.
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

class TravelFragment1 : Fragment() {

    /**
     * Page counter sent as start. It is reset to 0 by init and reSendJson and goes up by one after
     * each non-empty response.
     */
    private var startPage = 0 ;
    private var maxRows = 10;
    private val gsobj = GsonObject();
    private val gson = Gson();
    /**
     * Serialized request body. It is rebuilt from gsobj before every call because HttpService
     * receives this string, not gsobj itself.
     */
    private var json = "";
    private lateinit var v: View;
    private val fn_name = "onedayList";
    private val fn_detail_name = "onedayDetail";
    private lateinit var tfa: TravelOneFragmentAdapter
    private var iServ = ConnectionServices();
    private var  visibleItemCount:Int = 0;
    private var  totalItemCount:Int = 0;
    private var  pastVisiblesItems:Int = 0;
    /**
     * True while a request is running or once paging has ended. Only a full page in updateView
     * sets it back to false.
     */
    private var isLoadMore = false;
    /**
     * Each value is one refresh cycle. Callbacks compare the value they captured against this one,
     * so a refresh invalidates every older response.
     */
    private var refreshGen = 0;

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        v = inflater.inflate(R.layout.tab_fragment_travel, container, false);

        // activity!! throws if the fragment is not attached at this point.
        Prefs.Builder().setContext(this.activity).setMode(Context.MODE_PRIVATE).setPrefsName(this.activity!!.packageName).setUseDefaultSharedPreference(true).build()
        v.findViewById<ProgressBar>(R.id.progressing2).visibility = View.GONE;
        iServ = ConnectionServices();
        checkInternetAlert();
        return v;
    }

    /**
     * When offline, the dialog's button runs checkInternet. That calls this method again, so the
     * dialog reappears until a connection exists and init runs.
     */
    private fun checkInternetAlert() {
        if (!iServ.isInternetConnected(getContext()!!)) {
            AlertDialog.Builder(getContext()!!).apply {
                setMessage(R.string.no_internet)
                setPositiveButton(R.string.accept) { _, _ ->
                    checkInternet();
                }
                show()
            }
        } else {
            init();
        }
    }

    private fun checkInternet() {
        if (!iServ.isInternetConnected(getContext()!!)) {
            checkInternetAlert();
        } else {
            init();
        }
    }

    /**
     * Rounds dp scaled by display density. For example, 8dp at density 2.0 becomes 16px.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        return Math.round(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(),
                r.displayMetrics
            )
        )
    }

    /**
     * Resets startPage and rebuilds the adapter and list wiring, then requests the first page.
     */
    private fun init() {
        val swipe = v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout);
        swipe.visibility = View.GONE;
        startPage = 0;
        gsobj.start = startPage;
        gsobj.rows = maxRows;
        json = gson.toJson(gsobj);
        tfa = TravelOneFragmentAdapter(v.context, fn_detail_name);
        val layoutManager = GridLayoutManager(v.context, 1)
        val rcv = v.findViewById<RecyclerView>(R.id.recyclerview);
        rcv.addItemDecoration(GridSpacingItemDecoration(1, dpToPx(0), false))
        rcv.layoutManager = layoutManager;
        rcv.adapter = tfa;
        swipe.visibility = View.VISIBLE;

        rcv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) { //check for scroll down
                    visibleItemCount = layoutManager.childCount
                    totalItemCount = layoutManager.itemCount
                    pastVisiblesItems = layoutManager.findFirstVisibleItemPosition()

                    if (!isLoadMore) {
                        // Example: childCount 6, first visible 4, itemCount 10 gives 10 >= 10, so
                        // the end is reached. Because 10 >= maxRows, the next page is requested.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            // do pagination.. i.e. fetch new data
                            if (totalItemCount >= maxRows ){
                                initLoadMore();
                            }
                        }
                    }
                }
            }
        })

        swipe.setOnRefreshListener {
            refreshItems();
        }

        callGetSync();
    }

    private fun initLoadMore() {
        // Checked again because scroll events can arrive before the flag set in
        // callGetSyncLoadmore is seen here.
        if (!isLoadMore) {
            gsobj.start = startPage;
            json = gson.toJson(gsobj);
            callGetSyncLoadmore();
        }
    }

    private fun callGetSyncLoadmore() {
        isLoadMore = true;
        v.findViewById<ProgressBar>(R.id.progressing2).visibility = View.VISIBLE;
        var service: HttpService
        service = HttpService(fn_name, json)
        // Captures the refresh cycle so that a response arriving after a refresh is ignored.
        val gen = refreshGen
        doAsync {
            val result = service.execute();
            uiThread {
                Log.e("result", result)
                v.findViewById<ProgressBar>(R.id.progressing2).visibility = View.GONE;
                // The spinner is hidden before this check, so a stale response still clears it.
                if (gen != refreshGen) return@uiThread
                // An empty or "[]" result skips updateView. isLoadMore therefore stays true and
                // scrolling requests no more pages.
                if (result.length > 0 && result != "[]") {
                    updateView(result);
                }
            }
        }
    }

    private fun callGetSync() {
        // The first load also sets the guard, so scroll-triggered loads cannot run alongside it.
        isLoadMore = true;
        v.findViewById<ProgressBar>(R.id.progressing).visibility = View.VISIBLE;
        Log.e("fn_name", fn_name)
        Log.e("json", json)
        var service: HttpService
        service = HttpService(fn_name, json)
        val gen = refreshGen
        doAsync {
            val result = service.execute();
            uiThread {
                Log.e("result", result)
                v.findViewById<ProgressBar>(R.id.progressing).visibility = View.GONE;
                if (gen != refreshGen) return@uiThread
                if (result.length > 0 && result != "[]") {
                    updateView(result);
                } else {
                    // The not-found view replaces the list only when nothing has been loaded. An
                    // empty page after earlier data keeps the list.
                    if (tfa.itemCount == 0) {
                        v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility =
                            View.GONE;
                        v.findViewById<LinearLayout>(R.id.not_found).visibility = View.VISIBLE;
                    }
                }
            }
        }
    }

    private fun reSendJson() {
        // Bumping the generation makes pending responses from before the refresh drop their
        // results.
        refreshGen += 1
        tfa.clearDataArray();
        maxRows = 10;
        startPage = 0;
        gsobj.start = startPage;
        gsobj.rows = maxRows;
        json = gson.toJson(gsobj);
        callGetSync();
    }


    private fun refreshItems() {
        reSendJson()
        // The refresh spinner stops right away rather than when the response arrives.
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        val swipe = v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout);
        swipe.setRefreshing(false)
    }

    fun updateView(result: String){
        Log.e("aaa", "bbb")
        v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.VISIBLE;
        // The !! throws if JSArrayObject yields null for this result.
        val jsonArray = JSArrayObject(result).getJSObject()!!
        if (jsonArray.size > 0) {
            tfa.addDataArray(jsonArray);
            // After 10 rows arrive, startPage goes from 0 to 1, and the next request sends start
            // 1.
            startPage = startPage+1;
            // A short page, such as 7 of 10 rows, leaves isLoadMore true and ends paging.
            if (jsonArray.size == maxRows) {
                isLoadMore = false
            }
        } else {
            isLoadMore = true;
        }
    }
}
