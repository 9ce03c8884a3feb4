/*
 * Shows the history preview page in a WebView with the side drawer locked shut. onCreate locks the
 * drawer and then checks connectivity. When online it loads BaseURL().appURL plus the
 * history_ios_preview path; when offline it shows the no-internet status panel. Bottom-bar clicks
 * are forwarded to CustomNavigationBottom by view id.
 */
package th.go.obvivex.app.aboutus

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.material.navigation.NavigationView

import th.go.obvivex.app.R
import th.go.obvivex.app.library.module.CustomNavigation
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.service.BaseURL
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.utils.User

class InfoActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    private val functionName: String = "history_ios_preview"
    private val iService:ConnectionServices = ConnectionServices()
    private lateinit var header: View
    private lateinit var user: User
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)
        // LOCK_MODE_LOCKED_CLOSED keeps the drawer closed and stops swipe gestures from opening
        // it.
        findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        checkInternet()

    }
    /**
     * Passes this activity and the tapped view's id to CustomNavigationBottom.
     */
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this,v.id)
    }
    private fun show_status(is_show: Boolean, text: String = "") {
        if (is_show) {
            findViewById<LinearLayout>(R.id.show_status).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_status).text = text
        } else {
            findViewById<LinearLayout>(R.id.show_status).visibility = View.GONE
        }
    }
    private fun checkInternetAlert(){
        if(!iService.isInternetConnected(this)) {
            val textStatus: String = resources.getString(R.string.no_internet)
            show_status(true,textStatus)
        }else{
            init()
        }
    }
    /**
     * A failed first check leads to a second one in checkInternetAlert. The page loads if that one
     * succeeds; otherwise the no_internet message is shown.
     */
    private fun checkInternet(){
        if(!iService.isInternetConnected(this)) {
            checkInternetAlert()
        }else{
            init()
        }
    }

    private fun init() {
        // No WebViewClient is set here, so link handling stays with the WebView's default
        // behaviour; the path is appended to appURL with no separator.
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).loadUrl(BaseURL().appURL +functionName)
    }

    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START) //Close drawer
        } else {
            super.onBackPressed() // fallback
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this,item.itemId)
        // The simple name here is InfoActivity, so the activity finishes after handing the item id
        // to CustomNavigation.
        if(this.javaClass.simpleName != "MainActivity" ){
            finish()
        }
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)

        return true
    }
}
