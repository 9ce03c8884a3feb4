/*
 * Shows a web-hosted form list inside a WebView, and the "menu" intent extra picks which list and
 * which title to show. onCreate reads that extra and sets the title. When ConnectionServices
 * reports a connection, init configures the WebView; otherwise a status panel with a retry button
 * is shown. init routes taps: document and image URLs and other-host links go to external apps,
 * while same-host links stay in the WebView. A file input in the page opens a gallery/camera
 * chooser whose pending callback is stored in mFilePathCallback and answered in onActivityResult.
 */
package th.go.obvivex.app.form

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.drawerlayout.widget.DrawerLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.helper.WebAppInterface
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.service.BaseURL
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.utils.User

class FormWebViewActivity : AppCompatActivity()  {

    private lateinit var loadingDialog: ProgressDialog
    private lateinit var user: User
    private val iService = ConnectionServices()
    private var maxRows = 10
    private var start = 0
    private var alist : ArrayList<String>? = null
    private var isLoadMore = false

    private lateinit var header : View

    //android upload
    private var mUploadMessage: ValueCallback<Uri>? = null
    /**
     * Holds a "file:"-prefixed path to the last temp image made for the camera, and
     * onActivityResult reads it when the result carries no data URI.
     */
    private var mCameraPhotoPath: String? = null
    /**
     * Both request codes equal 1, so the Lollipop and pre-Lollipop branches of onActivityResult
     * match the same result code.
     */
    private val INPUT_FILE_REQUEST_CODE = 1
    private val FILECHOOSER_RESULTCODE = 1
    /**
     * Pending page callback for a file input, set in onShowFileChooser and cleared once
     * onActivityResult has answered it.
     */
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    private var dataString:String=""
    private var json:String = ""
    private var gsobj: GsonObject = GsonObject()
    private var gson: Gson = Gson()
    private var totalItemCount: Int = 0
    private var menu:String=""
    private var visibleItemCount: Int = 0
    private var pastVisiblesItems: Int = 0

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Results from other requests, or arriving with no pending callback, go to the
            // superclass untouched.
            if (requestCode != INPUT_FILE_REQUEST_CODE || mFilePathCallback == null) {
                super.onActivityResult(requestCode, resultCode, data)
                return
            }
            // Stays null when the user cancels or nothing usable came back, and a null value tells
            // the WebView that no file was chosen.
            var results: Array<Uri>? = null

            if (resultCode == RESULT_OK) {
                if (data?.dataString == null) {
                    // A successful result with no data URI (no intent, or an empty one) means the
                    // camera wrote to the EXTRA_OUTPUT file, so the path saved when the chooser was
                    // built is used instead.
                    if (mCameraPhotoPath != null) {
                        results = arrayOf(Uri.parse(mCameraPhotoPath))
                    }
                } else {
                    val dataString = data.dataString
                    if (dataString != null) {
                        this.dataString = dataString
                        results = arrayOf(Uri.parse(dataString))
                    }

                }
            }

