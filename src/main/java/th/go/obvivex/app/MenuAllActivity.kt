/*
 * Shows a full-screen menu whose sections depend on the login state and user class held in a User
 * object, and sends each entry to another screen. onCreate creates the User, fills the header
 * through checkLogin, and wires the menu and logout handlers. It then shows or hides the admin and
 * general sections by comparing user.userClass. The user field is shared by every handler and read
 * at click time, so handlers see whichever User the latest checkLogin call assigned. Many entries
 * start their target and finish this screen. Closing or going back plays the same slide-down
 * animation.
 */
package th.go.obvivex.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager

import de.hdodenhof.circleimageview.CircleImageView

import th.go.obvivex.app.ceo.MapGraphActivity
import th.go.obvivex.app.citizenService.ServiceBottomView
import th.go.obvivex.app.contactus.ContactCityActivity
import th.go.obvivex.app.contactus.ContactusOtpActivity
import th.go.obvivex.app.contactus.FollowContactusActivity
import th.go.obvivex.app.device.DeviceAddActivity
import th.go.obvivex.app.device.DeviceHistoryActivity
import th.go.obvivex.app.device.DeviceReferActivity
import th.go.obvivex.app.device.DeviceSearchActivity
import th.go.obvivex.app.document.DocumentActivity
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.utils.User
import th.go.obvivex.app.main.Faq
import th.go.obvivex.app.main.LoginActivity
import th.go.obvivex.app.main.RegistActivity
import th.go.obvivex.app.news.NewsActivity
import th.go.obvivex.app.service.ServiceCenterActivity
import th.go.obvivex.app.setting.SettingActivity

