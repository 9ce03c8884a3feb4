/*
 * Shows a two-column grid of travel entries paged in from the "travelList" service, asking for one
 * page of maxRows at a time. Creating the view first checks the connection, repeating a dialog
 * until one exists, and only then does init wire the grid, scroll listener and swipe refresh and
 * send the first request. Requests run on a background thread and hand their text to updateView on
 * the UI thread, where startPage advances. isLoadMore acts as a lock held from each request until
 * a full page arrives, and requestGen lets a refresh drop replies to requests sent before it.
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

class TravelFragment2 : Fragment() {

    /**
     * Set by the scroll listener on each downward scroll and read only there.
     */
    private var pastVisiblesItems: Int = 0
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    /**
     * True while a request is pending, or once a short or empty page has arrived; while it is set,
     * neither the scroll listener nor initLoadMore starts a request. Only updateView clears it,
     * and only for a full page.
     */
    private var isLoadMore = false
    private lateinit var tfa: TravelFragmentAdapter

    /**
     * Count of non-empty pages added since the last reset, sent as the start of the next request,
     * so after one page of 10 it is 1, not 10.
     */
    private var startPage = 0
    protected var maxRows: Int = 10

    private var gsobj = GsonObject()
    private var gson = Gson()
    /**
     * Request body serialized from gsobj; it must be rebuilt after gsobj changes, before a request
     * is made.
     */
    private var json = ""
    private var fn_name = "travelList"
    private var fn_detail_name = "travelDetail"
    private var iServ = ConnectionServices()
    /**
     * Bumped by each refresh; every request captures it, and its reply is ignored if it has
     * changed, e.g. a load-more sent at 0 whose reply lands after a refresh to 1.
     */
    private var requestGen = 0
    /**
     * Root view set in onCreateView; every other method finds its widgets through it, so none may
     * run before that.
     */
    private lateinit var v : View
    override fun onCreateView(
            inflater: LayoutInflater
            , container: ViewGroup?
            , savedInstanceState: Bundle?
    ): View? {
        v = inflater.inflate(R.layout.tab_fragment_travel, container, false)
        // Sets up the Prefs store under the app's package name; activity!! throws if the fragment
        // is not attached.
        Prefs.Builder()
                .setContext(activity)
                .setMode(Context.MODE_PRIVATE)
                .setPrefsName(activity!!.packageName)
                .setUseDefaultSharedPreference(true)
                .build()
        val pbLoad = v.findViewById<View>(R.id.progressing2) as ProgressBar
        // The bottom load-more spinner starts hidden and is shown only by callGetSyncLoadmore.
        pbLoad.visibility = View.GONE
        iServ = ConnectionServices()
        checkInternetAlert()
        return v
    }
    /**
     * While offline, shows a dialog whose button rechecks through checkInternet, which shows the
     * dialog again if still offline, so init runs only once a connection is found.
     */
    private fun checkInternetAlert() {
        if (!iServ.isInternetConnected(context!!)) {
            val builder = AlertDialog.Builder(context!!)
            builder.setMessage(R.string.no_internet)
            builder.setPositiveButton(R.string.accept) { dialog, _ ->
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

    /**
     * Converts dp to whole pixels, rounding; for example 8 dp at a density of 2.0 gives 16.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }

    /**
     * Each call adds another decoration and scroll listener to the same RecyclerView, so calling
     * it again would stack them.
     */
    private fun init() {
        val swipeContainer = v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipeContainer.visibility = View.GONE
        startPage = 0
        gsobj.start = startPage
        gsobj.rows = maxRows
        // The first request asks for start 0 and maxRows rows.
        json = gson.toJson(gsobj)
        tfa = TravelFragmentAdapter(v.context, fn_detail_name)
        val layoutManager = GridLayoutManager(v.context, 2)
        val spanCount = 2 // 2 columns
        val spacing = 0 // in dp
        val includeEdge = false

        v.findViewById<RecyclerView>(R.id.recyclerview).addItemDecoration(GridSpacingItemDecoration(spanCount, dpToPx(spacing), includeEdge))
        v.findViewById<RecyclerView>(R.id.recyclerview).layoutManager = layoutManager

        v.findViewById<RecyclerView>(R.id.recyclerview).adapter = tfa

        swipeContainer.visibility = View.VISIBLE
        v.findViewById<RecyclerView>(R.id.recyclerview).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) //check for scroll down
                {
                    visibleItemCount = layoutManager.childCount
                    totalItemCount = layoutManager.itemCount
                    pastVisiblesItems = layoutManager.findFirstVisibleItemPosition()

                    if (!isLoadMore) {
                        // Loads more when the last item is on screen and the list holds at least
                        // one full page; with 4 children shown from position 6 of 10 items, 4 + 6
                        // >= 10 and 10 >= 10, so a request starts.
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
        // Sends the current startPage as start, keeping rows from the last reset.
        if (!isLoadMore) {
            gsobj.start = startPage
            json = gson.toJson(gsobj)
            callGetSyncLoadmore()
        }
    }

    private fun callGetSyncLoadmore() {
        // Takes the lock first so further scroll events cannot start a second request; only
        // updateView releases it.
        isLoadMore = true
        val pbLoad = v.findViewById<View>(R.id.progressing2) as ProgressBar
        pbLoad.visibility = View.VISIBLE
        val async = HttpService(fn_name, json) // Http service
        val gen = requestGen
        doAsync {
            val result = async.execute()

            uiThread {
                Log.e("result",result)
                val pbLoad = v.findViewById<View>(R.id.progressing2) as ProgressBar
                // The spinner is hidden before the generation check, so a stale reply still clears
                // it.
                pbLoad.visibility = View.GONE
                if (gen != requestGen) return@uiThread
                // An empty reply or "[]" adds nothing and leaves isLoadMore set, which stops
                // paging; the not-found panel replaces the list only if the grid is still empty.
                if (result.isNotEmpty()) {
                    if ((result != "[]")) {
                        updateView(result)
                    } else {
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
     * Loads the first page behind the top spinner; unlike the load-more path, a stale reply
     * returns before hiding the spinner, leaving that to the newer request's reply.
     */
    private fun callGetSync() {
        isLoadMore = true
        val pbLoad = v.findViewById<View>(R.id.progressing) as ProgressBar
        pbLoad.visibility = View.VISIBLE
        val async = HttpService(fn_name, json) // Http service
        val gen = requestGen
        doAsync {
            val result = async.execute()
            uiThread {
                if (gen != requestGen) return@uiThread
                Log.e("result",result)
                val pbLoad = v.findViewById<View>(R.id.progressing) as ProgressBar
                pbLoad.visibility = View.GONE
                if (result.isNotEmpty()) {
                    if ((result != "[]")) {
                        updateView(result)
                    } else {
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
     * Empties the adapter and bumps requestGen before requesting again from start 0, so replies to
     * earlier requests are dropped instead of mixed into the new list.
     */
    private fun reSendJson() {
        tfa.clearDataArray()
        requestGen++
        maxRows = 10
        startPage = 0
        gsobj.start = startPage
        gsobj.rows = maxRows
        json = gson.toJson(gsobj)
        callGetSync()
    }

    /**
     * The pull-to-refresh animation is stopped as soon as the request is sent, not when its reply
     * arrives.
     */
    private fun refreshItems() {
        reSendJson()
        // Load complete
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        // Stop refresh animation
        v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
    }

    /**
     * Runs on the UI thread with a non-empty reply other than "[]"; the !! throws if getJSObject
     * yields null.
     */
    fun updateView(result: String) {
        v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.VISIBLE
        val jObj = JSArrayObject(result)
        val JSarr = jObj.getJSObject()
        // A non-empty page is appended and counts as one page, but only a page of exactly maxRows
        // items releases the lock, so a shorter page ends paging until the next refresh.
        if (JSarr!!.size > 0) {
            tfa.addDataArray(JSarr)
            startPage++
            if (JSarr.size == maxRows) {
                isLoadMore = false
            }
        } else {
            isLoadMore = true
        }
    }
}
