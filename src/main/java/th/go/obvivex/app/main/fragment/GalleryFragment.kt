/*
 * Shows a two-column grid of gallery entries loaded from a remote service. onCreateView sets up
 * the Prefs store and calls init. init serializes a first-page request, sets up the grid with
 * spacing and attaches the adapter, then starts the load. callGetSync runs the HTTP request in the
 * background and, back on the UI thread, appends a non-empty result through updateView.
 */
package th.go.obvivex.app.main.fragment

import android.content.ContextWrapper
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import com.google.gson.Gson
import com.pixplicity.easyprefs.library.Prefs
import kotlinx.android.synthetic.main.tab_fragment_news.view.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.GalleryFragmentAdapter
import th.go.obvivex.app.library.module.GridSpacingItemDecoration
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.JSArrayObject

class GalleryFragment: Fragment() {

    /**
     * Page size for the request, copied into gsobj.rows by init.
     */
    protected var maxRows: Int = 2
    private lateinit var v: View
    private lateinit var nfa: GalleryFragmentAdapter
    private var isLoadMore: Boolean = false
    private var startPage: Int = 0
    private var gsobj: GsonObject = GsonObject()
    private var gson: Gson = Gson()
    private var json: String = ""

    private var fn_name = "galleryList"
    private var fn_detail_name = "galleryDetail"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        v = inflater.inflate(R.layout.tab_fragment_news, container, false)

        Prefs.Builder()
                .setContext(activity)
                .setMode(ContextWrapper.MODE_PRIVATE)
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

        // Serialized once with start 0 and rows 2, and callGetSync sends this body.
        json = gson.toJson(gsobj)

        nfa = GalleryFragmentAdapter(v.context, fn_detail_name)
        // A span count of 2 matches the first argument of GridSpacingItemDecoration below.
        val llm = GridLayoutManager(v.context,2)

        // A spacing of 5 dp, converted to pixels for the current screen density.
        v.recyclerview.addItemDecoration(GridSpacingItemDecoration(2, dpToPx(5), false))
        v.recyclerview.layoutManager = llm
        v.recyclerview.adapter = nfa

        callGetSync()


    }

    private fun callGetSync() {
        isLoadMore = true
        val service = HttpService(fn_name, json)

        doAsync {

            val result = service.execute()
            uiThread {

                // An empty or "[]" result leaves the grid empty, and unlike ActivityFragment no
                // message is shown.
                if (result.isNotEmpty() && result != "[]") {
                    updateView(result)
                }
            }
        }

    }

    internal fun updateView(result: String) {

        var xdata: ArrayList<String> = JSArrayObject(result).getJSObject()!!

        nfa.addDataArray(xdata)

    }

    /**
     * Converts dp to pixels with the display density and rounds the result; at density 2.0, 5 dp
     * gives 10 px.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }

}
