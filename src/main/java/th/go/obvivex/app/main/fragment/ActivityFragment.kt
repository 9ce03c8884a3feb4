/*
 * Shows a list of activity entries in a RecyclerView, loaded from a remote service. onCreateView
 * inflates the layout, sets up the Prefs store and calls init. init serializes the paging request
 * and attaches the adapter, then starts the load. callGetSync runs the HTTP request on a
 * background thread and comes back to the UI thread, where a usable result goes to updateView and
 * an empty one shows the no-data text. openDialog builds a separate alert dialog with a title and
 * OK and Cancel buttons.
 */
package th.go.obvivex.app.main.fragment

import android.content.ContextWrapper
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.pixplicity.easyprefs.library.Prefs
import kotlinx.android.synthetic.main.tab_fragment_activity.view.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.ActivityFragmentAdapter
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.JSArrayObject

class ActivityFragment: Fragment() {

    /**
     * Page size sent in the request; init copies it into gsobj.rows.
     */
    protected var maxRows: Int = 3
    private lateinit var v: View
    private lateinit var nfa: ActivityFragmentAdapter
    private var isLoadMore: Boolean = false
    private var startPage: Int = 0
    private var gsobj: GsonObject = GsonObject()
    private var gson: Gson = Gson()
    private var json: String = ""

    /**
     * Service function name for the list request; fn_detail_name is handed to the adapter.
     */
    private var fn_name = "activityFrontList"
    private var fn_detail_name = "newsDetail"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        v = inflater.inflate(R.layout.tab_fragment_activity, container, false)

        // Sets up the Prefs store so that later Prefs calls use the default shared preferences,
        // with the package name as the store name.
        Prefs.Builder()
                .setContext(activity)
                .setMode(ContextWrapper.MODE_PRIVATE)
                .setPrefsName(activity!!.packageName)
                .setUseDefaultSharedPreference(true)
                .build()

        // init reads v, so it must run after inflation.
        init()


        return v
    }

    fun openDialog(msg: String) {
        Log.e("kai abc","def")
        val applicationContext = activity!!.applicationContext
        val builder = AlertDialog.Builder(activity!!)
        builder.setView(layoutInflater.inflate(R.layout.dialog_activity_detail, null))

        builder.setTitle(msg)

        // add the buttons
        builder.setNegativeButton(android.R.string.cancel) { dialog, which ->
            // User cancelled the dialog
        }
        builder.setPositiveButton(android.R.string.ok) { dialog, which ->
            // User clicked OK button
        }
        // create and show the alert dialog
        val dialog = builder.create()
        // Clearing these flags lets views inside the dialog take focus and the input method, and
        // the keyboard is then asked to show.
        dialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
    }

    private fun init() {
        startPage = 0
        gsobj.start = startPage
        gsobj.rows = maxRows

        // The request body is fixed here with start 0 and rows 3, and callGetSync sends this body.
        json = gson.toJson(gsobj)

        nfa = ActivityFragmentAdapter(v.context, fn_detail_name)
        val llm = LinearLayoutManager(v.context)

        v.recyclerview.layoutManager = llm
        v.recyclerview.adapter = nfa
        // Called last because the result handler appends to nfa, which must already exist by then.
        callGetSync()
    }

    private fun callGetSync() {
        isLoadMore = true
        val service = HttpService(fn_name, json)

        doAsync {

            val result = service.execute()
            uiThread {

                // Both an empty string and an empty JSON array "[]" count as no data.
                if (result.isNotEmpty() && result != "[]") {
                    updateView(result)
                } else {
                    val txt_message = view!!.findViewById(R.id.no_data_activity) as TextView
                    txt_message.visibility = View.VISIBLE
                }
            }
        }

    }

    internal fun updateView(result: String) {

        /*
         * Toggle TextView showing/hiding
         */
        val txt_message = view!!.findViewById(R.id.no_data_activity) as TextView
        // Data has arrived, so the no-data text is hidden.
        txt_message.visibility = View.GONE
        /*
         * end toggle
         */

        var xdata: ArrayList<String> = JSArrayObject(result).getJSObject()!!

        nfa.addDataArray(xdata)

    }


}
