/*
 * Shows one province's content in a WebView, with two tabs that load different pages. Each page's
 * address is BaseURL().appURL followed by functionName. onCreate locks the drawer, keeps the nav
 * header, builds a User and checks connectivity. When offline it shows the status panel with the
 * no_internet message and stops there. When online, init loads the default page and wires both tab
 * listeners, and each listener sets tab and functionName before reloading. checkLogin and
 * setLogInNav switch the header between its not_login and loged_in layouts, and logout clears the
 * user data before calling checkLogin.
 */
package th.go.obvivex.app.provinceContent

import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson

import de.hdodenhof.circleimageview.CircleImageView

import java.util.ArrayList

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.InformAdapter
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.service.BaseURL
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.utils.User

class ProvinceContentActivity : AppCompatActivity() {
    // a declare to call service
    private val iService = ConnectionServices()

    private var alist: ArrayList<String>? = null
    private var maxRows = 10
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private lateinit var header: View
    private lateinit var user: User
    private var lm: LinearLayoutManager? = null
    private var pastVisiblesItems: Int = 0
    private var isLoadMore = false
    private var start = 0
    private var wa: InformAdapter? = null
    /**
     * Path suffix added to BaseURL().appURL; init loads "general" before any tab is tapped, and
     * the tab listeners reassign it before each reload.
     */
    private var functionName = "general"
    /**
     * Empty until a tab is tapped, then "1" or "2"; the shown code only logs it.
     */
    var tab = "";
    // object declare
    private var json = ""
    private var gsobj = GsonObject()
    private var gson = Gson()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_province_content)
        // With the drawer locked closed, a swipe cannot open it; onBackPressed still closes it if
        // code has opened it.
        findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)//for prevent drawer open naturally.
        header = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        user = User(this)// instance User class
        checkInternetAlert()// check connection, then load content

    }

    /**
     * Passes this activity and the id of the tapped view to CustomNavigationBottom, which decides
     * what the tap does.
     */
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)// Generate a class call customNavigationBottom
    }

    // create a new function for check user if he is login
    private fun checkLogin() {
        user = User(this) // reload the User class
        // Nothing to switch until onCreate has assigned the header.
        if (!::header.isInitialized) return

        if (user.logInState) { //func getLogInState is from User class
            //user is already login

            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.GONE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.VISIBLE

            //after login or already login must set data to LogInNav
            this.setLogInNav()
        } else {
            //user is not yet login
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.VISIBLE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.GONE
        }
    }

    //this function sets the avatar and full name of the logged-in user in the nav header
    private fun setLogInNav() {
        // Logs the avatar value before Glide loads it into the header's CircleImageView.
        Log.e("userAvatar", user.userAvatar)
        //avatar
        Glide.with(this)
            .load(user!!.userAvatar)
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(header.findViewById<View>(R.id.avatar) as CircleImageView)

        //fullname
        val fullname = header.findViewById<View>(R.id.fullname) as TextView
        fullname.text = user!!.userFullname
    }

    //create logout function
    fun logout() {
        if (user.logInType.equals("fb")) { //if user is login from facebook and want to logout must logout via facebook
            LoginManager.getInstance().logOut()
        }
        // checkLogin builds a new User, so clearing first means that User is created after the
        // stored data is gone.
        user.clearUserData()
        checkLogin()
    }


    /**
     * Offline, init is never reached, so the WebView loads nothing and neither tab gets a click
     * listener; only the status panel appears.
     */
    private fun checkInternetAlert() {
        if (!iService.isInternetConnected(this)) {// check internet connection first
            //no internet connection detected
            val message = resources.getString(R.string.no_internet)
            show_status(true, message)

        } else {
            init()
        }
    }

    /**
     * Offline, it hands off to checkInternetAlert, which checks connectivity again before showing
     * the status panel; online, it runs init directly.
     */
    private fun checkInternet() {
        if (!iService.isInternetConnected(this)) {// check internet connection first
            //no internet connection detected
            checkInternetAlert()

        } else {
            init()
        }
    }

    /**
     * string defaults to empty, so a call with only true shows the panel with blank text; hiding
     * the panel leaves its last text in place.
     */
    private fun show_status(is_show: Boolean, string: String = "") {
        if (is_show) {
            findViewById<LinearLayout>(R.id.show_status).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_status).text = string
        } else {
            findViewById<LinearLayout>(R.id.show_status).visibility = View.GONE
        }
    }


    /**
     * Enables JavaScript, loads the page for the current functionName and attaches the tab
     * listeners; calling it again replaces the listeners rather than adding more.
     */
    private fun init() {
        val webview: WebView  = findViewById<View>(R.id.webView) as WebView
        webview.settings.javaScriptEnabled = true
        // With functionName "general" the address is appURL + "general", with no separator added,
        // so appURL must already end in whatever the path needs.
        findViewById<WebView>(R.id.webView).loadUrl(BaseURL().appURL + functionName)
            // loadUrl returns before the page arrives, so the progress bar is hidden as soon as
            // the request is queued.
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE

        // First tab: tints content1 with btm_tint, resets content2 to btm_border, sets tab to "1"
        // and reloads the "general" page.
        findViewById<TextView>(R.id.content1).setOnClickListener{

            findViewById<WebView>(R.id.webView).visibility = View.GONE
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            tab = "1";

            findViewById<TextView>(R.id.content1).setBackgroundColor(resources.getColor(R.color.btm_tint))
            findViewById<TextView>(R.id.content2).setBackgroundColor(resources.getColor(R.color.btm_border))

            Log.e("Tab", tab)

            functionName = "general"

            findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
            findViewById<WebView>(R.id.webView).loadUrl(BaseURL().appURL + functionName)
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            findViewById<WebView>(R.id.webView).visibility = View.VISIBLE
        }

        // Second tab mirrors the first with the colours swapped, tab "2" and the "history_office"
        // page.
        findViewById<TextView>(R.id.content2).setOnClickListener{

            // The WebView and progress bar are flipped here and flipped back at the end of this
            // same handler, after loadUrl has been called.
            findViewById<WebView>(R.id.webView).visibility = View.GONE
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            tab = "2";

            findViewById<TextView>(R.id.content2).setBackgroundColor(resources.getColor(R.color.btm_tint))
            findViewById<TextView>(R.id.content1).setBackgroundColor(resources.getColor(R.color.btm_border))

            Log.e("Tab", tab)

            functionName = "history_office"

            findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
            findViewById<WebView>(R.id.webView).loadUrl(BaseURL().appURL + functionName)
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            findViewById<WebView>(R.id.webView).visibility = View.VISIBLE
        }
    }


    /**
     * Back first closes an open drawer; only when the drawer is closed does it fall through to the
     * default back handling.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }


}