class MenuAllActivity  : AppCompatActivity() {
    /**
     * lateinit, so it must be assigned before any handler or logout reads it. onCreate does this
     * before wiring handlers, and checkLogin replaces it with a new instance each time it runs.
     */
    private lateinit var user: User
    /**
     * Null until startBottmSheet creates it; the !! calls there depend on the assignment made just
     * before them.
     */
    private var bottomSheetDialog: ServiceBottomView? = null
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu_all)
        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        // Locked closed, so swipe gestures never open the drawer.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        findViewById<ImageView>(R.id.close_view).setOnClickListener {
            this.finish()
            // Runs after finish so this screen slides down while the screen beneath stays still.
            // onBackPressed uses the same pair.
            this.overridePendingTransition(R.anim.stay,R.anim.push_out_to_bottom)
        }
        // Assigned before checkLogin, setClickMenu and setLogOut because their code and handlers
        // read it.
        user = User(this)
        checkLogin()
        setClickMenu()
        setLogOut()

        // The settings entry and avatar are only for logged-in users. An empty userAvatar skips
        // the Glide load and leaves the layout's own image. DiskCacheStrategy.ALL caches both the
        // source and the cropped result.
        if(user.logInState){
            findViewById<LinearLayout>(R.id.setting_menu).visibility = View.VISIBLE
            if(user.userAvatar!=""){
                Glide.with(this)
                    .load(user.userAvatar)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(findViewById<CircleImageView>(R.id.avatar))
            }
        }
        // Any class other than "member" or "0" gets the admin layout: the admin section and
        // developer contact are shown, and both public contact entries are hidden. For example,
        // userClass "member" shows only the general section, while any other non-"0" value shows
        // the admin one.
        if(user.userClass != "member" && user.userClass != "0" ){
            findViewById<LinearLayout>(R.id.showForAdmin).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.showForGeneral).visibility = View.GONE
            findViewById<LinearLayout>(R.id.contact_dev).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.contactus_menu).visibility = View.GONE
            findViewById<LinearLayout>(R.id.contactus_follow_menu).visibility = View.GONE
        }else{
            findViewById<LinearLayout>(R.id.showForAdmin).visibility = View.GONE
            findViewById<LinearLayout>(R.id.showForGeneral).visibility = View.VISIBLE
        }

        // Runs after the block above, so these two class codes get the admin layout plus these
        // changes: report_admin is hidden and the two device admin entries are shown.
        if(user.userClass == "C386E721D43CA73B2FBEAF" || user.userClass == "7463D1649EAE58382660D3"){
            findViewById<LinearLayout>(R.id.report_admin).visibility = View.GONE
            findViewById<LinearLayout>(R.id.device_admin_menu).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.search_device_refer_menu).visibility = View.VISIBLE
        }
    }
    /**
     * Applies the same slide-down transition as the close button.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        this.finish()
        this.overridePendingTransition(R.anim.stay,R.anim.push_out_to_bottom)
    }
    /**
     * Assigns a fresh User to the shared field before reading logInState, so handlers that run
     * later use this instance. The full name is written only in the logged-in branch.
     */
    private fun checkLogin(){
        user = User(this)
        if(user.logInState){
            findViewById<LinearLayout>(R.id.before_log_in).visibility = View.GONE
            findViewById<LinearLayout>(R.id.after_log_in).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_fullname).text = user.userFullname
        }else{
            findViewById<LinearLayout>(R.id.after_log_in).visibility = View.GONE
            findViewById<LinearLayout>(R.id.before_log_in).visibility = View.VISIBLE
        }
    }
    /**
     * Logout runs only from the positive button; the negative button just dismisses the dialog.
     */
    private fun setLogOut(){
        findViewById<TextView>(R.id.logout_button).setOnClickListener{
            val builder: AlertDialog.Builder = AlertDialog.Builder(this)
            builder.setMessage("ยืนยันการออกจากระบบ?")
            builder.setPositiveButton("ยืนยัน"){ _, _ ->
                logout()
                val replyErr = "ออกจากระบบแล้ว"
                // Uses applicationContext, which stays valid after logout has finished this
                // activity.
                Toast.makeText(applicationContext, replyErr, Toast.LENGTH_SHORT).show()
            }
            builder.setNegativeButton("ยกเลิก"){ dialog, _ ->
                dialog.dismiss()
            }
            builder.show()
        }
    }

    /**
     * Ends the Facebook SDK session only when logInType is "fb"; other login types only clear user
     * data. checkLogin refreshes the header before MainActivity starts and this screen finishes.
     */
    fun logout(){
        if(user.logInType == "fb") LoginManager.getInstance().logOut()
        user.clearUserData()
        checkLogin()
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    @SuppressLint("SetTextI18n")
    private fun setClickMenu(){
        // Queries this app's own package, whose versionName fills the "V …" label.
        val pInfo: PackageInfo = packageManager.getPackageInfo(packageName, 0)
        findViewById<TextView>(R.id.text_version).setText("V "+pInfo.versionName)
        findViewById<ImageView>(R.id.logo_cv).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/"))
            startActivity(intent)
        }
        // Login and register both pass redirect "MainActivity" and finish this menu.
        findViewById<TextView>(R.id.menu_login).setOnClickListener {
            val intent = Intent(this, LoginActivity::class.java)
            intent.putExtra("redirect","MainActivity")
            startActivity(intent)
            finish()
        }
        findViewById<TextView>(R.id.menu_register).setOnClickListener {
            val intent = Intent(this, RegistActivity::class.java)
            intent.putExtra("redirect","MainActivity")
            startActivity(intent)
            finish()
        }


        findViewById<LinearLayout>(R.id.home_menu).setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("redirect","MainActivity")
            startActivity(intent)
            finish()
        }
        // Logged-in users open settings with this menu kept below it. Otherwise login starts with
        // redirect "SettingActivity" and this menu finishes.
        findViewById<LinearLayout>(R.id.setting_menu).setOnClickListener {
            if(user.logInState){
                val intent = Intent(this,SettingActivity::class.java)
                startActivity(intent)
            }else{
                val intent = Intent(this,LoginActivity::class.java)
                intent.putExtra("redirect","SettingActivity")
                startActivity(intent)
                finish()
            }
        }
        // Same target and extras as home_menu, for the admin section.
        findViewById<LinearLayout>(R.id.home_admin_menu).setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("redirect","MainActivity")
            startActivity(intent)
            finish()
        }
        // Same branching as setting_menu, for the admin section.
        findViewById<LinearLayout>(R.id.setting_admin_menu).setOnClickListener {
            if(user.logInState){
                val intent = Intent(this,SettingActivity::class.java)
                startActivity(intent)
            }else{
                val intent = Intent(this,LoginActivity::class.java)
                intent.putExtra("redirect","SettingActivity")
                startActivity(intent)
                finish()
            }
        }
        // The admin entry passes normal_status "0"; device_menu below passes "1" to the same
        // activity.
        findViewById<LinearLayout>(R.id.device_admin_menu).setOnClickListener {
            val intent = Intent(this, DeviceReferActivity::class.java)
            intent.putExtra("normal_status","0")
            startActivity(intent)
            finish()
        }
        // Same normal_status "0" as the admin device entry, but opens the search screen.
        findViewById<LinearLayout>(R.id.search_device_refer_menu).setOnClickListener {
            val intent = Intent(this, DeviceSearchActivity::class.java)
            intent.putExtra("normal_status","0")
            startActivity(intent)
            finish()
        }
        findViewById<LinearLayout>(R.id.device_menu).setOnClickListener {
            val intent = Intent(this,DeviceReferActivity::class.java)
            intent.putExtra("normal_status","1")
            startActivity(intent)
            finish()
        }
        // Opens DeviceAddActivity, not the search screen, with check_version "1".
        findViewById<LinearLayout>(R.id.search_device_menu).setOnClickListener {
            val intent = Intent(this,DeviceAddActivity::class.java)
            intent.putExtra("check_version","1")
            startActivity(intent)
            finish()
        }
        // Neither branch finishes this screen. test_device_menu below finishes after either
        // branch.
        findViewById<LinearLayout>(R.id.regist_device_menu).setOnClickListener {
            if(user.logInState){
                val intent = Intent(this,DeviceAddActivity::class.java)
                intent.putExtra("regist_first","1")
                startActivity(intent)
            }else{
                val intent = Intent(this,LoginActivity::class.java)
                intent.putExtra("redirect","DeviceAddActivity")
                startActivity(intent)
            }
        }
        findViewById<LinearLayout>(R.id.report_admin).setOnClickListener{
            // If fine location is not granted, this click only requests it with request code 100
            // and opens nothing. Once granted, it opens MapGraphActivity at start_position 1 and
            // keeps this menu.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 100)
            }else {
                val intent = Intent(this, MapGraphActivity::class.java)
                intent.putExtra("start_position", 1)
                startActivity(intent)
            }
        }
        findViewById<LinearLayout>(R.id.near_me_menu).setOnClickListener {
            val intent = Intent(this, ServiceCenterActivity::class.java)
            startActivity(intent)
            finish()
        }
        // Opens DeviceAddActivity with no extras when logged in; otherwise login starts with
        // redirect "DeviceAddActivity".
        findViewById<LinearLayout>(R.id.test_device_menu).setOnClickListener {
            if(user.logInState){
                val intent = Intent(this,DeviceAddActivity::class.java)
                startActivity(intent)
            }else{
                val intent = Intent(this,LoginActivity::class.java)
                intent.putExtra("redirect","DeviceAddActivity")
                startActivity(intent)
            }
            finish()

        }

        // News and knowledge open the same activity with the same fn_name. Only cmd "knowledge"
        // and the title tell them apart.
        findViewById<LinearLayout>(R.id.news_menu).setOnClickListener {
            val intent = Intent(this, NewsActivity::class.java)
            intent.putExtra("fn_name","newsList")
            intent.putExtra("title","ข่าวสาร")
            startActivity(intent)
            finish()
        }
        findViewById<LinearLayout>(R.id.knowledge_menu).setOnClickListener {
            val intent = Intent(this, NewsActivity::class.java)
            intent.putExtra("fn_name","newsList")
            intent.putExtra("cmd","knowledge")
            intent.putExtra("title","สาระน่ารู้")
            startActivity(intent)
            finish()
        }

        // The logged-in path keeps this menu; only the login path finishes it.
        findViewById<LinearLayout>(R.id.history_menu).setOnClickListener {
            if(user.logInState){
                val intent = Intent(this,DeviceHistoryActivity::class.java)
                startActivity(intent)
            }else{
                val intent = Intent(this,LoginActivity::class.java)
                intent.putExtra("redirect","DeviceHistoryActivity")
                startActivity(intent)
                finish()
            }
        }

        // Passes cmd "report" and finishes this menu.
        findViewById<LinearLayout>(R.id.document_menu).setOnClickListener {
            val intent = Intent(this, DocumentActivity::class.java)
            intent.putExtra("cmd","report")
            startActivity(intent)
            finish()
        }

        // Shows the FAQ over this menu without starting or finishing any activity.
        findViewById<LinearLayout>(R.id.faq_menu).setOnClickListener { Faq(this).show() }

        // Public contact entry, hidden by onCreate for admin classes.
        findViewById<LinearLayout>(R.id.contactus_menu).setOnClickListener {
            val intent = Intent(this, ContactusOtpActivity::class.java)
            startActivity(intent)
            finish()
        }
        // Finishes this menu after either branch; logged-out users get redirect
        // "FollowContactusActivity".
        findViewById<LinearLayout>(R.id.contactus_follow_menu).setOnClickListener {
            if(user.logInState){
                val intent = Intent(this,FollowContactusActivity::class.java)
                startActivity(intent)
            }else{
                val intent = Intent(this,LoginActivity::class.java)
                intent.putExtra("redirect","FollowContactusActivity")
                startActivity(intent)
            }
            finish()
        }

        // Developer contact keeps this menu open beneath it; it is shown only for admin classes.
        findViewById<LinearLayout>(R.id.contact_dev).setOnClickListener {
            val intent = Intent(this,ContactCityActivity::class.java)
            startActivity(intent)
        }

    }
    /**
     * Each call creates a new ServiceBottomView and replaces any earlier one in the field.
     * resetDefault runs before show, and show_quicklink runs after it.
     */
    private fun startBottmSheet(){
        bottomSheetDialog = ServiceBottomView(this)
        bottomSheetDialog!!.resetDefault()
        bottomSheetDialog!!.show()
        bottomSheetDialog!!.show_quicklink("show")
    }
    // Opens the page in the Facebook app when installed, otherwise in the browser
    private fun getOpenFacebookIntent(context: Context): Intent {
        // getPackageInfo throws when the Facebook package is not installed, and that exception
        // picks the web URL. Any other exception in the try block also falls through to the web
        // URL.
        return try {
            context.packageManager.getPackageInfo("com.facebook.katana", 0)
            Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/FACEBOOK_PAGE_ID"))
        } catch (e: Exception) {
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://www.facebook.com/FACEBOOK_PAGE_ID")
            )
        }
    }
    /**
     * Public and taking a View, the signature an XML android:onClick attribute needs. It passes
     * the tapped view's id to CustomNavigationBottom.
     */
    fun customClickBottom(v:View){
        CustomNavigationBottom(this,v.id)
    }
}
