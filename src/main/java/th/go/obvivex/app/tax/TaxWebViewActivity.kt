/*
 * Shows a web page in a WebView once the device is online and the user has a citizen ID on record.
 * onCreate reads the menu, history and cid extras, then checkInternetAlert either shows a status
 * panel with a retry button or moves on to checkCitizenID. checkCitizenID either opens a dialog
 * that posts the ID in the background and stores the reply through updateCitizenID, or goes
 * straight to init. init builds an authentication URL whose redirect depends on menu and history.
 * It also wires link handling, a JavaScript bridge and a file chooser whose answer comes back
 * through onActivityResult by way of mFilePathCallback.
 */
package th.go.obvivex.app.tax

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.drawerlayout.widget.DrawerLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pixplicity.easyprefs.library.Prefs

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.helper.WebAppInterface
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.service.BaseURL
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpServiceCompetition
import th.go.obvivex.app.library.utils.User

class TaxWebViewActivity : AppCompatActivity() {

    private var isLoadMore: Boolean = false


    private var alist: java.util.ArrayList<String>? = null

    private var start = 0
    private var maxRows = 10

    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisiblesItems: Int = 0

    var json: String = ""
    var gsobj = GsonObject()
    var gson = Gson()

    private lateinit var loadingDialog: ProgressDialog
    private lateinit var header: View
    lateinit var user: User
    private val iService: ConnectionServices = ConnectionServices()

    /**
     * mFilePathCallback holds the page's pending file request from onShowFileChooser until
     * onActivityResult answers it. mCameraPhotoPath is the "file:" path of the temp image made for
     * the camera, used when the camera returns no data.
     */
    private var mUploadMessage: ValueCallback<Uri>? = null
    private var mCameraPhotoPath: String? = null
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Both request codes are 1, so each API branch of onActivityResult matches results by the same
     * value.
     */
    private val INPUT_FILE_REQUEST_CODE = 1
    private val FILECHOOSER_RESULTCODE = 1

    /**
     * Keeps the last content URI string picked in the chooser.
     */
    private var dataString: String = ""

    /**
     * Filled from intent extras, or empty when absent; in init, menu "garbage" takes priority over
     * history "1".
     */
    private var menu: String = ""
    private var history: String = ""
    private var cid: String = ""

