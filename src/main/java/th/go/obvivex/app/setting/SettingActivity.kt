/*
 * Runs a settings screen that shows the signed-in user's name and offers logout, profile editing,
 * password change and three push-notification switches. Each switch is stored as a boolean in
 * private shared preferences and mirrored by Firebase topic subscribe or unsubscribe calls.
 * onCreate locks the drawer, takes the navigation header, opens the preferences and then calls
 * checkInternetAlert, which either shows a status message or runs init to wire the views. A paging
 * path (refreshItems, callGetSync, runLongTask, initSync, updateList) builds a start/rows JSON
 * request on a background thread and appends the reply to the InformAdapter. Those methods share
 * the start, maxRows and isLoadMore fields.
 */
package th.go.obvivex.app.setting

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.google.android.material.navigation.NavigationView
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import de.hdodenhof.circleimageview.CircleImageView
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import th.go.obvivex.app.MainActivity
import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.InformAdapter
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.HttpServiceCompetition
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.User

class SettingActivity : AppCompatActivity() {

    /**
     * Used only to test connectivity before init is allowed to wire the screen.
     */
    private val iService = ConnectionServices()
    /**
     * Page size, sent as rows. A reply with exactly this many items is read as a sign that more
     * pages may follow.
     */
    private var maxRows = 10
    /**
     * Page index, not item offset: updateList raises it by one per full page. After two full pages
     * of 10 it is 2, and that is the value sent as start.
     */
    private var start = 0
    private lateinit var lm: LinearLayoutManager
    private var isLoadMore = false
    private val functionName = "informList"
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisiblesItems: Int = 0
    /**
     * Holds the last serialized request body. unSetToken and runLongTask both overwrite it on each
     * call.
     */
    private var json: String = ""
    private var alist: ArrayList<String>? = null
    private lateinit var wa: InformAdapter
    /**
     * Reused for every page request. Only start, rows and sometimes uid are assigned, so a uid set
     * once stays in later requests.
     */
    private var gsonObject: GsonObject = GsonObject()
    private var gson: Gson = Gson()
    private lateinit var header: View
    /**
     * Replaced with a fresh User(this) in several places, so it reflects the stored login state at
     * that moment.
     */
    internal lateinit var user: User
    /**
     * Must be assigned in onCreate before init runs, because init reads all three switch states
     * from it.
     */
    private lateinit var mSharedPref: SharedPreferences

    //    Custom navigation
    fun customClickBottom(v: View) {
        // Builds a CustomNavigationBottom from the id of the clicked view. The object is not kept.
        CustomNavigationBottom(this, v.id)
    }

    /**
     * Shows exactly one of the two header sections, depending on logInState. It needs header,
     * which onCreate sets.
     */
    private fun checkLogin() {
        user = User(this)
        if (user.logInState) {
            var items_layout = header.findViewById<LinearLayout>((R.id.not_login))
            items_layout.setVisibility(View.GONE)
            items_layout = header.findViewById<LinearLayout>((R.id.loged_in))
            items_layout.setVisibility(View.VISIBLE)

            // set Header
            setLogInNav()
        } else {
            var items_layout = header.findViewById<LinearLayout>((R.id.not_login))
            items_layout.setVisibility(View.VISIBLE)
            items_layout = header.findViewById<LinearLayout>((R.id.loged_in))
            items_layout.setVisibility(View.GONE)
        }
    }

    private fun setLogInNav() {
        Log.e("userAvatar", user.userAvatar)
        // Glide loads the avatar URL asynchronously with full disk caching, centre-cropped into
        // the round header image.
        Glide.with(this).load(user.userAvatar).centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL).into(header.findViewById<CircleImageView>(R.id.avatar))

