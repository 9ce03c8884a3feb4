/*
 * Shows news items in a two-column grid loaded from a remote endpoint page by page, with
 * pull-to-refresh and more loading as the user scrolls down. On creation it waits for an internet
 * connection, repeating a dialog until one is found, and then init sets up the list and sends the
 * first request. Both request methods send the shared gsobj, serialized into json, through
 * HttpService off the main thread and pass non-empty replies to updateView, which appends items
 * and advances startPage. The isLoadMore flag blocks overlapping loads and stays set once a short
 * or empty page arrives, while requestGen lets a refresh discard replies to earlier requests.
 */
package th.go.obvivex.app.news.fragment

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
import th.go.obvivex.app.library.adapter.NewsFragmentAdapter
import th.go.obvivex.app.library.module.GridSpacingItemDecoration
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.JSArrayObject

class NewsFragment2 : Fragment() {

    private lateinit var v: View
    private lateinit var tfa: NewsFragmentAdapter

    private val gsobj = GsonObject()
    private val gson = Gson()
    private var json = ""

    private val fn_name = "newsList?cmd=news_deposit"
    private val fn_detail_name = "newsDetail"


    private var iServ = ConnectionServices()
    /**
     * True while a request is in flight or once the last page has been seen; only updateView
     * clears it, and only when a full page of maxRows items arrives.
     */
    private var isLoadMore = false
    /**
     * Generation counter: each request captures it and ignores its reply if reSendJson has raised
     * it in the meantime.
     */
    private var requestGen = 0

    // loadmore
    private var startPage = 0
    protected var maxRows = 10   //  จำนวนเรคคอร์ดที่ต้องการ loadmore พร้อมกัน


    // loadmore
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisiblesItems: Int = 0


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        v = inflater.inflate(R.layout.tab_fragment_travel, container, false)
        val prefsBuilder = Prefs.Builder()
                .setContext(activity)
                .setMode(Context.MODE_PRIVATE)

        prefsBuilder.setPrefsName(activity!!.packageName)
                .setUseDefaultSharedPreference(true)
                .build()



        val progressing = v.findViewById<ProgressBar>(R.id.progressing2)
        // The load-more spinner stays hidden until callGetSyncLoadmore shows it.
        progressing.visibility = View.GONE


