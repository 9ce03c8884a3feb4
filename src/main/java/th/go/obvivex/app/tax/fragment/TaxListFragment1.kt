/*
 * Shows a paged two-column grid of items fetched from an HTTP service, with pull-to-refresh and
 * loading of further pages when the user scrolls to the end. On view creation it checks
 * connectivity and keeps offering a dialog until a connection is seen. Then init wires up the
 * RecyclerView, the scroll and refresh listeners, and requests the first page. Each request
 * serializes gsobj (start and rows) into json, runs HttpService on a background thread, and hands
 * the reply to updateView on the UI thread. updateView appends the items and advances startPage.
 * isLoadMore gates further requests, and loadGeneration lets a refresh discard late load-more
 * replies.
 */
package th.go.obvivex.app.tax.fragment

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
import kotlinx.android.synthetic.main.tab_fragment_travel.view.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.TravelFragmentAdapter
import th.go.obvivex.app.library.module.GridSpacingItemDecoration
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.JSArrayObject

class TaxListFragment1() : Fragment() {
    private var totalItemCount: Int = 0
    private var pastVisiblesItems: Int = 0
    private var visibleItemCount: Int = 0
    /**
     * Page index sent as start; updateView increments it once per non-empty reply, so it counts
     * pages rather than rows.
     */
    private var startPage: Int = 0
    protected var maxRows = 10
    /**
     * True while a request is in flight or after a short or empty page; only a full page from
     * updateView clears it.
     */
    private var isLoadMore: Boolean = false
    /**
     * Incremented by reSendJson; load-more callbacks compare it with the value captured when their
     * request began.
     */
    private var loadGeneration: Int = 0
    lateinit var v: View
    lateinit var tfa: TravelFragmentAdapter
    private val gsobj: GsonObject = GsonObject()
    private val gson = Gson()
    /**
     * Request body built from gsobj; it must be re-serialized after gsobj changes, because
     * HttpService receives it when constructed.
     */
    private var json: String = ""
    private val fn_name: String = "travelList"
    private val fn_detail_name: String = "travelDetail"

    private var iServ: ConnectionServices = ConnectionServices()


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        v = inflater.inflate(R.layout.tab_fragment_travel, container, false)
        // Preferences are named after the host package; activity!! throws if the fragment is not
        // attached.
        Prefs.Builder()
                .setContext(activity)
                .setMode(Context.MODE_PRIVATE)
                .setPrefsName(activity!!.packageName)
                .setUseDefaultSharedPreference(true)
                .build()

        val p2 = v.findViewById(R.id.progressing2) as ProgressBar
        p2.visibility = View.GONE
        iServ = ConnectionServices()
        checkInternetAlert()

