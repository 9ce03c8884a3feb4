/*
 * A fragment that loads one service record, chosen by cid and page, from a remote call on a
 * background thread. It then shows the record's HTML description in a web view, its files in a
 * vertical list and its images in a horizontal list. onCreateView inflates the layout and checks
 * connectivity; while offline, a dialog repeats the check each time it is accepted. Once online,
 * callGetSync shows the progress bar, runLongTask sends the JSON request, and a non-empty reply
 * reaches updateList on the UI thread. setCid and setPage must be called before the view is
 * created, or the request uses an empty cid and page 1.
 */
package th.go.obvivex.app.service

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import jp.wasabeef.recyclerview.animators.FadeInAnimator
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.FileList
import th.go.obvivex.app.library.adapter.ImageDocList
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpServiceCompetition
import th.go.obvivex.app.library.service.JSArrayObject

class ServiceDetail : Fragment() {

    /**
     * Inside the class, the instance properties named fn_name and mLayout take precedence over the
     * ones declared here.
     */
    companion object {
        protected var fn_name: String = "contentServiceList"
        protected var mLayout: Int = R.layout.service_detail

        protected var mView1: Int = 2131297160
        protected var mView2: Int = 2131297161

        protected var maxRows: Int = 10

        protected var LOG: String = "ServiceDetail"
    }

    protected var fn_name: String = "contentServiceList"
    protected var mLayout: Int = R.layout.service_detail

    /**
     * Assigned in onCreateView; every helper that finds views reads it, so none of them may run
     * before the view is inflated.
     */
    private  lateinit var  v: View
    private var alist: ArrayList<String>?=null

    private var iServ: ConnectionServices? = null
    private var rootView: View? = null

    private var sl1: FileList? = null
    private var lm1: LinearLayoutManager? = null

    private var sl2: ImageDocList? = null
    private var lm2: LinearLayoutManager? = null

    // Kept in the arguments, which Android restores with the tab when the activity is recreated.
    private val page: Int get() = arguments?.getInt("page", 1) ?: 1
    private val cid: String get() = arguments?.getString("cid", "") ?: ""

    private var gsobj: GsonObject = GsonObject()
    private var gson: Gson = Gson()
    private var json: String = ""

    /**
     * Reuses the existing arguments Bundle when there is one, so a cid already stored there is
     * kept.
     */
    fun setPage(i: Int) {
        arguments = (arguments ?: Bundle()).apply { putInt("page", i) }
    }

