/*
 * Shows a form for adding or editing a reference device: it fills the form from intent extras,
 * loads brand and version lists and a province, amphur and tambon chain from the server, works out
 * a location, and posts the result to "addTool". Control runs from onCreate through the
 * location-permission check and the connection check into init. Init then either waits for
 * smt_bv_add or, when a brand is passed in, goes straight to checkHaveVersion, which shows the
 * device section and starts the address lookups. Every server call is an HttpService run inside
 * doAsync, and its reply is applied in uiThread; an empty reply is dropped. The *_choose fields
 * hold the current picks and are what sendData posts; the intent extras seed them, so each list
 * reselects its entry when it arrives.
 */
package th.go.obvivex.app.device

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Address
import android.location.Geocoder
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import im.delight.android.location.SimpleLocation

import java.util.Calendar
import java.util.Locale

import kotlinx.android.synthetic.main.activity_device_refer_add.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.obvivex.app.FullScreenImage
import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.Object.ImageListObject
import th.go.obvivex.app.library.adapter.FoodAdapter
import th.go.obvivex.app.library.module.CustomNavigation
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.result.MapsResultActivity
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.User

/**
 * Receives drawer picks through onNavigationItemSelected; the bottom bar goes through
 * customClickBottom.
 */
class DeviceReferAddActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener{
    private val functionName = ""
    private var gsobj = GsonObject()
    private var gson = Gson()
    private var json = ""
    private var start = 0
    private var maxRows = 10
    private var wa: FoodAdapter? = null
    private var alist: ArrayList<String>? = null
    private var lm: LinearLayoutManager? = null
    /**
     * Assigned only in sendData, and dismissed by gotoListDeviceRefer or by a failed reply, so
     * neither may run before a send has started.
     */
    private lateinit var pd: ProgressDialog
    /**
     * Set in init; validation, the role checks and sendData all read it, so nothing that uses it
     * may run before init.
     */
    private lateinit var user: User
    private var isLoadMore = false
    private val iService = ConnectionServices()
    private var header: View? = null
    private var tmp_day = 0
    private var tmp_month = 0
    private var tmp_year = 0
    /**
     * Each location level keeps three lists: the raw JSON rows from the server, the display names
     * and the ids. Names and ids share one order, with a placeholder name and an empty id at index
     * 0, so a spinner position indexes both.
     */
    private var alistCateProvince = ArrayList<String>()
    private var catelistProvince = ArrayList<String>()
    private var cateidProvince = ArrayList<String>()
    /**
     * A province id, not a name. An empty value means nothing is chosen. It is filled from the
     * intent, from the getAddressID reply or from the spinner.
     */
    private var province_choose = ""
    private var alistCateAmphur = ArrayList<String>()
    private var catelistAmphur = ArrayList<String>()
    private var cateidAmphur = ArrayList<String>()
    private var amphur_choose = ""
    private var alistCateTambon = ArrayList<String>()
    private var catelistTambon = ArrayList<String>()
    private var cateidTambon = ArrayList<String>()
    private var tambon_choose = ""
    private var alistCate = ArrayList<String>()
    private var catelist = ArrayList<String>()
    private var cateid = ArrayList<String>()
    private var alistCate2 = ArrayList<String>()
    private var catelist2 = ArrayList<String>()
    private var cateid2 = ArrayList<String>()
    /**
     * Parallel to catelist2 and cateid2, with "" at index 0, so a version position also picks its
     * image.
     */
    private var display_image = ArrayList<String>()
    private var alistCate3 = ArrayList<String>()
    private var catelist3 = ArrayList<String>()
    private var cateid3 = ArrayList<String>()
    /**
     * Holds "1" or "0", the values in cateid3; it starts as "1" so the status spinner opens on its
     * first entry.
     */
    private var status_choose = "1"
    /**
     * An image source that Glide loads into avatar and that openFullImgDevice hands to
     * FullScreenImage; it is empty when there is no image.
     */
    private var display_image_choose = ""
    /**
     * Brand and version are each kept as an id and a name. The ids decide whether validation
     * passes, while sendData posts the names.
     */
    private var brand_id_choose = ""
    private var brand_name_choose = ""
    private var version_id_choose = ""
    private var version_name_choose = ""
    /**
     * The date is held as "dd-MM-yyyy" text with 543 added to the calendar year; funDate parses it
     * back into the picker.
     */
    private var check_date_choose = ""
    /**
     * Coordinates are kept as text and parsed to Double for geocoding, so they must hold numbers
     * by the time checkHaveVersion or onActivityResult runs.
     */
    private var latitude = ""
    private var longitude = ""
    /**
     * This shares the value 100 with the permission request in onCreate. The two cannot mix,
     * because permission replies and activity results arrive through different callbacks.
     */
    private val REQUEST_MAP = 100
    /**
     * The id of the device being edited, taken from the "id" extra; it stays empty when adding and
     * is posted as device_id.
     */
    private var id_2 = ""
    /**
     * Holds "0" or "1". checkInput asks for confirmation only while it is "0": the positive answer
     * keeps "0" and the negative answer sets "1".
     */
    private var owner = "0"
    private var owner_name = ""
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisiblesItems: Int = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_refer_add)

        // Setup goes on here only if fine location is already granted; otherwise it waits for
        // onRequestPermissionsResult with code 100.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 100)
        } else {
            checkInternetAlert()
        }
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Setup waits for the location permission asked for in onCreate.
        if (requestCode == 100 && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) checkInternetAlert()
    }
    /**
     * A non-OK result, such as backing out of the map, leaves the coordinates and address as they
     * were.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_MAP) {
                // MapsResultActivity returns the picked point as text extras. The server lookup
                // refreshes the location ids, and the geocoder replaces the address text.
                latitude = data!!.getStringExtra("latitude")
                longitude = data.getStringExtra("longitude")
                getAddressID(latitude, longitude)
                val getAddr = geoAddress( java.lang.Double.parseDouble(latitude),  java.lang.Double.parseDouble(longitude))
                et_address.setText(getAddr)
            }
        }
    }
    /**
     * Returns the first address line of the first Geocoder match for the point. It returns "" when
     * the lookup throws IOException or finds no match. Only that line reaches the caller.
     */
    private fun geoAddress(lat: Double, lng: Double): String {

        val geocoder: Geocoder
        val addresses: List<Address>
        geocoder = Geocoder(this, Locale.getDefault())

        addresses = try {
            geocoder.getFromLocation(lat, lng, 1)
        } catch (e: java.io.IOException) {
            return ""
        }

        Log.e("pim addresses",addresses.toString())

        var address : String = ""
        var city      : String? = ""
        var state     : String? = ""
        var country   : String? = ""
        var postalCode: String? = ""

        if (addresses.isNotEmpty()) {
            address = addresses[0].getAddressLine(0)
            city = addresses[0].locality
            state = addresses[0].adminArea
            country = addresses[0].countryName
            postalCode = addresses[0].postalCode
        }
        return address
    }
    /**
     * When offline, shows the status panel and points retry at checkInternet; init runs only once
     * a connection is found.
     */
    private fun checkInternetAlert(){
        if (!iService.isInternetConnected(this)) {
            val noInternet = resources.getString(R.string.no_internet)
            show_status(true, noInternet)
            retry.setOnClickListener { checkInternet() }
        } else {
            init()
        }
    }
    /**
     * Handles retry: it checks the connection again and either shows the offline panel again or
     * continues into init.
     */
    private fun checkInternet(){
            if (!iService.isInternetConnected(this)) {
                checkInternetAlert()
            } else {
                init()
            }
    }
    private fun show_status(is_show: Boolean, message: String = "") {
        if(is_show){
            show_status.visibility = View.VISIBLE
            text_status.text = message
        }else{
            show_status.visibility = View.GONE
        }
    }
    /**
     * Clears the status panel and then copies every known intent extra into the fields and
     * widgets. An "id" extra marks an edit and switches the title text.
     */
    private fun init() {
        show_status(false)
        retry.setOnClickListener {
            checkInternet()
        }
        avatar.setOnClickListener {
            openFullImgDevice()
        }
        user = User(this)
        owner_name = user.userFullname
        if(intent.hasExtra("id")){
            title_device_refer.text = resources.getString(R.string.ps_text_45)
            id_2 = intent.getStringExtra("id")
        }
        if (intent.hasExtra("serial_number")){
            et_serial_number.setText(intent.getStringExtra("serial_number"))
        }
        if (intent.hasExtra("description")) {
            et_description.setText(intent.getStringExtra("description"))
        }
        if (intent.hasExtra("place")) {
            et_place.setText(intent.getStringExtra("place"))
        }
        if (intent.hasExtra("phone")) {
            et_phone.setText(intent.getStringExtra("phone"))
        }
        if (intent.hasExtra("phone2")) {
            et_phone_2.setText(intent.getStringExtra("phone2"))
        }
        if (intent.hasExtra("phone3")) {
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
        // Expects three dash-separated integers, day-month-year; a part that is not a number
        // throws NumberFormatException. Example: "5-3-2567" shows as "05-03-2567", with the next
        // check on "05-03-2568".
        if (intent.hasExtra("check_date")) {
            check_date_choose = intent.getStringExtra("check_date")
            val arr = check_date_choose.split("-")
            var day = arr[0].toInt()
            var month = arr[1].toInt()
            var year = arr[2].toInt()
            val text_day = String.format("%02d", day)
            val text_month = String.format("%02d", month)
            et_check_date.text = "$text_day-$text_month-$year"
            val text_year = year + 1
            tv_check_date_next.text = "ตรวจสอบครั้งถัดไป $text_day-$text_month-$text_year"

        }else{
            // With no date passed in, today is used. Calendar months start at 0, hence the +1, and
            // 543 is added to the year, so 5 March 2024 becomes "05-03-2567".
            val c = Calendar.getInstance()
            var day = c.get(Calendar.DAY_OF_MONTH)
            var month = c.get(Calendar.MONTH)
            month += 1
            var year = c.get(Calendar.YEAR)
            year += 543

            val text_day = String.format("%02d", day)
            val text_month = String.format("%02d", month)
            check_date_choose = "$text_day-$text_month-$year"
            et_check_date.text = "$text_day-$text_month-$year"
            // The next-check label keeps the same day and month one year later.
            val text_year = year + 1
            tv_check_date_next.text = "ตรวจสอบครั้งถัดไป $text_day-$text_month-$text_year"
        }
        if (intent.hasExtra("owner")) {
            owner = intent.getStringExtra("owner")
        }
        if (intent.hasExtra("owner_name")) {
            owner_name = intent.getStringExtra("owner_name")
        }
        if (intent.hasExtra("available")) {
            status_choose = intent.getStringExtra("available")
        }
        // Version is read before brand so that the heading written by checkHaveVersion includes
        // it.
        if (intent.hasExtra("version")) {
            version_name_choose = intent.getStringExtra("version")
        }
        if (intent.hasExtra("brand")) {
            // A passed-in brand skips the brand and version step and opens the device section at
            // once.
            brand_name_choose = intent.getStringExtra("brand")
            checkHaveVersion()
        }
        // The location ids are read after checkHaveVersion has started its lookups. That order
        // holds because those replies run on a later UI-thread turn, once init has returned.
        if (intent.hasExtra("province_id")){
            province_choose = intent.getStringExtra("province_id")
        }
        if (intent.hasExtra("amphur_id")){
            amphur_choose = intent.getStringExtra("amphur_id")
        }
        if (intent.hasExtra("tambon_id")){
            tambon_choose = intent.getStringExtra("tambon_id")
        }
        tv_owner_name.text = owner_name
        // Opens BrandAddActivity and finishes this screen, so whatever has been typed in the form
        // is dropped.
        addBrand.setOnClickListener {
            val intent = Intent(this, BrandAddActivity::class.java)
            startActivity(intent)
            finish()
        }
        // Checks the version first and the brand second, so focus lands on the brand spinner when
        // both are missing. Each error is painted onto the spinner's selected view.
        smt_bv_add.setOnClickListener(View.OnClickListener {
            var cancel = false
            var focusView: View? = null
            if(TextUtils.isEmpty(version_id_choose)) {
                var errorText = spinner_version.selectedView as? TextView
                errorText?.error = ""
                errorText?.setTextColor(Color.RED)
                errorText?.text = " ------ เลือกรุ่น ------ "
                focusView = spinner_version
                cancel = true
            }
            if(TextUtils.isEmpty(brand_id_choose)) {
                var errorText = spinner_brand.selectedView as? TextView
                errorText?.error = ""
                errorText?.setTextColor(Color.RED)
                errorText?.text = " ------ เลือกยี่ห้อ ------ "
                focusView = spinner_brand
                cancel = true
            }

            if (cancel) {
                focusView?.requestFocus()
            } else {
                checkHaveVersion()
            }
        })

        // userClass is compared with fixed codes: one hides addBrand, and the other locks the
        // phone fields and the date controls.
        if(user.userClass == "C386E721D43CA73B2FBEAF") {
            addBrand.visibility = View.GONE
        }
        if(user.userClass == "7463D1649EAE58382660D3") {
            et_phone.isEnabled = false
            et_phone_2.isEnabled = false
            et_phone_3.isEnabled = false
            et_check_date.isEnabled = false
            open_pop_date.isEnabled = false
        }
        // The brand list loads in the background. The status spinner is built at once and selects
        // status_choose, and the phone listeners are attached last.
        callSpinnerBrand()
        setStatusSpinner()
        checkInputPhone()
    }
    /**
     * Sends the full field text to checkPhonePermission on each key-up, so each released key
     * triggers one server check. Key-up returns true and every other event returns false.
     */
    private fun checkInputPhone(){
        et_phone.setOnKeyListener(object: View.OnKeyListener {
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
            if (event.action === KeyEvent.ACTION_UP) {
                checkPhonePermission(et_phone.text.toString(),"et_phone")
                return true
            }
            return false
            }
        })
        et_phone_2.setOnKeyListener(object: View.OnKeyListener {
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
            if (event.action === KeyEvent.ACTION_UP) {
                checkPhonePermission(et_phone_2.text.toString(),"et_phone_2")
                return true
            }
            return false
            }
        })
        et_phone_3.setOnKeyListener(object: View.OnKeyListener {
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
            if (event.action === KeyEvent.ACTION_UP) {
                checkPhonePermission(et_phone_3.text.toString(),"et_phone_3")
                return true
            }
            return false
            }
        })
    }
    /**
     * Passes the field's name along with the reply so that a rejection clears only that field.
     */
    private fun checkPhonePermission(phone: String,input_name: String) {
        val obj = GsonObject()
        obj.phone = phone
        json = gson.toJson(obj)
        val updatePro = HttpService("checkPhonePermission", json)
        doAsync {
            val result = updatePro.execute()
            uiThread {
                // An empty reply (a failed request) checks nothing.
                if (result.isNotEmpty()) updateCheckPhone(result, input_name)
            }
        }
    }
    /**
     * Expects "status" and "msg" in the reply. Only "failed" does anything: it shows msg in a
     * dialog that ignores outside touches, and OK clears the field named by input_name.
     */
    internal fun updateCheckPhone(result: String,input_name: String)
    {
        val jo = JsonParser().parse(result) as JsonObject
        val status = jo.get("status").asString
        val msg = jo.get("msg").asString
        if (status == "failed") {
            val al = AlertDialog.Builder(this)
            al.setMessage(msg)
            al.setPositiveButton("ตกลง") { di, _ ->
                if(input_name == "et_phone") {
                    et_phone.setText("")
                }
                if(input_name == "et_phone_2") {
                    et_phone_2.setText("")
                }
                if(input_name == "et_phone_3") {
                    et_phone_3.setText("")
                }
            }

            val alert = al.create()
            alert.setCanceledOnTouchOutside(false)
            alert.show()
        }
    }
    /**
     * Swaps block_bv for block_device_refer, writes the brand and version heading and shows any
     * known image. It then works out coordinates: intent extras win over the device position, and
     * settings open when location is off. It also attaches the map, submit and date handlers, so
     * those controls work only after this has run.
     */
    private fun checkHaveVersion(){
        block_bv.visibility = View.GONE
        block_device_refer.visibility = View.VISIBLE
        tv_head_name.text = "เครื่องอ้างอิง $brand_name_choose รุ่น $version_name_choose"
        if(display_image_choose != ""){
            Glide.with(this).load(display_image_choose).centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL).into(avatar)
        }
        val simpleLocation = SimpleLocation(this)
        if (!simpleLocation.hasLocationEnabled()) {
            SimpleLocation.openSettings(this)
        }
        if(intent.hasExtra("latitude")) {
            latitude = intent.getStringExtra("latitude")
        }else {
            latitude = simpleLocation.latitude.toString()
        }
        if(intent.hasExtra("longitude")) {
            longitude = intent.getStringExtra("longitude")
        }else {
            longitude = simpleLocation.longitude.toString()
        }
        // An address passed in is used as it is, and the province list reloads with the passed-in
        // ids. Otherwise the ids come from the server by coordinates and the text from the local
        // geocoder.
        if(intent.hasExtra("address")) {
            et_address.setText(intent.getStringExtra("address"))
            callSpinnerProvince()
        }else {
            getAddressID(latitude, longitude)
            val getAddr = geoAddress(
                latitude.toDouble(),
                longitude.toDouble()
            )
            et_address.setText(getAddr)
        }
        // Opens the map at the current coordinates; the chosen point comes back through
        // onActivityResult with REQUEST_MAP.
        openMap.setOnClickListener(View.OnClickListener {
            val intent= Intent(this, MapsResultActivity::class.java)
            intent.putExtra("latitude",latitude)
            intent.putExtra("longitude",longitude)
            startActivityForResult(intent,REQUEST_MAP)
        })

        smt_device_refer.setOnClickListener(View.OnClickListener {
            checkInput()
        })

        open_pop_date.setOnClickListener(View.OnClickListener {
            funDate()
        })
    }
    /**
     * Asks the server for the province, amphur and tambon ids of a point; updateAddressID applies
     * the reply.
     */
    fun getAddressID(latitude: String, longitude: String) {
        isLoadMore = true

        val obj = GsonObject()
        obj.latitude = latitude
        obj.longitude = longitude

        val json = gson.toJson(obj)

        val getAddr = HttpService("getAddressID", json)
        doAsync {
            val result = getAddr.execute()
            uiThread {
                if (result.isNotEmpty()) updateAddressID(result)
            }
        }
    }
    /**
     * Expects province_id, amphur_id and tambon_id in the reply. All three are stored before the
     * province list reloads, so each level of the chain can reselect its id as it arrives. An
     * empty province skips the reload.
     */
    fun updateAddressID(result: String) {
        Log.e("pim update address",result)
        val jo = JsonParser().parse(result) as JsonObject
        province_choose = jo.get("province_id").asString
        amphur_choose = jo.get("amphur_id").asString
        tambon_choose = jo.get("tambon_id").asString

        if(province_choose != ""){
            callSpinnerProvince()
        }
    }
    /**
     * Opens the picker on today, or on the stored date turned back into calendar terms. Example:
     * "05-03-2567" opens at year 2024, month index 2, day 5.
     */
    private fun funDate() {
        var mYear: Int
        var mMonth: Int
        var mDay: Int
        val c = Calendar.getInstance()
        mYear = c.get(Calendar.YEAR)
        mMonth = c.get(Calendar.MONTH)
        mDay = c.get(Calendar.DAY_OF_MONTH)
        if(check_date_choose !=""){
            val arr = check_date_choose.split("-")
            mDay = arr[0].toInt()
            mMonth = arr[1].toInt()-1
            mYear = arr[2].toInt()-543
        }
        val datePickerDialog = DatePickerDialog(
            this,android.R.style.Theme_Holo_Dialog,
            DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                tmp_day = dayOfMonth
                // The picker gives a month index from 0 and a calendar year. The stored text adds
                // 1 to the month and 543 to the year, and the next-check label adds one more year.
                tmp_month = monthOfYear+1
                tmp_year = year
                tmp_year += 543
                val text_day = String.format("%02d", tmp_day)
                val text_month = String.format("%02d", tmp_month)
                check_date_choose = "$text_day-$text_month-$tmp_year"
                et_check_date.text = "$text_day-$text_month-$tmp_year"
                tmp_year += 1
                tv_check_date_next.text = "ตรวจสอบครั้งถัดไป $text_day-$text_month-$tmp_year"
            }, mYear, mMonth, mDay)
        datePickerDialog.show()
    }
    /**
     * Every check runs, so all errors show at once. Later checks overwrite focusView, so focus
     * goes to the first failure in the order brand, version, place, province, amphur, tambon.
     */
    private fun checkInput(){
        et_place.error = null
        var placeStr = et_place.text.toString()
        var cancel = false
        var focusView: View? = null
        if(TextUtils.isEmpty(tambon_choose)) {
            var errorText = spinner_tambon.selectedView as? TextView
            errorText?.error = ""
            errorText?.setTextColor(Color.RED)
            errorText?.text = " ------ เลือกตำบล ------ "
            focusView = spinner_tambon
            cancel = true
        }
        if(TextUtils.isEmpty(amphur_choose)) {
            var errorText = spinner_amphur.selectedView as? TextView
            errorText?.error = ""
            errorText?.setTextColor(Color.RED)
            errorText?.text = " ------ เลือกอำเภอ ------ "
            focusView = spinner_amphur
            cancel = true
        }
        if(TextUtils.isEmpty(province_choose)) {
            var errorText = spinner_province.selectedView as? TextView
            errorText?.error = ""
            errorText?.setTextColor(Color.RED)
            errorText?.text = " ------ เลือกจังหวัด ------ "
            focusView = spinner_province
            cancel = true
        }
        if(TextUtils.isEmpty(placeStr)) {
            et_place.error = getString(R.string.error_field_required)
            focusView = et_place
            cancel = true
        }
        if(TextUtils.isEmpty(version_id_choose)) {
            var errorText = spinner_version.selectedView as? TextView
            errorText?.error = ""
            errorText?.setTextColor(Color.RED)
            errorText?.text = " ------ เลือกรุ่น ------ "
            focusView = spinner_version
            cancel = true
        }
        if(TextUtils.isEmpty(brand_id_choose)) {
            var errorText = spinner_brand.selectedView as? TextView
            errorText?.error = ""
            errorText?.setTextColor(Color.RED)
            errorText?.text = " ------ เลือกยี่ห้อ ------ "
            focusView = spinner_brand
            cancel = true
        }

        if (cancel) {
            focusView?.requestFocus()
        }else{
            // With owner at "0", the user confirms taking over from owner_name. Both answers
            // submit, with different owner values, and closing the dialog without an answer sends
            // nothing.
            if(owner == "0"){
                val al = AlertDialog.Builder(this)
                al.setMessage("เดิมคุณ $owner_name เป็นผู้ดูแลเครื่องนี้อยู่ คุณต้องการเป็นผู้ดูแลเครื่องนี้หรือไม่ ?")
                al.setPositiveButton("ต้องการ"){ di, _ ->
                    owner = "0"
                    sendData()
                    di.dismiss()
                }
                al.setNegativeButton("ไม่ต้องการ"){ di, _ ->
                    owner = "1"
                    sendData()
                }
                al.show()
            }else{
                sendData()
            }
        }
    }
    /**
     * Fills the shared gsobj from the fields and the current picks and posts it to "addTool".
     * Brand and version go out by name, while the location goes out by id.
     */
    private fun sendData(){
        // The progress dialog stays up until the request returns.
        pd = ProgressDialog.show(this, "", "กำลังส่งข้อมูล, กรุณารอสักครู่...", true)
        gsobj.brand = brand_name_choose
        gsobj.serial_number = et_serial_number.text.toString()
        gsobj.version = version_name_choose
        gsobj.suggestion = et_description.text.toString()
        gsobj.place = et_place.text.toString()
        gsobj.address = et_address.text.toString()
        gsobj.phone = et_phone.text.toString()
        gsobj.phone2 = et_phone_2.text.toString()
        gsobj.phone3 = et_phone_3.text.toString()
        gsobj.device_id = id_2
        gsobj.province_id = province_choose
        gsobj.amphur_id = amphur_choose
        gsobj.tambon_id = tambon_choose
        gsobj.uid = user.userId
        gsobj.user_class = user.userClass
        gsobj.latitude = latitude
        gsobj.longitude = longitude
        gsobj.check_date = check_date_choose
        gsobj.owner = owner
        gsobj.available = status_choose

        json = gson.toJson(gsobj)

        val sendData = HttpService("addTool", json)
        doAsync {
            val result = sendData.execute()
            uiThread {
                // Only a reply that took the save opens the list. An empty (failed) or "failed"
                // reply is told, and the form stays as typed.
                val reply = if (result.isEmpty()) null else JsonParser().parse(result) as JsonObject
                if (reply != null && reply.get("status")?.asString != "failed") {
                    gotoListDeviceRefer()
                } else {
                    pd.dismiss()
                    Toast.makeText(this@DeviceReferAddActivity, reply?.get("msg")?.asString ?: getString(R.string.send_failed), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    /**
     * Dismisses the progress dialog from sendData, opens the device list and closes this form.
     */
    fun gotoListDeviceRefer() {
        pd.dismiss()
        val intent = Intent(this, DeviceReferActivity::class.java)
        startActivity(intent)
        finish()
    }
    /**
     * Requests the brand list ("categoryList" with cmd "brand"); updateSpinner builds the spinner
     * from the reply.
     */
    private fun callSpinnerBrand() {
        isLoadMore = true
        val obj = GsonObject()
        obj.cmd = "brand"
        val json = gson.toJson(obj)
        val httpService = HttpService("categoryList", json)
        doAsync {
            val result = httpService.execute()
            uiThread {
                if (result.isNotEmpty()) updateSpinner(result)
            }
        }
    }
    /**
     * Rebuilds the names and ids with a placeholder at index 0. Picking the placeholder sets
     * brand_id_choose to "", which fails validation. If the list is empty, the spinner keeps its
     * old adapter.
     */
    internal fun updateSpinner(result: String) {
        catelist = ArrayList<String>()
        cateid = ArrayList<String>()

        catelist.add(" ------ เลือกยี่ห้อ ------ ")
        cateid.add("")
        alistCate = JSArrayObject(result).getJSObject()!!
        if (alistCate.size > 0) {
            spinner_brand.visibility = View.VISIBLE
            for (i in 0 until alistCate.size) {
                val jsonObject = alistCate[i]
                val jo = JsonParser().parse(jsonObject) as JsonObject
                catelist.add(jo.get("subject").asString)
                cateid.add(jo.get("id").asString)
            }
            val adapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, catelist)
            spinner_brand.adapter = adapter
            spinner_brand.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                // Every brand pick reloads versions for that brand id, including a pick of the
                // placeholder.
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    brand_id_choose = cateid[position]
                    brand_name_choose = catelist[position]
                    callSpinnerVersion()
                }
                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }
            // Reselects a brand passed in by name, with its id, and loads its versions: the
            // spinner is hidden then, and a hidden spinner reports no selection.
            if(brand_name_choose != ""){
                // Matches by name. Example: with names [placeholder, "A", "B"] and brand "B",
                // index 2 gives cateid[2]. A name not in the list gives index -1, and the id falls
                // back to "".
                spinner_brand.setSelection(catelist.indexOf(brand_name_choose))
                brand_id_choose = cateid.getOrElse(catelist.indexOf(brand_name_choose)) { "" }
                callSpinnerVersion()
            }
        }
    }
    /**
     * Requests versions under the chosen brand id; updateSpinnerVersion applies the reply.
     */
    private fun callSpinnerVersion() {
        isLoadMore = true
        val obj = GsonObject()
        obj.cmd = "version"
        obj.parent_id = brand_id_choose
        val json = gson.toJson(obj)
        val httpService = HttpService("categoryList", json)
        doAsync {
            val result = httpService.execute()
            uiThread {
                if (result.isNotEmpty()) updateSpinnerVersion(result)
            }
        }
    }
    /**
     * Rebuilds names, ids and images in step, each starting with a placeholder. The adapter is set
     * even when no rows arrive, so a brand with no versions leaves only the placeholder.
     */
    internal fun updateSpinnerVersion(result: String) {
        catelist2 = ArrayList<String>()
        cateid2 = ArrayList<String>()
        display_image = ArrayList<String>()

        catelist2.add(" ------ เลือกรุ่น ------ ")
        cateid2.add("")
        display_image.add("")

        alistCate2 = JSArrayObject(result).getJSObject()!!
        if (alistCate2.size > 0) {
            spinner_version.visibility = View.VISIBLE
            for (i in 0 until alistCate2.size) {
                val jsonObject = alistCate2[i]
                val jo = JsonParser().parse(jsonObject) as JsonObject
                catelist2.add(jo.get("subject").asString)
                cateid2.add(jo.get("id").asString)
                display_image.add(jo.get("display_image").asString)
            }
        }
        val adapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, catelist2)
        spinner_version.adapter = adapter
        spinner_version.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                version_id_choose = cateid2[position]
                version_name_choose = catelist2[position]
                display_image_choose = display_image[position]
                // The placeholder and versions without an image leave the avatar as it was.
                if(display_image_choose != ""){
                    updateAvatar(display_image_choose)
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }
        // version_name_choose may come from the intent. Matching it by name restores the edited
        // device's version, and its id, once the brand's versions arrive.
        if(version_name_choose != ""){
            spinner_version.setSelection(catelist2.indexOf(version_name_choose))
            version_id_choose = cateid2.getOrElse(catelist2.indexOf(version_name_choose)) { "" }
        }
    }
    /**
     * Loads the image scaled with fitCenter; checkHaveVersion's first load uses centerCrop
     * instead.
     */
    private fun updateAvatar(display_image_choose: String) {
        Glide.with(this).load(display_image_choose).fitCenter()
            .diskCacheStrategy(DiskCacheStrategy.ALL).into(avatar)
    }
    /**
     * Builds the fixed two-entry status list with ids "1" and "0", and selects the entry that
     * matches status_choose, such as an "available" extra.
     */
    private fun setStatusSpinner() {
        catelist3 = ArrayList<String>()
        cateid3 = ArrayList<String>()
        catelist3.add("กำลังใช้งาน")
        cateid3.add("1")
        catelist3.add("ยกเลิกการใช้งาน")
        cateid3.add("0")
        val adapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, catelist3)
        status_spinner.adapter = adapter
        status_spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                status_choose = cateid3[position]

            }
            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }
        if(status_choose != ""){
            status_spinner.setSelection(cateid3.indexOf(status_choose))
        }
    }
    /**
     * Runs the default back handling and then finishes this screen.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }
    /**
     * Builds a CustomNavigation for the picked item id. It then finishes this screen, since this
     * class's simple name is not "MainActivity".
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val nav = CustomNavigation(this, item.itemId)
        if(this.javaClass.simpleName != "MainActivity"){
            finish()
        }
        return true
    }
    /**
     * Converts dp to pixels with the screen density and rounds the result: at density 2.0, 8 dp
     * gives 16 px.
     */
    private fun dpToPx(dp: Int): Int {
        return Math.round(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(), resources.displayMetrics
            )
        )
    }
    /**
     * Passes the clicked view's id to CustomNavigationBottom.
     */
    fun customClickBottom(v: View) {
        val nav = CustomNavigationBottom(this, v.id)
    }
    /**
     * Wraps the current image in a one-item JSON list with id 1 and opens FullScreenImage at
     * position 0.
     */
    fun openFullImgDevice(){

        val itemsKnow = java.util.ArrayList<ImageListObject>()

        val itemKnow = ImageListObject()
        itemKnow.id = 1
        itemKnow.img = display_image_choose
        itemsKnow.add(itemKnow)

        val images = Gson().toJson(itemsKnow)

        val intent = Intent(this, FullScreenImage::class.java)
        intent.putExtra("images",images)
        intent.putExtra("position",0)
        startActivity(intent)
    }
    /**
     * Posts an empty GsonObject to get the full province list.
     */
    private fun callSpinnerProvince() {
        isLoadMore = true
        val obj = GsonObject()

        val json = gson.toJson(obj)

        val httpService = HttpService("getProvinceSelect", json)
        doAsync {
            val result = httpService.execute()
            uiThread {
                if (result.isNotEmpty()) updateSpinnerProvince(result)
            }
        }
    }
    /**
     * Builds names and ids behind a placeholder. Each province pick stores its id and loads
     * amphurs for it, and the placeholder loads with "".
     */
    internal fun updateSpinnerProvince(result: String) {
        catelistProvince = ArrayList<String>()
        cateidProvince = ArrayList<String>()

        catelistProvince.add(" ------ เลือกจังหวัด ------ ")
        cateidProvince.add("")

        alistCateProvince = JSArrayObject(result).getJSObject()!!
        if (alistCateProvince.size > 0) {
            for (i in 0 until alistCateProvince.size) {
                val jsonObject = alistCateProvince[i]
                val jo = JsonParser().parse(jsonObject) as JsonObject
                catelistProvince.add(jo.get("subject").asString)
                cateidProvince.add(jo.get("id").asString)
            }
            val adapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, catelistProvince)
            spinner_province.adapter = adapter
            spinner_province.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    province_choose = cateidProvince[position]
                    callSpinnerAmphur()
                }
                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }
            // Preselects by id. When the spinner reports that selection, its listener loads the
            // amphurs, which in turn reselect amphur_choose.
            if(province_choose != ""){
                Log.e("pim province",province_choose)
                spinner_province.setSelection(cateidProvince.indexOf(province_choose))
            }
        }
    }
    /**
     * Requests the amphurs of province_choose; updateSpinnerAmphur applies the reply.
     */
    private fun callSpinnerAmphur() {
        isLoadMore = true
        val obj = GsonObject()
        obj.province_id = province_choose
        val json = gson.toJson(obj)

        val httpService = HttpService("getAmphurSelect", json)
        doAsync {
            val result = httpService.execute()
            uiThread {
                if (result.isNotEmpty()) updateSpinnerAmphur(result)
            }
        }
    }
    /**
     * Unlike the province list, the adapter is set even when no rows arrive, leaving only the
     * placeholder. Each pick stores its id and loads tambons.
     */
    internal fun updateSpinnerAmphur(result: String) {
        catelistAmphur = ArrayList<String>()
        cateidAmphur = ArrayList<String>()

        catelistAmphur.add(" ------ เลือกอำเภอ ------ ")
        cateidAmphur.add("")

        alistCateAmphur = JSArrayObject(result).getJSObject()!!
        if (alistCateAmphur.size > 0) {
            for (i in 0 until alistCateAmphur.size) {
                val jsonObject = alistCateAmphur[i]
                val jo = JsonParser().parse(jsonObject) as JsonObject
                catelistAmphur.add(jo.get("subject").asString)
                cateidAmphur.add(jo.get("id").asString)
            }
        }
        val adapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, catelistAmphur)
        spinner_amphur.adapter = adapter
        spinner_amphur.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                amphur_choose = cateidAmphur[position]
                callSpinnerTambon()
            }
            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }
        // Reselects a stored amphur id, so the chain carries on down to the tambon level.
        if(amphur_choose != ""){
            Log.e("pim amphur",amphur_choose)
            spinner_amphur.setSelection(cateidAmphur.indexOf(amphur_choose))
        }
    }
    /**
     * Sends both province and amphur ids to select tambons.
     */
    private fun callSpinnerTambon() {
        isLoadMore = true
        val obj = GsonObject()
        obj.province_id = province_choose
        obj.amphur_id = amphur_choose
        val json = gson.toJson(obj)

        val httpService = HttpService("getTambonSelect", json)
        doAsync {
            val result = httpService.execute()
            uiThread {
                if (result.isNotEmpty()) updateSpinnerTambon(result)
            }
        }
    }
    /**
     * The last level of the chain: a pick only stores tambon_choose, and a stored id is reselected
     * as at the other levels.
     */
    internal fun updateSpinnerTambon(result: String) {
        catelistTambon = ArrayList<String>()
        cateidTambon = ArrayList<String>()

        catelistTambon.add(" ------ เลือกตำบล ------ ")
        cateidTambon.add("")

        alistCateTambon = JSArrayObject(result).getJSObject()!!
        if (alistCateTambon.size > 0) {
            for (i in 0 until alistCateTambon.size) {
                val jsonObject = alistCateTambon[i]
                val jo = JsonParser().parse(jsonObject) as JsonObject
                catelistTambon.add(jo.get("subject").asString)
                cateidTambon.add(jo.get("id").asString)
            }
        }
        val adapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, catelistTambon)
        spinner_tambon.adapter = adapter
        spinner_tambon.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                tambon_choose = cateidTambon[position]
            }
            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }
        if(tambon_choose != ""){
            Log.e("pim tambon",tambon_choose)
            spinner_tambon.setSelection(cateidTambon.indexOf(tambon_choose))
        }
    }
}