            // The non-null assertion holds because of the check above, and clearing the field
            // afterwards lets the next chooser start fresh.
            mFilePathCallback!!.onReceiveValue(results)
            mFilePathCallback = null
        } else {
            // On KitKat and below, a matching result always delivers a null URI, so no file
            // reaches the page on this path.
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
        setContentView(R.layout.activity_form_webview)

        val drawerLayout = findViewById(R.id.drawer_layout) as DrawerLayout
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        header = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        user = User(this)

        // With no extras, menu stays empty, so no title is set and the page URL has no menu
        // segment.
        if (getIntent().getExtras() != null) {
            val bundle = getIntent().getExtras()!!
            menu = bundle.getString("menu")!!
        }

        // Only these three values change the title, and any other value keeps the layout's default
        // text.
        if(menu == "form_general"){
            findViewById<TextView>(R.id.title_form_list).text = getString(R.string.title_form_general)
        }else if(menu == "form_rent"){
            findViewById<TextView>(R.id.title_form_list).text = getString(R.string.title_form_rent)
        }else if(menu == "form_board"){
            findViewById<TextView>(R.id.title_form_list).text = getString(R.string.title_form_board)
        }

        // Retry re-runs the connectivity check, which loads the page or shows the message again.
        findViewById<Button>(R.id.retry).setOnClickListener(View.OnClickListener { v: View? ->
            checkInternet()
        })

        checkInternetAlert()
    }

    /** Custom (Bottom) Navigation  */
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }


    /**
     * Builds a new User so that stored login state is read again after a logout, then shows
     * exactly one of the two header panels.
     */
    private fun checkLogin() {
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

    private fun setLogInNav() {

        // Loads the avatar into the drawer header, with both original and transformed images kept
        // in Glide's disk cache.
        Glide.with(this)
            .load(user.userAvatar)
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(header.findViewById<View>(R.id.avatar) as CircleImageView)

        header.findViewById<TextView>(R.id.fullname).text = user.userFullname
    }

    /**
     * The Facebook session is closed only for "fb" logins, and local user data is cleared in every
     * case before the header is refreshed.
     */
    fun logout() {
        if (user.logInType == "fb") {
            LoginManager.getInstance().logOut()
        }

        user.clearUserData()
        this@FormWebViewActivity.checkLogin()
    }

    private fun checkInternetAlert() {
        if (iService == null || iService.isInternetConnected(this)) {
            init()
        } else {
            val message = resources.getString(R.string.no_internet)
            show_status(true, message)
        }
    }

    /**
     * When offline, this defers to checkInternetAlert, which checks again and shows the
     * no-internet message.
     */
    private fun checkInternet() {
        if (iService == null || iService.isInternetConnected(this)) {
            init()
        } else {
            checkInternetAlert()
        }
    }

    private fun show_status(is_show: Boolean, message: String = "") {
        if (is_show) {
            findViewById<LinearLayout>(R.id.show_status).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_status).text = message

        } else
            findViewById<LinearLayout>(R.id.show_status).visibility = View.GONE
    }

    @SuppressLint("JavascriptInterface")
    private fun init() {
        show_status(false)

        // No separator is added, so for menu "form_rent" the URL is the base URL text followed
        // directly by "form_rent/showListApp".
        val urlAPI = BaseURL().baseurl + menu + "/showListApp"
        Log.e("witwitwit URL : ",urlAPI)

        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {

                Log.e("urlurlurl",url)

                // The suffix test is case-sensitive and looks at the whole URL, so ".PDF", or a
                // ".pdf" link followed by a query string, does not match here.
                if (url.endsWith(".pdf") || url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(".docx") || url.endsWith(".doc")) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                    }
                    // Returning true stops the WebView from loading the file even if no app could
                    // open it.
                    return true
                } else if (isAppUrl(url)) {
                    // Same-host links are loaded again by hand, and returning true keeps the
                    // WebView from also loading them itself.
                    findViewById<WebView>(R.id.webView).loadUrl(url)
                } else {
                    // Other hosts and non-web schemes are handed to the system, and a missing
                    // handler is ignored.
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (e: ActivityNotFoundException) {
                    }
                }
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                // Evaluates the page's loggedInData expression after every page load, and the
                // callback ignores the result.
                view.evaluateJavascript("loggedInData", ValueCallback<String> { })
            }
        }
        findViewById<WebView>(R.id.webView).loadUrl(urlAPI)


        val webSettings = findViewById<WebView>(R.id.webView).getSettings()
        webSettings.setJavaScriptEnabled(true)

        findViewById<WebView>(R.id.webView).clearCache(true);
        // Exposes WebAppInterface to page scripts as the global object "android".
        findViewById<WebView>(R.id.webView).addJavascriptInterface(WebAppInterface(this), "android")


        findViewById<WebView>(R.id.webView).webChromeClient = object : WebChromeClient() {

            // This is for Android 5.0+
            override fun onShowFileChooser(view: WebView, filePath: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
                // An earlier callback still waiting is answered with null first, because the
                // WebView will not open a new chooser while one is pending.
                mFilePathCallback?.onReceiveValue(null)
                mFilePathCallback = filePath

                var takePictureIntent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // The camera option is offered only when some app can handle ACTION_IMAGE_CAPTURE.
                if (takePictureIntent!!.resolveActivity(packageManager) != null) {
                    var photoFile: File? = null
                    try {
                        photoFile = createImageFile()
                        takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath)
                    } catch (ex: IOException) {

                    }
                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        // The "file:" prefix lets Uri.parse in onActivityResult turn this path
                        // back into a file URI. The camera gets a content URI to the same file.
                        mCameraPhotoPath = "file:" + photoFile.absolutePath
                        // The camera receives a content URI for the file, and the authority has to
                        // match a FileProvider declared for this app.
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            FileProvider.getUriForFile(this@FormWebViewActivity, "th.go.obvivex.app.fileprovider", photoFile))
                    } else {
                        // Without a backing file the camera intent is dropped, so the chooser
                        // offers the gallery alone.
                        takePictureIntent = null
                    }
                }

                val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
                contentSelectionIntent.type = "image/*"

                val intentArray: Array<Intent?> = if (takePictureIntent != null) arrayOf(takePictureIntent) else arrayOf()

                val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser")
                // Initial intents appear next to the content picker, which puts the camera and the
                // gallery in the same chooser.
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)

                startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE)

                // Returning true tells the WebView the app will call filePath, which
                // onActivityResult does.
                return true
            }
        }
    }

    /**
     * True only for http or https URLs whose host matches the base URL's host regardless of case,
     * and port and path are not compared. URLs with no host, such as mailto:, return false.
     */
    private fun isAppUrl(url: String): Boolean {
        val base = Uri.parse(BaseURL().baseurl)
        val target = Uri.parse(url)
        val scheme = target.scheme?.lowercase()
        val host = target.host ?: return false
        return (scheme == "http" || scheme == "https") && host.equals(base.host, ignoreCase = true)
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        // createTempFile places random digits between this prefix and the suffix, so two photos
        // taken in the same second still get different names.
        val imageFileName = "JPEG_" + timeStamp + "_"
        // Files go to the shared public Pictures directory.
        val storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        val imageFile = File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",         /* suffix */
            storageDir      /* directory */
        )
        return imageFile
    }


    override fun onBackPressed() {
        // Back navigation is left to the page's gotoBack() script, and this override never
        // finishes the activity.
        findViewById<WebView>(R.id.webView).loadUrl("javascript:gotoBack();")
    }

    /**
     * setupProgress must run first, or reading the lateinit loadingDialog throws
     * UninitializedPropertyAccessException.
     */
    private fun showProgress(show: Boolean) {
        if (show) loadingDialog.show()
        else loadingDialog.dismiss()
    }

    private fun setupProgress() {
        loadingDialog = ProgressDialog(this)
        // The dialog cannot be dismissed by the user, so only showProgress(false) closes it.
        loadingDialog.setCancelable(false)
        loadingDialog.setMessage("กรุณารอสักครู่... ")
        loadingDialog.setIndeterminate(true)
    }

    private fun toggleProcessing(actionName: String) {
    }


}
