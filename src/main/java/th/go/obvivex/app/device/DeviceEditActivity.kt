/*
 * Lets the user fill in and submit a reference-device record. The form is pre-filled from intent
 * extras. A brand list, then a version list for the chosen brand, is loaded from the categoryList
 * service. Once both are chosen, or a brand came in the intent, the form switches to a detail
 * block. That block gathers a location (from intent extras or the device, with a map screen and
 * reverse geocoding for the address), a check date whose year is the calendar year plus 543,
 * phones and text fields. Submitting validates the form, may ask about ownership, then posts to
 * the addTool service. All of this runs only after a connectivity check passes.
 */
package th.go.obvivex.app.device

import android.annotation.SuppressLint
import android.app.Activity
import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.location.Address
import android.location.Geocoder
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import de.hdodenhof.circleimageview.CircleImageView

import im.delight.android.location.SimpleLocation

import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.FoodAdapter
import th.go.obvivex.app.library.module.CustomNavigation
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.result.MapsResultActivity
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.User

/**
 * Form state is kept in fields. Spinner callbacks, the date picker and the map result write these
 * fields, and sendData reads them, so the values posted are whatever the earlier steps last
 * stored.
 */
class DeviceEditActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    private lateinit var user: User
    private lateinit var pd: ProgressDialog

    private val functionName = ""

    private var gsobj = GsonObject()
    private var gson = Gson()
    private var json = ""
    private var maxRows = 10

    private var isLoadMore: Boolean = false
    private var lm: LinearLayoutManager? = null
    private var wa: FoodAdapter? = null
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisiblesItems: Int = 0
    private var start = 0

    private var alist: ArrayList<String>? = null
    private var header: View? = null

    /**
     * The day, month and year last picked in funDate. The month is 1-based and the year already
     * has 543 added.
     */
    private var tmp_day: Int = 0
    private var tmp_month: Int = 0
    private var tmp_year: Int = 0

    private val iService = ConnectionServices()

    /**
     * The brand spinner's source data. catelist and cateid are index-aligned with a placeholder at
     * index 0 whose id is empty, so choosing position 0 leaves brand_id_choose empty.
     */
    private var alistCate = ArrayList<String>()
    private var catelist = ArrayList<String>()
    private var cateid = ArrayList<String>()

    /**
     * The version spinner's source data. catelist2, cateid2 and display_image are index-aligned,
     * each with an empty placeholder at index 0.
     */
    private var alistCate2 = ArrayList<String>()
    private var catelist2 = ArrayList<String>()
    private var cateid2 = ArrayList<String>()
    private var display_image = ArrayList<String>()

    private var display_image_choose = ""

    /**
     * Both stay empty until a brand is chosen. The name can also come from the "brand" extra; the
     * id only comes from the spinner.
     */
    private var brand_id_choose = ""
    private var brand_name_choose = ""

    private var version_id_choose = ""
    private var version_name_choose = ""

    /**
     * Held as day-month-year text with the offset year. funDate splits it on "-" and expects
     * exactly that order.
     */
    private var check_date_choose = ""

    private var latitude = ""
    private var longitude = ""
    /**
     * Request code that matches the map screen's result in onActivityResult.
     */
    private val REQUEST_MAP = 100

    /**
     * The device id from the "id" extra. It stays empty when the form opens without one and is
     * sent as device_id.
     */
    private var id_2 = ""
    /**
     * "0" makes checkInput ask whether the user takes over ownership. The reply sets "0" (yes) or
     * "1" (no) before sending.
     */
    private var owner = "0"
    private var owner_name = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_refer_add)
        // init runs only when connected, so nothing below it runs offline until the retry button
        // succeeds.
        checkInternetAlert()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only results from the map screen started in checkHaveVersion are handled. The returned
        // coordinates replace the current ones and the address field is re-geocoded from them.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_MAP) {
            latitude = data!!.getStringExtra("latitude")
            longitude = data.getStringExtra("longitude")
            val address = geoAddress(latitude.toDouble(), longitude.toDouble())
            val et_address: EditText = findViewById(R.id.et_address)
            et_address.setText(address)
        }
    }

    private fun geoAddress(latitude: Double, longitude: Double): String {
        val geocoder: Geocoder
        val addresses: List<Address>
        geocoder = Geocoder(this, Locale.getDefault())

        addresses = try {
            geocoder.getFromLocation(latitude, longitude, 1)
        } catch (e: java.io.IOException) {
            null
        } ?: return ""// at most one result

        // Only the first address line is returned. If the geocoder gives no result or fails (as it
        // does offline), an empty string is returned.
        if (addresses.isEmpty()) return ""
        val address =
            addresses[0].getAddressLine(0)
        addresses[0].getLocality()
        addresses[0].getAdminArea()
        addresses[0].getCountryName()
        addresses[0].getPostalCode()
        return address
    }

    private fun checkInternetAlert() {
        // Offline, only the status panel and retry button are set up. init is deferred until
        // checkInternet sees a connection.
        if (iService != null && !iService.isInternetConnected(this)) {
            val msg = resources.getString(R.string.no_internet)
            show_status(true, msg)
            findViewById<Button>(R.id.retry).setOnClickListener { checkInternet() }
        } else {
            init()
        }
    }

    private fun checkInternet() {
        // Retry path: it either shows the offline panel again or runs init.
        if (iService != null && !iService.isInternetConnected(this)) {
            checkInternetAlert()
        } else {
            init()
        }
    }

    /**
     * Shows the status panel with the given text, or hides it. With is_show false the text is left
     * unchanged.
     */
    private fun show_status(is_show: Boolean, str: String = "") {
        if (is_show) {
            val show_status: LinearLayout = findViewById(R.id.show_status)
            show_status.visibility = View.VISIBLE
            val text_status: TextView = findViewById(R.id.text_status)
            text_status.text = str
        } else {
            val show_status: LinearLayout = findViewById(R.id.show_status)
            show_status.visibility = View.GONE
        }
    }

    /**
     * Builds the form from intent extras, starts the brand list load and wires the buttons. It can
     * run more than once through retry, which reassigns the same listeners.
     */
    private fun init() {

        show_status(false)
        // retry
        val button: Button = findViewById(R.id.retry)
        button.setOnClickListener {
            checkInternet()
        }

        user = User(this)

        // device
        if (intent.hasExtra("id")) {
            // An "id" extra marks an existing device, so the title switches to the edit text and
            // the id is kept for sending.
            val title_device_refer: TextView = findViewById(R.id.title_device_refer)
            title_device_refer.text = resources.getString(R.string.ps_text_45)
            id_2 = intent.getStringExtra("id")
        }

        // device
        if (intent.hasExtra("description")) {
            val et_description: EditText = findViewById(R.id.et_description)
            et_description.setText(intent.getStringExtra("description"))
        }

        if (intent.hasExtra("place")) {
            val et_place: EditText = findViewById(R.id.et_place)
            et_place.setText(intent.getStringExtra("place"))
        }

        // device
        if (intent.hasExtra("phone")) {
            val et_phone: EditText = findViewById(R.id.et_phone)
            et_phone.setText(intent.getStringExtra("phone"))
        }

        if (intent.hasExtra("phone2")) {
            val et_phone_2: EditText = findViewById(R.id.et_phone_2)
            et_phone_2.setText(intent.getStringExtra("phone2"))
        }

        if (intent.hasExtra("phone3")) {
            val et_phone_3: EditText = findViewById(R.id.et_phone_3)
            et_phone_3.setText(intent.getStringExtra("phone3"))
        }

        if (intent.hasExtra("latitude")) {
            latitude = intent.getStringExtra("latitude")
        }

        if (intent.hasExtra("longitude")) {
            longitude = intent.getStringExtra("longitude")
        }

        if (intent.hasExtra("avatar")) {
            display_image_choose = intent.getStringExtra("avatar")
        }

        if (intent.hasExtra("check_date")) {
            check_date_choose = intent.getStringExtra("check_date")
            // The extra is parsed as day, month and year, in that order. Only the displayed text
            // is zero-padded; check_date_choose keeps the extra's raw text. For example, a day of
            // 3 shows as 03.
            val paths = check_date_choose.split("-")
            val date = paths[0].toInt()
            val month = paths[1].toInt()
            val year = paths[2].toInt()
            val days = String.format("%02d", date)
            val months = String.format("%02d", month)
            val et_check_date: TextView = findViewById(R.id.et_check_date)
            et_check_date.text = "$days-$months-$year"

            val next_check_date: TextView = findViewById(R.id.tv_check_date_next)
            // The next check is shown as the same day and month with the year plus one.
            next_check_date.text = "ตรวจสอบครั้งถัดไป $days-$months-${year.plus(1)}"
        } else {
            // Without an extra, today's date is used with 543 added to the year. The month from
            // Calendar is 0-based, hence the +1. For example, a month index of 4 gives "05".
            val mCal = Calendar.getInstance()
            val day = mCal.get(Calendar.DAY_OF_MONTH)
            val month = mCal.get(Calendar.MONTH) + 1
            val year = mCal.get(Calendar.YEAR) + 543
            val days = String.format("%02d", day)
            val months = String.format("%02d", month)

            check_date_choose = "$days-$months-$year"
            val et_check_date: TextView = findViewById(R.id.et_check_date)
            et_check_date.text = check_date_choose

            val next_check_date: TextView = findViewById(R.id.tv_check_date_next)
            next_check_date.text = "ตรวจสอบครั้งถัดไป $days-$months-${year.plus(1)}"

        }
        Log.e("dev check_date_choose", check_date_choose)

        if (intent.hasExtra("owner")) {
            owner = intent.getStringExtra("owner")
        }

        if (intent.hasExtra("owner_name")) {
            owner_name = intent.getStringExtra("owner_name")
        }

        if (intent.hasExtra("version")) {
            version_name_choose = intent.getStringExtra("version")
        }
        // A preset brand skips the brand and version pickers and opens the detail block at once.
        // That block's title uses the "version" extra, which is read just above.
        if (intent.hasExtra("brand")) {
            brand_name_choose = intent.getStringExtra("brand")
            checkHaveVersion()
        }

        // The brand list is loaded even when a brand came in the intent, so the pickers are filled
        // if the user goes back to them.
        callSpinnerBrand()

        val textAddBrand: TextView = findViewById(R.id.addBrand)
        textAddBrand.setOnClickListener {
            // The brand-adding screen replaces this one, since this activity finishes.
            val intent = Intent(this@DeviceEditActivity, BrandAddActivity::class.java)
            startActivity(intent)
            finish()
        }

        val smt_bv_add: Button = findViewById(R.id.smt_bv_add)
        smt_bv_add.setOnClickListener {
            var focusView: View? = null
            var cancel = false

            // A missing version is checked before a missing brand, so with both missing the focus
            // ends on the brand spinner. The error is drawn on the spinner's selected row text, if
            // that row is a TextView.
            if (TextUtils.isEmpty(version_id_choose)) {
                val spinner_version: Spinner = findViewById(R.id.spinner_version)

                val errorText = spinner_version
                    .selectedView as? TextView
                errorText?.error = "" // any name of the error will do
                errorText?.setTextColor(Color.RED) //text color in which you want your error message to be displayed
                errorText?.text = " ------ เลือกรุ่น ------ " // actual error message
                focusView = spinner_version

                cancel = true
            }
            if (TextUtils.isEmpty(brand_id_choose)) {
                val spinner_brand: Spinner = findViewById(R.id.spinner_brand)

                val errorText = spinner_brand
                    .selectedView as? TextView
                errorText?.error = "" // any name of the error will do
                errorText?.setTextColor(Color.RED) //text color in which you want your error message to be displayed
                errorText?.text = " ------ เลือกยี่ห้อ ------ " // actual error message
                focusView = spinner_brand

                cancel = true
            }
            if (cancel) {
                // There was an error; focus the form field with an error.
                focusView?.requestFocus()
            } else {
                // Both ids are set, so the detail block can open.
                checkHaveVersion()
            }
        }

        // For users whose class equals this fixed value, the phone fields and the check date are
        // read-only. Whatever was pre-filled is still sent.
        if (user.userClass == "7463D1649EAE58382660D3") {
            val et_phone: EditText = findViewById(R.id.et_phone)
            et_phone.isEnabled = false
            val et_phone_2: EditText = findViewById(R.id.et_phone_2)
            et_phone_2.isEnabled = false
            val et_phone_3: EditText = findViewById(R.id.et_phone_3)
            et_phone_3.isEnabled = false
            val et_check_date: TextView = findViewById(R.id.et_check_date)
            et_check_date.isEnabled = false
        }
    }

    /**
     * Swaps the brand and version block for the detail block and fills it. Location and address
     * come from intent extras first. Failing that, latitude and longitude come from SimpleLocation
     * and the address from geoAddress. It also sets the map, submit and date listeners.
     */
    private fun checkHaveVersion() {
        val bv: LinearLayout = findViewById(R.id.block_bv)
        bv.visibility = View.GONE

        val device_refer: LinearLayout = findViewById(R.id.block_device_refer)
        device_refer.visibility = View.VISIBLE

        val tv_head_name: TextView = findViewById(R.id.tv_head_name)
        tv_head_name.text = "เครื่องอ้างอิง $brand_name_choose รุ่น $version_name_choose"

        Log.e("dev d_img", display_image_choose)
        // The avatar is loaded only when an image URL is known, either from the "avatar" extra or
        // from the chosen version.
        if (display_image_choose != "") {
            Glide.with(this).load(display_image_choose).centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL).into(findViewById<CircleImageView>(R.id.avatar))
        }

        // location
        val location = SimpleLocation(this)

        // if we can't access the location yet
        if (!location.hasLocationEnabled()) {
            // ask the user to enable location access
            SimpleLocation.openSettings(this)
        }
        if (intent.hasExtra("latitude")) {
            latitude = intent.getStringExtra("latitude")
        } else {
            latitude = location.latitude.toString()
        }
        if (intent.hasExtra("longitude")) {
            longitude = intent.getStringExtra("longitude")
        } else {
            longitude = location.longitude.toString()
        }

        if (intent.hasExtra("address")) {
            val et_address: EditText = findViewById(R.id.et_address)
            et_address.setText(intent.getStringExtra("address"))
        } else {
            val address = geoAddress(latitude.toDouble(), longitude.toDouble())
            val et_address: EditText = findViewById(R.id.et_address)
            et_address.setText(address)
        }

        val openMap: ImageView = findViewById(R.id.openMap)
        openMap.setOnClickListener {
            val intent = Intent(this, MapsResultActivity::class.java)
            intent.putExtra("latitude", latitude)
            intent.putExtra("longitude", longitude)
            // The current coordinates are passed in, so the map opens at them. The picked point
            // comes back in onActivityResult.
            startActivityForResult(intent, REQUEST_MAP)
        }

        val smt_device_refer: Button = findViewById(R.id.smt_device_refer)

        smt_device_refer.setOnClickListener {
            checkInput()
        }

        val et_check_date: TextView = findViewById(R.id.et_check_date)
        et_check_date.setOnClickListener {
            funDate()
        }

    }

    @SuppressLint("SetTextI18n")
    fun funDate() {
        val mCal = Calendar.getInstance()
        var day = mCal.get(Calendar.DAY_OF_MONTH)
        var month = mCal.get(Calendar.MONTH)
        var year = mCal.get(Calendar.YEAR)

        if (check_date_choose != "") {
            val paths = check_date_choose.split("-")

            day = paths[0].toInt()
            month = paths[1].toInt() - 1
            year = paths[2].toInt() - 543
        }

        val datePickerDialog = DatePickerDialog(
            this,
            android.R.style.Theme_Holo_Dialog,
            { _, year, monthOfYear, dayOfMonth ->
                tmp_day = dayOfMonth
                // This reverses the seeding: the 0-based month gets +1 and the year gets +543
                // before storing and display.
                tmp_month = monthOfYear + 1
                tmp_year = year + 543

                val days = String.format("%02d", tmp_day)
                val months = String.format("%02d", tmp_month)

                check_date_choose = "$days-$months-$tmp_year"
                val et_check_date: TextView = findViewById(R.id.et_check_date)
                et_check_date.text = "$days-$months-$tmp_year"

                // The next-check label reuses the picked day and month with the year plus one.
                // tmp_year keeps that incremented value afterwards.
                tmp_year += 1
                val next_check_date: TextView = findViewById(R.id.tv_check_date_next)
                next_check_date.text = "ตรวจสอบครั้งถัดไป $days-$months-$tmp_year"

                Log.e("dev sss ", check_date_choose)
            }, year, month, day
        )
        datePickerDialog.show()
    }

    /**
     * Validates the description, place and address; the phones are not required. The checks run
     * address, place, then description, and each failure overwrites focusView. So the last failing
     * field in that order gets focus; with all three empty, that is the description.
     */
    private fun checkInput() {

        // Earlier error marks are cleared first, so only fields that still fail show an error.
        findViewById<EditText>(R.id.et_description).error = null
        findViewById<EditText>(R.id.et_place).error = null
        findViewById<EditText>(R.id.et_address).error = null
        findViewById<EditText>(R.id.et_phone).error = null

        val description = findViewById<EditText>(R.id.et_description).text.toString()
        val place = findViewById<EditText>(R.id.et_place).text.toString()
        val address = findViewById<EditText>(R.id.et_address).text.toString()

        var focusView: View? = null
        var cancel = false

        if (TextUtils.isEmpty(address)) {
            findViewById<EditText>(R.id.et_address).error = getString(R.string.error_field_required)
            focusView = findViewById(R.id.et_address)
            cancel = true
        }

        if (TextUtils.isEmpty(place)) {
            findViewById<EditText>(R.id.et_place).error = getString(R.string.error_field_required)
            focusView = findViewById(R.id.et_place)
            cancel = true
        }

        if (TextUtils.isEmpty(description)) {
            findViewById<EditText>(R.id.et_description).error =
                getString(R.string.error_field_required)
            focusView = findViewById(R.id.et_description)
            cancel = true
        }

        if (cancel) {
            // There was an error; focus the form field with an error.
            focusView?.requestFocus()
        } else {
            // The progress dialog opens before the owner prompt and stays up until the request
            // returns, or until the owner prompt is dismissed.
            pd = ProgressDialog.show(
                this,
                "", "กำลังส่งข้อมูล, กรุณารอสักครู่...", true
            )

            // Only owner "0" triggers the question. The message names the current owner from the
            // "owner_name" extra.
            if (owner == "0") {
                val builder = AlertDialog.Builder(this@DeviceEditActivity)
                builder.setMessage("เดิมคุณ $owner_name เป็นผู้ดูแลเครื่องนี้อยู่ คุณต้องการเป็นผู้ดูแลเครื่องนี้หรือไม่ ?")

                builder.setPositiveButton(
                    "ต้องการ"
                ) { dialog, _ ->
                    owner = "0"
                    sendData()
                    dialog.dismiss()
                }
                builder.setNegativeButton(
                    "ไม่ต้องการ"
                ) { _, _ ->
                    owner = "1"
                    sendData()
                }
                builder.setOnCancelListener { pd.dismiss() }

                builder.show()
            } else {
                sendData()
            }
        }
    }

    /**
     * Copies the form and the chosen values into the shared gsobj, serializes it and posts it off
     * the main thread. Brand and version are sent by name, not id. The progress dialog from
     * checkInput is dismissed on the UI thread before the reply is read.
     */
    private fun sendData() {
        gsobj.brand = brand_name_choose
        gsobj.version = version_name_choose
        gsobj.suggestion = findViewById<EditText>(R.id.et_description).text.toString()
        gsobj.place = findViewById<EditText>(R.id.et_place).text.toString()
        gsobj.address = findViewById<EditText>(R.id.et_address).text.toString()
        gsobj.phone = findViewById<EditText>(R.id.et_phone).text.toString()
        gsobj.phone2 = findViewById<EditText>(R.id.et_phone_2).text.toString()
        gsobj.phone3 = findViewById<EditText>(R.id.et_phone_3).text.toString()
        gsobj.device_id = id_2
        gsobj.uid = user.userId
        gsobj.user_class = user.userClass
        gsobj.latitude = latitude
        gsobj.longitude = longitude
        gsobj.check_date = check_date_choose
        gsobj.owner = owner

        // The JSON is built once here, so edits made while the request runs are not included.
        json = gson.toJson(gsobj)

        val _svc = HttpService("addTool", json)

        doAsync {
            val result = _svc.execute()

            uiThread {

                pd.dismiss()
                // Only a reply that took the save opens the list. An empty (failed) or "failed"
                // reply is told, and the form stays as typed.
                val reply = if (result.isEmpty()) null else JsonParser().parse(result) as JsonObject
                if (reply != null && reply.get("status")?.asString != "failed") {
                    gotoListDeviceRefer()
                } else {
                    Toast.makeText(this@DeviceEditActivity, reply?.get("msg")?.asString ?: getString(R.string.send_failed), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * The list screen replaces this form.
     */
    fun gotoListDeviceRefer() {
        val intent = Intent(this, DeviceReferActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * Requests brands with cmd "brand". An empty reply leaves the spinner unset and hidden state
     * unchanged.
     */
    private fun callSpinnerBrand() {
        isLoadMore = true

        val gsObj = GsonObject()
        gsObj.cmd = "brand"
        val json = gson.toJson(gsObj)

        val _svc = HttpService("categoryList", json)

        doAsync {
            val result = _svc.execute()

            uiThread {
                if (result.length > 0) {
                    updateSpinner(result)
                }
            }
        }
    }

    /**
     * Rebuilds both brand lists from scratch, so repeated loads do not pile up entries. Each reply
     * element needs "subject" and "id". When the reply holds no brands, no adapter is set.
     */
    fun updateSpinner(result: String) {
        catelist = ArrayList()
        cateid = ArrayList()

        catelist.add(" ------ เลือกยี่ห้อ ------ ")
        cateid.add("")

        alistCate = JSArrayObject(result).getJSObject()!!

        if (alistCate.size > 0) {

            val sp: Spinner = findViewById(R.id.spinner_brand)
            sp.visibility = View.VISIBLE

            var i = 0
            val j = alistCate.size
            while (i < j) {

                val json = alistCate[i]
                val jo = JsonParser().parse(json) as JsonObject

                catelist.add(jo.get("subject").asString)
                cateid.add(jo.get("id").asString)
                i++
            }

            val adap1 = ArrayAdapter(
                this@DeviceEditActivity,
                android.R.layout.simple_dropdown_item_1line,
                catelist
            )
            val spin: Spinner = findViewById(R.id.spinner_brand)
            spin.adapter = adap1
            spin.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>) {}

                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Every selection fetches that brand's versions, including the placeholder at
                    // position 0, which sends an empty parent id.
                    brand_id_choose = cateid[position]
                    brand_name_choose = catelist[position]
                    callSpinnerVersion()
                }
            }
        }
    }

    /**
     * Loads versions for brand_id_choose. The reply is handed on even when empty.
     */
    private fun callSpinnerVersion() {
        isLoadMore = true

        val gsObj = GsonObject()
        gsObj.cmd = "version"
        gsObj.parent_id = brand_id_choose
        val json = gson.toJson(gsObj)

        val _svc = HttpService("categoryList", json)

        doAsync {
            val result = _svc.execute()

            uiThread {
                updateSpinnerVersion(result)
            }
        }
    }

    /**
     * The three lists are rebuilt in step, so one position indexes name, id and image together.
     * Unlike brands, the adapter is set even with no versions, leaving only the placeholder. Each
     * element needs "subject", "id" and "display_image".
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

            val sp: Spinner = findViewById(R.id.spinner_version)
            sp.visibility = View.VISIBLE

            var i = 0
            val j = alistCate2.size
            while (i < j) {

                val json = alistCate2[i]
                val jo = JsonParser().parse(json) as JsonObject

                catelist2.add(jo.get("subject").asString)
                cateid2.add(jo.get("id").asString)
                display_image.add(jo.get("display_image").asString)
                i++
            }
        }

        val adap1 = ArrayAdapter(
            this@DeviceEditActivity,
            android.R.layout.simple_dropdown_item_1line,
            catelist2
        )
        val spin: Spinner = findViewById(R.id.spinner_version)
        spin.adapter = adap1
        spin.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) {}

            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Position 0 resets the version id to empty, which the brand/version submit then
                // rejects.
                version_id_choose = cateid2[position]
                version_name_choose = catelist2[position]
                display_image_choose = display_image[position]
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * Delegates to CustomNavigation, then closes this screen unless the runtime class's simple
     * name is "MainActivity".
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        CustomNavigation(this, item.itemId)
        if (javaClass.simpleName != "MainActivity") {
            finish()
        }
        return true
    }

    /**
     * Converts dp to whole pixels using the display density, rounded to nearest. For example, 10
     * dp at density 2.0 gives 20.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        return Math.round(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(),
                r.displayMetrics
            )
        )
    }

    /**
     * custom event navigation bottom
     */
    fun customClickBottom(v: View) {
        // Delegates the tapped view's id to CustomNavigationBottom.
        CustomNavigationBottom(this, v.id)
    }
}
