/*
 * Shows an administrator list page inside a WebView. onCreate reads the "menu" extra, which
 * chooses between the garbage-fee list and the tax-request list. It then checks connectivity: when
 * offline it shows a status panel with a retry button, and when online it runs init. init builds
 * an authentication URL that carries the user's token and a redirect to the chosen list page. It
 * also installs a WebViewClient that keeps pages from the app's own hosts inside the WebView and
 * sends document or image links, and other hosts, to an external viewer.
 */
package th.go.obvivex.app.tax

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.google.gson.Gson

import de.hdodenhof.circleimageview.CircleImageView

import java.util.ArrayList

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.helper.WebAppInterface
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.service.BaseURL
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.utils.User

/**
 * Back presses and navigation inside the pages are driven by scripts in the loaded pages, through
 * gotoBack and the "android" bridge.
 */
class TaxAdminActivity : AppCompatActivity() {
    private lateinit var header: View
    private lateinit var loadingDialog: ProgressDialog
    private lateinit var user: User
    private val iService = ConnectionServices()
    private var maxRows = 10
    private var isLoadMore = false
    private var json = ""
    private var gsobj: GsonObject = GsonObject()
    private var gson: Gson = Gson()
    private var alist: ArrayList<String>? = null
    private var visibleItemCount: Int = 0
    private var pastVisiblesItems: Int = 0
    private var totalItemCount: Int = 0
    private var start: Int = 0