    /**
     * On Lollipop and later, a result for another request, or one with no pending callback, goes
     * to super. With RESULT_OK and no data string, the photo was taken with the camera, so the
     * camera file path is returned; otherwise the picked URI is returned. On cancel, results stays
     * null, which tells the page that nothing was chosen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode != INPUT_FILE_REQUEST_CODE || mFilePathCallback == null) {
                super.onActivityResult(requestCode, resultCode, data)
                return
            }

            var results: Array<Uri>? = null
            if (resultCode == Activity.RESULT_OK) {
                if (data == null || data.dataString == null) {
                    if (mCameraPhotoPath != null) {
                        results = arrayOf(Uri.parse(mCameraPhotoPath))
                    }
                } else {
                    val pickedDataString = data.dataString
                    if (pickedDataString != null) {
                        dataString = pickedDataString
                        results = arrayOf(Uri.parse(dataString))
                    }
                }
            }
            // Cleared after answering, so the next onShowFileChooser does not answer this finished
            // request again with null.
            mFilePathCallback!!.onReceiveValue(results)
            mFilePathCallback = null
        } else {
            // Before Lollipop, any pending mUploadMessage is answered with null and then cleared.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                if (requestCode != FILECHOOSER_RESULTCODE || mUploadMessage == null) {
                    super.onActivityResult(requestCode, resultCode, data)
                    return
                }
                if (requestCode == FILECHOOSER_RESULTCODE) {
                    if (null == this.mUploadMessage) {
                        return
                    }
                    val result: Uri? = null

                    mUploadMessage!!.onReceiveValue(result)
                    mUploadMessage = null
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tax_webview)
        var draw: DrawerLayout = findViewById(R.id.drawer_layout)
        draw.setDrawerLockMode(1)
        header = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        user = User(this)

        // Missing extras leave all three fields empty, which makes init open the plain tax_request
        // page.
        if (intent.extras != null) {
            menu = intent.extras!!.getString("menu") ?: ""
            history = intent.extras!!.getString("history") ?: ""
            cid = intent.extras!!.getString("cid") ?: ""
        }
        // For the garbage menu, the list title is replaced with fixed Thai text.
        if(menu == "garbage"){
            var title: TextView = findViewById(R.id.title_list2)
            title.text = "ข้อมูลชำระค่าขยะ"
        }
        var retry: Button = findViewById(R.id.retry)
        // Retry repeats the connectivity check and, once online, continues into the citizen ID
        // step.
        retry.setOnClickListener {
            checkInternet()
        }

        // Starts the online check, citizen ID check and init chain.
        checkInternetAlert()
    }

    /**
     * Passes the id of the clicked view to CustomNavigationBottom along with this activity.
     */
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }

    //    CHECK LOGIN
    private fun checkLogin() {
        // Reloads User each time, then shows either the logged-in or the not-logged-in section of
        // the drawer header.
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

    //    SET NAV
    private fun setLogInNav() {

        // Loads the avatar into the header with a center crop, keeping it in Glide's disk cache.
        Glide.with(this)
                .load(user.userAvatar)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(header.findViewById<CircleImageView>(R.id.avatar))
        header.findViewById<TextView>(R.id.fullname).text = user.userFullname
    }

    /**
     * The Facebook session is closed only for logins of type "fb"; after the user data is cleared,
     * checkLogin resets the header.
     */
    fun logout() {
        if (user.logInType == "fb") LoginManager.getInstance().logOut()
        user.clearUserData()
        checkLogin()
    }


    /**
     * When offline, shows the no_internet text in the status panel and stops until retry is
     * pressed.
     */
    private fun checkInternetAlert() {
        if (iService != null && !iService.isInternetConnected(this)) {
            val no_internet = resources.getString(R.string.no_internet)
            show_status(true, no_internet)
        } else checkCitizenID()
    }

    /**
     * Gives the same result as checkInternetAlert; used by the retry button.
     */
    private fun checkInternet() {
        if (iService != null && !iService.isInternetConnected(this)) {
            checkInternetAlert()
        } else checkCitizenID()
    }

    /**
     * When is_show is false, the panel is hidden and message is ignored.
     */
    private fun show_status(is_show: Boolean, message: String = "") {
        if (is_show) {
            findViewById<LinearLayout>(R.id.show_status).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_status).text = message
        } else findViewById<LinearLayout>(R.id.show_status).visibility = View.GONE
    }

    /**
     * An empty stored ID opens the input dialog; any other value goes straight to init.
     */
    private fun checkCitizenID() {
        user = User(this)
        if (user.userCitizenID == "") {
            setCitizenID()
        } else init()
    }

    /**
     * The button listeners are set after show(), replacing the default ones, so an empty entry
     * keeps the dialog open instead of closing it.
     */
    private fun setCitizenID() {
        user = User(this)
        val builder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        val dialogLayout = inflater.inflate(R.layout.dialog_citizen_id, null)
        val citizenIDEditText = dialogLayout.findViewById<EditText>(R.id.citizenIDEditText)
        with(builder) {
            setView(dialogLayout)
            setTitle("กรุณาระบุเลขบัตรประชาชน")
            setNegativeButton(android.R.string.cancel) { _, _ -> }
            setPositiveButton(android.R.string.ok) { _, _ -> }
            val dialog = builder.create()
            // Clearing these flags lets the EditText take focus, and the soft input mode opens the
            // keyboard at once.
            dialog.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
            dialog.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            dialog.show()
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val text: String = citizenIDEditText.text.toString()
                if (TextUtils.isEmpty(text)) {
                    Toast.makeText(this@TaxWebViewActivity, "กรุณาเลขบัตรประชาชน", Toast.LENGTH_LONG).show()
                } else {
                    // Sends the user id and the typed ID as Gson JSON to the updateCitizenID
                    // service.
                    gsobj.uid = user.userId
                    gsobj.citizen_id = text
                    json = gson.toJson(gsobj)
                    var competition = HttpServiceCompetition("updateCitizenID", json)
                    doAsync {
                        val result = competition.execute()
                        uiThread {
                            // An empty reply asks for the ID again, since the dialog is already
                            // closed at that point.
                            if (result.length > 0) updateCitizenID(result) else setCitizenID()
                        }
                    }
                    // The dialog closes as soon as the request starts, before any reply arrives.
                    dialog.dismiss()
                }
            }
            // Cancelling closes the whole activity, because the page cannot load without an ID.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
                finish()
            }
        }
    }

    /**
     * The reply must be a JSON object with string fields status, msg and citizen_id. On "success",
     * the ID is saved under "user_citizen_id" and init loads the page; any other status shows msg
     * and reopens the dialog.
     */
    fun updateCitizenID(result: String) {
        user = User(this)
        val obj = JsonParser().parse(result) as JsonObject
        val status = obj["status"].asString
        val msg = obj["msg"].asString
        val citizen_id = obj["citizen_id"].asString
        if (status == "success") {
            Prefs.putString("user_citizen_id", citizen_id)
            Toast.makeText(this@TaxWebViewActivity, msg, Toast.LENGTH_LONG).show()
            init()
        } else {
            Toast.makeText(this@TaxWebViewActivity, msg, Toast.LENGTH_LONG).show()
            setCitizenID()
        }
    }

    /**
     * Example: history "1" with cid "42" gives appURL +
     * "authentication?authen_token=<token>&redirect=" + baseurl + "tax_request/history?cid=42".
     */
    @SuppressLint("JavascriptInterface")
    private fun init() {
        show_status(false)
        var apiUrl = ""
        if(menu == "garbage"){
            apiUrl = BaseURL().appURL + "authentication?authen_token=" + user.userAuthenToken + "&redirect=" + BaseURL().baseurl + "garbage"
        } else if(history == "1"){
            apiUrl = BaseURL().appURL + "authentication?authen_token=" + user.userAuthenToken + "&redirect=" + BaseURL().baseurl + "tax_request/history?cid="+cid
        } else {
            apiUrl = BaseURL().appURL + "authentication?authen_token=" + user.userAuthenToken + "&redirect=" + BaseURL().baseurl + "tax_request"
        }
        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            // Always returns true, so the WebView never navigates on its own: pages on the app's
            // hosts are loaded again explicitly, and everything else goes to an ACTION_VIEW
            // intent.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                Log.e("urlurlurl", url)

                // Documents, images and pages of other sites open outside the web view
                if (isAppHost(url) && !url.endsWith(".pdf") && !url.endsWith(".png") && !url.endsWith(".jpg") && !url.endsWith(".docx") && !url.endsWith(".doc")) {
                    findViewById<WebView>(R.id.webView).loadUrl(url)
                } else {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    try {
                        // If no app can open the link, the exception is caught and the tap does
                        // nothing.
                        startActivity(intent)
                    } catch (ex: ActivityNotFoundException) {
                    }
                }
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {

                // Evaluates the expression loggedInData on each finished page, with a callback
                // that ignores the value.
                view.evaluateJavascript("loggedInData", ValueCallback<String> { })
            }

        }
        findViewById<WebView>(R.id.webView).loadUrl(apiUrl)
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true

        findViewById<WebView>(R.id.webView).clearCache(true)

        // Exposes WebAppInterface to page scripts under the name "android".
        findViewById<WebView>(R.id.webView).addJavascriptInterface(
                WebAppInterface(this), "android")

        findViewById<WebView>(R.id.webView).webChromeClient = object : WebChromeClient() {

            override
            // Any older pending callback is first answered with null. The chooser then offers
            // gallery images through ACTION_GET_CONTENT, plus the camera as an extra choice when a
            // camera app resolves. Returning true means this activity now owns filePathCallback.
            fun onShowFileChooser(
                    webView: WebView, filePathCallback: ValueCallback<Array<Uri>>,
                    fileChooserParams: FileChooserParams): Boolean {

                if (mFilePathCallback != null) {
                    mFilePathCallback!!.onReceiveValue(null)
                }
                mFilePathCallback = filePathCallback
                var takePictureIntent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                if (takePictureIntent!!.resolveActivity(this@TaxWebViewActivity.packageManager) != null) {

                    var photoFile: File? = null
                    try {
                        photoFile = createImageFile()
                        takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath)
                    } catch (ex: IOException) {
                    }
                    if (photoFile != null) {
                        // The "file:" prefix lets Uri.parse in onActivityResult turn the path into
                        // a file URI.
                        mCameraPhotoPath = "file:" + photoFile.absolutePath
                        // The camera writes through a content URI from FileProvider, so this
                        // authority must match a provider declared for the app.
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                FileProvider.getUriForFile(this@TaxWebViewActivity, "th.go.obvivex.app.fileprovider", photoFile))
                    } else {
                        // If the temp file could not be made, the camera choice is dropped and
                        // only the gallery picker remains.
                        takePictureIntent = null
                    }
                }
                val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
                contentSelectionIntent.type = "image/*"
                var intentArray: Array<Intent?>
                if (takePictureIntent != null) {
                    intentArray = arrayOf(takePictureIntent)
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

    /**
     * Compares only hosts, ignoring case, with the hosts of both base URLs. A URL with no host,
     * such as a mailto: link, returns false and opens outside.
     */
    private fun isAppHost(url: String): Boolean {
        val host = Uri.parse(url).host ?: return false
        return listOf(BaseURL().appURL, BaseURL().baseurl).any {
            Uri.parse(it).host.equals(host, ignoreCase = true)
        }
    }

    /**
     * Names the file JPEG_yyyyMMdd_HHmmss_ in the public Pictures folder. createTempFile adds a
     * unique part before ".jpg", so two photos taken in the same second do not clash. Throws
     * IOException if the file cannot be created.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {

        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)

        val imageFile = File.createTempFile(imageFileName,  /* prefix */".jpg",  /* suffix */storageDir      /* directory */)
        return imageFile
    }

    /**
     * Back is passed to the page's gotoBack function instead of closing the activity.
     */
    override fun onBackPressed() {
        findViewById<WebView>(R.id.webView).loadUrl("javascript:gotoBack();")
    }

    private fun toggleProcessing(msg: String) {

    }

    /**
     * loadingDialog is lateinit, so setupProgress must run first or this throws.
     */
    private fun showProgress(boo: Boolean){
        if(boo) loadingDialog.show() else loadingDialog.dismiss()
    }

    /**
     * Builds an indeterminate dialog that the user cannot cancel, showing a fixed Thai wait
     * message.
     */
    private fun setupProgress(){
        loadingDialog = ProgressDialog(this)
        loadingDialog.setCancelable(false)
        loadingDialog.setMessage("กรุณารอสักครู่... ")
        loadingDialog.isIndeterminate = true
    }
}
