/*
 * Shows one report chart, picked by the "page" intent extra, in a WebView, along with the filter
 * spinners that chart needs. setTap reveals the layout for the page and starts background category
 * requests. The matching update methods then fill the spinners and write the chosen ids into the
 * selection fields. The search button checks those fields and calls setUpDetail, which appends
 * them to the page's URL as query parameters. Pages share one image file chooser, whose pending
 * callback and camera path are held in fields until onActivityResult answers it.
 */
package th.go.obvivex.app.ceo

import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.Gravity
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import org.jetbrains.anko.doAsync

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.InformAdapter
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.service.BaseURL
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.User

/**
 * The screen opens on onCreate, then runs init only when the connectivity check passes. The
 * selection fields start empty, except area_id_choose, and are filled only by spinner listeners.
 * Every WebView page built in setUpDetail shares mFilePathCallback and mCameraPhotoPath.
 */
class GraphDetailActivity : AppCompatActivity() {

    /**
     * Used only for the connectivity check that decides whether init runs.
     */
    private val iService = ConnectionServices()
    /**
     * Created in setupProgress, which init calls before setTap, so showProgress must not run
     * before init or this lateinit property throws UninitializedPropertyAccessException.
     */
    private lateinit var loadingDialog: ProgressDialog
    /**
     * Assigned in onCreate and again in checkLogin; its userId is sent as parent_id by the area
     * and province requests.
     */
    private lateinit var user: User

    private var isLoadMore: Boolean = false
    private var start = 0
    private var visibleItemCount = 0
    private var totalItemCount = 0
    private var pastVisiblesItems = 0
    private var lm: LinearLayoutManager? = null

    private var maxRows = 10

    private var wa: InformAdapter? = null

    private var alist: ArrayList<String>? = null
    /**
     * Raw JSON element strings of the most recent category response; each update method overwrites
     * it before parsing.
     */
    private var alistCate = ArrayList<String>()
    /**
     * Spinner labels under construction. Each update method assigns a new list instead of clearing
     * this one, so adapters built earlier keep their own lists and are not changed by a later
     * response.
     */
    private var catelist = ArrayList<String>()

    /**
     * Scratch holder for the serialized request; each call... method overwrites it just before
     * building its HttpService.
     */
    private var json: String = ""

    /**
     * Request object shared by every category call. Fields are set but never reset, so values such
     * as area and parent_id stay in the object and are serialized again by later requests, such as
     * informMonth.
     */
    private var gsobj = GsonObject()
    private var gson = Gson()

    /**
     * Each report page has its own endpoint, and each URL already carries a query string, so
     * setUpDetail appends the filters starting with "&". No URL exists for page 11, and setTap has
     * no case for it.
     */
    private var urlTab1: String =
            BaseURL().baseurl + "report2/graphList/graph1?secret_key=YOUR_SECRET_KEY"
    private var urlTab2: String =
            BaseURL().baseurl + "report2/graphList/graph2?secret_key=YOUR_SECRET_KEY"
    private var urlTab3: String =
            BaseURL().baseurl + "report2/graphList/graph3?secret_key=YOUR_SECRET_KEY"
    private var urlTab4: String =
            BaseURL().baseurl + "report2/graphList/graph4?secret_key=YOUR_SECRET_KEY"
    private var urlTab5: String =
            BaseURL().baseurl + "report2/graphList/graph5?secret_key=YOUR_SECRET_KEY"
    private var urlTab6: String =
            BaseURL().baseurl + "report2/graphList/graph6?secret_key=YOUR_SECRET_KEY"
    private var urlTab7: String =
            BaseURL().baseurl + "report2/graphList/graph7?secret_key=YOUR_SECRET_KEY"
    private var urlTab8: String =
            BaseURL().baseurl + "report2/graphList/graph8?secret_key=YOUR_SECRET_KEY"
    private var urlTab9: String =
            BaseURL().baseurl + "report2/graphList/graph9?secret_key=YOUR_SECRET_KEY"
    private var urlTab10: String =
            BaseURL().baseurl + "report2/graphList/graph10?secret_key=YOUR_SECRET_KEY"
    private var urlTab12: String =
            BaseURL().baseurl + "report2/graphList/graph12?secret_key=YOUR_SECRET_KEY"

    /**
     * Start month and start year chosen on the shared filter layout. An empty string means the
     * placeholder row is selected, and the search button refuses to load while either is empty.
     */
    private var cidMonthTab2: String = ""
    private var cidYearTab2: String = ""
    /**
     * Parallel to the labels of spinner4 and spinner5. Index 0 is always "" for the placeholder,
     * and index i + 1 holds the value of response element i.
     */
    private var cateMonthTab2 = ArrayList<String>()
    private var cateYearTab2 = ArrayList<String>()

    /**
     * End month and end year, read from spinner6 and spinner7 and kept the same way as the start
     * pair.
     */
    private var cidMonthTab2_2: String = ""
    private var cidYearTab2_2: String = ""
    private var cateMonthTab2_2 = ArrayList<String>()
    private var cateYearTab2_2 = ArrayList<String>()

    /**
     * Holds province ids, not months. It runs parallel to the labels of both province spinners,
     * with "" at index 0.
     */
    private var cateMonthTab3 = ArrayList<String>()
    /**
     * Sent as the province parameter by pages 3, 8 and 9. It stays empty until a province spinner
     * reports a selection.
     */
    private var province_id_choose: String = ""
    /**
     * Area ids parallel to the area spinner labels, with "" at index 0.
     */
    private var cateAreaTab3 = ArrayList<String>()
    /**
     * Starts as "0", so a province request made before any area is picked sends area "0". Once an
     * area spinner reports a row, this holds that row's id, or "" for the placeholder.
     */
    private var area_id_choose: String = "0"

    private var mUploadMessage: ValueCallback<Uri>? = null
    /**
     * Request code for the image chooser. onActivityResult handles only results carrying this
     * code.
     */
    private val INPUT_FILE_REQUEST_CODE = 1
    private val FILECHOOSER_RESULTCODE = 1
    /**
     * Callback of the file request now pending from a page. It is answered and cleared in
     * onActivityResult, or answered with null when the next chooser opens first.
     */
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * "file:" plus the absolute path of the last temp image created for the camera. It is passed
     * to fileChooserResults when the chooser returns.
     */
    private var mCameraPhotoPath: String? = null
    private var dataString: String = ""
    /**
     * Navigation drawer header, cached in onCreate and used by checkLogin and setLogInNav to
     * switch the login blocks.
     */
    private lateinit var header: View
    /**
     * Default report page. init replaces it with the "page" intent extra when one is present.
     */
    private var page: String = "1";