    fun setCid(i: String) {
        arguments = (arguments ?: Bundle()).apply { putString("cid", i) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        v = inflater.inflate(mLayout, container, false)

        iServ = ConnectionServices()

        rootView = container!!.findViewById<View>(mView1)

        checkInternetAlert(v)
        return v
    }

    /**
     * Offline, the dialog's button calls checkInternet, which shows this dialog again if still
     * offline, so the user loops until a connection exists; the request starts only from the
     * online branches.
     */
    private fun checkInternetAlert(v: View) {
        val context: Context? = context
        if(!iServ!!.isInternetConnected(context!!)) {
            val builder = AlertDialog.Builder(context)

            //set message for alert dialog
            builder.setMessage(R.string.no_internet)

            //performing positive action
            builder.setPositiveButton(R.string.accept) { dialogInterface, which ->
                checkInternet(v)
            }

            // Showing Alert Dialog
            builder.show()
        } else {
            callGetSync()
        }
    }

    private fun checkInternet(v: View) {
        val context: Context? = context
        if(!iServ!!.isInternetConnected(context!!)) {
            checkInternetAlert(v)
        } else {
            callGetSync()
        }

    }

    /**
     * runLongTask runs off the main thread; the view changes happen only inside uiThread.
     */
    private fun callGetSync() {
        toggleProcessing("show")

        doAsync {
            val result = runLongTask()
            uiThread {
                // Only a non-empty response is parsed. An empty one just hides the progress bar.
                if(!result.isEmpty()) {
                    updateList(result)
                } else {
                    toggleProcessing("hide")
                }
            }
        }
    }

    /**
     * Expects a JSON object with description, file, filecount, img and imgcount members, and reads
     * each one directly.
     */
    private fun updateList(result: String) {
        toggleProcessing("hide")

        Log.e("updateList", result)

        val parse = JsonParser()
        val json = parse.parse(result)
        var jsonobj = json as JsonObject

        // show text
        var desc = jsonobj["description"].asString
        v.findViewById<WebView>(R.id.desc).isVerticalScrollBarEnabled = false
        v.findViewById<WebView>(R.id.desc).isHorizontalScrollBarEnabled = false
        v.findViewById<WebView>(R.id.desc).settings.loadWithOverviewMode = true
        v.findViewById<WebView>(R.id.desc).settings.useWideViewPort = true
        // loadData decodes percent escapes, so % and # are escaped first: "50% #1" becomes "50%25
        // %231". The % replacement must come first, or the %23 it produced would turn into %2523.
        v.findViewById<WebView>(R.id.desc).loadData(desc.replace("%", "%25").replace("#", "%23"), "text/html; charset=utf-8", "UTF-8")

        // Show download file list
        var listObject = JSArrayObject(jsonobj["file"].toString()).getJSObject() as ArrayList<String>
        sl1 = FileList(activity, listObject)

        var dl = v.findViewById<RecyclerView>(R.id.recycler_download)
        dl.adapter = sl1
        lm1 = GridLayoutManager(activity, 1)

        val animator = FadeInAnimator()
        dl.itemAnimator = animator
        animator.addDuration = 300
        animator.removeDuration = 300
        animator.moveDuration = 300
        animator.changeDuration = 300

        dl.setHasFixedSize(true)
        dl.layoutManager = lm1

        var ll = v.findViewById<LinearLayout>(R.id.show_file)
        // Visibility follows the server's filecount rather than the list size: a count of 0 hides
        // the whole file section.
        ll.visibility = if(jsonobj["filecount"].asInt > 0) {View.VISIBLE} else {View.GONE}

        // show document - image list (horizontal)
        listObject = JSArrayObject(jsonobj["img"].toString()).getJSObject() as ArrayList<String>
        sl2 = ImageDocList(activity, listObject)

        var rl = v.findViewById<RecyclerView>(R.id.recycler_image)
        rl.adapter = sl2
        lm2 = LinearLayoutManager(v.context, LinearLayoutManager.HORIZONTAL,false)

        val animator2 = FadeInAnimator()
        rl.itemAnimator = animator2
        animator2.addDuration = 300
        animator2.removeDuration = 300
        animator2.moveDuration = 300
        animator2.changeDuration = 300

        rl.setHasFixedSize(true)
        rl.layoutManager = lm2

        var il = v.findViewById<LinearLayout>(R.id.show_img)
        // As with files, an imgcount of 0 hides the image section.
        il.visibility = if(jsonobj["imgcount"].asInt > 0) {View.VISIBLE} else {View.GONE}
    }

    private fun runLongTask(): String {
        // Stores the request body in the json property before sending it under the instance's
        // fn_name.
        json = initSync()
        return HttpServiceCompetition(fn_name, json).execute()
    }

    /**
     * The same GsonObject is reused on every call, with cid and page overwritten from the current
     * arguments.
     */
    private fun initSync(): String {
        gsobj.cid = cid
        gsobj.page = page

        return gson.toJson(gsobj)
    }

    /**
     * Any mode other than "show" hides the progress bar.
     */
    private fun toggleProcessing(mode: String) {
        if (mode == "show") {
            v.findViewById<ProgressBar>(R.id.progressing).visibility = View.VISIBLE
        } else {
            v.findViewById<ProgressBar>(R.id.progressing).visibility = View.GONE
        }
    }

    /**
     * Converts density-independent pixels to pixels for this screen, rounding to the nearest one:
     * 16 dp at a density of 2.0 gives 32.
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
}
