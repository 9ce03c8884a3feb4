/*
 * Shows three report graph tabs, each in its own WebView. Tab 1 loads a fixed graph page, tab 2
 * loads a graph for a start and end month and year picked from four spinners, and tab 3 loads a
 * graph for a province picked after an optional area spinner. onCreateView builds the loading
 * dialog, shows tab 1 and then checks connectivity, and only then does init wire the tab and
 * search buttons. Opening tab 2 or 3 sends categoryList requests on a background thread, and their
 * results fill spinners on the UI thread. Each spinner selection writes an id into a field, and
 * the search buttons check that field before building the query string. Tab 2's page can ask for
 * an image, which is answered through a chooser activity and onActivityResult.
 */
package th.go.obvivex.app.ceo.fragment

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pixplicity.easyprefs.library.Prefs

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.NewsFragmentAdapter
import th.go.obvivex.app.library.service.BaseURL
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.User
import th.go.obvivex.app.ceo.fileChooserResults
import th.go.obvivex.app.ceo.startViewer

/**
 * Selections and callbacks are kept in fields because spinner listeners, web clients and
 * onActivityResult read them long after the method that set them up has returned.
 */
class GraphFragment : Fragment() {

    private lateinit var v: View
    private lateinit var user: User

    protected var maxRows = 10
    /**
     * One request object is shared by every callGetSync method. Each sets cmd and serializes into
     * json straight away, so json holds that method's command even though the object is reused.
     * Values such as parent_id and area stay set on it and go out with later requests too.
     */
    private var gsobj = GsonObject()
    private var gson = Gson()
    private var json = ""

    private var fn_name = "newsList?cmd=news_deposit"
    private var fn_detail_name = "newsDetail"
    /**
     * Both lists are replaced by every update method. catelist holds the labels shown in a
     * spinner, and the matching id list holds the value for the same index.
     */
    private var alistCate = ArrayList<String>()
    private var catelist = ArrayList<String>()

    private var cid_choose = ""
    private var cid_choose2 = ""
    private var cateid = ArrayList<String>()
    private var cateid2 = ArrayList<String>()

    /**
     * Start month and year (first pair) and end month and year (_2 pair) picked in tab 2. They
     * stay empty until a real entry is picked, because index 0 of every id list is "", and the tab
     * 2 search refuses to run while any of them is empty.
     */
    private var cidMonthTab2 = ""
    private var cidYearTab2 = ""
    /**
     * Id lists parallel to the spinner labels. Index 0 is "", matching the prompt entry that each
     * update method puts first.
     */
    private var cateMonthTab2 = ArrayList<String>()
    private var cateYearTab2 = ArrayList<String>()
    private var cidMonthTab2_2 = ""
    private var cidYearTab2_2 = ""
    private var cateMonthTab2_2 = ArrayList<String>()
    private var cateYearTab2_2 = ArrayList<String>()

    /**
     * Holds province ids for tab 3's province spinner. province_id_choose is read from it by
     * position.
     */
    private var cateMonthTab3 = ArrayList<String>()
    private var province_id_choose = ""
    private var cateAreaTab3 = ArrayList<String>()
    /**
     * Starts at "0", so the first province request, sent by setTap(3) before any area is picked,
     * carries area "0". Picking the area prompt later sets it to "".
     */
    private var area_id_choose = "0"

    private var tfa: NewsFragmentAdapter? = null

    /**
     * Must be created by setupProgress before any showProgress call. onCreateView calls
     * setupProgress before setTap(1), which shows the dialog.
     */
    private lateinit var loadingDialog: ProgressDialog
    private var iServ = ConnectionServices()
    private var isLoadMore = false
    private var pastVisiblesItems = 0
    private var visibleItemCount = 0
    private var totalItemCount = 0
    private var startPage = 0