    /**
     * Sets up the layout, caches the header and user, then checks connectivity. header and user
     * are assigned before anything else so that later header updates and area requests can use
     * them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_graph_detail)
        // Locks the drawer closed, so it can't be swiped open on this screen.
        findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        header = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        user = User(this)

        // When the device is connected, this leads to init, which loads the selected report.
        checkInternetAlert()
        findViewById<ImageView>(R.id.arrowBack).setOnClickListener {
            finish()
        }
    }

    /**
     * Passes the id of the tapped view to CustomNavigationBottom together with this activity. It
     * is public and takes a View, the form used by an XML onClick handler.
     */
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }

    /**
     * Re-reads the stored user and shows exactly one of the two header blocks. The logged-in block
     * also gets the avatar and name through setLogInNav.
     */
    private fun checkLogin() {

        // Re-created so that data cleared by logout is reflected in logInState.
        user = User(this)
        if (user.logInState) {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.GONE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.VISIBLE
            setLogInNav()
        } else {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.VISIBLE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.GONE

        }
    }

    /**
     * Loads the avatar URL into the circular header image with Glide, center-cropped and with disk
     * caching on, then sets the full name text.
     */
    private fun setLogInNav() {

        Log.e("userAvatar", user.userAvatar)
        Glide.with(this).load(user.userAvatar).centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL).into(header.findViewById<CircleImageView>(R.id.avatar))
        header.findViewById<TextView>(R.id.fullname).text = user.userFullname

    }

    /**
     * Signs out of the Facebook login SDK only when the stored login type is "fb". It then clears
     * the stored user and refreshes the header.
     */
    fun logout() {

        if (user.logInType == "fb") {
            LoginManager.getInstance().logOut()
        }

        user.clearUserData()
        // Must follow clearUserData so that checkLogin reads the logged-out state and shows the
        // not-logged-in block.
        checkLogin()

    }


    /**
     * Runs init only when ConnectionServices reports a connection. When offline, nothing is loaded
     * and the report area stays empty.
     */
    private fun checkInternetAlert() {

        if (!iService.isInternetConnected(this)) {

        } else init()

    }

    /**
     * When offline, this delegates to checkInternetAlert, which checks the connection again. When
     * online, it calls init directly.
     */
    private fun checkInternet() {

        if (!iService.isInternetConnected(this)) {

            checkInternetAlert()

        } else init()

    }

    /**
     * Builds the progress dialog first, then picks the page and shows it. Tab 1 calls showProgress
     * immediately, so setupProgress must come first.
     */
    private fun init() {

        setupProgress()
        // For example, a "page" extra of "5" replaces the default "1", and setTap("5") then shows
        // the shared filter layout with the area block.
        if (intent.hasExtra("page")) {
            page = intent.getStringExtra("page")!!
        }
        setTap(page)

    }

    /**
     * Maps the page number to a layout and a loading strategy. Page 1 loads its chart at once.
     * Page 3 uses its own area and province filters. Pages 2, 4, 5, 6, 7, 8, 9, 10 and 12 share
     * the tab2 layout and web_view2 and load only after the search button passes its checks. Any
     * other value shows no tab.
     */
    private fun setTap(type: String) {

        when (type) {
            "1" -> {
                findViewById<LinearLayout>(R.id.tab1).visibility = View.VISIBLE
                // The dialog is hidden by onPageFinished in setUpDetail's WebViewClient.
                showProgress(true)
                setUpDetail(type)
            }
            "2" -> {
                // The four calls request the lists for start month, start year, end month and end
                // year. Each result fills its own spinner, so the order in which they arrive does
                // not matter.
                findViewById<LinearLayout>(R.id.tab2).visibility = View.VISIBLE
                callGetSyncCateDrop3()
                callGetSyncCateDrop4()
                callGetSyncCateDrop5()
                callGetSyncCateDrop6()
                // A spinner left on its placeholder row leaves its id as "", so any missing period
                // value shows the alert instead of loading. For example, choosing only the start
                // month and start year still fails on the end month.
                findViewById<Button>(R.id.btnSearchTab2).setOnClickListener {
                    if (cidMonthTab2.length == 0) {
                        setupAlert()
                    } else if (cidYearTab2.length == 0) {
                        setupAlert()
                    } else if (cidMonthTab2_2.length == 0) {
                        setupAlert()
                    } else if (cidYearTab2_2.length == 0) {
                        setupAlert()
                    } else {
                        showProgress(true)
                        setUpDetail("2")
                    }

                }
            }
            "3" -> {
                findViewById<LinearLayout>(R.id.tab3).visibility = View.VISIBLE
                // The province request is sent right away with the current area_id_choose, which
                // is "0" before any area is picked. Selecting an area later sends another province
                // request.
                callGetSyncCateArea()
                callGetSyncCateDropProvince()
                findViewById<Button>(R.id.btnSearchTab3).setOnClickListener {
                    // Only the area is required; the province may still be "" and is then sent as
                    // an empty parameter.
                    if (area_id_choose.length == 0) {
                        setupAlert()
                    } else {
                        showProgress(true)
                        setUpDetail("3")
                    }

                }
            }
            "4" -> {
                // Same filters and checks as page 2; only the URL chosen in setUpDetail differs.
                findViewById<LinearLayout>(R.id.tab2).visibility = View.VISIBLE
                callGetSyncCateDrop3()
                callGetSyncCateDrop4()
                callGetSyncCateDrop5()
                callGetSyncCateDrop6()
                findViewById<Button>(R.id.btnSearchTab2).setOnClickListener {
                    if (cidMonthTab2.length == 0) {
                        setupAlert()
                    } else if (cidYearTab2.length == 0) {
                        setupAlert()
                    } else if (cidMonthTab2_2.length == 0) {
                        setupAlert()
                    } else if (cidYearTab2_2.length == 0) {
                        setupAlert()
                    } else {
                        showProgress(true)
                        setUpDetail("4")
                    }

                }
            }
            "5" -> {
                findViewById<LinearLayout>(R.id.tab2).visibility = View.VISIBLE
                // Pages 5 and 7 also show the area spinner on the shared layout and add the area
                // to the required fields.
                findViewById<LinearLayout>(R.id.spinner_area_tab2_block).visibility = View.VISIBLE
                callGetSyncCateDrop3()
                callGetSyncCateDrop4()
                callGetSyncCateDrop5()
                callGetSyncCateDrop6()
                callGetSyncCateArea()

                findViewById<Button>(R.id.btnSearchTab2).setOnClickListener {
                    if (cidMonthTab2.length == 0) {
                        setupAlert()
                    } else if (cidYearTab2.length == 0) {
                        setupAlert()
                    } else if (cidMonthTab2_2.length == 0) {
                        setupAlert()
                    } else if (cidYearTab2_2.length == 0) {
                        setupAlert()
                    } else if (area_id_choose.length == 0) {
                        setupAlert()
                    } else {
                        showProgress(true)
                        setUpDetail("5")
                    }

                }
            }
            "6" -> {
                findViewById<LinearLayout>(R.id.tab2).visibility = View.VISIBLE
                callGetSyncCateDrop3()
                callGetSyncCateDrop4()
                callGetSyncCateDrop5()
                callGetSyncCateDrop6()
                findViewById<Button>(R.id.btnSearchTab2).setOnClickListener {
                    if (cidMonthTab2.length == 0) {
                        setupAlert()
                    } else if (cidYearTab2.length == 0) {
                        setupAlert()
                    } else if (cidMonthTab2_2.length == 0) {
                        setupAlert()
                    } else if (cidYearTab2_2.length == 0) {
                        setupAlert()
                    } else {
                        showProgress(true)
                        setUpDetail("6")
                    }

                }
            }
            "7" -> {
                findViewById<LinearLayout>(R.id.tab2).visibility = View.VISIBLE
                // Same layout and checks as page 5; the request goes to urlTab7.
                findViewById<LinearLayout>(R.id.spinner_area_tab2_block).visibility = View.VISIBLE
                callGetSyncCateDrop3()
                callGetSyncCateDrop4()
                callGetSyncCateDrop5()
                callGetSyncCateDrop6()
                callGetSyncCateArea()

                findViewById<Button>(R.id.btnSearchTab2).setOnClickListener {
                    if (cidMonthTab2.length == 0) {
                        setupAlert()
                    } else if (cidYearTab2.length == 0) {
                        setupAlert()
                    } else if (cidMonthTab2_2.length == 0) {
                        setupAlert()
                    } else if (cidYearTab2_2.length == 0) {
                        setupAlert()
                    } else if (area_id_choose.length == 0) {
                        setupAlert()
                    } else {
                        showProgress(true)
                        setUpDetail("7")
                    }

                }
            }
            "8" -> {
                findViewById<LinearLayout>(R.id.tab2).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.spinner_area_tab2_block).visibility = View.VISIBLE
                // Pages 8 and 9 also show the province spinner and send both area and province.
                // Only the four period values are checked, so area and province may go out empty.
                findViewById<LinearLayout>(R.id.spinner_province_tab2_block).visibility =
                        View.VISIBLE
                callGetSyncCateDrop3()
                callGetSyncCateDrop4()
                callGetSyncCateDrop5()
                callGetSyncCateDrop6()
                callGetSyncCateArea()
                callGetSyncCateDropProvince()

                // The area and province blocks are visible here, but this check covers only the
                // period values.
                findViewById<Button>(R.id.btnSearchTab2).setOnClickListener {
                    if (cidMonthTab2.length == 0) {
                        setupAlert()
                    } else if (cidYearTab2.length == 0) {
                        setupAlert()
                    } else if (cidMonthTab2_2.length == 0) {
                        setupAlert()
                    } else if (cidYearTab2_2.length == 0) {
                        setupAlert()
                    } else {
                        showProgress(true)
                        setUpDetail("8")
                    }

                }
            }
            "9" -> {
                findViewById<LinearLayout>(R.id.tab2).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.spinner_area_tab2_block).visibility = View.VISIBLE
                // Identical to page 8 apart from the endpoint.
                findViewById<LinearLayout>(R.id.spinner_province_tab2_block).visibility =
                        View.VISIBLE
                callGetSyncCateDrop3()
                callGetSyncCateDrop4()
                callGetSyncCateDrop5()
                callGetSyncCateDrop6()
                callGetSyncCateArea()
                callGetSyncCateDropProvince()

                findViewById<Button>(R.id.btnSearchTab2).setOnClickListener {
                    if (cidMonthTab2.length == 0) {
                        setupAlert()
                    } else if (cidYearTab2.length == 0) {
                        setupAlert()
                    } else if (cidMonthTab2_2.length == 0) {
                        setupAlert()
                    } else if (cidYearTab2_2.length == 0) {
                        setupAlert()
                    } else {
                        showProgress(true)
                        setUpDetail("9")
                    }

                }
            }
            "12" -> {
                // Pages 12 and 10 use the shared layout with period filters only, like pages 2, 4
                // and 6.
                findViewById<LinearLayout>(R.id.tab2).visibility = View.VISIBLE
                callGetSyncCateDrop3()
                callGetSyncCateDrop4()
                callGetSyncCateDrop5()
                callGetSyncCateDrop6()
                findViewById<Button>(R.id.btnSearchTab2).setOnClickListener {
                    if (cidMonthTab2.length == 0) {
                        setupAlert()
                    } else if (cidYearTab2.length == 0) {
                        setupAlert()
                    } else if (cidMonthTab2_2.length == 0) {
                        setupAlert()
                    } else if (cidYearTab2_2.length == 0) {
                        setupAlert()
                    } else {
                        showProgress(true)
                        setUpDetail("12")
                    }

                }
            }
            "10" -> {
                findViewById<LinearLayout>(R.id.tab2).visibility = View.VISIBLE
                callGetSyncCateDrop3()
                callGetSyncCateDrop4()
                callGetSyncCateDrop5()
                callGetSyncCateDrop6()
                findViewById<Button>(R.id.btnSearchTab2).setOnClickListener {
                    if (cidMonthTab2.length == 0) {
                        setupAlert()
                    } else if (cidYearTab2.length == 0) {
                        setupAlert()
                    } else if (cidMonthTab2_2.length == 0) {
                        setupAlert()
                    } else if (cidYearTab2_2.length == 0) {
                        setupAlert()
                    } else {
                        showProgress(true)
                        setUpDetail("10")
                    }

                }
            }
        }
    }

    /**
     * Configures the WebView for the page and loads its URL with the current selections appended.
     * Page 1 uses web_view, page 3 uses web_view3, and every other page reuses web_view2,
     * replacing its clients on each search. Each search builds new client objects, so the last
     * search defines the behaviour.
     */
    private fun setUpDetail(type: String) {
        if (type == "1") {

            // JavaScript is enabled before the first load so the chart page's scripts run.
            findViewById<WebView>(R.id.web_view).settings.javaScriptEnabled = true
            findViewById<WebView>(R.id.web_view).webViewClient = object : WebViewClient() {

                // Fires after each finished page load, including links followed inside the view,
                // and dismisses the loading dialog that setTap opened.
                override fun onPageFinished(view: WebView, url: String) {
                    showProgress(false)
                }

                // Links whose URL ends with one of the listed document or image extensions are
                // handed to startViewer as an ACTION_VIEW intent. All other links load in the same
                // WebView. The check is case-sensitive, so ".../report.pdf" goes to the viewer,
                // while ".../report.PDF" loads in the WebView. Returning true means the WebView
                // does not start its own load as well.
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    Log.e("urlurlurl", url)
                    if (url.endsWith(".pdf") || url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(
                                    ".docx"
                            ) || url.endsWith(".doc")
                    ) {
                        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startViewer(i)

                    } else {
                        findViewById<WebView>(R.id.web_view).loadUrl(url)
                    }
                    return true
                }
            }
            Log.e("urlTab1data", "$urlTab1")
            // Page 1 needs no filters, so the endpoint is loaded unchanged.
            findViewById<WebView>(R.id.web_view).loadUrl(urlTab1)

        } else if (type == "2") {
            // For example, start month id 3, start year label Y1, end month id 6 and end year
            // label Y2 give "&month_start=3&year_start=Y1&month_end=6&year_end=Y2". Values are
            // inserted as they are, without URL encoding.
            val data = "&month_start=$cidMonthTab2&year_start=$cidYearTab2&month_end=$cidMonthTab2_2&year_end=$cidYearTab2_2"
            // The client is assigned before loadUrl below, so the first page load already reaches
            // onPageFinished and hides the dialog.
            findViewById<WebView>(R.id.web_view2).webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    Log.e("urlurlurl", url)
                    if (url.endsWith(".pdf") || url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(
                                    ".docx"
                            ) || url.endsWith(".doc")
                    ) {
                        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startViewer(i)

                    } else {
                        findViewById<WebView>(R.id.web_view2).loadUrl(url)
                    }
                    return true
                }

                // Besides hiding the dialog, this evaluates the page's loggedInData expression.
                // The empty callback discards the returned value.
                override fun onPageFinished(view: WebView, url: String) {
                    showProgress(false)
                    view.evaluateJavascript("loggedInData") { }
                }
            }

            Log.e("urlTab2data", "$urlTab2$data")
            findViewById<WebView>(R.id.web_view2).loadUrl(urlTab2 + data)
            findViewById<WebView>(R.id.web_view2).settings.javaScriptEnabled = true
            // The chrome client handles file inputs on the loaded page by opening an image
            // chooser, which onActivityResult answers later.
            findViewById<WebView>(R.id.web_view2).webChromeClient = object : WebChromeClient() {

                // Stores the page's callback, prepares a camera capture into a new temp file when
                // a camera app exists, and offers it beside a gallery picker for images. Returning
                // true tells the WebView the callback will be answered later.
                override fun onShowFileChooser(view: WebView, filePath: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
                    // Double check that we don't have any existing callbacks
                    if (mFilePathCallback != null) {
                        // Answers an earlier unanswered request with null before replacing it, so
                        // the page that asked first is not left waiting.
                        mFilePathCallback!!.onReceiveValue(null)
                    }
                    mFilePathCallback = filePath
                    var takePictureIntent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    // The camera option is offered only when some activity can handle
                    // ACTION_IMAGE_CAPTURE.
                    if (takePictureIntent!!.resolveActivity(packageManager) != null) {
                        // Create the File where the photo should go
                        var photoFile: File? = null
                        try {
                            // createImageFile throws IOException when it can't create the file;
                            // the catch leaves photoFile null, and the camera option is then
                            // dropped.
                            photoFile = createImageFile()
                            // At this point mCameraPhotoPath still holds the path from the
                            // previous chooser, or null the first time.
                            takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath)
                        } catch (ex: IOException) {
                            // Error occurred while creating the File
                        }

                        // Continue only if the File was successfully created
                        if (photoFile != null) {
                            // The "file:" prefix keeps the path in URI string form for the page.
                            // The camera gets a content URI to the same file.
                            mCameraPhotoPath = "file:" + photoFile.absolutePath
                            // The camera writes into the temp file through a content URI. The
                            // authority must match a FileProvider declared by the app, and
                            // getUriForFile throws IllegalArgumentException for a file outside
                            // that provider's configured paths.
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                    FileProvider.getUriForFile(this@GraphDetailActivity, "th.go.obvivex.app.fileprovider", photoFile))
                        } else {
                            takePictureIntent = null
                        }
                    }
                    // The gallery side of the chooser: any openable content of an image type.
                    val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
                    contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
                    contentSelectionIntent.type = "image/*"

                    // The camera intent, when present, is listed alongside the main gallery
                    // picker. Otherwise the chooser offers only the gallery.
                    val intentArray: Array<Intent>
                    if (takePictureIntent != null) {
                        intentArray = arrayOf(takePictureIntent)
                    } else {
                        intentArray = arrayOf()
                    }

                    val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser")
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)

                    // The result arrives in onActivityResult under INPUT_FILE_REQUEST_CODE, which
                    // answers mFilePathCallback.
                    startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE)

                    return true
                }

            }

        } else if (type == "3") {
            // Page 3 has its own WebView and no file chooser. Link handling and dialog dismissal
            // work as for page 1.
            findViewById<WebView>(R.id.web_view3).settings.javaScriptEnabled = true
            findViewById<WebView>(R.id.web_view3).webViewClient = object : WebViewClient() {

                override fun onPageFinished(view: WebView, url: String) {
                    showProgress(false)
                }

                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    Log.e("urlurlurl", url)
                    if (url.endsWith(".pdf") || url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(
                                    ".docx"
                            ) || url.endsWith(".doc")
                    ) {
                        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startViewer(i)

                    } else {
                        findViewById<WebView>(R.id.web_view3).loadUrl(url)
                    }
                    return true
                }
            }
            // For example, area id "2" with no province chosen gives "&area=2&province=".
            val data = "&area=$area_id_choose&province=$province_id_choose"
            Log.e("urlTab3data", "$urlTab3$data")
            // The loading dialog was shown by the search button and is hidden by this client's
            // onPageFinished.
            findViewById<WebView>(R.id.web_view3).loadUrl(urlTab3 + data)

        } else if (type == "4") {
            // Same period parameters as page 2; only the endpoint, urlTab4, differs.
            val data = "&month_start=$cidMonthTab2&year_start=$cidYearTab2&month_end=$cidMonthTab2_2&year_end=$cidYearTab2_2"
            // Replaces any clients an earlier search set on web_view2, so links and page-finish
            // events follow this search's setup.
            findViewById<WebView>(R.id.web_view2).webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    Log.e("urlurlurl", url)
                    if (url.endsWith(".pdf") || url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(
                                    ".docx"
                            ) || url.endsWith(".doc")
                    ) {
                        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startViewer(i)

                    } else {
                        findViewById<WebView>(R.id.web_view2).loadUrl(url)
                    }
                    return true
                }

                override fun onPageFinished(view: WebView, url: String) {
                    showProgress(false)
                    view.evaluateJavascript("loggedInData") { }
                }
            }

            // The log tag is the same for every page on the shared layout; the URL shows which
            // endpoint was used.
            Log.e("urlTab2data", "$urlTab4$data")
            findViewById<WebView>(R.id.web_view2).loadUrl(urlTab4 + data)
            findViewById<WebView>(R.id.web_view2).settings.javaScriptEnabled = true
            // Installs the same image chooser as page 2. Because the callback and camera path are
            // fields, the most recent chooser request on any page receives the result.
            findViewById<WebView>(R.id.web_view2).webChromeClient = object : WebChromeClient() {

                // Answers any still-pending callback with null, stores the new one, and opens the
                // camera-or-gallery chooser.
                override fun onShowFileChooser(view: WebView, filePath: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
                    // Double check that we don't have any existing callbacks
                    if (mFilePathCallback != null) {
                        mFilePathCallback!!.onReceiveValue(null)
                    }
                    mFilePathCallback = filePath
                    var takePictureIntent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    if (takePictureIntent!!.resolveActivity(packageManager) != null) {
                        // Create the File where the photo should go
                        var photoFile: File? = null
                        try {
                            photoFile = createImageFile()
                            takePictureIntent!!.putExtra("PhotoPath", mCameraPhotoPath)
                        } catch (ex: IOException) {
                            // Error occurred while creating the File
                        }

                        // Continue only if the File was successfully created
                        if (photoFile != null) {
                            // The stored path keeps the "file:" prefix, while the camera receives
                            // a content URI for the same file.
                            mCameraPhotoPath = "file:" + photoFile!!.absolutePath
                            takePictureIntent!!.putExtra(MediaStore.EXTRA_OUTPUT,
                                    FileProvider.getUriForFile(this@GraphDetailActivity, "th.go.obvivex.app.fileprovider", photoFile!!))
                        } else {
                            takePictureIntent = null
                        }
                    }
                    val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
                    contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
                    contentSelectionIntent.type = "image/*"

                    val intentArray: Array<Intent>
                    if (takePictureIntent != null) {
                        intentArray = arrayOf(takePictureIntent!!)
                    } else {
                        intentArray = arrayOf()
                    }

                    val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser")
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)

                    // Uses the same request code as the other pages, so onActivityResult cannot
                    // tell which page opened the chooser.
                    startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE)

                    return true
                }

            }

        } else if (type == "5") {
            // Period parameters plus the chosen area. For example, area "4" adds "&area=4" after
            // the year_end value.
            val data = "&month_start=$cidMonthTab2&year_start=$cidYearTab2&month_end=$cidMonthTab2_2&year_end=$cidYearTab2_2&area=$area_id_choose"
            findViewById<WebView>(R.id.web_view2).webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    Log.e("urlurlurl", url)
                    if (url.endsWith(".pdf") || url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(
                                    ".docx"
                            ) || url.endsWith(".doc")
                    ) {
                        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startViewer(i)

                    } else {
                        findViewById<WebView>(R.id.web_view2).loadUrl(url)
                    }
                    return true
                }

                override fun onPageFinished(view: WebView, url: String) {
                    showProgress(false)
                    view.evaluateJavascript("loggedInData") { }
                }
            }

            Log.e("urlTab2data", "$urlTab5$data")
            // Loads urlTab5 with the period and area filters.
            findViewById<WebView>(R.id.web_view2).loadUrl(urlTab5 + data)
            findViewById<WebView>(R.id.web_view2).settings.javaScriptEnabled = true
            // Image chooser identical to page 2's, sharing the same pending-callback field.
            findViewById<WebView>(R.id.web_view2).webChromeClient = object : WebChromeClient() {

                // Any callback left unanswered is sent null before this request takes its place.
                override fun onShowFileChooser(view: WebView, filePath: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
                    // Double check that we don't have any existing callbacks
                    if (mFilePathCallback != null) {
                        mFilePathCallback!!.onReceiveValue(null)
                    }
                    mFilePathCallback = filePath
                    var takePictureIntent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    if (takePictureIntent!!.resolveActivity(packageManager) != null) {
                        // Create the File where the photo should go
                        var photoFile: File? = null
                        try {
                            photoFile = createImageFile()
                            takePictureIntent!!.putExtra("PhotoPath", mCameraPhotoPath)
                        } catch (ex: IOException) {
                            // Error occurred while creating the File
                        }

                        // Continue only if the File was successfully created
                        if (photoFile != null) {
                            // Saved so that onActivityResult can pass the photo location to
                            // fileChooserResults.
                            mCameraPhotoPath = "file:" + photoFile!!.absolutePath
                            takePictureIntent!!.putExtra(MediaStore.EXTRA_OUTPUT,
                                    FileProvider.getUriForFile(this@GraphDetailActivity, "th.go.obvivex.app.fileprovider", photoFile!!))
                        } else {
                            takePictureIntent = null
                        }
                    }
                    val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
                    contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
                    contentSelectionIntent.type = "image/*"

                    val intentArray: Array<Intent>
                    if (takePictureIntent != null) {
                        intentArray = arrayOf(takePictureIntent!!)
                    } else {
                        intentArray = arrayOf()
                    }

                    val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser")
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)

                    startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE)

                    return true
                }

            }

        } else if (type == "6") {
            // Page 6 sends only the period parameters, like pages 2, 4, 10 and 12.
            val data = "&month_start=$cidMonthTab2&year_start=$cidYearTab2&month_end=$cidMonthTab2_2&year_end=$cidYearTab2_2"
            findViewById<WebView>(R.id.web_view2).webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    Log.e("urlurlurl", url)
                    if (url.endsWith(".pdf") || url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(
                                    ".docx"
                            ) || url.endsWith(".doc")
                    ) {
                        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startViewer(i)

                    } else {
                        findViewById<WebView>(R.id.web_view2).loadUrl(url)
                    }
                    return true
                }

                override fun onPageFinished(view: WebView, url: String) {
                    showProgress(false)
                    view.evaluateJavascript("loggedInData") { }
                }
            }

            Log.e("urlTab2data", "$urlTab6$data")
            // Loads urlTab6 with the period parameters.
            findViewById<WebView>(R.id.web_view2).loadUrl(urlTab6 + data)
            findViewById<WebView>(R.id.web_view2).settings.javaScriptEnabled = true
            // Same chooser setup as the other shared-layout pages.
            findViewById<WebView>(R.id.web_view2).webChromeClient = object : WebChromeClient() {

                // Replaces the pending callback and opens the chooser.
                override fun onShowFileChooser(view: WebView, filePath: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
                    // Double check that we don't have any existing callbacks
                    if (mFilePathCallback != null) {
                        mFilePathCallback!!.onReceiveValue(null)
                    }
                    mFilePathCallback = filePath
                    var takePictureIntent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    if (takePictureIntent!!.resolveActivity(packageManager) != null) {
                        // Create the File where the photo should go
                        var photoFile: File? = null
                        try {
                            photoFile = createImageFile()
                            takePictureIntent!!.putExtra("PhotoPath", mCameraPhotoPath)
                        } catch (ex: IOException) {
                            // Error occurred while creating the File
                        }

                        // Continue only if the File was successfully created
                        if (photoFile != null) {
                            // The saved path points to the temp file just created for this
                            // capture.
                            mCameraPhotoPath = "file:" + photoFile!!.absolutePath
                            takePictureIntent!!.putExtra(MediaStore.EXTRA_OUTPUT,
                                    FileProvider.getUriForFile(this@GraphDetailActivity, "th.go.obvivex.app.fileprovider", photoFile!!))
                        } else {
                            takePictureIntent = null
                        }
                    }
                    val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
                    contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
                    contentSelectionIntent.type = "image/*"

                    val intentArray: Array<Intent>
                    if (takePictureIntent != null) {
                        intentArray = arrayOf(takePictureIntent!!)
                    } else {
                        intentArray = arrayOf()
                    }

                    val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser")
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)

                    startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE)

                    return true
                }

            }

        } else if (type == "7") {
            // Page 7 adds the area, like page 5.
            val data = "&month_start=$cidMonthTab2&year_start=$cidYearTab2&month_end=$cidMonthTab2_2&year_end=$cidYearTab2_2&area=$area_id_choose"
            findViewById<WebView>(R.id.web_view2).webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    Log.e("urlurlurl", url)
                    if (url.endsWith(".pdf") || url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(
                                    ".docx"
                            ) || url.endsWith(".doc")
                    ) {
                        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startViewer(i)

                    } else {
                        findViewById<WebView>(R.id.web_view2).loadUrl(url)
                    }
                    return true
                }

                override fun onPageFinished(view: WebView, url: String) {
                    showProgress(false)
                    view.evaluateJavascript("loggedInData") { }
                }
            }

            Log.e("urlTab2data", "$urlTab7$data")
            // Loads urlTab7 with the period and area parameters.
            findViewById<WebView>(R.id.web_view2).loadUrl(urlTab7 + data)
            findViewById<WebView>(R.id.web_view2).settings.javaScriptEnabled = true
            // Same chooser setup; its result goes through onActivityResult.
            findViewById<WebView>(R.id.web_view2).webChromeClient = object : WebChromeClient() {

                // An earlier pending callback is answered with null first.
                override fun onShowFileChooser(view: WebView, filePath: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
                    // Double check that we don't have any existing callbacks
                    if (mFilePathCallback != null) {
                        mFilePathCallback!!.onReceiveValue(null)
                    }
                    mFilePathCallback = filePath
                    var takePictureIntent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    if (takePictureIntent!!.resolveActivity(packageManager) != null) {
                        // Create the File where the photo should go
                        var photoFile: File? = null
                        try {
                            photoFile = createImageFile()
                            takePictureIntent!!.putExtra("PhotoPath", mCameraPhotoPath)
                        } catch (ex: IOException) {
                            // Error occurred while creating the File
                        }

                        // Continue only if the File was successfully created
                        if (photoFile != null) {
                            // The path is saved only when the temp file was created; otherwise the
                            // camera intent is dropped.
                            mCameraPhotoPath = "file:" + photoFile!!.absolutePath
                            takePictureIntent!!.putExtra(MediaStore.EXTRA_OUTPUT,
                                    FileProvider.getUriForFile(this@GraphDetailActivity, "th.go.obvivex.app.fileprovider", photoFile!!))
                        } else {
                            takePictureIntent = null
                        }
                    }
                    val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
                    contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
                    contentSelectionIntent.type = "image/*"

                    val intentArray: Array<Intent>
                    if (takePictureIntent != null) {
                        intentArray = arrayOf(takePictureIntent!!)
                    } else {
                        intentArray = arrayOf()
                    }

                    val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser")
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)

                    startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE)

                    return true
                }

            }

        } else if (type == "8") {
            // Pages 8 and 9 send area and province after the period values. Either may be "" when
            // its placeholder row is selected.
            val data = "&month_start=$cidMonthTab2&year_start=$cidYearTab2&month_end=$cidMonthTab2_2&year_end=$cidYearTab2_2&area=$area_id_choose&province=$province_id_choose"
            findViewById<WebView>(R.id.web_view2).webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    Log.e("urlurlurl", url)
                    if (url.endsWith(".pdf") || url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(
                                    ".docx"
                            ) || url.endsWith(".doc")
                    ) {
                        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startViewer(i)

                    } else {
                        findViewById<WebView>(R.id.web_view2).loadUrl(url)
                    }
                    return true
                }

                override fun onPageFinished(view: WebView, url: String) {
                    showProgress(false)
                    view.evaluateJavascript("loggedInData") { }
                }
            }

            Log.e("urlTab2data", "$urlTab8$data")
            // Loads urlTab8 with period, area and province.
            findViewById<WebView>(R.id.web_view2).loadUrl(urlTab8 + data)
            findViewById<WebView>(R.id.web_view2).settings.javaScriptEnabled = true
            // Same chooser setup as the other shared-layout pages.
            findViewById<WebView>(R.id.web_view2).webChromeClient = object : WebChromeClient() {

                // Stores the page's callback after answering any older one with null.
                override fun onShowFileChooser(view: WebView, filePath: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
                    // Double check that we don't have any existing callbacks
                    if (mFilePathCallback != null) {
                        mFilePathCallback!!.onReceiveValue(null)
                    }
                    mFilePathCallback = filePath
                    var takePictureIntent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    if (takePictureIntent!!.resolveActivity(packageManager) != null) {
                        // Create the File where the photo should go
                        var photoFile: File? = null
                        try {
                            photoFile = createImageFile()
                            takePictureIntent!!.putExtra("PhotoPath", mCameraPhotoPath)
                        } catch (ex: IOException) {
                            // Error occurred while creating the File
                        }

                        // Continue only if the File was successfully created
                        if (photoFile != null) {
                            // The chooser result can later be matched to this file through the
                            // stored path.
                            mCameraPhotoPath = "file:" + photoFile!!.absolutePath
                            takePictureIntent!!.putExtra(MediaStore.EXTRA_OUTPUT,
                                    FileProvider.getUriForFile(this@GraphDetailActivity, "th.go.obvivex.app.fileprovider", photoFile!!))
                        } else {
                            takePictureIntent = null
                        }
                    }
                    val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
                    contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
                    contentSelectionIntent.type = "image/*"

                    val intentArray: Array<Intent>
                    if (takePictureIntent != null) {
                        intentArray = arrayOf(takePictureIntent!!)
                    } else {
                        intentArray = arrayOf()
                    }

                    val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser")
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)

                    startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE)

                    return true
                }

            }

        } else if (type == "9") {
            // Same parameters as page 8; only the endpoint differs.
            val data = "&month_start=$cidMonthTab2&year_start=$cidYearTab2&month_end=$cidMonthTab2_2&year_end=$cidYearTab2_2&area=$area_id_choose&province=$province_id_choose"
            findViewById<WebView>(R.id.web_view2).webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    Log.e("urlurlurl", url)
                    if (url.endsWith(".pdf") || url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(
                                    ".docx"
                            ) || url.endsWith(".doc")
                    ) {
                        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startViewer(i)

                    } else {
                        findViewById<WebView>(R.id.web_view2).loadUrl(url)
                    }
                    return true
                }

                override fun onPageFinished(view: WebView, url: String) {
                    showProgress(false)
                    view.evaluateJavascript("loggedInData") { }
                }
            }

            Log.e("urlTab2data", "$urlTab9$data")
            // Loads urlTab9.
            findViewById<WebView>(R.id.web_view2).loadUrl(urlTab9 + data)
            findViewById<WebView>(R.id.web_view2).settings.javaScriptEnabled = true
            // Same chooser setup as the other shared-layout pages.
            findViewById<WebView>(R.id.web_view2).webChromeClient = object : WebChromeClient() {

                // Opens the camera-or-gallery chooser for a file input on this page.
                override fun onShowFileChooser(view: WebView, filePath: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
                    // Double check that we don't have any existing callbacks
                    if (mFilePathCallback != null) {
                        mFilePathCallback!!.onReceiveValue(null)
                    }
                    mFilePathCallback = filePath
                    var takePictureIntent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    if (takePictureIntent!!.resolveActivity(packageManager) != null) {
                        // Create the File where the photo should go
                        var photoFile: File? = null
                        try {
                            photoFile = createImageFile()
                            takePictureIntent!!.putExtra("PhotoPath", mCameraPhotoPath)
                        } catch (ex: IOException) {
                            // Error occurred while creating the File
                        }

                        // Continue only if the File was successfully created
                        if (photoFile != null) {
                            // Keeps the file path for onActivityResult.
                            mCameraPhotoPath = "file:" + photoFile!!.absolutePath
                            takePictureIntent!!.putExtra(MediaStore.EXTRA_OUTPUT,
                                    FileProvider.getUriForFile(this@GraphDetailActivity, "th.go.obvivex.app.fileprovider", photoFile!!))
                        } else {
                            takePictureIntent = null
                        }
                    }
                    val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
                    contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
                    contentSelectionIntent.type = "image/*"

                    val intentArray: Array<Intent>
                    if (takePictureIntent != null) {
                        intentArray = arrayOf(takePictureIntent!!)
                    } else {
                        intentArray = arrayOf()
                    }

                    val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser")
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)

                    startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE)

                    return true
                }

            }

        } else if (type == "10") {
            // Page 10 uses period parameters only.
            val data = "&month_start=$cidMonthTab2&year_start=$cidYearTab2&month_end=$cidMonthTab2_2&year_end=$cidYearTab2_2"
            findViewById<WebView>(R.id.web_view2).webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    Log.e("urlurlurl", url)
                    if (url.endsWith(".pdf") || url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(
                                    ".docx"
                            ) || url.endsWith(".doc")
                    ) {
                        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startViewer(i)

                    } else {
                        findViewById<WebView>(R.id.web_view2).loadUrl(url)
                    }
                    return true
                }

                override fun onPageFinished(view: WebView, url: String) {
                    showProgress(false)
                    view.evaluateJavascript("loggedInData") { }
                }
            }

            Log.e("urlTab2data", "$urlTab10$data")
            // Loads urlTab10.
            findViewById<WebView>(R.id.web_view2).loadUrl(urlTab10 + data)
            findViewById<WebView>(R.id.web_view2).settings.javaScriptEnabled = true
            // Same chooser setup as the other shared-layout pages.
            findViewById<WebView>(R.id.web_view2).webChromeClient = object : WebChromeClient() {

                // Opens the camera-or-gallery chooser for this page's file inputs.
                override fun onShowFileChooser(view: WebView, filePath: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
                    // Double check that we don't have any existing callbacks
                    if (mFilePathCallback != null) {
                        mFilePathCallback!!.onReceiveValue(null)
                    }
                    mFilePathCallback = filePath
                    var takePictureIntent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    if (takePictureIntent!!.resolveActivity(packageManager) != null) {
                        // Create the File where the photo should go
                        var photoFile: File? = null
                        try {
                            photoFile = createImageFile()
                            takePictureIntent!!.putExtra("PhotoPath", mCameraPhotoPath)
                        } catch (ex: IOException) {
                            // Error occurred while creating the File
                        }

                        // Continue only if the File was successfully created
                        if (photoFile != null) {
                            // Records the temp file path for the camera capture.
                            mCameraPhotoPath = "file:" + photoFile!!.absolutePath
                            takePictureIntent!!.putExtra(MediaStore.EXTRA_OUTPUT,
                                    FileProvider.getUriForFile(this@GraphDetailActivity, "th.go.obvivex.app.fileprovider", photoFile!!))
                        } else {
                            takePictureIntent = null
                        }
                    }
                    val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
                    contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
                    contentSelectionIntent.type = "image/*"

                    val intentArray: Array<Intent>
                    if (takePictureIntent != null) {
                        intentArray = arrayOf(takePictureIntent!!)
                    } else {
                        intentArray = arrayOf()
                    }

                    val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser")
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)

                    startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE)

                    return true
                }

            }

        } else if (type == "12") {
            // Page 12 uses period parameters only.
            val data = "&month_start=$cidMonthTab2&year_start=$cidYearTab2&month_end=$cidMonthTab2_2&year_end=$cidYearTab2_2"
            findViewById<WebView>(R.id.web_view2).webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    Log.e("urlurlurl", url)
                    if (url.endsWith(".pdf") || url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(
                                    ".docx"
                            ) || url.endsWith(".doc")
                    ) {
                        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startViewer(i)

                    } else {
                        findViewById<WebView>(R.id.web_view2).loadUrl(url)
                    }
                    return true
                }

                override fun onPageFinished(view: WebView, url: String) {
                    showProgress(false)
                    view.evaluateJavascript("loggedInData") { }
                }
            }

            Log.e("urlTab2data", "$urlTab12$data")
            // Loads urlTab12.
            findViewById<WebView>(R.id.web_view2).loadUrl(urlTab12 + data)
            findViewById<WebView>(R.id.web_view2).settings.javaScriptEnabled = true
            // Same chooser setup as the other shared-layout pages.
            findViewById<WebView>(R.id.web_view2).webChromeClient = object : WebChromeClient() {

                // Opens the camera-or-gallery chooser for this page's file inputs.
                override fun onShowFileChooser(view: WebView, filePath: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
                    // Double check that we don't have any existing callbacks
                    if (mFilePathCallback != null) {
                        mFilePathCallback!!.onReceiveValue(null)
                    }
                    mFilePathCallback = filePath
                    var takePictureIntent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    if (takePictureIntent!!.resolveActivity(packageManager) != null) {
                        // Create the File where the photo should go
                        var photoFile: File? = null
                        try {
                            photoFile = createImageFile()
                            takePictureIntent!!.putExtra("PhotoPath", mCameraPhotoPath)
                        } catch (ex: IOException) {
                            // Error occurred while creating the File
                        }

                        // Continue only if the File was successfully created
                        if (photoFile != null) {
                            // Records the temp file path for the camera capture.
                            mCameraPhotoPath = "file:" + photoFile!!.absolutePath
                            takePictureIntent!!.putExtra(MediaStore.EXTRA_OUTPUT,
                                    FileProvider.getUriForFile(this@GraphDetailActivity, "th.go.obvivex.app.fileprovider", photoFile!!))
                        } else {
                            takePictureIntent = null
                        }
                    }
                    val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
                    contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
                    contentSelectionIntent.type = "image/*"

                    val intentArray: Array<Intent>
                    if (takePictureIntent != null) {
                        intentArray = arrayOf(takePictureIntent!!)
                    } else {
                        intentArray = arrayOf()
                    }

                    val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser")
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)

                    startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE)

                    return true
                }

            }

        }


    }

    /**
     * Creates an empty, uniquely named ".jpg" file in the shared public Pictures directory for the
     * camera to write into. The name is "JPEG_", the current time in yyyyMMdd_HHmmss form and "_",
     * followed by digits that createTempFile adds to keep it unique. createTempFile throws
     * IOException when the directory can't be written, and callers catch that.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES)
        val imageFile = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        )
        return imageFile
    }

    /**
     * Answers the pending WebView file-chooser callback with the picked image, the camera photo,
     * or null when the chooser was cancelled.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results with another request code, or arriving when no callback is pending, go to the
        // default handling.
        if (requestCode != INPUT_FILE_REQUEST_CODE || mFilePathCallback == null) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        // The value for the page is built by fileChooserResults from the result code, the returned
        // intent and the saved camera path.
        mFilePathCallback!!.onReceiveValue(fileChooserResults(resultCode, data, mCameraPhotoPath))
        // Cleared so the next chooser request won't answer this callback again.
        mFilePathCallback = null
    }

    /**
     * Builds a modal, indeterminate dialog that the user can't cancel. Only showProgress(false),
     * called from onPageFinished, removes it.
     */
    private fun setupProgress() {

        loadingDialog = ProgressDialog(this);
        loadingDialog.setCancelable(false)
        loadingDialog.setMessage("กรุณารอสักครู่... ")
        loadingDialog.isIndeterminate = true

    }

    /**
     * Shows the loading dialog for true and dismisses it for false.
     */
    private fun showProgress(boo: Boolean) {

        if (boo) {
            loadingDialog.show()
        } else {
            loadingDialog.dismiss()
        }

    }

    /**
     * Closes the drawer first if it is open; otherwise back leaves the activity.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(Gravity.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Sets cmd to "informMonth" on the shared request object and serializes it together with any
     * fields earlier calls left set. The resulting HttpService is run as SyncCateDrop3Task through
     * Anko's doAsync, off the main thread. updateCateDrop3 is the public method that builds
     * spinner4 from response text.
     */
    private fun callGetSyncCateDrop3() {

        gsobj.cmd = "informMonth"
        json = gson.toJson(gsobj)
        val obj = HttpService("categoryList", json)
        doAsync(task = SyncCateDrop3Task(this@GraphDetailActivity, obj))

    }

    /**
     * Turns a JSON array response into the start-month spinner. Labels come from each element's
     * "subject" and values from its "id", after a placeholder row whose value is "". For example,
     * [{"id":"3","subject":"M"}] gives labels [placeholder, M] and values ["", "3"], so choosing
     * row 1 sets cidMonthTab2 to "3".
     */
    fun updateCateDrop3(result: String) {
        catelist = ArrayList()
        cateMonthTab2 = ArrayList()
        catelist.add("เลือกเดือน")
        cateMonthTab2.add("")
        // The !! throws NullPointerException if JSArrayObject yields no list.
        alistCate = JSArrayObject(result).getJSObject()!!
        // With an empty list, no adapter or listener is attached, so cidMonthTab2 stays "" and the
        // search button keeps showing the alert.
        if (alistCate.size > 0) {
            for (i in 0..alistCate.size - 1) {
                val group = alistCate.get(i)
                // Each element must parse as a JSON object with "subject" and "id". A non-object
                // element throws ClassCastException, and a missing key throws
                // NullPointerException.
                val g = JsonParser().parse(group) as JsonObject

                catelist.add(g.get("subject").asString)
                cateMonthTab2.add(g.get("id").asString)

            }

            val adap = ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, catelist)
            findViewById<Spinner>(R.id.spinner4).setAdapter(adap)

            findViewById<Spinner>(R.id.spinner4).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                // Also colors the text of the spinner's displayed row. The listener maps the
                // selected row back to its value through the parallel list, so row 0 yields "".
                override fun onItemSelected(adapter: AdapterView<*>, v: View, i: Int, lng: Long) {

                    (adapter.getChildAt(0) as TextView).setTextColor(getResources().getColor(R.color.black_overlay))
                    cidMonthTab2 = cateMonthTab2.get(i)
                    Log.e("cidMonthTab2", cidMonthTab2)

                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }

        }

    }

    private fun callGetSyncCateDrop4() {

        // Same flow as callGetSyncCateDrop3, but with cmd "informYear". The result is meant for
        // updateCateDrop4 and spinner5.
        gsobj.cmd = "informYear"
        json = gson.toJson(gsobj)
        val obj = HttpService("categoryList", json)
        doAsync(task = SyncCateDrop4Task(this@GraphDetailActivity, obj))

    }

    /**
     * Builds the start-year spinner in the same way as the month spinner. The year value kept for
     * each row, however, comes from "subject", not "id".
     */
    fun updateCateDrop4(result: String) {
        catelist = ArrayList()
        cateYearTab2 = ArrayList()
        catelist.add("เลือกปี")
        cateYearTab2.add("")
        alistCate = JSArrayObject(result).getJSObject()!!
        if (alistCate.size > 0) {
            for (i in 0..alistCate.size - 1) {
                val group = alistCate.get(i)
                val g = JsonParser().parse(group) as JsonObject



                catelist.add(g.get("subject").asString)
                // The label text itself becomes the year_start query value. For example, a row
                // with subject "Y1" sends year_start=Y1.
                cateYearTab2.add(g.get("subject").asString)

            }

            val adap = ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, catelist)
            findViewById<Spinner>(R.id.spinner5).setAdapter(adap)

            findViewById<Spinner>(R.id.spinner5).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(adapter: AdapterView<*>, v: View, i: Int, lng: Long) {

                    (adapter.getChildAt(0) as TextView).setTextColor(getResources().getColor(R.color.black_overlay))
                    // Row 0 yields "", which fails the search check.
                    cidYearTab2 = cateYearTab2.get(i)
                    Log.e("cidYearTab2", cidYearTab2)

                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }

        }

    }

    private fun callGetSyncCateDrop5() {

        // Repeats the informMonth request as a separate call. Its own response list and spinner6
        // hold the end month independently of the start month.
        gsobj.cmd = "informMonth"
        json = gson.toJson(gsobj)
        val obj = HttpService("categoryList", json)
        doAsync(task = SyncCateDrop5Task(this@GraphDetailActivity, obj))

    }

    /**
     * Same parsing as updateCateDrop3, but fills cateMonthTab2_2 and spinner6 for the end month.
     */
    fun updateCateDrop5(result: String) {
        catelist = ArrayList()
        cateMonthTab2_2 = ArrayList()
        catelist.add("เลือกเดือน")
        cateMonthTab2_2.add("")
        alistCate = JSArrayObject(result).getJSObject()!!
        if (alistCate.size > 0) {
            for (i in 0..alistCate.size - 1) {
                val group = alistCate.get(i)
                val g = JsonParser().parse(group) as JsonObject

                catelist.add(g.get("subject").asString)
                cateMonthTab2_2.add(g.get("id").asString)

            }

            val adap = ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, catelist)
            findViewById<Spinner>(R.id.spinner6).setAdapter(adap)

            findViewById<Spinner>(R.id.spinner6).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(adapter: AdapterView<*>, v: View, i: Int, lng: Long) {

                    (adapter.getChildAt(0) as TextView).setTextColor(getResources().getColor(R.color.black_overlay))
                    // Stores the end month id; row 0 yields "".
                    cidMonthTab2_2 = cateMonthTab2_2.get(i)
                    Log.e("cidMonthTab2_2", cidMonthTab2_2)

                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }

        }

    }

    private fun callGetSyncCateDrop6() {

        // Repeats the informYear request for the end-year spinner, spinner7.
        gsobj.cmd = "informYear"
        json = gson.toJson(gsobj)
        val obj = HttpService("categoryList", json)
        doAsync(task = SyncCateDrop6Task(this@GraphDetailActivity, obj))

    }

    /**
     * Same parsing as updateCateDrop4: the "subject" label doubles as the end-year value.
     */
    fun updateCateDrop6(result: String) {
        catelist = ArrayList()
        cateYearTab2_2 = ArrayList()
        catelist.add("เลือกปี")
        cateYearTab2_2.add("")
        alistCate = JSArrayObject(result).getJSObject()!!
        if (alistCate.size > 0) {
            for (i in 0..alistCate.size - 1) {
                val group = alistCate.get(i)
                val g = JsonParser().parse(group) as JsonObject



                catelist.add(g.get("subject").asString)
                cateYearTab2_2.add(g.get("subject").asString)

            }

            val adap = ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, catelist)
            findViewById<Spinner>(R.id.spinner7).setAdapter(adap)

            findViewById<Spinner>(R.id.spinner7).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(adapter: AdapterView<*>, v: View, i: Int, lng: Long) {

                    (adapter.getChildAt(0) as TextView).setTextColor(getResources().getColor(R.color.black_overlay))
                    // Stores the end-year label that is sent as year_end.
                    cidYearTab2_2 = cateYearTab2_2.get(i)
                    Log.e("cidYearTab2", cidYearTab2_2)

                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }

        }

    }

    /**
     * Requests the area list with cmd "area" and the user's id as parent_id. Both values stay in
     * gsobj for later requests.
     */
    private fun callGetSyncCateArea() {

        gsobj.cmd = "area"
        gsobj.parent_id = user.userId
        json = gson.toJson(gsobj)
        val obj = HttpService("categoryList", json)
        doAsync(task = SyncCateAreaTask(this@GraphDetailActivity, obj))

    }

    /**
     * Builds one adapter and attaches it to both area spinners, the one on page 3's layout and the
     * one on the shared layout. Either spinner sets area_id_choose and requests the provinces for
     * that area.
     */
    fun updateCateArea(result: String) {
        catelist = ArrayList()
        cateAreaTab3 = ArrayList()
        catelist.add("เขต")
        cateAreaTab3.add("")
        alistCate = JSArrayObject(result).getJSObject()!!
        if (alistCate.size > 0) {
            for (i in 0..alistCate.size - 1) {
                val group = alistCate.get(i)
                val g = JsonParser().parse(group) as JsonObject

                catelist.add(g.get("subject").asString)
                cateAreaTab3.add(g.get("id").asString)

            }

            val adap = ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, catelist)
            findViewById<Spinner>(R.id.spinner_area).setAdapter(adap)

            findViewById<Spinner>(R.id.spinner_area).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(adapter: AdapterView<*>, v: View, i: Int, lng: Long) {

                    (adapter.getChildAt(0) as TextView).setTextColor(getResources().getColor(R.color.black_overlay))
                    area_id_choose = cateAreaTab3.get(i)
                    // Each area selection replaces the province lists once the new response
                    // arrives. province_id_choose keeps its previous value until a province
                    // spinner reports a selection again.
                    callGetSyncCateDropProvince()

                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }

            // The shared-layout spinner uses the same adapter and the same parallel id list, so
            // its rows map to the same area ids.
            findViewById<Spinner>(R.id.spinner_area_tab2).setAdapter(adap)

            findViewById<Spinner>(R.id.spinner_area_tab2).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(adapter: AdapterView<*>, v: View, i: Int, lng: Long) {

                    (adapter.getChildAt(0) as TextView).setTextColor(getResources().getColor(R.color.black_overlay))
                    area_id_choose = cateAreaTab3.get(i)
                    callGetSyncCateDropProvince()

                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }

        }

    }

    /**
     * The area is read from area_id_choose at call time. Before any selection that is "0", and
     * after the placeholder row is chosen it is "".
     */
    private fun callGetSyncCateDropProvince() {

        gsobj.area = area_id_choose
        gsobj.cmd = "informProvince"
        gsobj.parent_id = user.userId
        json = gson.toJson(gsobj)
        val obj = HttpService("categoryList", json)
        doAsync(task = SyncCateDropProvinceTask(this@GraphDetailActivity, obj))

    }

    /**
     * Builds the province lists and one adapter for both province spinners. Unlike the other
     * update methods it has no size check, so an empty response still installs an adapter holding
     * only the placeholder row.
     */
    fun updateCateDropProvince(result: String) {
        catelist = ArrayList()
        cateMonthTab3 = ArrayList()
        catelist.add("จังหวัด")
        cateMonthTab3.add("")
        alistCate = JSArrayObject(result).getJSObject()!!
        // Each element must be a JSON object with "subject" and "id". Otherwise parsing or
        // asString throws, as in the other update methods.
        for (i in 0..alistCate.size - 1) {
            val group = alistCate.get(i)
            val g = JsonParser().parse(group) as JsonObject

            catelist.add(g.get("subject").asString)
            cateMonthTab3.add(g.get("id").asString)

        }

        // A new adapter replaces the one built for the previous area on both province spinners.
        val adap = ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, catelist)
        findViewById<Spinner>(R.id.spinner_province).setAdapter(adap)

        findViewById<Spinner>(R.id.spinner_province).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapter: AdapterView<*>, v: View, i: Int, lng: Long) {

                (adapter.getChildAt(0) as TextView).setTextColor(getResources().getColor(R.color.black_overlay))
                // Row 0 maps to "", which is sent as an empty province parameter.
                province_id_choose = cateMonthTab3.get(i)

            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }

        // The shared-layout province spinner gets the same list and sets the same field.
        findViewById<Spinner>(R.id.spinner_province_tab2).setAdapter(adap)

        findViewById<Spinner>(R.id.spinner_province_tab2).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapter: AdapterView<*>, v: View, i: Int, lng: Long) {

                (adapter.getChildAt(0) as TextView).setTextColor(getResources().getColor(R.color.black_overlay))
                province_id_choose = cateMonthTab3.get(i)

            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }

    }

    /**
     * Shown whenever a required filter is still on its placeholder row. The accept button has an
     * empty handler, so tapping it only dismisses the dialog.
     */
    private fun setupAlert() {
        val alert = AlertDialog.Builder(this@GraphDetailActivity)
        alert.setMessage("กรุณาเลือกข้อมูลให้ครบถ้วน")
        alert.setPositiveButton(R.string.accept) { _, _ -> }
        alert.show()
    }

    private fun show_status(is_show: Boolean, str: String = "") {}
}
