/*
 * Lets a user pick a brand, version and province and type a serial number, then registers the
 * device with the server and opens the test screen for the record the server returns. onCreate
 * resets the shared Prefs keys that describe a chosen device, and init runs only after an internet
 * check passes. init starts asynchronous requests for the brand and province lists, and each brand
 * pick starts a request for that brand's versions. The picks are kept in the *_choose fields,
 * which the add button checks before showPretest shows a summary. The summary's submit button
 * calls sendData, and a non-empty reply goes to gotoDeviceTest; in the default mode the screen
 * also lists the user's devices.
 */
package th.go.obvivex.app.device

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pixplicity.easyprefs.library.Prefs

import kotlinx.android.synthetic.main.activity_device_add.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.DeviceTestAdapter
import th.go.obvivex.app.library.module.CustomNavigation
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.User
import th.go.obvivex.app.main.LoginActivity

/**
 * Every server call runs through doAsync, and its result is handled in uiThread, so all view and
 * field updates happen on the main thread. The screen's panels are block_brand (the form),
 * block_device (the device list) and block_after_add (the summary), and only the code below
 * switches between them.
 */
class DeviceAddActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    private val functionName = ""
    /**
     * Shared by callGetSync and sendData, so values set for one request are still set on the next;
     * sendData's request therefore also carries the uid set here.
     */
    private var gsobj = GsonObject()
    private var gson = Gson()
    private var json = ""
    private lateinit var user: User
    /**
     * Page size used by updateList: a reply with exactly this many rows counts as a full page.
     */
    private var maxRows = 10
    private var isLoadMore = false
    private val iService = ConnectionServices()
    private var alist: ArrayList<String>? = null
    private lateinit var lm: LinearLayoutManager
    private lateinit var wa: DeviceTestAdapter
    private var start = 0
    private var header: View? = null
    lateinit var pd: ProgressDialog
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisiblesItems: Int = 0
    private var tmp_day = 0
    private var tmp_month = 0
    private var tmp_year = 0

    /**
     * Brand spinner rows: catelist holds the labels and cateid the ids at the same index, with a
     * placeholder at index 0 whose id is "".
     */
    private var catelist = ArrayList<String>()
    private var cateid = ArrayList<String>()
    private var alistCate = ArrayList<String>()
    /**
     * Version spinner rows, built the same way as the brand lists; display_image holds each
     * version's image URL at the same index.
     */
    private var catelist2 = ArrayList<String>()
    private var cateid2 = ArrayList<String>()
    private var alistCate2 = ArrayList<String>()
    private var display_image = ArrayList<String>()

    private var display_image_choose = ""
    /**
     * An empty string in these *_choose fields means nothing has been picked yet, and that is what
     * the add button's checks test for.
     */
    private var brand_id_choose = ""
    private var brand_name_choose = ""
    private var version_id_choose = ""
    private var version_name_choose = ""
    private var check_date_choose = ""
    private var latitude = ""
    private var longitude = ""
    private val REQUEST_MAP = 100
    private var id_2 = ""
    private var owner = "0"
    private var owner_name = ""
    /**
     * Province spinner rows, built the same way as the brand lists.
     */
    private var alistCate3 = ArrayList<String>()
    private var catelist3 = ArrayList<String>()
    private var cateid3 = ArrayList<String>()
    private var province_choose = ""
    private var serial_number = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_add)
        // Prefs must be built before any Prefs call. It stores its values in the default shared
        // preferences, under a name derived from packageName.
        Prefs.Builder()
                .setContext(this)
                .setMode(Context.MODE_PRIVATE)
                .setPrefsName(packageName)
                .setUseDefaultSharedPreference(true)
                .build()

        // Clears any device left over from an earlier screen, so smt_device finds device_id "0"
        // unless some other code writes that key after onCreate.
        Prefs.putString("device_id", "0")
        Prefs.putString("code", "")
        Prefs.putString("display_image", "")
        Prefs.putString("version_description", "")
        Prefs.putString("brand", "")
        Prefs.putString("version", "")
        Prefs.putString("code", "")
        Prefs.putString("version_normal_status", "0")
        Prefs.putString("serial_number", "")


        setTintMenuBottom()
        // Everything else waits on this check. init, and with it every server request, runs only
        // once a connection is seen.
        checkInternetAlert()
    }

    /**
     * When offline, this shows the status panel and wires retry to checkInternet. A retry that
     * still finds no connection comes back here, so the panel stays up until a check passes.
     */
    private fun checkInternetAlert() {
        if (iService != null && !iService.isInternetConnected(this)) {
            val str = resources.getString(R.string.no_internet)
            show_status(true, str)
            retry.setOnClickListener { checkInternet() }
        } else {
            init()
        }
    }

    private fun checkInternet() {
        if (iService != null && !iService.isInternetConnected(this)) {
            checkInternetAlert()
        } else {
            init()
        }
    }

    /**
     * The message is only written when the panel is shown, and hiding the panel leaves the old
     * text in place.
     */
    private fun show_status(is_show: Boolean, message: String = "") {
        if (is_show) {
            show_status.visibility = View.VISIBLE
            text_status.text = message
        } else {
            show_status.visibility = View.GONE
        }
    }


    /**
     * retry is rebound to checkInternet here, so a later tap on it rechecks the connection and
     * runs init again.
     */
    private fun init() {
        show_status(false)
        retry.setOnClickListener {
            checkInternet()
        }

        user = User(this)

        // Three modes depend on the Intent. With "check_version" or "regist_first", the form is
        // shown with the device image. Otherwise the user's name, avatar and device list are shown
        // instead. lm and wa are set up only in that last mode, and it is the only one that calls
        // callGetSync, which is what reaches wa.
        if (intent.hasExtra("check_version")) {
            block_device.visibility = View.GONE
            block_brand.visibility = View.VISIBLE
            smt_bv_add.text = resources.getString(R.string.ps_text_57)
            avatar_device.visibility = View.VISIBLE
            avatar.visibility = View.GONE
            title_device.text = resources.getString(R.string.ps_text_59)
        } else {
            if (intent.hasExtra("regist_first")) {
                avatar_device.visibility = View.VISIBLE
                avatar.visibility = View.GONE
                block_brand.visibility = View.VISIBLE
                block_device.visibility = View.GONE
            } else {
                avatar_device.visibility = View.GONE
                avatar.visibility = View.VISIBLE
                tv_fullname.text = user.userFullname
                val requestManager = Glide.with(this)
                requestManager.load(user.userAvatar)
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(avatar)

                lm = LinearLayoutManager(this)
                wa = DeviceTestAdapter(this)
                rv_device.layoutManager = lm
                rv_device.adapter = wa
                rv_device.itemAnimator = null
                rv_device.isNestedScrollingEnabled = false

                callGetSync()
            }

        }

        // Continues with a device whose details sit in Prefs. When device_id is still "0", there
        // is none, so the form is shown instead.
        smt_device.setOnClickListener {


            val device_find_tmp = Prefs.getString("device_id", "0")
            val version_description_find = Prefs.getString("version_description", "")
            val brand_name = Prefs.getString("brand", "")
            val version_name = Prefs.getString("version", "")
            val serial_number_find = Prefs.getString("serial_number", "")
            val code_find = Prefs.getString("code", "")
            val version_normal_status_find = Prefs.getString("version_normal_status", "0")


            Log.e("dev tmp device", device_find_tmp)
            if (device_find_tmp == "0") {
                block_brand.visibility = View.VISIBLE
                block_device.visibility = View.GONE
            } else {

                // A version_normal_status of "1" opens DeviceTestNormalActivity; any other value
                // opens DeviceTestActivity. Both get the same six extras, and this screen then
                // closes.
                if (version_normal_status_find == "1") {
                    val myIntent = Intent(this@DeviceAddActivity, DeviceTestNormalActivity::class.java)
                    myIntent.putExtra("device_id", device_find_tmp)
                    myIntent.putExtra("version_description", version_description_find)
                    myIntent.putExtra("brand", brand_name)
                    myIntent.putExtra("version", version_name)
                    myIntent.putExtra("code", code_find)
                    myIntent.putExtra("serial_number", serial_number_find)
                    startActivity(myIntent)
                    finish()
                } else {
                    val myIntent = Intent(this@DeviceAddActivity, DeviceTestActivity::class.java)
                    myIntent.putExtra("device_id", device_find_tmp)
                    myIntent.putExtra("version_description", version_description_find)
                    myIntent.putExtra("brand", brand_name)
                    myIntent.putExtra("version", version_name)
                    myIntent.putExtra("code", code_find)
                    myIntent.putExtra("serial_number", serial_number_find)
                    startActivity(myIntent)
                    finish()
                }

            }

        }

        // These run in every mode, and their replies may arrive in either order.
        callSpinnerBrand()
        setSpinnerProvince()

        // Both paths close this screen. When logged out, the "redirect" extra tells LoginActivity
        // to open BrandAddActivity afterwards.
        addBrand.setOnClickListener {
            if (user.logInState) {
                val myIntent = Intent(this@DeviceAddActivity, BrandAddActivity::class.java)
                myIntent.putExtra("normal_status", "1")
                startActivity(myIntent)
                finish()
            } else {
                val myIntent = Intent(this@DeviceAddActivity, LoginActivity::class.java)
                myIntent.putExtra("redirect", "BrandAddActivity")
                myIntent.putExtra("normal_status", "1")
                startActivity(myIntent)
                finish()
            }
        }


        // The checks run in the order province, serial, version, brand. Each failing check
        // overwrites focusView, so the last failure gets focus: with serial and brand both empty,
        // the brand spinner gets it. Choosing a placeholder row sets an id of "", which counts as
        // not chosen.
        smt_bv_add.setOnClickListener {

            var cancel = false
            var focusView: View? = null


            // Read before the checks, so the typed serial is stored even when the form is
            // rejected.
            serial_number = et_serial_number.text.toString()

            // Check that a province was chosen.
            if (TextUtils.isEmpty(province_choose)) {

                // simple_dropdown_item_1line rows are TextViews; a spinner whose list never loaded
                // has no selected row, so nothing is marked. Only the shown row text changes; the
                // adapter list keeps its placeholder.
                val errorSpinner1 = spinner_province.selectedView as? TextView
                errorSpinner1?.error = ""
                errorSpinner1?.setTextColor(Color.RED)//just to highlight that this is an error
                errorSpinner1?.text = " ------ เลือกจังหวัด ------ "//changes the selected item text to this

                focusView = spinner_province
                cancel = true
            }


            // A serial that is only spaces is not empty, so this check accepts it.
            if (TextUtils.isEmpty(serial_number)) {

                et_serial_number.error = getString(R.string.error_field_required)
                focusView = et_serial_number
                cancel = true
            }


            if (TextUtils.isEmpty(version_id_choose)) {

                val errorSpinner1 = spinner_version.selectedView as? TextView
                errorSpinner1?.error = ""
                errorSpinner1?.setTextColor(Color.RED)//just to highlight that this is an error
                errorSpinner1?.text = " ------ เลือกรุ่น ------ "//changes the selected item text to this

                focusView = spinner_version
                cancel = true
            }

            if (TextUtils.isEmpty(brand_id_choose)) {

                val errorSpinner1 = spinner_brand.selectedView as? TextView
                errorSpinner1?.error = ""
                errorSpinner1?.setTextColor(Color.RED)//just to highlight that this is an error
                errorSpinner1?.text = " ------ เลือกยี่ห้อ ------ "//changes the selected item text to this

                focusView = spinner_brand
                cancel = true
            }

            if (cancel) {
                if (focusView != null) {
                    // There was an error; focus the form field with an error.
                    focusView.requestFocus()

                }
            } else {
                showPretest()
            }
        }
    }

    /**
     * Hides both input panels and shows the chosen names and serial. The device image is loaded
     * again only when the chosen version has one.
     */
    private fun showPretest() {
        block_brand.visibility = View.GONE
        block_device.visibility = View.GONE
        block_after_add.visibility = View.VISIBLE
        tv_brand_end.text = brand_name_choose
        tv_version_end.text = version_name_choose
        tv_serial_number.text = serial_number
        avatar_device.visibility = View.VISIBLE
        avatar.visibility = View.GONE

        if (display_image_choose != "") {
            val requestManager = Glide.with(this)
            requestManager.load(display_image_choose)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(avatar_device)
        }

        // The login state is read once, when the summary is shown, and decides which listener
        // smt_end keeps. When logged out, tapping it opens LoginActivity without closing this
        // screen.
        if (user.logInState) {
            smt_end.setOnClickListener {
                // pd must be set before sendData runs, because sendData's reply handler dismisses
                // it.
                pd = ProgressDialog.show(this@DeviceAddActivity, "", "กำลังส่งข้อมูล, กรุณารอสักครู่...", true);
                sendData()

            }
        } else {
            smt_end.setOnClickListener {
                val myIntent = Intent(this@DeviceAddActivity, LoginActivity::class.java)
                myIntent.putExtra("redirect", "DeviceAddActivity")
                startActivity(myIntent)
            }


        }
    }

    /**
     * Requests the user's devices with gsobj.uid set. An empty reply or an empty JSON array "[]"
     * leaves the list untouched.
     */
    private fun callGetSync() {
        gsobj.uid = user.userId
        json = gson.toJson(gsobj)
        val service = HttpService("deviceMemberList", json)
        doAsync {
            var result = service.execute() // execute a service and get result
            uiThread {
                if (result.isNotEmpty() && result != "[]") {
                    this@DeviceAddActivity.updateList(result)
                }
            }
        }
    }


    /**
     * Appends the parsed rows to the adapter. A full page of maxRows moves start forward: with 10
     * rows start goes from 0 to 1, with 7 rows it stays 0. The status panel shows its "no data"
     * text only when start is 0 and the adapter has no items.
     */
    fun updateList(result: String) {
        alist = JSArrayObject(result).getJSObject()
        wa.addDataArray(alist!!)

        if (alist != null && alist!!.size == maxRows) {
            start++
            isLoadMore = false
        }
        if (start == 0 && wa.itemCount == 0) {
            show_status(true, "ไม่พบข้อมูล")
        }

    }


    /**
     * Brand and version are sent by their display names, not their ids, while the province is sent
     * by id. normal_status is always "1". Any field set on gsobj earlier, such as uid from
     * callGetSync, is serialized with it.
     */
    private fun sendData() {

        gsobj.brand = brand_name_choose
        gsobj.version = version_name_choose
        gsobj.province_id = province_choose
        gsobj.serial_number = serial_number
        gsobj.uid = user.userId
        gsobj.user_class = user.userClass
        gsobj.normal_status = "1"
        json = gson.toJson(gsobj)

        val service = HttpService("addTool", json)
        doAsync {
            val result = service.execute() // execute a service and get result
            uiThread {
                // The progress dialog is dismissed on every reply. The screen changes only on a
                // non-empty one; an empty one (a failed request) is told and the summary stays.
                pd.dismiss()
                if (result.isNotEmpty()) {
                    this@DeviceAddActivity.gotoDeviceTest(result)
                } else {
                    Toast.makeText(this@DeviceAddActivity, R.string.send_failed, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * The reply must be a JSON object holding all six keys: the cast fails on any other JSON, and
     * Gson's get returns null for an absent key before asString is called. This path always opens
     * DeviceTestActivity and never DeviceTestNormalActivity.
     */
    fun gotoDeviceTest(result: String) {
        val jobj = JsonParser().parse(result) as JsonObject
        val device_find_tmp = jobj.get("device_id").asString
        val version_description_find = jobj.get("version_description").asString
        val brand_name = jobj.get("brand").asString
        val version_name = jobj.get("version").asString
        val code_find = jobj.get("code").asString
        val serial_number_find = jobj.get("serial_number").asString
        val myIntent = Intent(this, DeviceTestActivity::class.java)
        myIntent.putExtra("device_id", device_find_tmp)
        myIntent.putExtra("version_description", version_description_find)
        myIntent.putExtra("brand", brand_name)
        myIntent.putExtra("version", version_name)
        myIntent.putExtra("code", code_find)
        myIntent.putExtra("serial_number", serial_number_find)
        startActivity(myIntent)
        finish()
    }


    /**
     * An empty reply leaves the brand spinner without an adapter, so no brand can be chosen.
     */
    private fun callSpinnerBrand() {
        isLoadMore = true

        val obj = GsonObject()
        obj.cmd = "brand"
        val json = gson.toJson(obj)
        val service = HttpService("categoryList", json)
        doAsync {
            val result = service.execute()

            uiThread {
                if (result.isNotEmpty()) {
                    this@DeviceAddActivity.updateSpinner(result)
                }
            }
        }

    }

    /**
     * Adding the placeholder before the server rows keeps each label and its id at the same index.
     * For example, a reply with two brands gives three rows, and position 2 picks the second
     * brand. When the reply list is empty, neither the adapter nor the listener is set.
     */
    fun updateSpinner(result: String){

        catelist = ArrayList()
        cateid = ArrayList()
        catelist.add(" ------ เลือกยี่ห้อ ------ ")
        cateid.add("")

        alistCate = JSArrayObject(result).getJSObject()!!
        if (alistCate.size > 0) {
            spinner_brand.visibility = View.VISIBLE

            for (element in alistCate) {
                val jobj = JsonParser().parse(element) as JsonObject
                catelist.add(jobj.get("subject").asString)
                cateid.add(jobj.get("id").asString)
            }
            val adapter = ArrayAdapter(this@DeviceAddActivity, android.R.layout.simple_dropdown_item_1line, catelist)
            spinner_brand.adapter = adapter
            // A Spinner reports its initial position once it is laid out, so this listener also
            // runs for the placeholder. callSpinnerVersion is then sent with an empty parent_id.
            spinner_brand.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i: Int, l: Long) {
                    brand_id_choose = cateid[i]
                    brand_name_choose = catelist[i]
                    // Each brand change, including a return to the placeholder, asks again for
                    // versions.
                    callSpinnerVersion()
                }

                override fun onNothingSelected(adapterView: AdapterView<*>) {

                }
            }
        }
    }

    /**
     * The version spinner is always rebuilt, with no rows after an empty reply (a failed request),
     * so a brand change clears the old version choice.
     */
    private fun callSpinnerVersion() {
        isLoadMore = true

        val obj = GsonObject()
        obj.cmd = "version"
        obj.parent_id = brand_id_choose
        val json = gson.toJson(obj)
        val service = HttpService("categoryList", json)
        doAsync {
            val result = service.execute()

            uiThread {
                this@DeviceAddActivity.updateSpinnerVersion(result.ifEmpty { "[]" })
            }
        }

    }

    /**
     * The adapter and listener are reset even when the list is empty, so only the placeholder is
     * left and version_id_choose returns to "" on its next selection.
     */
    fun updateSpinnerVersion(result: String) {

        catelist2 = ArrayList()
        cateid2 = ArrayList()
        display_image = ArrayList()
        catelist2.add(" ------ เลือกรุ่น ------ ")
        cateid2.add("")
        display_image.add("")

        alistCate2 = JSArrayObject(result).getJSObject()!!
        if (alistCate2.size > 0) {
            spinner_version.visibility = View.VISIBLE
            for (element in alistCate2) {
                val jobj = JsonParser().parse(element) as JsonObject
                catelist2.add(jobj.get("subject").asString)
                cateid2.add(jobj.get("id").asString)
                display_image.add(jobj.get("display_image").asString)
            }


        }
        val adapter = ArrayAdapter(this@DeviceAddActivity, android.R.layout.simple_dropdown_item_1line, catelist2)
        spinner_version.adapter = adapter
        spinner_version.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i: Int, l: Long) {
                version_id_choose = cateid2[i]
                version_name_choose = catelist2[i]
                // A version with no image keeps whatever image avatar_device already shows.
                display_image_choose = display_image[i]

                if (display_image_choose != "") {
                    updateAvatar(display_image_choose)
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {
            }
        }
    }

    /**
     * The parameter hides the field of the same name, so this loads exactly the URL it is given.
     */
    private fun updateAvatar(display_image_choose: String) {
        val requestManager = Glide.with(this)
        requestManager.load(display_image_choose)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(avatar_device)
    }


    /**
     * Works like callSpinnerBrand: when the reply is empty, the province spinner is not filled and
     * no province can be picked.
     */
    private fun setSpinnerProvince() {

        val obj = GsonObject()
        obj.cmd = "province"
        val json = gson.toJson(obj)
        val service = HttpService("categoryList", json)
        doAsync {
            val result = service.execute()

            uiThread {
                if (result.isNotEmpty()) {
                    this@DeviceAddActivity.updateSpinnerProvince(result)
                }
            }
        }

    }

    /**
     * Builds the province rows the same way updateSpinner builds the brand rows, with the
     * placeholder at index 0.
     */
    fun updateSpinnerProvince(result: String) {

        catelist3 = ArrayList()
        cateid3 = ArrayList()
        catelist3.add(" ------ จังหวัด ------ ")
        cateid3.add("")

        alistCate3 = JSArrayObject(result).getJSObject()!!
        if (alistCate3.size > 0) {
            spinner_province.visibility = View.VISIBLE

            Log.e("dev dev dev", alistCate3.size.toString())

            for (element in alistCate3) {
                val jobj = JsonParser().parse(element) as JsonObject
                catelist3.add(jobj.get("subject").asString)
                cateid3.add(jobj.get("id").asString)
            }
            val adapter = ArrayAdapter(this@DeviceAddActivity, android.R.layout.simple_dropdown_item_1line, catelist3)
            spinner_province.adapter = adapter
            spinner_province.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i: Int, l: Long) {
                    province_choose = cateid3[i]
                }

                override fun onNothingSelected(adapterView: AdapterView<*>) {

                }
            }

            // Preselect the user's own province when one is stored
            if (user.userProvince != "") {
                // The stored province is matched against the ids, not the labels. province_choose
                // is set here directly, so it already holds that value before the spinner reports
                // its selection.
                spinner_province.setSelection(cateid3.indexOf(user.userProvince))
                province_choose = user.userProvince
            }
        }

    }


    /**
     * finish is called after super.onBackPressed, so this screen closes even if the default back
     * handling does not close it.
     */
    override fun onBackPressed() {
        super.onBackPressed()

        finish()


    }

    /**
     * Opens the picked destination through CustomNavigation. This class's simple name is never
     * "MainActivity", so this screen always closes. Returning true marks the item as handled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        CustomNavigation(this, item.itemId)

        if (javaClass.simpleName != "MainActivity") {
            finish()
        }


        return true

    }

    /**
     * Converts dp to pixels with the screen density and rounds the result: at a density of 2.0, 8
     * dp gives 16 px.
     */
    private fun dpToPx(dp: Int): Int {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics))
    }

    /**
     * Public and taking a single View, which is the signature an XML onClick attribute needs. The
     * clicked view's id picks the destination.
     */
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }

    /**
     * Marks the check tab of the bottom bar as the selected one by changing its background, icon
     * tint and text color.
     */
    private fun setTintMenuBottom() {
        findViewById<LinearLayout>(R.id.btm_nav_check).setBackgroundResource(R.drawable.bg_btm_select)
        findViewById<ImageView>(R.id.img_btm_nav_check).setColorFilter(ContextCompat.getColor(this, R.color.btm_tint), PorterDuff.Mode.MULTIPLY)
        findViewById<TextView>(R.id.text_btm_nav_check).setTextColor(resources.getColor(R.color.btm_tint))
    }


}