        header.findViewById<TextView>(R.id.fullname).text = user.userFullname
    }

    /**
     * Facebook logout is called only for sessions whose logInType is "fb". Stored user data is
     * cleared and the header refreshed. The screen then opens MainActivity and finishes, so Back
     * does not return here.
     */
    fun logout() {
        if (user.logInType == "fb") {
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        checkLogin()
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * When offline, it shows the no-internet text and skips init, so none of the buttons or
     * switches get listeners.
     */
    private fun checkInternetAlert() {

        if (this.iService != null && !this.iService.isInternetConnected(this)) {
            // Internet Connection is not present

            val no_internet = resources.getString(R.string.no_internet)
            show_status(true, no_internet)

        } else {
            init()
        }

    }

    /**
     * The offline branch hands over to checkInternetAlert, which tests connectivity again. Both
     * paths end in init once a connection is seen.
     */
    private fun checkInternet() {
        // Check Condition connect to internet
        if (this.iService != null && !this.iService.isInternetConnected(this)) {

            // Internet Connection is not present
            checkInternetAlert()

        } else {
            init()
        }
    }

    /**
     * Swaps the list container and the status panel so only one is visible. text is written only
     * when the panel is being shown.
     */
    private fun show_status(is_show: Boolean, text: String = "") {
        if (is_show) {
            val item_layout = findViewById<SwipeRefreshLayout>((R.id.swipeRefreshLayout))
            item_layout.setVisibility(View.GONE)
            val item_show = findViewById<LinearLayout>((R.id.show_status))
            item_show.setVisibility(View.VISIBLE)

            findViewById<TextView>(R.id.text_status).text = text
        } else {
            val item_layout = findViewById<SwipeRefreshLayout>((R.id.swipeRefreshLayout))
            item_layout.setVisibility(View.VISIBLE)
            val item_show = findViewById<LinearLayout>((R.id.show_status))
            item_show.setVisibility(View.GONE)
        }
    }

    // Initialize
    private fun init() {
        user = User(this)
        findViewById<TextView>(R.id.text_name).text = user.userFullname

        // Logout asks for confirmation first. The negative button only dismisses the dialog.
        findViewById<LinearLayout>(R.id.list_logout).setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setMessage("ยืนยันการออกจากระบบ?")
            // On confirm, the device subscribes to the general topics and leaves the user's class
            // topic. It keeps receiving broadcast topics but no longer class-specific ones.
            builder.setPositiveButton("ยืนยัน") { dialog, Int ->
                user = User(this)
                //                Subscribe to all news
                FirebaseMessaging.getInstance().subscribeToTopic("newsList")
                //                Subscribe to all notificationList
                FirebaseMessaging.getInstance().subscribeToTopic("notificationList")
                //                Unsubscribe user class id
                if (user.userClass.isNotEmpty()) {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic(user.userClass)
                }
                //                Clear token on server
                doAsync {
                    // The blocking token reset runs off the main thread. Its reply is only logged.
                    var result = unSetToken()
                    Log.i("result", result)
                    uiThread {
                        // The local session is already cleared, so the screen is left whatever
                        // the server replied.
                        val intent = Intent(this@SettingActivity, MainActivity::class.java)
                        startActivity(intent)
                        this@SettingActivity.finish()
                    }
                }
                // The local logout runs right away, without waiting for the server call above; the
                // screen is left once that call returns.
                User(this).logout()

            }
            builder.setNegativeButton("ยกเลิก") { dialog, Int ->
                dialog.dismiss()
            }
            builder.show()
        }

        findViewById<TextView>(R.id.edit_profile).setOnClickListener {
            val intent = Intent(this, EditProfileActivity::class.java)
            startActivity(intent)
        }

        findViewById<LinearLayout>(R.id.change_pass).setOnClickListener {
            val intent = Intent(this, ChangePasswordActivity::class.java)
            startActivity(intent)
        }

        /*On/OFF Notify News*/

        val key = getString(R.string.notify_on_off_key)
        // Defaults to true, so the switch starts on when the key has never been written.
        val notify_news_onoff = mSharedPref.getBoolean(key, true)

        val notify_news_switch = findViewById<Switch>((R.id.notify_switch_news))
        notify_news_switch.isChecked = notify_news_onoff

        // Each toggle first writes the new state with commit, which writes synchronously, then
        // changes the topic subscriptions to match.
        findViewById<Switch>(R.id.notify_switch_news).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                val editor = mSharedPref.edit()
                editor.putBoolean(getString(R.string.notify_on_off_key), true)
                editor.commit()

                //                Subscribe to all news

                FirebaseMessaging.getInstance().subscribeToTopic("news");
                //                Subscribe to all notificationList
                FirebaseMessaging.getInstance().subscribeToTopic("notificationList");

            } else {
                val editor = mSharedPref.edit()
                editor.putBoolean(getString(R.string.notify_on_off_key), false)
                editor.commit()

                //                Unsubscribe from all news
                FirebaseMessaging.getInstance().unsubscribeFromTopic("news");
                //                Unsubscribe to all notificationList
                FirebaseMessaging.getInstance().unsubscribeFromTopic("notificationList");
            }
        }

        /*On/OFF galllery Notify*/

        val key_gallery = getString(R.string.notify_on_off_gallery)
        // Same pattern as the news switch, for the gallery topic only, with a default of on.
        val notify_gallery_onoff = mSharedPref.getBoolean(key_gallery, true)

        val notify_gallery_switch = findViewById<Switch>((R.id.notify_switch_gallery))
        notify_gallery_switch.isChecked = notify_gallery_onoff

        findViewById<Switch>(R.id.notify_switch_gallery).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                val editor = mSharedPref.edit()
                editor.putBoolean(getString(R.string.notify_on_off_gallery), true)
                editor.commit()
                //                Subscribe to all galleryList
                FirebaseMessaging.getInstance().subscribeToTopic("gallery")
            } else {
                val editor = mSharedPref.edit()
                editor.putBoolean(getString(R.string.notify_on_off_gallery), false)
                editor.commit()
                //                Unsubscribe from all gallery
                FirebaseMessaging.getInstance().unsubscribeFromTopic("gallery")
            }
        }

        /*On/OFF activity Notify*/

        val key_activity = getString(R.string.notify_on_off_activity)
        // Same pattern again, for the activity topic, with a default of on.
        val notify_activity_onoff = mSharedPref.getBoolean(key_activity, true)

        val notify_activity_switch = findViewById<Switch>((R.id.notify_switch_activity))
        notify_activity_switch.isChecked = notify_activity_onoff

        findViewById<Switch>(R.id.notify_switch_activity).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                val editor = mSharedPref.edit()
                editor.putBoolean(getString(R.string.notify_on_off_activity), true)
                editor.commit()
                //                Subscribe to all activity
                FirebaseMessaging.getInstance().subscribeToTopic("activity")
            } else {
                val editor = mSharedPref.edit()
                editor.putBoolean(getString(R.string.notify_on_off_activity), false)
                editor.commit()
                //                Unsubscribe from all activity
                FirebaseMessaging.getInstance().unsubscribeFromTopic("activity")
            }
        }
    }

    /**
     * Sends an empty token with the user's id and platform to setNotiToken. HttpService.execute is
     * called directly and returns the reply string, so callers run it off the main thread, as init
     * does with doAsync.
     */
    internal fun unSetToken(): String {
        val tokenObject = GsonObject()
        tokenObject.token = ""
        tokenObject.uid = user.userId
        tokenObject.platform = "android"
        tokenObject.key = "YOUR_API_KEY"
        json = gson.toJson(tokenObject)
        return HttpService("setNotiToken", json).execute()
    }

    /**
     * Resets to the first page and empties the adapter before requesting again. callGetSync
     * returns at once, so onItemsLoadComplete stops the pull-to-refresh spinner before the reply
     * arrives. The progress bar covers the wait.
     */
    private fun refreshItems() {
        start = 0
        wa.clearDataArray()
        callGetSync()
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        var pullRefresh = findViewById<SwipeRefreshLayout>((R.id.swipeRefreshLayout))
        // findViewById may return null, hence the safe call.
        pullRefresh?.isRefreshing = false
    }
    /**
     * Any state other than "show" hides the bar.
     */
    private fun toggleProcessing(state: String) {

        if (state == "show") {
            val progressBar = findViewById<ProgressBar>(R.id.progressBar)
            progressBar?.visibility = View.VISIBLE
        } else {
            val progressBar = findViewById<ProgressBar>(R.id.progressBar)
            progressBar?.visibility = View.GONE
        }

    }
    private fun callGetSync() {
        // isLoadMore stays true while a page is loading and is cleared in updateList, or here when
        // the reply is empty.
        isLoadMore = true

        toggleProcessing("show")
        doAsync {
            var result = runLongTask()
            Log.e("result", result.toString())
            uiThread {
                // An empty reply shows no items and clears isLoadMore, so a later request can try
                // again.
                if (result.length > 0) {
                    updateList(result)
                } else {
                    toggleProcessing("hide")
                    isLoadMore = false
                }
            }
        }
    }

    internal fun updateList(result: String) {

        Log.e("updateList", "updateList")

        toggleProcessing("hide")

        // The reply is parsed into a list of item strings and appended, so earlier pages stay in
        // the adapter.
        alist = JSArrayObject(result).getJSObject()
        wa.addDataArray(alist!!)

        // Example with maxRows 10: a reply of 10 items moves start from 0 to 1 and clears
        // isLoadMore. A reply of 7 leaves start unchanged and isLoadMore true.
        if (alist?.size == maxRows) {
            start++
            isLoadMore = false
        }

        // The empty-data message appears only while start is still 0 and the adapter holds
        // nothing. A full first page has already moved start to 1, so it is skipped.
        if (start == 0) {
            if (wa.itemCount == 0) {
                show_status(true, "ไม่พบข้อมูล")
            }
        }
    }

    /**
     * Blocking network call, run inside doAsync by callGetSync. It rebuilds the request from the
     * current paging state on each call.
     */
    internal fun runLongTask(): String {

        json = initSync()

        //Call service from http service
        var resultService = HttpServiceCompetition(functionName, json).execute()
        return resultService

    }

    /**
     * Fills in the paging fields and, for logged-in users, the user id. When the launching intent
     * carries the extra "admin_menu" with that same value, uid is not assigned. Because gsonObject
     * is reused, a uid set earlier is still sent.
     */
    private fun initSync(): String {
        gsonObject.start = start
        gsonObject.rows = maxRows

        val pass_uid = intent.getStringExtra("admin_menu")

        //if log in
        if (user.logInState) {
            if (pass_uid == "admin_menu" && pass_uid != null) {
                Log.e("You Can Pass","okokok")
            } else {
                gsonObject.uid = user.userId
            }

        }
        return gson.toJson(gsonObject)
    }

    /**
     * header and mSharedPref are assigned before checkInternetAlert, because checkLogin needs
     * header and init reads mSharedPref.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)

        // Locked closed, so the drawer cannot be swiped open. onBackPressed still closes it if it
        // was opened in code.
        findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        header = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)

        user = User(this)

        mSharedPref = getSharedPreferences(getString(R.string.setting_shared_preferences_key), Context.MODE_PRIVATE)

        checkInternetAlert()

        setTintMenuBottom()

    }

    private fun setTintMenuBottom() {
    }

    override fun onBackPressed() {

        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        // Back closes an open drawer first and leaves the screen only when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }

    }

    /**
     * Converts dp to pixels with the screen density and rounds to the nearest integer. For
     * example, 16 dp at density 2.0 gives 32 px.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }
}