    /**
     * Set from the "menu" extra in onCreate. "garbage" selects the garbage-fee title and list, and
     * any other value, including the empty default, selects the tax-request list.
     */
    private var menu = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tax_admin)
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        // Locked closed, so the drawer cannot be swiped open on this screen.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        user = User(this)
        var intent = getIntent();
        if (intent.getExtras() != null) {
            val bundle = intent.getExtras()
            // When extras are present they must carry a "menu" string, or the non-null assertion
            // throws.
            menu = bundle!!.getString("menu")!!
        }
        if(menu == "garbage"){
            val titleList = findViewById<TextView>(R.id.title_list)
            titleList.text = "ข้อมูลชำระค่าขยะ";
        }


        // Retry repeats the connectivity check, so the page loads once the network is back.
        findViewById<Button>(R.id.retry).setOnClickListener {
            checkInternet()
        }
        checkInternetAlert()
    }

    fun customClickBottom(v: View)
    {
        // Hands the tapped view's id to CustomNavigationBottom; the created instance is not
        // stored.
        val gotoPage = CustomNavigationBottom(this@TaxAdminActivity, v.id)

    }
    /**
     * Re-reads User so it reflects stored login state, then shows exactly one of the not_login and
     * loged_in panels.
     */
    private fun checkLogin() {
        user = User(this)

        if (user.logInState) {
            this.header!!.findViewById<LinearLayout>(R.id.not_login).visibility = View.GONE
            this.header!!.findViewById<LinearLayout>(R.id.loged_in).visibility = View.VISIBLE
            setLogInNav()
        } else {
            this.header!!.findViewById<LinearLayout>(R.id.not_login).visibility = View.VISIBLE
            this.header!!.findViewById<LinearLayout>(R.id.loged_in).visibility = View.GONE
        }
    }


    private fun setLogInNav() {
        Glide.with(this@TaxAdminActivity).load(user.userAvatar).centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(this.header!!.findViewById<View>(R.id.avatar) as CircleImageView)
        (this.header!!.findViewById<View>(R.id.fullname) as TextView).text = user.userFullname


    }

    /**
     * Facebook sessions are also signed out of LoginManager before local user data is cleared, and
     * then the header is refreshed.
     */
    fun logout() {
        if (user.logInType == "fb") {
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        checkLogin()

    }


    /**
     * When offline, shows the no_internet message in the status panel and stops; otherwise it
     * loads the page through init.
     */
    private fun checkInternetAlert() {
        if (iService?.isInternetConnected(this) == false) {
            var msg = this.resources.getString(R.string.no_internet)
            show_status(true, msg)
        }
        else  init()
    }

    /**
     * When offline, delegates to checkInternetAlert, which checks again and shows the message.
     */
    private fun checkInternet() {
        if (iService?.isInternetConnected(this) == false) {
            checkInternetAlert()
        } else init()

    }



    /**
     * The message is only written when the panel is shown; hiding ignores it.
     */
    private fun show_status(is_show: Boolean, message: String = "") {
        if (is_show) {
            findViewById<LinearLayout>(R.id.show_status).visibility = View.VISIBLE
            (findViewById<TextView>(R.id.text_status)).text = message
        } else findViewById<LinearLayout>(R.id.show_status).visibility = View.GONE
    }

    @SuppressLint("JavascriptInterface")
    private fun init() {
        show_status(false)

        val Uuri:String
        if(menu == "garbage") {
            // With menu "garbage" this gives appURL + "authentication?authen_token=" + token +
            // "&redirect=" + baseurl + "garbage/listAdmin".
            Uuri = (BaseURL().appURL
                    + "authentication?authen_token=" + user.userAuthenToken + "&redirect=" + BaseURL().baseurl
                    + "garbage/listAdmin")
        }else Uuri= (BaseURL().appURL
              + "authentication?authen_token=" + user.userAuthenToken + "&redirect=" + BaseURL().baseurl
              + "tax_request/listAdmin")

        // Only the redirect target is logged, never the authentication token
        Log.e("wit url", Uuri.substringAfter("&redirect="))
        this.findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
                Log.e("url tax admin", url)
                // For example, a link to a ".pdf" on the app host goes to ACTION_VIEW, a link to a
                // foreign host does too, and an app-host page without those endings is loaded in
                // place.
                if (url.endsWith(".pdf") || url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(".docx") || url.endsWith(
                        ".doc"
                    ) || !isAppHost(url)
                ) {
                    val i = Intent(Intent.ACTION_VIEW)
                    i.data = Uri.parse(url)
                    // If no installed app can open the link, the exception is swallowed and
                    // nothing is shown.
                    try {
                        startActivity(i)
                    } catch (ex: ActivityNotFoundException) {
                    }
                } else findViewById<WebView>(R.id.webView).loadUrl(url)
                // Returning true stops the WebView's own loading, so in-app pages load only
                // through the explicit loadUrl above.
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                // Evaluates loggedInData after every page finishes; the callback does nothing with
                // the result.
                view?.evaluateJavascript("loggedInData") {



                }

            }
        }
        this.findViewById<WebView>(R.id.webView).loadUrl(Uuri)
        this.findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        this.findViewById<WebView>(R.id.webView).clearCache(true)
        // Page scripts reach WebAppInterface through the global name "android".
        this.findViewById<WebView>(R.id.webView).addJavascriptInterface(WebAppInterface(this), "android")


    }

    /**
     * Compares the link's host, ignoring case, with the hosts of appURL and baseurl. A link with
     * no host, such as a "tel:" link, returns false and is opened externally.
     */
    private fun isAppHost(url: String): Boolean {
        val host = Uri.parse(url).host ?: return false
        return listOf(BaseURL().appURL, BaseURL().baseurl).any { base ->
            Uri.parse(base.toString()).host?.equals(host, ignoreCase = true) == true
        }
    }

    /**
     * super is not called, so the back key runs the page's gotoBack() instead of closing the
     * activity.
     */
    override fun onBackPressed() {
        this.findViewById<WebView>(R.id.webView).loadUrl("javascript:gotoBack();")
    }

    /**
     * Requires setupProgress to have run first, since loadingDialog is lateinit.
     */
    private fun showProgress(boo: Boolean) {
        if (boo) {
            loadingDialog.show()
        } else {
            loadingDialog.dismiss()
        }
    }

    private fun toggleProcessing(str: String) {

    }

    /**
     * The dialog cannot be cancelled by the user and shows an indeterminate wait message.
     */
    private fun setupProgress() {
        loadingDialog = ProgressDialog(this)
        loadingDialog.setCancelable(false)
        loadingDialog.setMessage("กรุณารอสักครู่... ")
        loadingDialog.isIndeterminate = true
    }
}