        iServ = ConnectionServices()
        checkInternetAlert()
        return v
    }


    /**
     * With no connection it shows a dialog whose button runs the check again through
     * checkInternet, so init runs only once a connection is present, and each failed check opens a
     * new dialog.
     */
    private fun checkInternetAlert() {
        if (!iServ.isInternetConnected(context!!)) {
            val builder1 = AlertDialog.Builder(context!!)
            builder1.setMessage(R.string.no_internet)
            builder1.setPositiveButton(R.string.accept
            ) { dialog, id -> checkInternet() }
            builder1.show()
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
     * Converts density-independent pixels to whole pixels for this screen, e.g. 5 dp at density
     * 2.0 gives 10 px.
     */
    private fun dpToPx(dp: Int): Int {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics))
    }

    private fun init() {
        // The swipe layout stays hidden while the list is being set up and is shown again once the
        // adapter is attached.
        v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.GONE

        // The first request asks for page 0 with maxRows items.
        startPage = 0
        gsobj.start = startPage
        gsobj.rows = maxRows
        json = gson.toJson(gsobj)

        tfa = NewsFragmentAdapter(v.context, fn_detail_name)

        val layoutManager = GridLayoutManager(v.context, 2)

        // ตั้งค่าระยะห่าง
        val spanCount = 2
        val spacing = dpToPx(5)
        val includeEdge = false
        v.findViewById<RecyclerView>(R.id.recyclerview).addItemDecoration(GridSpacingItemDecoration(spanCount, spacing, includeEdge))

        // แนบ layout manager กับ recycleview
        v.findViewById<RecyclerView>(R.id.recyclerview).layoutManager = layoutManager

        //แนบ adapter กับ recycleview
        v.findViewById<RecyclerView>(R.id.recyclerview).adapter = tfa

        v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.VISIBLE

        v.findViewById<RecyclerView>(R.id.recyclerview)
                .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

                        if (dy > 0) //lets scroll down
                        {

                            visibleItemCount = layoutManager.childCount
                            totalItemCount = layoutManager.itemCount
                            pastVisiblesItems = layoutManager.findFirstVisibleItemPosition()


                            if (!isLoadMore) {

                                // Fires when the last loaded item is on screen, e.g. 4 visible
                                // children starting at position 6 of 10 gives 10 >= 10; the
                                // maxRows check skips load-more when the first page was already
                                // short.
                                if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                                    if (totalItemCount >= maxRows) {

                                        initLoadMore()
                                    }
                                }
                            }

                        }
                    }
                })



        v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                refreshItems()
            }
        })

        callGetSync()
    }

    private fun initLoadMore() {

        if (!isLoadMore) {
            // startPage counts pages received, not records, so after one page the next request
            // sends start 1.
            gsobj.start = startPage
            json = gson.toJson(gsobj)
            callGetSyncLoadmore()
        }
    }


    private fun callGetSyncLoadmore() {
        // Set before the request starts so scroll events arriving meanwhile cannot start a second
        // load.
        isLoadMore = true


        v.findViewById<ProgressBar>(R.id.progressing2).visibility = View.VISIBLE
        val gen = requestGen


        val task = HttpService(fn_name, json)

        doAsync {

            val result = task.execute()

            uiThread {

                Log.e("result", result)
                v.findViewById<ProgressBar>(R.id.progressing2).visibility = View.GONE
                // The spinner is hidden even for a stale reply, but the stale data itself is
                // dropped.
                if (gen != requestGen) return@uiThread
                // An empty body or an empty JSON array means no items; the not-found panel appears
                // only when the list holds nothing at all.
                if (result.isNotEmpty() && result != "[]") {

                    updateView(result)
                } else {
                    if (tfa.itemCount == 0) {
                        v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.GONE
                        v.findViewById<LinearLayout>(R.id.not_found).visibility = View.VISIBLE

                    }
                }
            }

        }

    }


    private fun callGetSync() {
        // Also blocks load-more while the first page is being fetched.
        isLoadMore = true

        v.findViewById<ProgressBar>(R.id.progressing).visibility = View.VISIBLE
        val gen = requestGen


        val task = HttpService(fn_name, json)

        doAsync {

            val result = task.execute()

            uiThread {

                Log.e("result", result)
                // Unlike the load-more path, a stale reply returns before hiding this spinner,
                // leaving it to the newer request.
                if (gen != requestGen) return@uiThread
                v.findViewById<ProgressBar>(R.id.progressing).visibility = View.GONE
                if (result.isNotEmpty() && result != "[]") {

                    updateView(result)
                } else {
                    if (tfa.itemCount == 0) {
                        v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.GONE
                        v.findViewById<LinearLayout>(R.id.not_found).visibility = View.VISIBLE

                    }
                }
            }

        }


    }


    private fun reSendJson() {

        // Drops the current items and restarts paging from page 0 with the default page size.
        tfa.clearDataArray()

        maxRows = 10 // reset maxrow to 10
        startPage = 0
        gsobj.start = startPage
        gsobj.rows = maxRows

        json = gson.toJson(gsobj)
        // Raising the generation makes every reply still pending from earlier requests be ignored.
        requestGen += 1
        callGetSync()
    }


    private fun refreshItems() {
        // Load items
        reSendJson()
        // The refresh animation stops right away while the new request is still running; the
        // progress bar shown by callGetSync covers the wait.
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        // Stop refresh animation
        v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false


    }


    internal fun updateView(result: String) {


        v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.VISIBLE



        val loaders = JSArrayObject(result).getJSObject()

        // A non-empty page is appended and moves paging on by one page.
        if (loaders!!.size > 0) {
            tfa.addDataArray(loaders!!)

            // เอาไว้หยุด Loadmore
            startPage += 1
            // Only a full page re-enables load-more; e.g. with maxRows 10, a page of 7 leaves
            // isLoadMore true and paging stops.
            if (loaders!!.size == maxRows) {
                isLoadMore = false
            }

        } else {
            // An empty list also stops any further load-more until a refresh.
            isLoadMore = true
        }
    }

}
