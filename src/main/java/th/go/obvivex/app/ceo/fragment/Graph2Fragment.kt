/*
 * Shows three tabs of graph pages, each in its own WebView loaded from a report URL, plus a grid
 * of buttons that open GraphDetailActivity with a page number. onCreateView inflates the layout,
 * configures preferences and the progress dialog, then runs a connectivity check that keeps
 * re-showing an alert until the device is online, and only then calls init to wire the buttons and
 * open tab 1. Opening tab 2 or 3 fetches category lists in the background through HttpService and
 * fills spinners; each selection is stored in a field. The search buttons require those fields to
 * be non-empty before setUpDetail appends them to the tab's URL. Tab 2's WebView can also open an
 * image chooser, whose result returns through onActivityResult to the pending file-path callback.
 */
package th.go.obvivex.app.ceo.fragment

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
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
import th.go.obvivex.app.ceo.GraphDetailActivity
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
 * Holds all tab, spinner and file-chooser state as fields, so callbacks from the WebViews,
 * spinners and background requests all read and write the same instance.
 */
class Graph2Fragment : Fragment() {

    /**
     * Root view inflated in onCreateView; every findViewById goes through it, so any method that
     * touches views must run after onCreateView has assigned it.
     */
    private lateinit var v: View
    private var isLoadMore: Boolean = false
    /**
     * Built from the context in onCreateView; its userId is sent as parent_id in the area and
     * province list requests.
     */
    private lateinit var user: User

    /**
     * Created by setupProgress; showProgress needs it initialised, which onCreateView does before
     * any tab can load.
     */
    private lateinit var loadingDialog: ProgressDialog

    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisiblesItems:Int = 0
    private var startPage = 0
    protected var maxRows = 10

    /**
     * One request object shared by every list call; each call sets cmd (and sometimes area or
     * parent_id) and serialises it at once, so fields set by an earlier call, such as parent_id or
     * area, are still present in the JSON of later calls.
     */
    private var gsobj = GsonObject()
    private var gson = Gson()
    /**
     * Last serialised request body; each callGetSync method overwrites it before creating its
     * HttpService.
     */
    private var json = ""
    private var fn_name = "newsList?cmd=news_deposit"
    private var fn_detail_name = "newsDetail"

    private var tfa: NewsFragmentAdapter? = null

    /**
     * Raw element strings of the most recently parsed list response; overwritten by every update
     * method.
     */
    private var alistCate = ArrayList<String>()
    /**
     * Display labels for the spinner currently being built; each update method assigns a fresh
     * list, so an adapter built earlier keeps its own list.
     */
    private var catelist = ArrayList<String>()
    private var cid_choose = ""
    private var cid_choose2 = ""
    private var cateid = ArrayList<String>()
    private var cateid2 = ArrayList<String>()

    /**
     * Start-month id chosen in spinner4 on tab 2; empty until a row other than the leading label
     * is chosen, and checked by the tab 2 search button.
     */
    private var cidMonthTab2 = ""
    /**
     * Start year chosen in spinner5; it holds the year's subject text, not an id.
     */
    private var cidYearTab2 = ""
    private var cateMonthTab2 = ArrayList<String>()
    private var cateYearTab2 = ArrayList<String>()

    /**
     * End month and end year for tab 2, filled from spinner6 and spinner7 in the same way as the
     * start pair.
     */
    private var cidMonthTab2_2 = ""
    private var cidYearTab2_2 = ""
    private var cateMonthTab2_2 = ArrayList<String>()
    private var cateYearTab2_2 = ArrayList<String>()

    /**
     * Province ids, index-aligned with the labels in the province spinner; index 0 is the empty
     * value paired with the leading label.
     */
    private var cateMonthTab3 = ArrayList<String>()
    /**
     * Province chosen on tab 3; the tab 3 search refuses to load while it is empty.
     */
    private var province_id_choose = ""

    private var cateAreaTab3 = ArrayList<String>()
    /**
     * Starts as "0", so the first province request made by setTap(3) sends area "0" before any
     * area has been picked.
     */
    private var area_id_choose = "0"

    private var iServ = ConnectionServices()

