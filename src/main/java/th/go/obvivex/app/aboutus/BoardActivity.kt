/*
 * Shows the board page inside a WebView beneath a toolbar with a navigation drawer. The drawer
 * header switches between a login button and the signed-in user's avatar and name. onCreate wires
 * the drawer toggle, then setupNavigationUser fills the header from a fresh User, then
 * checkInternet either loads the page or shows the no-internet status panel. Logging out clears
 * the stored user and reruns checkLogin so the header flips back. Choosing a drawer item hands its
 * id to CustomNavigation and closes this screen.
 */
package th.go.obvivex.app.aboutus

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.google.android.material.navigation.NavigationView

import de.hdodenhof.circleimageview.CircleImageView

import th.go.obvivex.app.R
import th.go.obvivex.app.library.module.CustomNavigation
import th.go.obvivex.app.library.service.BaseURL
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.utils.User
import th.go.obvivex.app.main.LoginActivity

class BoardActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    /**
     * Path segment appended directly to BaseURL().appURL in init, with no separator inserted
     * between them.
     */
    private val functionName: String = "board"
    private  val iService:ConnectionServices = ConnectionServices()
    /**
     * Header view of the navigation drawer; it is assigned in setupNavigationUser before the
     * login, logout and login-state helpers look up views inside it.
     */
    private lateinit var header: View
    /**
     * A new User is built on every checkLogin call, so after logout it reflects the cleared stored
     * data.
     */
    private lateinit var user: User

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_board)
        //เริ่มต้น Toolbar เป็น ActionBar
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        //สร้าง Object จาก Class
        var toggle = ActionBarDrawerToggle(this,
            findViewById<DrawerLayout>(R.id.drawer_layout),
            findViewById<Toolbar>(R.id.toolbar),
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close)
        //ดักจับ DrawerLayout
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        //เริ่มต้น ToggleButton
        toggle.syncState()
        //ดักจับ Navigation ว่า เมนูไหน ถูกคลิกอยู่
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)
        // Header setup runs before the page load, so the drawer is ready even when the no-internet
        // panel is shown.
        setupNavigationUser()
        checkInternet()
    }

    private fun setupNavigationUser(){
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)
        findViewById<NavigationView>(R.id.nav_view).setItemIconTintList(null)
        // Index 0 is the first header view, and the login, logout, avatar and name ids are looked
        // up inside it.
        header = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        setLoginButton()
        setLogOut()
        checkLogin()
    }

    private fun setLoginButton() {
        header.findViewById<Button>(R.id.login).setOnClickListener {
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
        }
    }

    private fun setLogOut(){
        header.findViewById<TextView>(R.id.logout).setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setMessage("ยืนยันการออกจากระบบ?")
            // The positive button logs out first and then confirms with a short toast.
            builder.setPositiveButton("ยืนยัน") { _, _ ->
                logout()
                Toast.makeText(applicationContext, "ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show()
            }
            builder.setNegativeButton("ยกเลิก") { dialog, _ ->
                dialog.dismiss()
            }
            builder.show()
        }
    }

    private fun checkLogin(){
        user = User(this)
        // Exactly one of the two header panels is visible; the logged-in branch also fills the
        // avatar and name.
        if (user.logInState == true) {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.GONE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.VISIBLE
            setLogInNav()

        }else{
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.VISIBLE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.GONE
        }
    }

    private fun setLogInNav(){
        Log.e("userAvatar",user.userAvatar)
        // Glide center-crops the avatar, caches it on disk (DiskCacheStrategy.ALL) and draws it
        // into the round image view.
        Glide.with(this).load(user.userAvatar).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(header.findViewById<CircleImageView>(R.id.avatar) )
        header.findViewById<TextView>(R.id.fullname).text = user.userFullname
    }

    /**
     * When logInType is fb, the Facebook session is also closed through LoginManager. The stored
     * data is then cleared, and checkLogin rebuilds User and swaps the header to the not-logged-in
     * panel.
     */
    fun logout(){
        if(user.logInType == "fb") {
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        checkLogin()
    }

    /**
     * text is only used when is_show is true; hiding ignores it.
     */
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
     * If the first check fails, checkInternetAlert checks once more. A connection that appears
     * between the two checks still loads the page; otherwise the no_internet string is shown in
     * the status panel.
     */
    private fun checkInternet(){
        if(!iService.isInternetConnected(this)) {
            checkInternetAlert()
        }else{
            init()
        }
    }

    private fun init() {
        // JavaScript is enabled and the custom client is installed before loadUrl, so the first
        // page and its links go through them.
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).webViewClient = myWebViewClient()
        Log.e("updateList",BaseURL().appURL +functionName)
        findViewById<WebView>(R.id.webView).loadUrl(BaseURL().appURL +functionName)
    }

    /**
     * Back first closes an open drawer; the default back behaviour runs only when the drawer is
     * already closed.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START) //Close drawer
        } else {
            super.onBackPressed() // fallback
        }
    }

    inner class myWebViewClient : WebViewClient() {
        /**
         * Every link is loaded into the same WebView, and returning true tells the WebView the
         * navigation has been handled here.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            Log.e("URL",url)
            findViewById<WebView>(R.id.webView).loadUrl(url)
            return true
        }
    }
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this, item.itemId)
        // This class's simple name is BoardActivity, so the condition holds and the activity
        // finishes after CustomNavigation is called; the drawer is closed as it goes.
        if(this.javaClass.simpleName != "MainActivity" ){
            finish()
        }
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)

        return true
    }
}
