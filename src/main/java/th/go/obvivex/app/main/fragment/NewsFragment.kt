/*
 * Shows a two-column grid of news items fetched with the request name
 * newsList?cmd=network_news&noti=1. onCreateView inflates the layout and builds the preferences,
 * then init serializes a paging request (start 0, maxRows rows) to JSON, attaches a
 * NewsFragmentAdapter to the RecyclerView and starts the fetch. The request runs on a background
 * thread, and its result returns on the UI thread to updateView, which appends the parsed items to
 * the adapter.
 */
package th.go.obvivex.app.main.fragment

import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.pixplicity.easyprefs.library.Prefs

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.NewsFragmentAdapter
import th.go.obvivex.app.library.module.GridSpacingItemDecoration
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.JSArrayObject

class NewsFragment : Fragment() {

    private var startPage: Int = 0

    private var isLoadMore: Boolean = false

    protected var maxRows: Int = 2

    private val gsobj = GsonObject()

    private val gson = Gson()

    private var json = ""

    private lateinit var nfa: NewsFragmentAdapter

    private lateinit var v: View

    private val fn_name = "newsList?cmd=network_news&noti=1"

    private val fn_detail_name = "newsDetail"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // v must be assigned before init runs, because init reads v.context and looks up the
        // RecyclerView inside it.
        v = inflater.inflate(R.layout.tab_fragment_news, container, false)

        Prefs.Builder()
                .setContext(activity)
                .setMode(Context.MODE_PRIVATE)
                .setPrefsName(activity!!.packageName)
                .setUseDefaultSharedPreference(true)
                .build()

        init()

        return v
    }

    private fun init() {
        startPage = 0
        gsobj.start = startPage
        gsobj.rows = maxRows
        // The JSON is built once here, so later changes to gsobj or maxRows are not sent unless
        // init runs again.
        json = gson.toJson(gsobj)

        nfa = NewsFragmentAdapter(v.context, fn_detail_name)

        val gridLayoutManager = GridLayoutManager(v.context, 2)
        // The span count of 2 matches the grid's column count.
        val itemDecoration = GridSpacingItemDecoration(2, dpToPx(5), false)
        v.findViewById<RecyclerView>(R.id.recyclerview).addItemDecoration(itemDecoration)
        v.findViewById<RecyclerView>(R.id.recyclerview).layoutManager = gridLayoutManager
        v.findViewById<RecyclerView>(R.id.recyclerview).adapter = nfa

        callGetSync()

    }

    private fun dpToPx(dp: Int): Int {
        // At a display density of 1.5, 5 dp gives 7.5 px, which Math.round turns into 8.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics))
    }

    private fun callGetSync() {
        isLoadMore = true
        val service = HttpService(fn_name, json)
        doAsync {
            val result = service.execute()
            uiThread {
                // An empty body or an empty JSON array leaves the adapter unchanged.
                if (result.length > 0 && result != "[]") {
                    updateView(result)
                }
            }
        }
    }

    fun updateView(result: String) {
        val jsArray = JSArrayObject(result)
        // If getJSObject returns null, the !! throws on the UI thread instead of skipping the
        // update.
        val arr: ArrayList<String> = jsArray.getJSObject()!!
        nfa.addDataArray(arr)
    }
}