    /**
     * Each tab URL already carries a query string, so setUpDetail appends its extra parameters
     * beginning with "&".
     */
    private var urlTab1 = BaseURL().baseurl + "report2/graphList/graph1?secret_key=YOUR_SECRET_KEY"
    private var urlTab2 = BaseURL().baseurl + "report2/graphList/graph2?secret_key=YOUR_SECRET_KEY"
    private var urlTab3 = BaseURL().baseurl + "report2/graphList/graph3?secret_key=YOUR_SECRET_KEY"


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Must be assigned before anything else, because init, setTap and every update method
        // reach views through v.
        v = inflater.inflate(R.layout.tab_fragment_graph, container, false)

        // Requires an attached fragment; the !! throws if the context is null.
        user = User(context!!)

        // Initialises the Prefs library against the app's default shared preferences, using the
        // package name as the preferences name.
        Prefs.Builder()
            .setContext(activity)
            .setMode(Context.MODE_PRIVATE)
            .setPrefsName(activity!!.getPackageName())
            .setUseDefaultSharedPreference(true)
            .build()

        iServ = ConnectionServices()
        // URLs are logged without their query so the secret key stays out of the log
        Log.e("xxxx1", urlTab1.substringBefore("?"))
        Log.e("xxxx2", urlTab2.substringBefore("?"))
        Log.e("xxxx3", urlTab3.substringBefore("?"))
        // Has to come before checkInternetAlert, because an online check goes straight to init and
        // setTap(1), which calls showProgress(true) on loadingDialog.
        setupProgress()
        checkInternetAlert()
        return v
    }


    /**
     * When offline, shows an alert whose button calls checkInternet; that re-shows this alert
     * while still offline, so the user loops until a connection exists and init runs. When online,
     * init runs right away.
     */
    private fun checkInternetAlert() {
        if (!iServ.isInternetConnected(context!!)) {
            var builder = AlertDialog.Builder(context!!)
            builder.setMessage(R.string.no_internet)
            builder.setPositiveButton(R.string.accept,
                object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        checkInternet()
                    }
                })
            builder.show()
        } else {
            init()
        }
    }

    /**
     * Re-check triggered from the alert button; it either shows the alert again or proceeds to
     * init.
     */
    private fun checkInternet() {
        if (!iServ.isInternetConnected(context!!)) {
            checkInternetAlert()
        } else {
            init()
        }
    }


    /**
     * Shows the chosen tab's layout, hides the other two and colours its label with the accent
     * colour. Tab 1 loads its page at once; tabs 2 and 3 only refetch their spinner data and wait
     * for their search buttons. Values other than 1 to 3 change nothing.
     */
    private fun setTap(i: Int) {
        when (i) {
            1 -> {
                v.findViewById<LinearLayout>(R.id.tab1).visibility = View.VISIBLE
                v.findViewById<LinearLayout>(R.id.tab2).visibility = View.GONE
                v.findViewById<LinearLayout>(R.id.tab3).visibility = View.GONE
                v.findViewById<TextView>(R.id.btn_text1)
                    .setTextColor(resources.getColor(R.color.accent))
                v.findViewById<TextView>(R.id.btn_text2)
                    .setTextColor(resources.getColor(R.color.gray_9))
                v.findViewById<TextView>(R.id.btn_text3)
                    .setTextColor(resources.getColor(R.color.gray_9))
                // The dialog shown here is dismissed by the tab 1 WebViewClient's onPageFinished.
                showProgress(true)
                setUpDetail(1)
            }
            2 -> {
                v.findViewById<LinearLayout>(R.id.tab1).visibility = View.GONE
                v.findViewById<LinearLayout>(R.id.tab2).visibility = View.VISIBLE
                v.findViewById<LinearLayout>(R.id.tab3).visibility = View.GONE
                v.findViewById<TextView>(R.id.btn_text1)
                    .setTextColor(resources.getColor(R.color.gray_9))
                v.findViewById<TextView>(R.id.btn_text2)
                    .setTextColor(resources.getColor(R.color.accent))
                v.findViewById<TextView>(R.id.btn_text3)
                    .setTextColor(resources.getColor(R.color.gray_9))
                // Four independent background requests; each callback rebuilds only its own
                // spinner and value list, so they can complete in any order.
                callGetSyncCateDrop3()
                callGetSyncCateDrop4()
                callGetSyncCateDrop5()
                callGetSyncCateDrop6()
            }
            3 -> {
                v.findViewById<LinearLayout>(R.id.tab1).visibility = View.GONE
                v.findViewById<LinearLayout>(R.id.tab2).visibility = View.GONE
                v.findViewById<LinearLayout>(R.id.tab3).visibility = View.VISIBLE
                v.findViewById<TextView>(R.id.btn_text1)
                    .setTextColor(resources.getColor(R.color.gray_9))
                v.findViewById<TextView>(R.id.btn_text2)
                    .setTextColor(resources.getColor(R.color.gray_9))
                v.findViewById<TextView>(R.id.btn_text3)
                    .setTextColor(resources.getColor(R.color.accent))
                // The province request goes out with whatever area_id_choose currently holds ("0"
                // at first); choosing an area later triggers a fresh province request.
                callGetSyncCateArea()
                callGetSyncCateDropProvince()
            }
        }
    }

    /**
     * Wires every listener, then opens tab 1. Each numbered button starts GraphDetailActivity with
     * its number as the String extra "page"; for example btn12 sends "12".
     */
    private fun init() {

        v.findViewById<LinearLayout>(R.id.btn1).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                val fragmentDemo = Intent(this@Graph2Fragment.context, GraphDetailActivity::class.java)
                fragmentDemo.putExtra("page", "1")
                startActivity(fragmentDemo)
            }
        })
        v.findViewById<LinearLayout>(R.id.btn2).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                val fragmentDemo = Intent(this@Graph2Fragment.context, GraphDetailActivity::class.java)
                fragmentDemo.putExtra("page", "2")
                startActivity(fragmentDemo)
            }
        })
        v.findViewById<LinearLayout>(R.id.btn3).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                val fragmentDemo = Intent(this@Graph2Fragment.context, GraphDetailActivity::class.java)
                fragmentDemo.putExtra("page", "3")
                startActivity(fragmentDemo)
            }
        })
        v.findViewById<LinearLayout>(R.id.btn4).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                val fragmentDemo = Intent(this@Graph2Fragment.context, GraphDetailActivity::class.java)
                fragmentDemo.putExtra("page", "4")
                startActivity(fragmentDemo)
            }
        })
        v.findViewById<LinearLayout>(R.id.btn5).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                val fragmentDemo = Intent(this@Graph2Fragment.context, GraphDetailActivity::class.java)
                fragmentDemo.putExtra("page", "5")
                startActivity(fragmentDemo)
            }
        })
        v.findViewById<LinearLayout>(R.id.btn6).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                val fragmentDemo = Intent(this@Graph2Fragment.context, GraphDetailActivity::class.java)
                fragmentDemo.putExtra("page", "6")
                startActivity(fragmentDemo)
            }
        })
        v.findViewById<LinearLayout>(R.id.btn7).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                val fragmentDemo = Intent(this@Graph2Fragment.context, GraphDetailActivity::class.java)
                fragmentDemo.putExtra("page", "7")
                startActivity(fragmentDemo)
            }
        })
        v.findViewById<LinearLayout>(R.id.btn8).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                val fragmentDemo = Intent(this@Graph2Fragment.context, GraphDetailActivity::class.java)
                fragmentDemo.putExtra("page", "8")
                startActivity(fragmentDemo)
            }
        })
        v.findViewById<LinearLayout>(R.id.btn9).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                val fragmentDemo = Intent(this@Graph2Fragment.context, GraphDetailActivity::class.java)
                fragmentDemo.putExtra("page", "9")
                startActivity(fragmentDemo)
            }
        })
        v.findViewById<LinearLayout>(R.id.btn10).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                val fragmentDemo = Intent(this@Graph2Fragment.context, GraphDetailActivity::class.java)
                fragmentDemo.putExtra("page", "10")
                startActivity(fragmentDemo)
            }
        })
        v.findViewById<LinearLayout>(R.id.btn12).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                val fragmentDemo = Intent(this@Graph2Fragment.context, GraphDetailActivity::class.java)
                fragmentDemo.putExtra("page", "12")
                startActivity(fragmentDemo)
            }
        })

        // All four tab 2 values must be non-empty; because the leading label row maps to "",
        // leaving any spinner on its label shows the alert instead of loading.
        v.findViewById<Button>(R.id.btnSearchTab2).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if(cidMonthTab2.isEmpty()){
                    setupAlert()
                }else if(cidYearTab2.isEmpty()){
                    setupAlert()
                }else if(cidMonthTab2_2.isEmpty()){
                    setupAlert()
                }else if(cidYearTab2_2.isEmpty()){
                    setupAlert()
                }else {
                    showProgress(true)
                    setUpDetail(2)
                }
            }
        })

        // Only the province is required on tab 3; the area spinner only narrows which provinces
        // are listed.
        v.findViewById<Button>(R.id.btnSearchTab3).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if(province_id_choose.isEmpty()){
                    setupAlert()
                }else {
                    showProgress(true)
                    setUpDetail(3)
                }
            }
        })

        v.findViewById<TextView>(R.id.btn_text1).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                setTap(1)
            }
        })
        v.findViewById<TextView>(R.id.btn_text2).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                setTap(2)
            }
        })
        v.findViewById<TextView>(R.id.btn_text3).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                setTap(3)
            }
        })
        // Runs last so every listener exists before the first tab loads.
        setTap(1)

    }

    //tab
    private fun setUpDetail(i: Int) {
        // Re-creates the tab's WebViewClient on each call and then loads the tab URL, so repeated
        // searches reload the page with the current selections.
        if (i == 1) {

            // JavaScript is switched on before the first load of the tab 1 page.
            v.findViewById<WebView>(R.id.web_view).settings.javaScriptEnabled = true
            v.findViewById<WebView>(R.id.web_view).webViewClient = object : WebViewClient() {
                // Fires for every page that finishes, including links opened inside the WebView;
                // dismissing an already hidden dialog has no visible effect.
                override fun onPageFinished(view: WebView, url: String) {
                    showProgress(false)
                }

                // Links whose URL ends in .pdf, .png, .jpg, .docx or .doc go to an external viewer
                // through startViewer; all other URLs load in the same WebView. Returning true
                // stops the WebView from handling the URL itself. The test is case-sensitive and
                // on the whole URL, so "a.pdf" opens the viewer while "a.PDF" or "a.pdf?x=1" stays
                // in the WebView.
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    Log.e("urlurlurl", url)
                    if (url.endsWith(".pdf") || url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(".docx") || url.endsWith(".doc")
                    ) {
                        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        requireContext().startViewer(i)
                    } else {
                        v.findViewById<WebView>(R.id.web_view).loadUrl(url)
                    }
                    return true
                }
            }
            Log.e("urlTab1data","" + urlTab1.substringBefore("?"))
            v.findViewById<WebView>(R.id.web_view).loadUrl("" + urlTab1)
        } else if (i == 2) {
            // Tab 2 uses the same link routing as tab 1 but also reads a page variable once
            // loading finishes.
            v.findViewById<WebView>(R.id.web_view2).webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    Log.e("urlurlurl", url)
                    if (url.endsWith(".pdf") || url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(".docx") || url.endsWith(".doc")
                    ) {
                        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        requireContext().startViewer(i)
                    } else {
                        v.findViewById<WebView>(R.id.web_view2).loadUrl(url)
                    }
                    return true
                }
                override fun onPageFinished(view: WebView, url: String) {
                    showProgress(false)
                    view.evaluateJavascript("loggedInData", ValueCallback<String> { value ->
                        val valueFormatted = value.replace("\\u003C", "<")
                        val dataString = valueFormatted.substring(1, valueFormatted.length - 1)
                    })
                }
            }
            // Builds the tab 2 query from the four stored values; for example month 3, year 2020,
            // month 6, year 2020 gives "&month_start=3&year_start=2020&month_end=6&year_end=2020".
            val ii = "&month_start=$cidMonthTab2&year_start=$cidYearTab2&month_end=$cidMonthTab2_2&year_end=$cidYearTab2_2"
            Log.e("urlTab2data",urlTab2.substringBefore("?") + ii)
            v.findViewById<WebView>(R.id.web_view2).loadUrl(urlTab2 + ii)

            v.findViewById<WebView>(R.id.web_view2).settings.javaScriptEnabled = true
            // Only tab 2 gets a WebChromeClient, so only its page can open the image chooser.
            v.findViewById<WebView>(R.id.web_view2).webChromeClient = object : WebChromeClient() {

                @SuppressLint("NewApi")
                override fun onShowFileChooser(
                    view: WebView, filePath: ValueCallback<Array<Uri>>,
                    fileChooserParams: WebChromeClient.FileChooserParams
                ): Boolean {
                    // A callback still pending from an earlier chooser is answered with null
                    // before the new one is stored, so each callback the WebView handed over
                    // receives exactly one answer.
                    if (mFilePathCallback != null) {
                        mFilePathCallback!!.onReceiveValue(null)
                    }
                    mFilePathCallback = filePath
                    // A camera option is offered only when some activity can handle the capture
                    // intent.
                    var takePictureIntent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    if (takePictureIntent!!.resolveActivity(activity!!.packageManager) != null) {
                        var photoFile: File? = null
                        try {
                            // An IOException here is swallowed; photoFile then stays null and the
                            // camera option is dropped below.
                            photoFile = createImageFile()
                        } catch (ex: IOException) {
                        }

                        if (photoFile != null) {
                            // The "file:" path is kept for onActivityResult, while the camera app
                            // writes through a content URI from FileProvider whose authority
                            // string must match the provider declared for the app.
                            mCameraPhotoPath = "file:" + photoFile.absolutePath
                            takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath)
                            takePictureIntent.putExtra(
                                MediaStore.EXTRA_OUTPUT,
                                FileProvider.getUriForFile(requireContext(), "th.go.obvivex.app.fileprovider", photoFile)
                            )
                        } else {
                            takePictureIntent = null
                        }
                    }
                    // The gallery picker is limited to openable images, and the camera intent is
                    // added as an extra initial choice in the same chooser.
                    val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
                    contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
                    contentSelectionIntent.type = "image/*"
                    val intentArray: Array<Parcelable>
                    if (takePictureIntent != null) {
                        intentArray = arrayOf(takePictureIntent)
                    } else {
                        intentArray = arrayOf()
                    }
                    val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser")
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)
                    // The result returns to onActivityResult under INPUT_FILE_REQUEST_CODE;
                    // returning true tells the WebView that the callback will be answered later.
                    startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE)
                    return true
                }
            }
        } else if (i == 3) {

            // Tab 3 mirrors tab 1's client: the progress dialog is dismissed on finish and
            // document links go to an external viewer.
            v.findViewById<WebView>(R.id.web_view3).settings.javaScriptEnabled = true
            v.findViewById<WebView>(R.id.web_view3).webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    showProgress(false)
                }

                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    Log.e("urlurlurl", url)
                    if (url.endsWith(".pdf") || url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(".docx") || url.endsWith(".doc")
                    ) {
                        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        requireContext().startViewer(i)
                    } else {
                        v.findViewById<WebView>(R.id.web_view3).loadUrl(url)
                    }
                    return true
                }
            }

            // For example province id "10" gives "&province=10" appended to the tab 3 URL.
            val ii = "&province=" + province_id_choose
            Log.e("urlTab3data",urlTab3.substringBefore("?") + ii)
            v.findViewById<WebView>(R.id.web_view3).loadUrl(urlTab3 + ii)

        }
    }


    // Creates a temporary JPEG file in the public Pictures directory
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // createTempFile inserts generated characters between prefix and suffix, so names look
        // like "JPEG_yyyyMMdd_HHmmss_<generated>.jpg" and two calls in the same second still get
        // different files.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        // Uses the shared external Pictures directory, not app-private storage.
        val storageDir = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES
        )
        return File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",         /* suffix */
            storageDir      /* directory */
        )
    }

    /**
     * The request JSON is built on the UI thread before doAsync starts, so later changes to the
     * shared gsobj cannot alter this request. HttpService.execute runs off the main thread, and
     * the result is handed to updateCateDrop3 on the UI thread.
     */
    private fun callGetSyncCateDrop3() {
        gsobj.cmd = "informMonth"
        json = gson.toJson(gsobj)
        var task = HttpService("categoryList", json)
        doAsync {
            val result = task.execute()
            uiThread { updateCateDrop3(result) }
        }
    }

    // format data return after call getdata
    fun updateCateDrop3(result: String) {
        // Builds two index-aligned lists: labels for display and ids for storage, each starting
        // with a leading label paired with "". For elements {"id":"1","subject":"A"} and
        // {"id":"2","subject":"B"} the labels become [label, A, B] and the ids ["", "1", "2"], so
        // picking position 2 sets cidMonthTab2 to "2".
        catelist = ArrayList()
        cateMonthTab2 = ArrayList()

        catelist.add("กรุณาเลือกเดือน")
        cateMonthTab2.add("")

        var jo: JsonObject
        // The !! throws if the response cannot be turned into a list; an empty list skips the
        // block, leaving spinner4 with its previous adapter and listener.
        alistCate = JSArrayObject(result).getJSObject()!!
        if (alistCate.size > 0) {
            val size = alistCate.size
            for (i in 0 until size) {
                val element = alistCate[i]
                // Each element must parse to a JSON object that has "subject" and "id"; any other
                // shape throws here.
                jo = JsonParser().parse(element) as JsonObject
                catelist.add(jo.get("subject").getAsString())
                cateMonthTab2.add(jo.get("id").getAsString())
            }
            val aa = ArrayAdapter(
                context,
                android.R.layout.simple_dropdown_item_1line, catelist
            )
            v.findViewById<Spinner>(R.id.spinner4).adapter = aa
            v.findViewById<Spinner>(R.id.spinner4).onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>,
                        view: View,
                        position: Int,
                        l: Long
                    ) {
                        (parent.getChildAt(0) as TextView).setTextColor(resources.getColor(R.color.black_overlay))
                        // Position indexes straight into the id list, which works because both
                        // lists were filled in the same order.
                        cidMonthTab2 = cateMonthTab2[position]
                        Log.e("cidMonthTab2", cidMonthTab2)
                    }

                    // Nothing is cleared here, so the previously stored month survives.
                    override fun onNothingSelected(parent: AdapterView<*>) {

                    }
                }
        }
    }

    /**
     * Same background request as the start-month call, but with cmd "informYear", feeding
     * spinner5.
     */
    private fun callGetSyncCateDrop4() {
        gsobj.cmd = "informYear"
        json = gson.toJson(gsobj)
        var task = HttpService("categoryList", json)
        doAsync {
            val result = task.execute()
            uiThread { updateCateDrop4(result) }
        }
    }

    // format data return after call getdata
    fun updateCateDrop4(result: String) {
        // Same construction as updateCateDrop3, except that the value list stores each element's
        // subject, so the year sent in the query is the displayed text.
        catelist = ArrayList()
        cateYearTab2 = ArrayList()

        catelist.add("กรุณาเลือกปี")
        cateYearTab2.add("")

        var jo: JsonObject
        alistCate = JSArrayObject(result).getJSObject()!!
        if (alistCate.size > 0) {
            val size = alistCate.size
            for (i in 0 until size) {
                val element = alistCate[i]
                jo = JsonParser().parse(element) as JsonObject
                catelist.add(jo.get("subject").getAsString())
                cateYearTab2.add(jo.get("subject").getAsString())
            }
            val aa = ArrayAdapter(
                context,
                android.R.layout.simple_dropdown_item_1line, catelist
            )

            v.findViewById<Spinner>(R.id.spinner5).adapter = aa
            v.findViewById<Spinner>(R.id.spinner5).onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>,
                        view: View,
                        position: Int,
                        l: Long
                    ) {
                        (parent.getChildAt(0) as TextView).setTextColor(resources.getColor(R.color.black_overlay))
                        // Stores the chosen year text; position 0 stores "" and so fails the
                        // search check.
                        cidYearTab2 = cateYearTab2[position]
                        Log.e("cidYearTab2",cidYearTab2)
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {

                    }
                }
        }
    }


    /**
     * Repeats the month request for the end-of-range spinner; its result fills cateMonthTab2_2 and
     * spinner6.
     */
    private fun callGetSyncCateDrop5() {
        gsobj.cmd = "informMonth"
        json = gson.toJson(gsobj)
        var task = HttpService("categoryList", json)
        doAsync {
            val result = task.execute()
            uiThread { updateCateDrop5(result) }
        }
    }

    // format data return after call getdata
    fun updateCateDrop5(result: String) {
        // Same construction as updateCateDrop3, targeting spinner6 and cidMonthTab2_2.
        catelist = ArrayList()
        cateMonthTab2_2 = ArrayList()

        catelist.add("กรุณาเลือกเดือน")
        cateMonthTab2_2.add("")

        var jo: JsonObject
        alistCate = JSArrayObject(result).getJSObject()!!
        if (alistCate.size > 0) {
            val size = alistCate.size
            for (i in 0 until size) {
                val element = alistCate[i]
                jo = JsonParser().parse(element) as JsonObject
                catelist.add(jo.get("subject").getAsString())
                cateMonthTab2_2.add(jo.get("id").getAsString())
            }
            val aa = ArrayAdapter(
                context,
                android.R.layout.simple_dropdown_item_1line, catelist
            )
            v.findViewById<Spinner>(R.id.spinner6).adapter = aa
            v.findViewById<Spinner>(R.id.spinner6).onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>,
                        view: View,
                        position: Int,
                        l: Long
                    ) {
                        (parent.getChildAt(0) as TextView).setTextColor(resources.getColor(R.color.black_overlay))
                        // The end month is stored independently of the start month; nothing checks
                        // that the range runs forward.
                        cidMonthTab2_2 = cateMonthTab2_2[position]
                        Log.e("cidMonthTab2_2", cidMonthTab2_2)
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {

                    }
                }
        }
    }

    /**
     * Repeats the year request for the end-of-range spinner; its result fills cateYearTab2_2 and
     * spinner7.
     */
    private fun callGetSyncCateDrop6() {
        gsobj.cmd = "informYear"
        json = gson.toJson(gsobj)
        var task = HttpService("categoryList", json)
        doAsync {
            val result = task.execute()
            uiThread { updateCateDrop6(result) }
        }
    }

    // format data return after call getdata
    fun updateCateDrop6(result: String) {
        // Same construction as updateCateDrop4, storing year subjects for spinner7 and
        // cidYearTab2_2.
        catelist = ArrayList()
        cateYearTab2_2 = ArrayList()

        catelist.add("กรุณาเลือกปี")
        cateYearTab2_2.add("")

        var jo: JsonObject
        alistCate = JSArrayObject(result).getJSObject()!!
        if (alistCate.size > 0) {
            val size = alistCate.size
            for (i in 0 until size) {
                val element = alistCate[i]
                jo = JsonParser().parse(element) as JsonObject
                catelist.add(jo.get("subject").getAsString())
                cateYearTab2_2.add(jo.get("subject").getAsString())
            }
            val aa = ArrayAdapter(
                context,
                android.R.layout.simple_dropdown_item_1line, catelist
            )
            v.findViewById<Spinner>(R.id.spinner7).adapter = aa
            v.findViewById<Spinner>(R.id.spinner7).onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>,
                        view: View,
                        position: Int,
                        l: Long
                    ) {
                        (parent.getChildAt(0) as TextView).setTextColor(resources.getColor(R.color.black_overlay))
                        cidYearTab2_2 = cateYearTab2_2[position]
                        Log.e("cidYearTab2", cidYearTab2_2)
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {

                    }
                }
        }
    }


    /**
     * Sets parent_id to the user's id; it stays in gsobj and is sent with every later request from
     * this fragment.
     */
    private fun callGetSyncCateArea() {
        gsobj.cmd = "area"
        gsobj.parent_id = user.userId
        json = gson.toJson(gsobj)
        var task = HttpService("categoryList", json)
        doAsync {
            val result = task.execute()
            uiThread { updateCateArea(result) }
        }
    }

    // format data return after call getdata
    fun updateCateArea(result: String) {
        // Fills the area spinner with ids aligned to labels, index 0 holding "". An empty response
        // leaves the previous area adapter in place.
        catelist = ArrayList()
        cateAreaTab3 = ArrayList()

        catelist.add("เลือกเขต")
        cateAreaTab3.add("")

        var jo: JsonObject
        alistCate = JSArrayObject(result).getJSObject()!!
        if (alistCate.size > 0) {
            val size = alistCate.size
            for (i in 0 until size) {
                val element = alistCate[i]
                jo = JsonParser().parse(element) as JsonObject
                catelist.add(jo.get("subject").getAsString())
                cateAreaTab3.add(jo.get("id").getAsString())
            }
            val aa = ArrayAdapter(
                context,
                android.R.layout.simple_dropdown_item_1line, catelist
            )
            v.findViewById<Spinner>(R.id.spinner_area).adapter = aa
            v.findViewById<Spinner>(R.id.spinner_area).onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>,
                        view: View,
                        position: Int,
                        l: Long
                    ) {
                        (parent.getChildAt(0) as TextView).setTextColor(resources.getColor(R.color.black_overlay))
                        // Choosing an area, including the label row that stores "", immediately
                        // refetches provinces for that area.
                        area_id_choose = cateAreaTab3[position]
                        callGetSyncCateDropProvince()
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {

                    }
                }
        }
    }


    /**
     * The area is copied into gsobj before serialising, so the province list follows the current
     * area choice.
     */
    private fun callGetSyncCateDropProvince() {
        gsobj.area = area_id_choose
        gsobj.cmd = "informProvince"
        gsobj.parent_id = user.userId
        json = gson.toJson(gsobj)
        var task = HttpService("categoryList", json)
        Log.e("wit json 2562", json)
        doAsync {
            val result = task.execute()
            uiThread { updateCateDropProvince(result) }
        }
    }

    // format data return after call getdata
    fun updateCateDropProvince(result: String) {
        // Unlike the other update methods there is no size check, so an empty response still
        // replaces the spinner with only the leading label row.
        catelist = ArrayList()
        cateMonthTab3 = ArrayList()

        catelist.add("เลือกจังหวัด")
        cateMonthTab3.add("")

        var jo: JsonObject
        alistCate = JSArrayObject(result).getJSObject()!!
        val size = alistCate.size
        for (i in 0 until size) {
            val element = alistCate[i]
            jo = JsonParser().parse(element) as JsonObject
            catelist.add(jo.get("subject").getAsString())
            cateMonthTab3.add(jo.get("id").getAsString())
        }
        val aa = ArrayAdapter(
            context,
            android.R.layout.simple_dropdown_item_1line, catelist
        )
        v.findViewById<Spinner>(R.id.spinner_province).adapter = aa
        v.findViewById<Spinner>(R.id.spinner_province).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View,
                    position: Int,
                    l: Long
                ) {
                    (parent.getChildAt(0) as TextView).setTextColor(resources.getColor(R.color.black_overlay))
                    // The stored id comes from the list built with the same adapter, so indexes
                    // always match.
                    province_id_choose = cateMonthTab3[position]
                }

                override fun onNothingSelected(parent: AdapterView<*>) {

                }
            }
    }


    /**
     * Shows or hides the shared dialog; requires setupProgress to have run first.
     */
    private fun showProgress(boo: Boolean) {
        if (boo) {
            loadingDialog.show()
        } else {
            loadingDialog.dismiss()
        }
    }

    /**
     * The dialog cannot be cancelled by the user, so it stays up until a WebViewClient's
     * onPageFinished dismisses it.
     */
    private fun setupProgress() {
        loadingDialog = ProgressDialog(this.context)
        loadingDialog.setCancelable(false)
        loadingDialog.setMessage("กรุณารอสักครู่... ")
        loadingDialog.isIndeterminate = true
    }

    /**
     * The positive button does nothing beyond dismissing the dialog; the user stays on the same
     * tab with the same selections.
     */
    private fun setupAlert() {
        var alertDialog: AlertDialog.Builder? = null
        alertDialog = AlertDialog.Builder(context!!)
        alertDialog.setMessage("กรุณาเลือกข้อมูลให้ครบถ้วน")
        alertDialog.setPositiveButton(R.string.accept, DialogInterface.OnClickListener { di, i -> })
        alertDialog.show()
    }

    /**
     * Only a result for INPUT_FILE_REQUEST_CODE with a pending callback is handled here; anything
     * else goes to the superclass. fileChooserResults receives the result code, the returned data
     * and the saved camera path, and the callback is then cleared so it is answered only once.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != INPUT_FILE_REQUEST_CODE || mFilePathCallback == null) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        mFilePathCallback!!.onReceiveValue(fileChooserResults(resultCode, data, mCameraPhotoPath))
        mFilePathCallback = null
    }

    private var mUploadMessage: ValueCallback<Uri>? = null
    /**
     * The WebView's pending file-chooser callback; set in onShowFileChooser and cleared after it
     * is answered.
     */
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * "file:" path of the photo the camera was asked to write, passed to fileChooserResults when
     * the chooser returns.
     */
    private var mCameraPhotoPath: String? = null
    /**
     * Request code shared by startActivityForResult in the chooser and the check in
     * onActivityResult.
     */
    private val INPUT_FILE_REQUEST_CODE = 1
    private val FILECHOOSER_RESULTCODE = 1
    private var dataString = ""

}
