/*
 * Shows one detail record as a fragment: an HTML description in a WebView, a vertical list of
 * files and a horizontal strip of images. onCreateView inflates the layout into v and checks
 * connectivity; when online, callGetSync shows the progress bar and runs runLongTask on a
 * background thread, then passes the reply to updateList on the UI thread. The request is built by
 * initSync from a fixed cid and the page kept in the arguments. Every view lookup goes through v,
 * so it must be set by onCreateView before any other method runs.
 */
package th.go.obvivex.app.travel.program_travel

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

class ProgramTravelDetail : Fragment() {

    private var alist: ArrayList<String>? = null
    private var iServ: ConnectionServices? = null

    private var sl1: FileList? = null
    private var lm1: LinearLayoutManager? = null

    private var sl2: ImageDocList? = null
    private var lm2: LinearLayoutManager? = null
    private var rootView: View? = null
    /**
     * Root of the inflated layout; toggleProcessing and updateList find every child view through
     * it.
     */
    private lateinit var v:View

    protected var fn_name:String = "tourList"

    private var gsobj = GsonObject()
    private var gson = Gson()
    private var json = ""
    // Kept in the arguments, which Android restores with the tab when the activity is recreated.
    private val page: Int get() = arguments?.getInt("page", 1) ?: 1

    /**
     * Creates the arguments Bundle if there is none. A later call replaces only the "page" key.
     */
    fun setPage(page:Int) {
        arguments = (arguments ?: Bundle()).apply { putInt("page", page) }
    }

    protected var mLayout = R.layout.service_detail

    /**
     * Inside the class, the instance fn_name and mLayout shadow these, so the request uses
     * "tourList". Of these values, mView1 is the one read, in onCreateView.
     */
    companion object {
        protected var fn_name = "contentServiceList"
        protected var LOG = "ServiceDetail"
        protected var mLayout = R.layout.service_detail
        protected var mView1 = R.id.image
        protected var mView2 = R.id.title
        protected var maxRows = 10
    }


    override fun onCreateView(
        inflater: LayoutInflater, container:ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        v = inflater.inflate(mLayout,container,false);

        iServ = ConnectionServices();
        rootView = container!!.findViewById(mView1);

        checkInternetAlert(v)

        return v
    }

    /**
     * Loads at once when connected. Otherwise it shows a dialog whose accept button re-checks
     * through checkInternet, which comes back here while still offline. The cycle repeats until a
     * connection is found. If the dialog is dismissed without accept, nothing is requested.
     */
    private fun checkInternetAlert(v: View) {

        /* *
        * check internet is available or not
        * */
        if (iServ!!.isInternetConnected(context!!)) {
            this.callGetSync()
        } else {
            val dialog = AlertDialog.Builder(context!!)
            dialog.setMessage(R.string.no_internet)
            dialog.setPositiveButton(R.string.accept) { _, _ ->
                checkInternet(v)
            }
            dialog.show()
        }

    }

    private fun checkInternet(v: View) {

        /* *
            * check internet is available or not
        * */
        if (iServ!!.isInternetConnected(context!!)) {
            callGetSync()
        } else {
            checkInternetAlert(v)
        }
    }

    private fun callGetSync() {

        toggleProcessing("show")

        // The network call must stay off the main thread. Only the uiThread block may touch views.
        doAsync {

            /* *
            * model service
            * */
            var result: String = runLongTask()

            uiThread {

                // An empty result skips updateList and only hides the progress bar.
                if (result.isNotEmpty()) {
                    updateList(result)
                } else {
                    toggleProcessing("hide")
                }
            }
        }

    }