    /**
     * Pages for the three tabs. Tabs 2 and 3 append "&name=value" pairs directly, which relies on
     * these addresses already carrying a query string.
     */
    private var urlTab1 = BaseURL().baseurl+"report2/graphList/graph1?secret_key=YOUR_SECRET_KEY"
    private var urlTab2 = BaseURL().baseurl+"report2/graphList/graph2?secret_key=YOUR_SECRET_KEY"
    private var urlTab3 = BaseURL().baseurl+"report2/graphList/graph3?secret_key=YOUR_SECRET_KEY"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        v = inflater.inflate(R.layout.tab_fragment_graph, container, false)
        user = User(context!!)
        // Configures the Prefs library to use a private preferences store named after the package,
        // before anything else in the fragment runs.
        Prefs.Builder().setContext(activity!!).setMode(Context.MODE_PRIVATE).setPrefsName(activity!!.packageName).setUseDefaultSharedPreference(true).build()
        iServ = ConnectionServices()
        setupProgress()
        // Tab 1 is shown and its page requested before the connectivity check, so it loads whether
        // or not a connection is found.
        setTap(1)
        checkInternetAlert()
        return v
    }

    /**
     * While offline, shows a dialog whose accept button re-checks through checkInternet, which
     * comes back here if still offline. init runs only once a connection is seen, so the tab and
     * search buttons do nothing until then.
     */
    private fun checkInternetAlert() {
        if (!iServ.isInternetConnected(context!!)) {
            val builder = AlertDialog.Builder(context!!)
            builder.setMessage(R.string.no_internet)
            builder.setPositiveButton(R.string.accept) { dialog, which ->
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
     * Shows one of three containers, highlights its label and hides the others. Tab 1 reloads its
     * page on every switch. Tabs 2 and 3 request their spinner data again on every switch, and
     * their pages load only from the search buttons.
     */
    private fun setTap(tp: Int) {
        when (tp) {
            1 -> {
                v.findViewById<LinearLayout>(R.id.tab1).visibility = View.VISIBLE
                v.findViewById<LinearLayout>(R.id.tab2).visibility = View.GONE
                v.findViewById<LinearLayout>(R.id.tab3).visibility = View.GONE
                v.findViewById<TextView>(R.id.btn_text1).setTextColor(resources.getColor(R.color.accent))
                v.findViewById<TextView>(R.id.btn_text2).setTextColor(resources.getColor(R.color.gray_9))
                v.findViewById<TextView>(R.id.btn_text3).setTextColor(resources.getColor(R.color.gray_9))
                // The dialog cannot be cancelled, so it stays up until tab 1's onPageFinished
                // dismisses it.
                showProgress(true)
                setUpDetail(1)
            }
            2 -> {
                v.findViewById<LinearLayout>(R.id.tab1).visibility = View.GONE
                v.findViewById<LinearLayout>(R.id.tab2).visibility = View.VISIBLE
                v.findViewById<LinearLayout>(R.id.tab3).visibility = View.GONE
                v.findViewById<TextView>(R.id.btn_text1).setTextColor(resources.getColor(R.color.gray_9))
                v.findViewById<TextView>(R.id.btn_text2).setTextColor(resources.getColor(R.color.accent))
                v.findViewById<TextView>(R.id.btn_text3).setTextColor(resources.getColor(R.color.gray_9))
                // The four requests run at the same time. Each one fills its own spinner and id
                // list, so it does not matter in which order they finish.
                callGetSyncCateDrop3()
                callGetSyncCateDrop4()
                callGetSyncCateDrop5()
                callGetSyncCateDrop6()
            }

            3 -> {
                v.findViewById<LinearLayout>(R.id.tab1).visibility = View.GONE
                v.findViewById<LinearLayout>(R.id.tab2).visibility = View.GONE
                v.findViewById<LinearLayout>(R.id.tab3).visibility = View.VISIBLE
                v.findViewById<TextView>(R.id.btn_text1).setTextColor(resources.getColor(R.color.gray_9))
                v.findViewById<TextView>(R.id.btn_text2).setTextColor(resources.getColor(R.color.gray_9))
                v.findViewById<TextView>(R.id.btn_text3).setTextColor(resources.getColor(R.color.accent))
                // Both requests go out together. The province request uses whatever area_id_choose
                // holds at that moment, "0" at first.
                callGetSyncCateArea()
                callGetSyncCateDropProvince()
            }

        }
    }

    /**
     * Runs only after a connection check succeeds. Each call adds fresh listeners, replacing any
     * set before.
     */
    private fun init() {
        v.findViewById<LinearLayout>(R.id.btn1).setOnClickListener{
            setTap(1)
        }
        v.findViewById<LinearLayout>(R.id.btn2).setOnClickListener{
            setTap(2)
        }
        v.findViewById<LinearLayout>(R.id.btn3).setOnClickListener{
            setTap(3)
        }
        // All four of start month, start year, end month and end year must be picked. For example,
        // if a start month is set but the start year is still at its prompt, cidYearTab2 is "", so
        // the alert shows and nothing loads.
        v.findViewById<Button>(R.id.btnSearchTab2).setOnClickListener {
            if (cidMonthTab2.isEmpty()) {
                setupAlert()
            } else if (cidYearTab2.isEmpty()) {
                setupAlert()
            } else if (cidMonthTab2_2.isEmpty()) {
                setupAlert()
            } else if (cidYearTab2_2.isEmpty()) {
                setupAlert()
            } else {
              showProgress(true)
              setUpDetail(2)
            }
        }
        // Only the province is required. The area spinner narrows the province list but is not
        // sent with the search.
        v.findViewById<Button>(R.id.btnSearchTab3).setOnClickListener {
            if (province_id_choose.isEmpty()) {
                setupAlert()
            } else {
                showProgress(true)
                setUpDetail(3)
            }

        }
    }

    /**
     * Installs a new WebViewClient on the tab's WebView on every call and loads that tab's
     * address. Tab 2 also installs a WebChromeClient that answers file inputs on its page.
     */
    private fun setUpDetail(tp: Int) {
        if (tp == 1) {
            // JavaScript is switched on before the first load for tabs 1 and 3.
            v.findViewById<WebView>(R.id.web_view).settings.javaScriptEnabled = true
            v.findViewById<WebView>(R.id.web_view).webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    showProgress(false)
                }
                // Links whose address ends in .pdf, .png, .jpg, .docx or .doc are handed to
                // startViewer as an ACTION_VIEW intent, and any other link loads in this same
                // WebView. Returning true stops the WebView's own navigation, since the method has
                // already dealt with the link. For example, ".../report.pdf" goes to the viewer,
                // but ".../report.pdf?x=1" does not end with .pdf and loads in place.
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    Log.e("urlurlurl", url)
                    if (url.endsWith(".pdf") || url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(".docx") || url.endsWith(".doc")) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        requireContext().startViewer(intent)
                    } else {
                        v.findViewById<WebView>(R.id.web_view).loadUrl(url)
                    }
                    return true
                }
            }
            v.findViewById<WebView>(R.id.web_view).loadUrl(""+urlTab1)
        } else if (tp == 2) {
            v.findViewById<WebView>(R.id.web_view2).webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    Log.e("urlurlurl", url)
                    if (url.endsWith(".pdf") || url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(".docx") || url.endsWith(".doc")) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        requireContext().startViewer(intent)
                    } else {
                        v.findViewById<WebView>(R.id.web_view2).loadUrl(url)
                    }
                    return true
                }

                override fun onPageFinished(view: WebView, url: String) {
                    showProgress(false)
                    // Evaluates the page expression loggedInData after each load. The callback is
                    // empty, so its value is discarded.
                    view.evaluateJavascript("loggedInData") {}
                }
            }
            // Example: start 1/2020 and end 6/2020 give
            // "&month_start=1&year_start=2020&month_end=6&year_end=2020". Months are ids from the
            // month lists, while years are the visible labels, because the year update methods
            // store subject.
            val nurl = "&month_start=" + cidMonthTab2 + "&year_start=" + cidYearTab2 + "&month_end=" + cidMonthTab2_2 +"&year_end=" + cidYearTab2_2
            Log.e("urlTab2data", nurl)
            v.findViewById<WebView>(R.id.web_view2).loadUrl(urlTab2+nurl)
            v.findViewById<WebView>(R.id.web_view2).settings.javaScriptEnabled = true
            v.findViewById<WebView>(R.id.web_view2).setWebChromeClient(object : WebChromeClient() {
                // Any callback still waiting gets null first, so the page's earlier request
                // completes, and then the new callback is kept for onActivityResult. If a camera
                // app exists, a temp file is made and handed to it. If the file cannot be made,
                // the camera option is dropped and only the image content picker remains.
                // Returning true tells the WebView the callback will be answered later.
                override fun onShowFileChooser(webView: WebView, filePath: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
                    if (mFilePathCallback != null) {
                        mFilePathCallback!!.onReceiveValue(null)
                    }
                    mFilePathCallback = filePath
                    var takePictureIntent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    if (takePictureIntent!!.resolveActivity(activity!!.packageManager) != null) {
                        var photoFile: File? = null
                        try {
                            photoFile = createImageFile()
                            takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath)
                        } catch (ex: IOException) {

                        }
                        if (photoFile != null) {
                            // The "file:"-prefixed path is kept in a field so onActivityResult can
                            // pass it to fileChooserResults when the chooser returns.
                            mCameraPhotoPath = "file:" + photoFile.absolutePath
                            // getUriForFile throws IllegalArgumentException unless a FileProvider
                            // with this authority covers the file's directory.
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(requireContext(), "th.go.obvivex.app.fileprovider", photoFile))
                        } else {
                            takePictureIntent = null
                        }
                    }
                    val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
                    contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
                    contentSelectionIntent.type = "image/*"
                    // With no camera intent, the array is empty and the chooser offers only the
                    // content picker.
                    val intentArray: Array<Intent> = if (takePictureIntent != null) arrayOf(takePictureIntent) else arrayOf<Intent>()
                    val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser")
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)
                    // INPUT_FILE_REQUEST_CODE is what onActivityResult matches to route the result
                    // back to the page.
                    startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE)
                    return true
                }
            })
        } else if (tp == 3) {
            v.findViewById<WebView>(R.id.web_view3).settings.javaScriptEnabled = true
            v.findViewById<WebView>(R.id.web_view3).webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    showProgress(false)
                }
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    Log.e("urlurlurl", url)
                    if (url.endsWith(".pdf") || url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(".docx") || url.endsWith(".doc")) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        requireContext().startViewer(intent)
                    } else {
                        v.findViewById<WebView>(R.id.web_view3).loadUrl(url)
                    }
                    return true
                }
            }
            // Only the province id is sent. For example, province id "10" gives urlTab3 +
            // "&province=10".
            val nurl = "&province=" + province_id_choose
            Log.e("urlTab3data", nurl)
            v.findViewById<WebView>(R.id.web_view3).loadUrl(urlTab3+nurl)
        }
    }

    /**
     * Camera output path with a "file:" prefix. It is set when the chooser opens and read when the
     * result comes back.
     */
    private var mCameraPhotoPath: String? = null

    /**
     * Names the file "JPEG_" + a yyyyMMdd_HHmmss timestamp + "_". createTempFile adds a random
     * part and the .jpg suffix, so two calls in the same second still get distinct files in the
     * public Pictures directory. Any IOException goes to the caller, which catches it and drops
     * the camera option.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        @SuppressLint("SimpleDateFormat") val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)

        return File.createTempFile(
                imageFileName, ".jpg", storageDir
        )
    }

    private var mUploadMessage: ValueCallback<Uri>? = null
    /**
     * Non-null only between opening the chooser and receiving its result. WebView expects each
     * callback to be answered exactly once.
     */
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Results with other request codes, or with no pending callback, go to the superclass.
     * Clearing the callback after delivery keeps a later chooser from answering it a second time
     * with null.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != INPUT_FILE_REQUEST_CODE || mFilePathCallback == null) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        mFilePathCallback!!.onReceiveValue(fileChooserResults(resultCode, data, mCameraPhotoPath))
        mFilePathCallback = null
    }

    /**
     * Loads the start-month list into spinner4. An empty response is ignored, so the spinner keeps
     * its previous contents.
     */
    private fun callGetSyncCateDrop3() {
        gsobj.cmd = "informMonth"
        json = gson.toJson(gsobj)
        val service = HttpService("categoryList", json)
        doAsync {
            val result = service.execute()
            uiThread {
                if (result.isNotEmpty()) {
                    this@GraphFragment.updateCateDrop3(result)
                }
            }
        }
    }

    /**
     * Builds a prompt label at index 0 paired with "". It then adds each array element's subject
     * as a label and its id as the value. For example, [{"id":"1","subject":"A"}] gives labels
     * [prompt, "A"] and ids ["", "1"], and picking "A" sets cidMonthTab2 to "1". With no elements,
     * the adapter and listener are left unchanged.
     */
    fun updateCateDrop3(result: String) {
        catelist = ArrayList()
        cateMonthTab2 = ArrayList()
        catelist.add("กรุณาเลือกเดือน")
        cateMonthTab2.add("")
        // The !! throws NullPointerException if getJSObject returns null. Each element must then
        // parse as a JSON object with subject and id, or the cast and get calls fail.
        alistCate = JSArrayObject(result).getJSObject()!!
        if (alistCate.size > 0 ) {
            for (i in alistCate.indices) {
                val aldata = alistCate[i]
                val aljo = JsonParser().parse(aldata) as JsonObject
                catelist.add(aljo.get("subject").asString)
                cateMonthTab2.add(aljo.get("id").asString)
            }
            val aa = ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line, catelist)
            v.findViewById<Spinner>(R.id.spinner4).adapter = aa
            v.findViewById<Spinner>(R.id.spinner4).onItemSelectedListener = object : OnItemSelectedListener {
                override fun onItemSelected(adapterView: AdapterView<*>, view: View, pos: Int, id: Long) {
                    // Child 0 of the spinner is the view showing the current choice, and it is
                    // recoloured on every selection, the prompt included.
                    val textview = adapterView.getChildAt(0) as TextView
                    textview.setTextColor(resources.getColor(R.color.black_overlay))
                    cidMonthTab2 = cateMonthTab2[pos]
                    Log.e("cidMonthTab2", cidMonthTab2)
                }

                override fun onNothingSelected(adapterView: AdapterView<*>) {

                }
            }
        }
    }

    /**
     * Loads the start-year list into spinner5.
     */
    private fun callGetSyncCateDrop4() {
        gsobj.cmd = "informYear"
        json = gson.toJson(gsobj)
        val service = HttpService("categoryList", json)
        doAsync {
            val result = service.execute()
            uiThread {
                if (result.isNotEmpty()) {
                    this@GraphFragment.updateCateDrop4(result)
                }
            }
        }
    }

    /**
     * Unlike the month lists, the value stored for each entry is its subject, so the year sent
     * with the search is the visible label.
     */
    fun updateCateDrop4(result: String) {
        catelist = ArrayList()
        cateYearTab2 = ArrayList()
        catelist.add("กรุณาเลือกปี")
        cateYearTab2.add("")
        alistCate = JSArrayObject(result).getJSObject()!!
        if (alistCate.size > 0 ) {
            for (i in alistCate.indices) {
                val aldata = alistCate[i]
                val aljo = JsonParser().parse(aldata) as JsonObject
                catelist.add(aljo.get("subject").asString)
                cateYearTab2.add(aljo.get("subject").asString)
            }

            val aa = ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line, catelist)
            v.findViewById<Spinner>(R.id.spinner5).adapter = aa
            v.findViewById<Spinner>(R.id.spinner5).onItemSelectedListener = object : OnItemSelectedListener {
                override fun onItemSelected(adapterView: AdapterView<*>, view: View, pos: Int, id: Long) {
                    val textview = adapterView.getChildAt(0) as TextView
                    textview.setTextColor(resources.getColor(R.color.black_overlay))
                    cidYearTab2 = cateYearTab2[pos]
                    Log.e("cidYearTab2", cidYearTab2)
                }

                override fun onNothingSelected(adapterView: AdapterView<*>) {

                }
            }
        }
    }

    /**
     * Loads the end-month list into spinner6 with the same informMonth command as the start-month
     * request.
     */
    private fun callGetSyncCateDrop5() {
        gsobj.cmd = "informMonth"
        json = gson.toJson(gsobj)
        val service = HttpService("categoryList", json)
        doAsync {
            val result = service.execute()
            uiThread {
                if (result.isNotEmpty()) {
                    this@GraphFragment.updateCateDrop5(result)
                }
            }
        }
    }

    /**
     * Same as updateCateDrop3, but fills cateMonthTab2_2 and spinner6 and sets cidMonthTab2_2.
     */
    fun updateCateDrop5(result: String) {
        catelist = ArrayList()
        cateMonthTab2_2 = ArrayList()
        catelist.add("กรุณาเลือกเดือน")
        cateMonthTab2_2.add("")
        alistCate = JSArrayObject(result).getJSObject()!!
        if (alistCate.size > 0 ) {
            for (i in alistCate.indices) {
                val aldata = alistCate[i]
                val aljo = JsonParser().parse(aldata) as JsonObject
                catelist.add(aljo.get("subject").asString)
                cateMonthTab2_2.add(aljo.get("id").asString)
            }
            val aa = ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line, catelist)
            v.findViewById<Spinner>(R.id.spinner6).adapter = aa
            v.findViewById<Spinner>(R.id.spinner6).onItemSelectedListener = object : OnItemSelectedListener {
                override fun onItemSelected(adapterView: AdapterView<*>, view: View, pos: Int, id: Long) {
                    val textview = adapterView.getChildAt(0) as TextView
                    textview.setTextColor(resources.getColor(R.color.black_overlay))
                    cidMonthTab2_2 = cateMonthTab2_2[pos]
                    Log.e("cidMonthTab2_2", cidMonthTab2_2)
                }

                override fun onNothingSelected(adapterView: AdapterView<*>) {

                }
            }
        }
    }
    /**
     * Loads the end-year list into spinner7.
     */
    private fun callGetSyncCateDrop6() {
        gsobj.cmd = "informYear"
        json = gson.toJson(gsobj)
        val service = HttpService("categoryList", json)
        doAsync {
            val result = service.execute()
            uiThread {
                if (result.isNotEmpty()) {
                    this@GraphFragment.updateCateDrop6(result)
                }
            }
        }
    }

    /**
     * Same as updateCateDrop4, storing subjects as values, but fills cateYearTab2_2 and spinner7
     * and sets cidYearTab2_2.
     */
    fun updateCateDrop6(result: String) {
        catelist = ArrayList()
        cateYearTab2_2 = ArrayList()
        catelist.add("กรุณาเลือกปี")
        cateYearTab2_2.add("")
        alistCate = JSArrayObject(result).getJSObject()!!
        if (alistCate.size > 0 ) {
            for (i in alistCate.indices) {
                val aldata = alistCate[i]
                val aljo = JsonParser().parse(aldata) as JsonObject
                catelist.add(aljo.get("subject").asString)
                cateYearTab2_2.add(aljo.get("subject").asString)
            }

            val aa = ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line, catelist)
            v.findViewById<Spinner>(R.id.spinner7).adapter = aa
            v.findViewById<Spinner>(R.id.spinner7).onItemSelectedListener = object : OnItemSelectedListener {
                override fun onItemSelected(adapterView: AdapterView<*>, view: View, pos: Int, id: Long) {
                    val textview = adapterView.getChildAt(0) as TextView
                    textview.setTextColor(resources.getColor(R.color.black_overlay))
                    cidYearTab2_2 = cateYearTab2_2[pos]
                    Log.e("cidYearTab2", cidYearTab2_2)
                }

                override fun onNothingSelected(adapterView: AdapterView<*>) {

                }
            }
        }
    }
    /**
     * Asks for areas under the current user. Setting parent_id here leaves it on the shared
     * request object for later requests.
     */
    private fun callGetSyncCateArea() {
        gsobj.cmd = "area"
        gsobj.parent_id = user.userId
        json = gson.toJson(gsobj)
        val service = HttpService("categoryList", json)
        doAsync {
            val result = service.execute()
            uiThread {
                if (result.isNotEmpty()) {
                    this@GraphFragment.updateCateArea(result)
                }
            }
        }
    }

    /**
     * Fills the area spinner, with "" paired with its prompt at index 0.
     */
    fun updateCateArea(result: String) {
        catelist = ArrayList()
        cateAreaTab3 = ArrayList()
        catelist.add("เลือกเขต")
        cateAreaTab3.add("")
        alistCate = JSArrayObject(result).getJSObject()!!
        if (alistCate.size > 0 ) {
            for (i in alistCate.indices) {
                val aldata = alistCate[i]
                val aljo = JsonParser().parse(aldata) as JsonObject
                catelist.add(aljo.get("subject").asString)
                cateAreaTab3.add(aljo.get("id").asString)
            }
            val aa = ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line, catelist)
            v.findViewById<Spinner>(R.id.spinner_area).adapter = aa
            v.findViewById<Spinner>(R.id.spinner_area).onItemSelectedListener = object : OnItemSelectedListener {
                override fun onItemSelected(adapterView: AdapterView<*>, view: View, pos: Int, id: Long) {
                    val textview = adapterView.getChildAt(0) as TextView
                    textview.setTextColor(resources.getColor(R.color.black_overlay))
                    area_id_choose = cateAreaTab3[pos]
                    // Every selection, the prompt included, stores the area id and requests the
                    // province list again for that area. The province spinner is then rebuilt with
                    // only that area's provinces.
                    callGetSyncCateDropProvince()
                }

                override fun onNothingSelected(adapterView: AdapterView<*>) {

                }
            }
        }
    }

    /**
     * Sends the current area with the user id as parent_id. Unlike the other requests, the
     * response is passed on without an emptiness check.
     */
    private fun callGetSyncCateDropProvince() {
        gsobj.area = area_id_choose
        gsobj.cmd = "informProvince"
        gsobj.parent_id = user.userId
        json = gson.toJson(gsobj)
        val service = HttpService("categoryList", json)
        Log.e("kim json 2562", json)
        doAsync {
            val result = service.execute()
            uiThread {
                this@GraphFragment.updateCateDropProvince(result)
            }
        }
    }

    /**
     * The adapter is always replaced, even with zero provinces, leaving only the prompt entry. The
     * prompt maps to "", so the tab 3 search stays blocked until a real province is picked.
     */
    fun updateCateDropProvince(result: String) {
        catelist = ArrayList()
        cateMonthTab3 = ArrayList()
        catelist.add("เลือกจังหวัด")
        cateMonthTab3.add("")
        alistCate = JSArrayObject(result).getJSObject()!!
            for (i in alistCate.indices) {
                val aldata = alistCate[i]
                val aljo = JsonParser().parse(aldata) as JsonObject
                catelist.add(aljo.get("subject").asString)
                cateMonthTab3.add(aljo.get("id").asString)
            }
            val aa = ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line, catelist)
            v.findViewById<Spinner>(R.id.spinner_province).adapter = aa
            v.findViewById<Spinner>(R.id.spinner_province).onItemSelectedListener = object : OnItemSelectedListener {
                override fun onItemSelected(adapterView: AdapterView<*>, view: View, pos: Int, id: Long) {
                    val textview = adapterView.getChildAt(0) as TextView
                    textview.setTextColor(resources.getColor(R.color.black_overlay))
                    province_id_choose = cateMonthTab3[pos]
                }

                override fun onNothingSelected(adapterView: AdapterView<*>) {

                }
            }
    }

    /**
     * Shows or dismisses the shared loading dialog. The web clients' onPageFinished handlers call
     * it with false.
     */
    private fun showProgress(boo: Boolean) {
        if (boo) {
            loadingDialog.show()
        } else {
            loadingDialog.dismiss()
        }
    }
    /**
     * Non-cancelable, so back presses cannot close it and only showProgress(false) does.
     */
    private fun setupProgress(){
        loadingDialog = ProgressDialog(context)
        loadingDialog.setCancelable(false)
        loadingDialog.setMessage("กรุณารอสักครู่... ")
        loadingDialog.isIndeterminate = true
    }

    /**
     * Request code for the image chooser, checked in onActivityResult.
     */
    private val INPUT_FILE_REQUEST_CODE = 1
    private val FILECHOOSER_RESULTCODE = 1
    private var dataString = ""
    /**
     * Tells the user that the required choices are not all filled in. Its one button only closes
     * the dialog, and the search is not retried.
     */
    private fun setupAlert() {
        val a_builder = AlertDialog.Builder(context!!)
        a_builder.setMessage("กรุณาเลือกข้อมูลให้ครบถ้วน")
                .setPositiveButton(R.string.accept) { dialog, forButton ->
                }
        val alert = a_builder.create()
        alert.show()
    }

}
