/*
 * Shows a paged, pull-to-refresh list of event items fetched from an HTTP service under the name
 * held in fn_name. Creating the view repeats a connectivity dialog until a connection exists. Then
 * init wires the adapter, the scroll listener and the refresh listener, and sends the first
 * request. Each request serializes gsobj into json, runs HttpService off the main thread and hands
 * non-empty results to updateView, which appends them and advances startPage. isLoadMore gates
 * paging, and requestGen lets a refresh discard replies to requests sent before it.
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
import th.go.obvivex.app.library.adapter.TravelEventAdapter
import th.go.obvivex.app.library.module.GridSpacingItemDecoration
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.JSArrayObject

class TravelFragment5 : Fragment() {
    private lateinit var v: View
    private lateinit var tfa: TravelEventAdapter
    /**
     * Page size sent as rows; updateView treats a batch of exactly this many items as a sign that
     * more pages may follow.
     */
    protected var maxRows = 10
    private var gsobj = GsonObject()
    private var gson = Gson()
    /**
     * Request body, the serialized gsobj; it is rebuilt after every change to gsobj because
     * HttpService receives this string, not the object.
     */
    private var json = ""
    private var fn_name = "eventsList"
    private var fn_detail_name = "eventsDetail"

    private var visibleItemCount = 0
    private var totalItemCount = 0
    private var pastVisiblesItems = 0
    /**
     * True while a request is in flight, and left true after a short or empty batch so scrolling
     * stops asking for pages; only a full batch in updateView clears it.
     */
    private var isLoadMore = false
    /**
     * Count of non-empty batches received since the last reset, sent as gsobj.start for the next
     * page.
     */
    private var startPage = 0
    private var iServ = ConnectionServices()
    /**
     * Generation counter captured by each request; reSendJson increments it so replies to older
     * requests are ignored when they arrive.
     */
    private var requestGen = 0


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        v = inflater.inflate(R.layout.tab_fragment_travel, container, false)
        Prefs.Builder()
                .setContext(this.activity)
                .setMode(Context.MODE_PRIVATE)
                .setPrefsName(this.activity!!.packageName)
                .setUseDefaultSharedPreference(true)
                .build()

        val pgb2 = v.findViewById<View>(R.id.progressing2) as ProgressBar
        // The paging spinner stays hidden until a load-more request starts.
        pgb2.visibility = View.GONE

        iServ = ConnectionServices()
        checkInternetAlert()

        return v
    }

    //checkInternet//
    private fun checkInternetAlert() {
        if (!iServ.isInternetConnected(context!!)) {
            val mDialog = AlertDialog.Builder(context!!)
            // Accepting re-runs the check, so the dialog keeps coming back until a connection is
            // found, and init runs only once connected.
            mDialog.setMessage(R.string.no_internet).setPositiveButton(R.string.accept, DialogInterface.OnClickListener { di, i -> checkInternet() })
            mDialog.show()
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
        // Rounds density-independent pixels to whole screen pixels; with 0 dp, as init passes, the
        // result is 0.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics))
    }


    //design//
    private fun init() {
        val swipeRefreshLayout = v.findViewById<View>(R.id.swipeRefreshLayout) as SwipeRefreshLayout
        swipeRefreshLayout.visibility = View.GONE

        startPage = 0 ; gsobj.start = startPage ; gsobj.rows = maxRows
        json = gson.toJson(gsobj)

        tfa = TravelEventAdapter(v.context,fn_detail_name)
        // One span, so the grid lays items out as a single-column list.
        val layoutManager = GridLayoutManager(v.context, 1)

        val recyclerview = v.findViewById<View>(R.id.recyclerview) as RecyclerView
        recyclerview.addItemDecoration(GridSpacingItemDecoration(1, dpToPx(0), false))

        recyclerview.layoutManager = layoutManager
        recyclerview.adapter = tfa
        swipeRefreshLayout.visibility = View.VISIBLE

        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) //check for scroll down
                {
                    visibleItemCount = layoutManager.childCount
                    totalItemCount = layoutManager.itemCount
                    pastVisiblesItems = layoutManager.findFirstVisibleItemPosition()

                    if (!isLoadMore) {
                        // Loads when the last visible row reaches the end and at least one full
                        // page is present; e.g. 6 children from position 4 with 10 items gives
                        // 6+4=10>=10, so the next page is requested.
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount && totalItemCount >= maxRows) {
                            initLoadMore()
                        }
                    }
                }
            }
        })

        swipeRefreshLayout.setOnRefreshListener {
            refreshItems()
        }

        callGetSync()
    }

    private fun initLoadMore() {
        if(!isLoadMore) {
            // The next page number comes from startPage, which only updateView advances.
            gsobj.start = startPage; json = gson.toJson(gsobj)
            callGetSyncLoadmore()
        }
    }

    private fun callGetSyncLoadmore() {
        isLoadMore = true

        val pgb2 = v.findViewById<View>(R.id.progressing2) as ProgressBar
        pgb2.visibility = View.VISIBLE

        val service = HttpService(fn_name,json)
        val gen = requestGen
        doAsync {
            val result = service.execute()
            uiThread {
                Log.e("result",result)

                val pgb2 = v.findViewById<View>(R.id.progressing2) as ProgressBar
                // The spinner is hidden before the generation check, so a stale reply still clears
                // it.
                pgb2.visibility = View.GONE
                if (gen != requestGen) return@uiThread

                // An empty body or an empty JSON array adds nothing and leaves isLoadMore true;
                // the not-found view appears only if the list is still empty.
                if(result.length>0&&result!="[]") {
                    updateView(result)
                }else if (tfa.itemCount==0){
                    //not_found
                    val swipeRefreshLayout = v.findViewById<View>(R.id.swipeRefreshLayout) as SwipeRefreshLayout
                    swipeRefreshLayout.visibility = View.GONE
                    val nf_layout = v.findViewById<View>(R.id.not_found) as LinearLayout
                    nf_layout.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun callGetSync() {
        isLoadMore = true

        val pgb = v.findViewById<View>(R.id.progressing) as ProgressBar
        pgb.visibility = View.VISIBLE

        val service = HttpService(fn_name,json)
        val gen = requestGen
        doAsync {
            val result = service.execute()
            uiThread {
                // Here the check comes first, so a stale reply leaves the spinner for the newer
                // request's reply to hide.
                if (gen != requestGen) return@uiThread
                Log.e("result", result)

                val pgb = v.findViewById<View>(R.id.progressing) as ProgressBar
                pgb.visibility = View.GONE

                if(result.length>0&&result!="[]") {
                    updateView(result)
                }else if (tfa.itemCount==0){
                    //not_found
                    val swipeRefreshLayout = v.findViewById<View>(R.id.swipeRefreshLayout) as SwipeRefreshLayout
                    swipeRefreshLayout.visibility = View.GONE
                    val nf_layout = v.findViewById<View>(R.id.not_found) as LinearLayout
                    nf_layout.visibility = View.VISIBLE
                }
            }
        }
    }

    //next//
    private fun reSendJson() {
        tfa.clearDataArray()
        // Invalidates requests still in flight, so their results cannot be appended to the cleared
        // list.
        requestGen++
        maxRows = 10 ; startPage = 0
        gsobj.start = startPage ; gsobj.rows = maxRows
        json = gson.toJson(gsobj)
        callGetSync()
    }

    private fun refreshItems() {
        reSendJson()
        // Stops the refresh indicator right away, without waiting for the new reply; the progress
        // bar set by callGetSync shows the load instead.
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        val swipeRefreshLayout = v.findViewById<View>(R.id.swipeRefreshLayout) as SwipeRefreshLayout
        swipeRefreshLayout.isRefreshing = false
    }

    internal fun updateView(result: String) {
        val swipeRefreshLayout = v.findViewById<View>(R.id.swipeRefreshLayout) as SwipeRefreshLayout
        swipeRefreshLayout.visibility = View.VISIBLE
        val jsObjectItem = JSArrayObject(result).getJSObject()
        // With maxRows 10, a 10-item batch is appended, sets startPage to 1 and clears isLoadMore
        // so scrolling can fetch more; a later 4-item batch is appended and moves startPage to 2
        // but leaves isLoadMore true, ending paging until a refresh. The non-null assertion throws
        // if parsing yields null.
        if (jsObjectItem!!.size > 0) {
            tfa.addDataArray(jsObjectItem)
            startPage++
            if (jsObjectItem.size==maxRows) {isLoadMore = false}
        } else {
            // An empty parsed array also stops further paging.
            isLoadMore = true
        }
    }
}
