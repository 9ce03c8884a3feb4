/*
 * Home screen activity. onCreate locks the side drawer closed, asks for write-storage permission,
 * builds User and then runs afterCheckVersion, which subscribes to messaging topics, styles the
 * bottom bar, wires click targets and starts the background requests for announcements, the device
 * card, knowledge items and the notice count. Every request follows one path: fill a GsonObject,
 * serialize it to JSON, run an HttpService or HttpServiceCompetition inside doAsync, then hand a
 * result that is neither empty nor "[]" to an update method on the UI thread. The user field is
 * read by almost every method, so it must be set before afterCheckVersion runs.
 */
package th.go.obvivex.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.google.android.material.navigation.NavigationView
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Timer

import kotlinx.android.synthetic.main.activity_main.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

import th.go.obvivex.app.citizenService.ServiceBottomView
import th.go.obvivex.app.device.DeviceAddActivity
import th.go.obvivex.app.device.DeviceDetailActivity
import th.go.obvivex.app.device.DeviceReferActivity
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.Object.ShowListObject
import th.go.obvivex.app.library.adapter.BannerAdapter
import th.go.obvivex.app.library.adapter.IconAdapter
import th.go.obvivex.app.library.adapter.IconServiceAdapter
import th.go.obvivex.app.library.adapter.kmFrontAdapter
import th.go.obvivex.app.library.module.CustomNavigation
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.HttpServiceCompetition
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.User
import th.go.obvivex.app.main.DetailActivity
import th.go.obvivex.app.main.LoginActivity
import th.go.obvivex.app.news.NewsActivity
import th.go.obvivex.app.notice.NoticeActivity
import th.go.obvivex.app.service.ServiceCenterActivity
import th.go.obvivex.app.setting.EditProfileActivity

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Drawer header view taken from nav_view in onCreate; checkLogin and setLogInNav read it, so
     * they fail with an uninitialized-property error if they run before onCreate.
     */
    private lateinit var header: View
    /**
     * Replaced by a new ServiceBottomView each time startBottmSheet runs.
     */
    private var bottomSheetDialog: ServiceBottomView? = null
    /**
     * Built in onCreate and rebuilt in checkLogin, so it reflects whatever User loads at that
     * moment.
     */
    private lateinit var user: User
    private var currentPage: Int = 0
    private var position: Int = 0

    private var gson: Gson = Gson()
    private var bannerFunction: String = "bannerList"
    private var bannerList: ArrayList<String> = ArrayList()
    private var bannerAdapter = BannerAdapter(this)
    private val bannerMaxRows = 5

    private var iconFunction: String = "iconList"
    private var iconList: ArrayList<String> = ArrayList()
    private var iconAdapter = IconAdapter(this)
    private val iconMaxRows = 10

    private var iconServiceFunction: String = "iconServiceList"
    private var iconServiceList: ArrayList<String> = ArrayList()
    private var iconServiceAdapter = IconServiceAdapter(this)
    private val iconServiceMaxRows = 10

    /**
     * Endpoint name passed to HttpService in setupKnowledge; kmMaxRows below is sent as the row
     * count of that request.
     */
    private var kmFunction: String = "knowladge_list"
    /**
     * Replaced in updateKm with the parsed response list before it is handed to kmAdapter.
     */
    private var kmList: ArrayList<String>? = ArrayList()
    private var kmAdapter = kmFrontAdapter(this)
    private val kmMaxRows = 4

    private val handler = Handler()
    /**
     * Cancelled in onDestroy so any scheduled task stops with the activity.
     */
    private var timer = Timer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The drawer cannot be swiped open; the menu is reached through ic_ham_main, which starts
        // MenuAllActivity instead.
        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        header = nav_view.getHeaderView(0)
        user = User(this)

        // Request code 100. The permission answer is not awaited: afterCheckVersion runs right
        // away whether or not the user grants it.
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 100)
        }
        afterCheckVersion()
    }

    override fun onDestroy() {
        // Cancel the timer before super.onDestroy so no timer task outlives the activity.
        timer.cancel()
        super.onDestroy()
    }

    /**
     * Sets up the screen. setupCheckVersion also calls it when no update is needed or when a
     * non-mandatory update is confirmed. Each call subscribes again, reissues every request and
     * replaces the earlier click listeners.
     */
    fun afterCheckVersion() {
        subscribe()
        setTintMenuBottom()
        setOnClick()
        setupAnnounce()
        setupBanner()
        setupKnowledge()

        // Logged-in users see gotoDevice; a non-member whose class matches neither of the two
        // codes gets no visibility change here and keeps the layout default.
        if (user.logInState) {
            if (user.userClass != "member") {
                if (user.userClass == "C386E721D43CA73B2FBEAF") {
                    gotoDevice.visibility = View.VISIBLE
                } else if (user.userClass == "7463D1649EAE58382660D3") {
                    gotoDevice.visibility = View.VISIBLE
                }
            } else {
                gotoDevice.visibility = View.VISIBLE
            }

            fullname_main.text = user.userFullname

            // An empty avatar URL skips loading and leaves the layout's default image in
            // avatar_main.
            if (user.userAvatar != "") {
                Glide.with(this).load(user.userAvatar).diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter().into(avatar_main)
            }
            // The two listed class codes get the refer_manage icon and open DeviceReferActivity
            // with no extra; all other logged-in users get my_device_manage and pass normal_status
            // "1" to the same activity.
            if (user.userClass == "C386E721D43CA73B2FBEAF" || user.userClass == "7463D1649EAE58382660D3") {
                gotoDevice.setImageDrawable(getDrawable(R.drawable.refer_manage))
                gotoDevice.setOnClickListener {
                    val intent = Intent(this@MainActivity, DeviceReferActivity::class.java)
                    startActivity(intent)
                }
            } else {
                gotoDevice.setImageDrawable(getDrawable(R.drawable.my_device_manage))
                gotoDevice.setOnClickListener {
                    val intent = Intent(this@MainActivity, DeviceReferActivity::class.java)
                    intent.putExtra("normal_status", "1")
                    startActivity(intent)
                }
            }

            // login_regist opens profile editing when logged in and the login screen otherwise.
            login_regist.setOnClickListener {
                val intent = Intent(this, EditProfileActivity::class.java)
                startActivity(intent)
            }
        } else {
            fullname_main.text = getString(R.string.login_regist)
            login_regist.setOnClickListener {
                val intent = Intent(this, LoginActivity::class.java)
                startActivity(intent)
            }
        }
        // Runs for logged-out users too, sending whatever user.userId holds.
        getNotice()
    }

    /**
     * Sends the hard-coded version "1.0.50" with platform "android" to checkAppVersion. It reads
     * status, url, msg and important from the reply object. A status of "0" shows a non-cancelable
     * dialog; any other status goes straight on to afterCheckVersion.
     */
    private fun setupCheckVersion() {
        val gs = GsonObject()
        gs.version = "1.0.50"
        gs.platform = "android"
        val gson = Gson()
        val json = gson.toJson(gs)
        val service = HttpServiceCompetition("checkAppVersion", json)

        doAsync {
            val result = service.execute()
            uiThread {
                // An empty or "[]" reply does nothing, so afterCheckVersion is not reached from
                // here.
                if (result.isNotEmpty() && result != "[]") {
                    val js = JsonParser().parse(result)
                    val jsObj = js as JsonObject
                    val status = jsObj.get("status").asString
                    val url = jsObj.get("url").asString
                    val msg = jsObj.get("msg").asString
                    val important = jsObj.get("important").asString

                    var builder = AlertDialog.Builder(this@MainActivity)
                    builder.setMessage(msg)
                    builder.setCancelable(false)

                    // important "1" opens url in a viewer and finishes this activity. Any other
                    // value continues the normal setup.
                    builder.setPositiveButton("ยืนยัน") { _, _ ->
                        if (important == "1") {
                            // Mandatory update: open the store page and close the app
                            val browserIntent = Intent(Intent.ACTION_VIEW).setData(Uri.parse(url))
                            startActivity(browserIntent)
                            finish()
                        } else {
                            afterCheckVersion()
                        }
                    }

                    val alert = builder.create()
                    alert.setCanceledOnTouchOutside(false)

                    if (status == "0") {
                        builder.show()
                    } else {
                        afterCheckVersion()
                    }
                }
            }
        }
    }

    /**
     * second_block and b_regist share one rule: when logged in they open DeviceAddActivity with
     * regist_first "1"; otherwise they open LoginActivity with redirect "DeviceAddActivity".
     * b_check ignores login state and passes check_version "1".
     */
    private fun setOnClick() {
        ic_ham_main.setOnClickListener {
            val intent = Intent(this, MenuAllActivity::class.java)
            startActivity(intent)
            // Called right after startActivity so the slide-up animation applies to this
            // transition; stay keeps this screen in place underneath.
            overridePendingTransition(R.anim.pull_up_from_bottom, R.anim.stay)
        }
        second_block.setOnClickListener {
            if(user.logInState) {
                val intent = Intent(this, DeviceAddActivity::class.java)
                intent.putExtra("regist_first", "1")
                startActivity(intent)
            }
            else {
                val intent = Intent(this, LoginActivity::class.java)
                intent.putExtra("redirect", "DeviceAddActivity")
                startActivity(intent)
            }
        }
        b_regist.setOnClickListener {
            if(user.logInState) {
                val intent = Intent(this, DeviceAddActivity::class.java)
                intent.putExtra("regist_first", "1")
                startActivity(intent)
            }
            else {
                val intent = Intent(this, LoginActivity::class.java)
                intent.putExtra("redirect", "DeviceAddActivity")
                startActivity(intent)
            }
        }
        b_check.setOnClickListener {
            val intent = Intent(this, DeviceAddActivity::class.java)
            intent.putExtra("check_version", "1")
            startActivity(intent)
        }
        chat_service.setOnClickListener { startBottmSheet() }
        b_search.setOnClickListener {
            val intent = Intent(this, ServiceCenterActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Posts the user id to notiCount. An empty or "[]" reply hides the badge; any other reply goes
     * to checkHaveNotice.
     */
    private fun getNotice() {
        val gs = GsonObject()
        gs.uid = user.userId
        val json = gson.toJson(gs)
        val service = HttpService("notiCount", json)

        doAsync {
            val result = service.execute()
            uiThread {
                if (result.isNotEmpty() && result != "[]") {
                    checkHaveNotice(result)
                }else{
                    countNoti.visibility = View.GONE
                }
            }
        }
    }

    /**
     * countNoti is read through toString().toInt(), so a JSON number or a numeric string both
     * work: 3 shows the badge with "3", and 0 hides it. A non-numeric value throws
     * NumberFormatException. The NoticeActivity click listeners are attached only here, after a
     * usable reply has arrived.
     */
    fun checkHaveNotice(result: String) {
        val json = JSONObject(result)
        val noticeCount: Int = json.get("countNoti").toString().toInt()
        if (noticeCount > 0) {
            countNoti.visibility = View.VISIBLE
            countNoti.text = noticeCount.toString()
        } else {
            countNoti.visibility = View.GONE
        }

        imgNoti.setOnClickListener {
            val intent = Intent(this, NoticeActivity::class.java)
            startActivity(intent)
        }
        countNoti.setOnClickListener {
            val intent = Intent(this, NoticeActivity::class.java)
            startActivity(intent)
        }

    }

    /**
     * resetDefault runs before show, and show_quicklink("show") runs after show, on a fresh
     * instance each time.
     */
    private fun startBottmSheet() {
        bottomSheetDialog = ServiceBottomView(this)
        bottomSheetDialog!!.resetDefault()
        bottomSheetDialog!!.show()
        bottomSheetDialog!!.show_quicklink("show")
    }

    private var gSon: Gson = Gson()
    /**
     * Requests a single pinned notification item (start 0, rows 1, pin 1, noti 1) from
     * network_news through newsList, then passes it to updatePin.
     */
    private fun setupNewsPin() {
        val gs = GsonObject()
        gs.start = 0
        gs.rows = 1
        gs.pin = 1
        gs.noti = 1
        gs.cmd = "network_news"
        val json = gSon.toJson(gs)
        val service = HttpServiceCompetition("newsList", json)
        doAsync {
            val result = service.execute()
            uiThread {
                if (result.isNotEmpty() && result != "[]") {
                    updatePin(result)
                }
            }
        }
    }

    /**
     * The loop overwrites id, image, fn_name and title on each element, so the dialog uses the
     * last one; with rows = 1 that is the only item. Tapping the image opens DetailActivity with
     * those three values.
     */
    fun updatePin(result: String){
        val hashMap = JSArrayObject(result).getJSObject()
        var id = 0
        var display_image = ""
        var fn_name = ""
        var title_detail = ""
        val json_size = hashMap!!.size
        for (i in 0 until json_size) {
            val js = hashMap.get(i)
            val parser = JsonParser()
            val jsObj = parser.parse(js) as JsonObject
            id = jsObj.get("id").asInt
            display_image = jsObj.get("display_image").asString
            fn_name = jsObj.get("fn_name").asString
            title_detail = jsObj.get("title_detail").asString
        }
        var builder = AlertDialog.Builder(this)
        val inflater = LayoutInflater.from(this)
        // Inflated with a null parent because the dialog supplies its own container through
        // setView.
        val view = inflater.inflate(R.layout.dialog_news_pin, null)
        builder.setView(view)
        val imagePic = view.findViewById<ImageView>(R.id.dg_img)
        Glide.with(this).load(display_image).diskCacheStrategy(DiskCacheStrategy.ALL).into(imagePic)
        imagePic.setOnClickListener {
            val intent = Intent(this, DetailActivity::class.java)
            intent.putExtra("id", id)
            intent.putExtra("title", title_detail)
            intent.putExtra("fn_name", fn_name)
            startActivity(intent)
        }
        val alert = builder.create()
        // requestWindowFeature must come before show. The transparent background lets the custom
        // layout's own shape show without the default dialog frame.
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alert.window.setBackgroundDrawableResource(android.R.color.transparent)
        // Clearing these flags lets views inside the dialog take focus and the soft keyboard;
        // setSoftInputMode then asks for the keyboard to be visible.
        alert.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        alert.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        alert.show()

        // The close button is wired after show and dismisses this same alert instance.
        val close = view.findViewById<ImageView>(R.id.dg_close)
        close.setOnClickListener {
            alert.dismiss()
        }
    }

    /**
     * Converts density-independent pixels to pixels and rounds; for example 16 dp at density 2.0
     * gives 32 px, and at 1.5 it gives 24 px.
     */
    private fun dpToPx(dp: Int): Int {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics))
    }

    /**
     * Marks the home tab as selected: selected background, icon tinted with btm_tint using
     * MULTIPLY, and text in the same color.
     */
    private fun setTintMenuBottom() {
        btm_nav_home.setBackgroundResource(R.drawable.bg_btm_select)

        img_btm_nav_home.setColorFilter(ContextCompat.getColor(this, R.color.btm_tint), PorterDuff.Mode.MULTIPLY)
        text_btm_nav_home.setTextColor(resources.getColor(R.color.btm_tint))
    }

    /**
     * Has the public (View) signature a layout onClick attribute needs; it passes the clicked
     * view's id to CustomNavigationBottom.
     */
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }

    /**
     * Back closes this activity and every activity below it in the task, instead of returning to a
     * previous screen.
     */
    override fun onBackPressed() {
        finishAffinity()
    }

    /**
     * CustomNavigation handles the selected item id, then the drawer is closed. Returning true
     * marks the item as handled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        CustomNavigation(this, item.itemId)
        if (this.javaClass.simpleName != "MainActivity") {
            finish()
        }

        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Reloads User so the header matches the stored state (for example right after clearUserData),
     * then shows exactly one of the not_login and loged_in header layouts.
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

    /**
     * Fills the drawer header with the center-cropped avatar and the full name.
     */
    private fun setLogInNav() {
        Glide.with(this).load(user.userAvatar).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(header.findViewById<CircleImageView>(R.id.avatar))
        header.findViewById<TextView>(R.id.fullname).text = user.userFullname
    }

    /**
     * The Facebook session is closed only for the "fb" login type. After stored data is cleared,
     * the general news and notification topics are subscribed and the user's class topic is
     * unsubscribed.
     */
    fun logout() {
        if (user.logInType == "fb") {
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()

        FirebaseMessaging.getInstance().subscribeToTopic("newsList")
        FirebaseMessaging.getInstance().subscribeToTopic("notificationList")
        FirebaseMessaging.getInstance().unsubscribeFromTopic(user.userClass)
        // unSetToken blocks on the network, so it runs inside doAsync. checkLogin below runs at
        // once without waiting for that reply.
        doAsync {
            val result = unSetToken()
            Log.i("result", result)
            uiThread {
                if (result.isNotEmpty()) {

                }
            }
        }
        checkLogin()
    }

    private var json: String = ""
    /**
     * Sends an empty token with the user id and platform to setNotiToken. It is synchronous and
     * must not run on the UI thread. The JSON is also kept in the json field.
     */
    private fun unSetToken(): String {
        val gs = GsonObject()
        gs.token = ""
        gs.uid = user.userId
        gs.platform = "android"
        gs.key = "YOUR_API_KEY"
        json = gSon.toJson(gs)

        val service = HttpService("setNotiToken", json)
        val result = service.execute()
        return result
    }

    /**
     * The uid is added only when logged in. The reply is sent to iconList and then handled by
     * updateBanner.
     */
    private fun setupBanner() {
        val gs = GsonObject()
        if (user.logInState) {
            gs.uid = user.userId
        }
        val json = gSon.toJson(gs)
        val service = HttpServiceCompetition("iconList", json)

        doAsync {
            val result = service.execute()
            uiThread {
                if (result.isNotEmpty() && result != "[]") {
                    updateBanner(result)
                }
            }
        }
    }

    /**
     * Fills the device card (third_block) from element 0, but only when logged in and the reply
     * has at least two elements; otherwise the card keeps its layout visibility. error_status
     * picks the result text: "0" hides the dates and shows black ps_text_41, "1" shows the dates
     * and green ps_text_43, and "2" and "3" both show orange ps_text_42 with the description. Any
     * other value leaves the result views as they were.
     */
    fun updateBanner(result: String){
        val hashMap = JSArrayObject(result).getJSObject()
        var id: Int = 0
        var display_image = ""
        var brand = ""
        var version = ""
        var version_description = ""
        var code = ""
        var description = ""
        var check_date = ""
        var check_date_next = ""
        var error_status = ""
        // Element 1 when there are more than two elements, otherwise element 0; for example a size
        // of 3 gives index 1.
        val index = if (hashMap!!.size > 2) 1 else 0
        val banner = hashMap[index]
        var available = ""

        val parser = JsonParser()

        if (user.logInState && hashMap.size > 1) {

            third_block.visibility = View.VISIBLE
            var jsObj = parser.parse(hashMap[0]) as JsonObject
            id = jsObj.get("id").asInt
            display_image = jsObj.get("display_image").asString
            brand = jsObj.get("brand").asString
            version = jsObj.get("version").asString
            version_description = jsObj.get("version_description").asString
            code = jsObj.get("code").asString
            description = jsObj.get("description").asString
            check_date = jsObj.get("check_date").asString
            check_date_next = jsObj.get("check_date_next").asString
            error_status = jsObj.get("error_status").asString
            available = jsObj.get("available").asString

            tv_subject.text = "${brand} รุ่น ${version}"
            tv_code.text = "$code"
            Glide.with(this).load(display_image).centerCrop().crossFade().diskCacheStrategy(DiskCacheStrategy.ALL).into(avatar_device)
            tv_check_date.text = "${check_date}"
            tv_check_date_next.text = "${check_date_next}"

            if (error_status == "0") {
                date_block.visibility = View.GONE
                tv_result.text = "${resources.getString(R.string.ps_text_41)}"
                tv_result.setTextColor(resources.getColor(R.color.black))
            } else if (error_status == "1") {
                date_block.visibility = View.VISIBLE
                tv_result.text = "${resources.getString(R.string.ps_text_43)}"
                tv_result.setTextColor(resources.getColor(R.color.green_1))
            } else if (error_status == "2") {
                date_block.visibility = View.VISIBLE
                tv_result.text = "${resources.getString(R.string.ps_text_42)}"
                tv_result.setTextColor(resources.getColor(R.color.orange_5))
                tv_description.text = "${description}"
                // INVISIBLE hides the next-check date but keeps its space in the layout.
                block_date_next.visibility = View.INVISIBLE
            } else if (error_status == "3") {
                date_block.visibility = View.VISIBLE
                tv_result.text = "${resources.getString(R.string.ps_text_42)}"
                tv_result.setTextColor(resources.getColor(R.color.orange_5))
                tv_description.text = "${description}"
                block_date_next.visibility = View.INVISIBLE
            }

            // Each value is passed as a string extra, including the numeric id.
            third_block.setOnClickListener {
                val intent = Intent(this, DeviceDetailActivity::class.java)
                intent.putExtra("id", "${id}")
                intent.putExtra("brand", "${brand}")
                intent.putExtra("version", "${version}")
                intent.putExtra("version_description", "${version_description}")
                intent.putExtra("avatar", "${display_image}")
                intent.putExtra("available", "${available}")
                intent.putExtra("code", "${code}")
                startActivity(intent)
            }
        }
    }

    /**
     * Asks messageList for the first 10 messages. An empty or "[]" reply shows the default
     * announcement string instead.
     */
    private fun setupAnnounce() {
        val gs = GsonObject()
        gs.start = 0
        gs.rows = 10
        val json = gSon.toJson(gs)
        val service = HttpServiceCompetition("messageList", json)

        doAsync {
            val result = service.execute()
            uiThread {
                if (result.isNotEmpty() && result != "[]") {
                    updateAnnounce(result)
                } else {
                    announce.text = getString(R.string.announce_default)
                }
            }
        }
    }

    /**
     * Joins every description, each followed by seven spaces; for example "A" and "B" become "A
     * B       ". Focus is requested after the text is set, since a marquee-ellipsized TextView
     * scrolls only while it is focused or selected.
     */
    fun updateAnnounce(result: String) {
        var display_content_scrolling = ""
        val hashMap = JSArrayObject(result).getJSObject()

        val json_size = hashMap!!.size
        for (i in 0 until json_size) {
            val js = hashMap.get(i)
            val parser = JsonParser()
            val jsObj = parser.parse(js) as JsonObject

            var showListObject = ShowListObject()

            showListObject.id = jsObj.get("id").asInt
            showListObject.description = jsObj.get("description").asString

            display_content_scrolling += "${showListObject.description}${"       "}"
        }

        announce.text = display_content_scrolling
        announce.requestFocus()
    }

    /**
     * The adapter is cleared before the request so each run shows only the latest results.
     * kmMaxRows (4) sets how many items are requested.
     */
    private fun setupKnowledge() {
        kmAdapter.clearDataArray()
        val gs = GsonObject()
        gs.start = 0
        gs.rows = kmMaxRows
        val json = gson.toJson(gs)
        val service = HttpService(kmFunction, json)

        doAsync {
            val result = service.execute()
            uiThread {
                if (result.isNotEmpty() && result != "[]") {
                    updateKm(result)
                }
            }
        }
    }

    /**
     * The layout manager and adapter are set again on every call. The "more" link appears only
     * once data has arrived. Its click opens NewsActivity filtered to knowledge and finishes this
     * activity, so Back from that list does not return here.
     */
    fun updateKm(result: String) {
        Log.e("wit rs", result)
        val jsArr = JSArrayObject(result)
        kmList = jsArr.getJSObject()
        kmAdapter.addDataArray(kmList!!)
        val llm = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rv_knowledge.layoutManager = llm
        rv_knowledge.adapter = kmAdapter
        km_more.visibility = View.VISIBLE

        km_more.setOnClickListener {
            val intent = Intent(this, NewsActivity::class.java)
            intent.putExtra("fn_name", "newsList")
            intent.putExtra("cmd", "knowledge")
            intent.putExtra("title", "สาระน่ารู้")
            startActivity(intent)
            finish()
        }
    }

    /**
     * Logs the current messaging registration token.
     */
    fun showToken() {
        val token = FirebaseInstanceId.getInstance().token
        Log.i("token", token)
    }

    /**
     * Subscribes to a topic named after the package plus four fixed topics. It runs on every
     * afterCheckVersion call.
     */
    fun subscribe() {
        val package_topic = applicationContext.packageName.toString()
        FirebaseMessaging.getInstance().subscribeToTopic(package_topic)
        FirebaseMessaging.getInstance().subscribeToTopic("version")
        FirebaseMessaging.getInstance().subscribeToTopic("news")
        FirebaseMessaging.getInstance().subscribeToTopic("gallery")
        FirebaseMessaging.getInstance().subscribeToTopic("activity")
    }
}
