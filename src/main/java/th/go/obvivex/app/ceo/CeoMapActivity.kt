/*
 * Hosts a screen with a navigation drawer, a bottom navigation bar and a tabbed pager whose pages
 * come from ManagerAdapter. On creation it takes the drawer header view and the stored User. It
 * then either shows an offline status message in place of the swipe-refresh area or attaches the
 * pager. Header helpers swap between logged-out and logged-in layouts, load the avatar with Glide
 * and confirm before clearing the user. Drawer selections go to CustomNavigation and bottom-bar
 * clicks go to CustomNavigationBottom.
 */
package th.go.obvivex.app.ceo

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson

import de.hdodenhof.circleimageview.CircleImageView

import kotlinx.android.synthetic.main.activity_ceo_map.*

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.NewsAdapter
import th.go.obvivex.app.library.module.CustomNavigation
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.utils.User
import th.go.obvivex.app.main.LoginActivity
import th.go.obvivex.app.service.ManagerAdapter

class CeoMapActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {


    private var maxRows = 10
    private var gsobj = GsonObject()
    private var pastVisiblesItems: Int = 0
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var gson = Gson()
    private var json = ""
    private var start = 0

    private var isLoadMore = false
    private var wa: NewsAdapter?= null
    private var mFA: FragmentActivity? = null
    private var lm: LinearLayoutManager? = null
    private var alist: ArrayList<String>? = null

    private val functionName = "newsList"
    private val iService = ConnectionServices()
    private lateinit var user: User
    private lateinit var header :View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ceo_map)
        // header must be set here, before any login helper runs, because they all find their views
        // through it. Reading it earlier throws, since it is lateinit.
        header = nav_view.getHeaderView(0)
        user = User(this)

        // The connectivity check runs first, so the pager or the status view is chosen before
        // tinting. Tinting only touches the bottom bar icon and label.
        checkInternetAlert()
        setTintMenuBottom()
    }

    private fun setTintMenuBottom(){
        // MULTIPLY blends the btm_tint colour into the menu icon, marking this item in the bottom
        // bar. The label gets the same colour.
        img_btm_nav_menu.setColorFilter(ContextCompat.getColor(this, R.color.btm_tint), android.graphics.PorterDuff.Mode.MULTIPLY)
        text_btm_nav_menu.setTextColor(resources.getColor(R.color.btm_tint))
    }

    fun customClickBottom(v: View) {
        // Passes the clicked view's id to CustomNavigationBottom, which decides where the bar
        // leads.
        CustomNavigationBottom(this, v.id)
    }

    private fun setupNavigationUser() {
        // Listeners are bound first, then checkLogin shows the header section that matches the
        // stored login state.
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

    private fun setLogOut() {
        header.findViewById<TextView>(R.id.logout).setOnClickListener{
            val builder = AlertDialog.Builder(this)
            builder.setMessage("ยืนยันการออกจากระบบ?")
            builder.setPositiveButton("ยืนยัน") { _, _ ->
                logout()
                Toast.makeText(applicationContext, "ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show()
            }
            builder.setNegativeButton("ยกเลิก"){dialog, _ ->
                dialog.dismiss()
            }
            builder.show()
        }
    }

    private fun checkLogin() {
        // A fresh User is built so the state read here reflects data that logout has just cleared.
        // A null logInState throws on the non-null assertion.
        user = User(this)
        if(user.logInState!!){
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.GONE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.VISIBLE
            setLogInNav()

        }else{
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.VISIBLE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.GONE
        }
    }

    private fun setLogInNav() {
        Log.e("userAvatar",user.userAvatar)
        Glide.with(this)
                .load(user.userAvatar)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(header.findViewById<CircleImageView>(R.id.avatar))
        header.findViewById<TextView>(R.id.fullname).text = user.userFullname
    }

    fun logout() {
        // Facebook sessions are closed through LoginManager only when the stored login type is
        // "fb". Other types just have their local data cleared.
        if (user.logInType == "fb") {
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        // Re-rendering the header after clearing flips it to the logged-out layout without
        // restarting the activity.
        checkLogin()
    }

    // Shows the offline status view when there is no connection, otherwise sets up the pager
    private fun checkInternetAlert() {
        // iService is a non-null val, so this reduces to the connectivity test. Offline shows the
        // no_internet text, and online builds the pager.
        if(iService != null && !iService!!.isInternetConnected(this)){
            val text = resources.getString(R.string.no_internet)
            show_status(true,text)
        }else{
            init()
        }
    }

    private fun checkInternet() {
        if(iService != null && !iService!!.isInternetConnected(this)){
            checkInternetAlert()
        }else{
            init()
        }
    }

    /**
     * After each call exactly one of the swipe-refresh area and the status view is visible. text
     * is applied only when showing the status.
     */
    private fun show_status(is_show: Boolean, text: String = "") {
        if(is_show){
            swipeRefreshLayout.visibility = View.GONE
            show_status.visibility = View.VISIBLE
            text_status.text = text
        }else{
            swipeRefreshLayout.visibility = View.VISIBLE
            show_status.visibility = View.GONE
        }
    }

    private fun init() {
        // The adapter is attached before setupWithViewPager so the tabs are built from its pages
        // right away.
        viewPager.adapter = ManagerAdapter(supportFragmentManager)
        tabLayout.setupWithViewPager(viewPager)
    }

    override fun onBackPressed() {
        // An open drawer absorbs the back press. Only when it is closed does back leave the
        // screen.
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this, item.itemId)
        // simpleName here is this class's own name, never "MainActivity", so the screen always
        // finishes after navigating. The drawer is still closed, and true is returned to mark the
        // item as selected.
        if(this.javaClass.simpleName != "MainActivity"){
            finish()
        }
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Converts dp to whole pixels using the screen density. For example, 8 dp at density 2.0 gives
     * 16 px, and 3 dp at 1.5 gives 4.5, rounded to 5.
     */
    private fun Int.dpToPx(): Int = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.toFloat(), resources.displayMetrics))

}