    /**
     * Expects result to be a JSON object with the keys description, file, filecount, img and
     * imgcount. The cast at parse fails on any other JSON shape.
     */
    internal fun updateList(result:String) {

        toggleProcessing("hide")

        Log.e("updateList", result)

        val parser = JsonParser()
        var jo: JsonObject = parser.parse(result) as JsonObject

        val desc = jo.get("description")
        // '%' is escaped before '#' so the "%23" added for '#' is not escaped again. For example,
        // "50% #1" becomes "50%25 %231".
        val desc_str : String = desc.asString

        v.findViewById<WebView>(R.id.desc).isVerticalScrollBarEnabled = false;
        v.findViewById<WebView>(R.id.desc).isHorizontalScrollBarEnabled = false;
        v.findViewById<WebView>(R.id.desc).settings.loadWithOverviewMode = true;
        v.findViewById<WebView>(R.id.desc).settings.useWideViewPort = true;
        // loadData reads the text as a data URL: '%' and '#' must be escaped or the page is cut.
        v.findViewById<WebView>(R.id.desc).loadData(desc_str.replace("%", "%25").replace("#", "%23"),
                    "text/html; charset=utf-8", "UTF-8");

        // toString turns the JSON array back into text for JSArrayObject, whose result is cast to
        // a list of strings for the adapter.
        val files = jo.get("file").toString()
        val file = JSArrayObject(files).getJSObject() as ArrayList<String>

        sl1 = FileList(activity, file)
        v.findViewById<RecyclerView>(R.id.recycler_download).adapter = sl1

        // A one-column grid lays the files out as a single vertical column.
        lm1 = GridLayoutManager(activity, 1)
        v.findViewById<RecyclerView>(R.id.recycler_download).itemAnimator = FadeInAnimator()
        (v.findViewById<RecyclerView>(R.id.recycler_download).itemAnimator as FadeInAnimator).addDuration = 300
        (v.findViewById<RecyclerView>(R.id.recycler_download).itemAnimator as FadeInAnimator).removeDuration = 300
        (v.findViewById<RecyclerView>(R.id.recycler_download).itemAnimator as FadeInAnimator).moveDuration = 300
        (v.findViewById<RecyclerView>(R.id.recycler_download).itemAnimator as FadeInAnimator).changeDuration = 300

        v.findViewById<RecyclerView>(R.id.recycler_download).setHasFixedSize(true)
        v.findViewById<RecyclerView>(R.id.recycler_download).layoutManager = lm1

        // Visibility follows the server's count, not the list size. A filecount of 0 hides the
        // section even if "file" has entries.
        val filecount = jo.get("filecount")
        if( filecount.asInt > 0){
            v.findViewById<LinearLayout>(R.id.show_file).visibility = View.VISIBLE
        }else{
            v.findViewById<LinearLayout>(R.id.show_file).visibility = View.GONE
        }

        val imgs = jo.get("img").toString()
        val img = JSArrayObject(imgs).getJSObject() as ArrayList<String>

        sl2 = ImageDocList(activity, img)
        v.findViewById<RecyclerView>(R.id.recycler_image).adapter = sl2

        // Horizontal, so the images scroll sideways in one row.
        lm2 = LinearLayoutManager(v.context, LinearLayoutManager.HORIZONTAL, false)
        v.findViewById<RecyclerView>(R.id.recycler_image).itemAnimator = FadeInAnimator()
        (v.findViewById<RecyclerView>(R.id.recycler_image).itemAnimator as FadeInAnimator).addDuration = 300
        (v.findViewById<RecyclerView>(R.id.recycler_image).itemAnimator as FadeInAnimator).removeDuration = 300
        (v.findViewById<RecyclerView>(R.id.recycler_image).itemAnimator as FadeInAnimator).moveDuration = 300
        (v.findViewById<RecyclerView>(R.id.recycler_image).itemAnimator as FadeInAnimator).changeDuration = 300

        v.findViewById<RecyclerView>(R.id.recycler_image).setHasFixedSize(true)
        v.findViewById<RecyclerView>(R.id.recycler_image).layoutManager = lm2

        // As with filecount, imgcount alone decides whether show_img is visible.
        val imgcount = jo.get("imgcount")
        if( imgcount.asInt > 0){
            v.findViewById<LinearLayout>(R.id.show_img).visibility = View.VISIBLE
        }else{
            v.findViewById<LinearLayout>(R.id.show_img).visibility = View.GONE
        }

    }

    /**
     * Runs on the background thread started by callGetSync. It sends the JSON from initSync under
     * the name in the instance fn_name and returns the reply text. updateList is skipped when that
     * text is empty.
     */
    internal fun runLongTask(): String {

        this.json = initSync()
        this.json = initSync()

        Log.e("hello_fn", this.fn_name)
        Log.e("hello_json", this.json)

        /* *
        * model service
        * */
        var result: String =
                HttpServiceCompetition(this.fn_name, this.json).execute()

        return result
    }

    /**
     * Fills the shared gsobj with cid "12" and the current page, then serialises it with Gson.
     * With page 3, the request carries cid "12" and page 3.
     */
    private fun initSync(): String {

        var cid = "12"

        gsobj.cid = cid
        gsobj.page = this.page

        var json: String = gson.toJson(gsobj)

        return json
    }

    /**
     * Any value other than "show" hides the bar, so "hide" is just a convention.
     */
    private fun toggleProcessing(state:String) {
        if (state=="show") {
            v.findViewById<ProgressBar>(R.id.progressing).visibility = View.VISIBLE
        } else {
            v.findViewById<ProgressBar>(R.id.progressing).visibility = View.GONE
        }
    }

    /**
     * Scales by the screen density: at density 2.0, 8 dp gives 16 px, rounded to the nearest
     * pixel.
     */
    private fun dpToPx(dp: Int): Int {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics))
    }
}