        return v
    }

    /**
     * When offline, the dialog's accept button calls checkInternet, which either shows this dialog
     * again or runs init, so init runs only once a connection is reported.
     */
    private fun checkInternetAlert() {
        if (!iServ.isInternetConnected(context!!)) {
            val builder = AlertDialog.Builder(context!!)
            builder.setMessage(R.string.no_internet)
                    .setPositiveButton(R.string.accept, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, id: Int) {
                            checkInternet()
                        }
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
     * Scales dp by display density and rounds, e.g. 8dp at density 2.0 gives 16px; here it is only
     * called with 0, so the grid spacing is 0px.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        val px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
        return px
    }

    /**
     * Resets paging to page 0 with maxRows rows and attaches a fresh adapter before the first
     * request.
     */
    private fun init() {
        val nsl = v.findViewById(R.id.swipeRefreshLayout) as SwipeRefreshLayout
        nsl.visibility = View.GONE
        startPage = 0
        gsobj.start = startPage
        gsobj.rows = maxRows
        json = gson.toJson(gsobj)

        //init Adapter
        tfa = TravelFragmentAdapter(v.context, fn_detail_name)
        val layoutManager: GridLayoutManager = GridLayoutManager(v.context, 2)
        v.recyclerview.addItemDecoration(GridSpacingItemDecoration(2, dpToPx(0), false))
        v.recyclerview.layoutManager = layoutManager
        v.recyclerview.adapter = tfa
        val nsl2 = v.findViewById(R.id.swipeRefreshLayout) as SwipeRefreshLayout
        nsl2.visibility = View.VISIBLE

        //loading more
        v.recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls can trigger a load.
                if (dy > 0) {
                    visibleItemCount = layoutManager.childCount
                    totalItemCount = layoutManager.itemCount
                    pastVisiblesItems = layoutManager.findFirstVisibleItemPosition()

                    if (!isLoadMore) {
                        // Example: 4 children visible from position 6 with 10 items gives 4+6 >=
                        // 10, so the end is reached; the maxRows check skips loading when fewer
                        // than one full page exists.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            if (totalItemCount >= maxRows) {
                                initLoadMore()
                            }
                        }
                    }
                }
            }
        })

        //Reload
        (v.findViewById(R.id.swipeRefreshLayout) as SwipeRefreshLayout).setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener {
            refreshItems()
        })

        callGetSync()
    }

    private fun initLoadMore() {
        if (!isLoadMore) {
            // startPage was already advanced by updateView, so this requests the page after the
            // last one received.
            gsobj.start = startPage
            json = gson.toJson(gsobj)
            callGetSyncLoadmore()
        }
    }

    private fun callGetSyncLoadmore() {
        // Set before the request so repeated scroll events cannot start a second one.
        isLoadMore = true
        val p2 = v.findViewById(R.id.progressing2) as ProgressBar
        p2.visibility = View.VISIBLE

        // If a refresh runs before this reply arrives, the reply is dropped at the check below, so
        // rows from the old paging are not appended to the cleared adapter.
        val gen = loadGeneration
        val service: HttpService = HttpService(fn_name, json);
        doAsync {
            //receive result
            var result = service.execute()
            uiThread {
                if (gen != loadGeneration) return@uiThread
                Log.e("result", result)
                (v.findViewById(R.id.progressing2) as ProgressBar).visibility = View.GONE

                // An empty body or "[]" means no rows; the not-found view appears only if the
                // adapter holds nothing.
                if (result.isNotEmpty() && result != ("[]")) {
                    updateView(result)
                } else {
                    //show the not-found state when nothing is loaded
                    if (tfa.itemCount == 0) {
                        val nsl2 = v.findViewById(R.id.swipeRefreshLayout) as SwipeRefreshLayout
                        nsl2.visibility = View.GONE
                        val nfl3 = v.findViewById(R.id.not_found) as LinearLayout
                        nfl3.visibility = View.VISIBLE
                    }
                }

            }
        }
    }

    private fun callGetSync() {
        // Same flow as load-more but with the main spinner and no generation check; it also closes
        // the load-more gate until updateView reopens it.
        isLoadMore = true
        val pb = v.findViewById(R.id.progressing) as ProgressBar
        pb.visibility = View.VISIBLE

        val service: HttpService = HttpService(fn_name, json);
        doAsync {
            //receive result
            var result = service.execute()
            uiThread {
                Log.e("result", result)

                (v.findViewById(R.id.progressing) as ProgressBar).visibility = View.GONE

                if (result.isNotEmpty() && result != ("[]")) {
                    updateView(result)

                } else {
                    //show the not-found state when nothing is loaded
                    if (tfa.itemCount == 0) {
                        val nsl2 = v.findViewById(R.id.swipeRefreshLayout) as SwipeRefreshLayout
                        nsl2.visibility = View.GONE
                        val nfl3 = v.findViewById(R.id.not_found) as LinearLayout
                        nfl3.visibility = View.VISIBLE
                    }
                }

            }
        }
    }

    /**
     * Invalidates pending load-more replies, clears the adapter, and restarts from page 0 with 10
     * rows.
     */
    private fun  reSendJson() {
        loadGeneration++
        (v.findViewById(R.id.progressing2) as ProgressBar).visibility = View.GONE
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
        // Stops the refresh indicator right after the request starts, not when its reply arrives.
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        val nsl = v.findViewById(R.id.swipeRefreshLayout) as SwipeRefreshLayout
        nsl.isRefreshing = false
    }

    /**
     * getJSObject()!! throws if the parser returns null for the reply.
     */
    internal fun updateView(result: String) {
        val nsl2 = v.findViewById(R.id.swipeRefreshLayout) as SwipeRefreshLayout
        nsl2.visibility = View.VISIBLE

        var jao = JSArrayObject(result)
        val ja = jao.getJSObject()!!
        if (ja.size > 0) {
            tfa.addDataArray(ja)
            startPage++;
            // Only a full page reopens load-more: with maxRows 10, a 10-row reply allows another
            // request, while a 7-row reply leaves isLoadMore true until a refresh.
            if (ja.size == maxRows) {
                isLoadMore = false
            }
        } else {
            // An empty array keeps the gate closed, ending paging.
            isLoadMore = true
        }
    }

}
