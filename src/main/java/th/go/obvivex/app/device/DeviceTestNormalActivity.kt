/*
 * Walks the user through a six-step device test in one layout. Each step is a block view that is
 * shown while the others are hidden, and the next and back buttons swap which block is visible.
 * onCreate tints the bottom menu and then checks connectivity; only once a connection is seen does
 * init read the device details from the launching Intent and wire every button. Step 3 serializes
 * the typed reference code into gsobj and sends it as "checkCode" on a background task, and
 * updateDeviceRefer turns a JSON reply with a "status" field into either the move to step 4 or a
 * toast. Step 5 collects four readings (et_sys_a, et_sys_b, et_dia_a, et_dia_b), sumData gives a
 * live verdict while they are typed, and addDeviceResult fills the result block and reuses gsobj
 * to send everything as "addDeviceResult".
 */
package th.go.obvivex.app.device

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.util.Calendar

import kotlinx.android.synthetic.main.activity_device_test_normal.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.obvivex.app.MainActivity
import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.DeviceTestAdapter
import th.go.obvivex.app.library.module.CustomNavigation
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.utils.User

class DeviceTestNormalActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    private val functionName = "";
    /**
     * gsobj is shared by both requests. The checkCode call sets only its code, and addDeviceResult
     * later overwrites code with the Intent's code and fills in the rest, so anything set earlier
     * is still present when the second JSON is built. json holds the last serialized request.
     */
    var gsobj = GsonObject()
    var gson = Gson()
    var json = ""

    private var pastVisiblesItems: Int = 0
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var maxRows = 10
    private var alist: ArrayList<String>? = null
    private var header: View? = null
    private var lm: LinearLayoutManager? = null
    private var isLoadMore = false
    private var wa: DeviceTestAdapter? = null
    private val iService: ConnectionServices = ConnectionServices()
    private var start: Int = 0
    private var alistCate = ArrayList<String>()
    private var catelist = ArrayList<String>()
    private var cateid = ArrayList<String>()

    private var alistCate2 = ArrayList<String>()
    private var catelist2 = ArrayList<String>()
    private var cateid2 = ArrayList<String>()

    private var display_image = ArrayList<String>()

    private var display_image_choose = ""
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
    private var tmp_year = 0
    private var tmp_month = 0
    private var tmp_day = 0
    private var leak_first = 0
    private var leak_second = 0
    var code_refer_num = ""
    var test_fail_id = ""
    private var device_id = ""
    private var code = ""
    private var brand = ""
    private var version = ""
    private var version_description = ""
    /**
     * user is lateinit and assigned only in init, so addDeviceResult reading user.userId relies on
     * init having run first; this holds because the save button is wired inside init.
     */
    private lateinit var user: User
    /**
     * Starts as "male", so a request can be built even if neither gender button was tapped; the
     * male and female buttons switch it and swap which one has the selected background.
     */
    private var gender = "male"


    /**
     * setTintMenuBottom runs before the connection check, so the bottom menu is highlighted even
     * while the offline panel is shown.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_test_normal)
        setTintMenuBottom()
        checkInternetAlert()
    }

    /**
     * When offline, this shows the status panel with the no_internet text and makes retry call
     * checkInternet. checkInternet re-checks and either comes back here or runs init, so init runs
     * only when isInternetConnected reports true.
     */
    private fun checkInternetAlert() {
        if (iService != null) {
            if (!iService.isInternetConnected(this)) {
                val no_internet = resources.getString(R.string.no_internet);
                show_status(true, no_internet)
                retry.setOnClickListener { checkInternet() }
            } else {
                init()
            }
        }
    }

    private fun checkInternet() {
        if (iService != null) {
            if (!iService.isInternetConnected(this)) {
                checkInternetAlert()
            } else {
                init()
            }
        }
    }

    /**
     * message defaults to empty, and hiding the panel leaves text_status as it was; only the
     * panel's visibility changes.
     */
    private fun show_status(isShow: Boolean, message: String = "") {
        if (isShow) {
            show_status.visibility = View.VISIBLE
            text_status.text = message
        } else {
            show_status.visibility = View.GONE
        }
    }

    /**
     * Hides the offline panel, then reads each extra only if the Intent has it, so missing extras
     * keep their empty-string defaults. These same values are put back into the Intent that
     * restarts this screen from step 6.
     */
    private fun init() {

        show_status(false)
        retry.setOnClickListener {
            checkInternet()
        }

        user = User(this)

        if (intent.hasExtra("device_id")) {
            device_id = intent.getStringExtra("device_id")
        }
        if (intent.hasExtra("code")) {
            code = intent.getStringExtra("code")
        }
        if (intent.hasExtra("brand")) {
            brand = intent.getStringExtra("brand")
        }
        if (intent.hasExtra("version")) {
            version = intent.getStringExtra("version")
        }
        if (intent.hasExtra("version_description")) {
            version_description = intent.getStringExtra("version_description")
        }


        val et_age = findViewById<EditText>(R.id.et_age)

        male.setOnClickListener {
            gender = "male"
            female.setBackgroundResource(R.drawable.ps_bg_circle_normal)
            male.setBackgroundResource(R.drawable.ps_bg_circle_selected)
        }
        female.setOnClickListener {
            gender = "female"
            male.setBackgroundResource(R.drawable.ps_bg_circle_normal)
            female.setBackgroundResource(R.drawable.ps_bg_circle_selected)
        }

        cancel_block_1.setOnClickListener {
            val intent = Intent(this@DeviceTestNormalActivity, MainActivity::class.java)
            startActivity(intent)
            finish()
        }

        // Step 1 moves on only when check_policy is ticked; otherwise a toast is shown and block_1
        // stays visible.
        next_block_1.setOnClickListener {
            val check_policy = findViewById<CheckBox>(R.id.check_policy)
            if (check_policy.isChecked) {
                block_1.visibility = View.GONE
                block_2.visibility = View.VISIBLE
            } else {
                Toast.makeText(this@DeviceTestNormalActivity, resources.getString(R.string.ps_text_52), Toast.LENGTH_LONG).show()
            }

        }
        back_block_2.setOnClickListener {
            back_block_2()
        }
        // Both fields are checked, so both can get an error mark, and focusView ends as the last
        // empty one checked: with both empty, focus lands on et_weight. The values are not stored
        // here; addDeviceResult reads them from the views later.
        next_block_2.setOnClickListener {
            var cancel = false
            var focusView: View? = null

            if (TextUtils.isEmpty(et_age.text.toString())) {
                et_age.error = getString(R.string.error_field_required)
                focusView = et_age
                cancel = true
            }
            if (TextUtils.isEmpty(et_weight.text.toString())) {
                et_weight.error = getString(R.string.error_field_required)
                focusView = et_weight
                cancel = true
            }

            if (cancel) {
                focusView?.requestFocus()
            } else {
                block_2.visibility = View.GONE
                block_3.visibility = View.VISIBLE
            }
        }
        back_block_3.setOnClickListener {
            back_block_3()
        }

        next_block_3.setOnClickListener {

            var cancel = false
            var focusView: View? = null

            if (TextUtils.isEmpty(code_refer.text.toString())) {
                code_refer.error = getString(R.string.error_field_required)
                focusView = code_refer
                cancel = true
            }

            if (cancel) {
                focusView?.requestFocus()
            } else {

                // code_refer_num keeps the typed code, and gsobj carries that code in its code
                // field for the checkCode request. The activity itself is handed to CheckCodeAsync
                // along with the service.
                code_refer_num = code_refer.text.toString()
                gsobj.code = code_refer_num
                json = gson.toJson(gsobj)
                val _service = HttpService(fn = "checkCode", json = json)
                doAsync(task = CheckCodeAsync(this@DeviceTestNormalActivity, _service))
            }
        }

        back_block_4.setOnClickListener {
            back_block_4()
        }
        // Step 4 has no checks and only reveals the input block.
        next_block_4.setOnClickListener {
            block_4.visibility = View.GONE
            block_5.visibility = View.VISIBLE
        }
        // Clears the four readings and the live verdict. Clearing fires the text watchers, but
        // sumData does nothing while any field is empty, so the verdict stays blank.
        again_block_5.setOnClickListener {
            et_sys_a.text.clear()
            et_sys_b.text.clear()
            et_dia_a.text.clear()
            et_dia_b.text.clear()
            tv_block_5_result.text = ""
        }

        // Attaches the live-verdict watchers before the save button is wired.
        initSumData()

        save_block_5.setOnClickListener {

            var cancel = false
            var focusView: View? = null

            // Checks run from the last field to the first, so focusView ends on the earliest empty
            // field in form order. For example, with et_sys_b and et_dia_a empty, focus goes to
            // et_sys_b.
            if (TextUtils.isEmpty(et_dia_b.text.toString())) {
                et_dia_b.error = getString(R.string.error_field_required)
                focusView = et_dia_b
                cancel = true
            }
            if (TextUtils.isEmpty(et_dia_a.text.toString())) {
                et_dia_a.error = getString(R.string.error_field_required)
                focusView = et_dia_a
                cancel = true
            }
            if (TextUtils.isEmpty(et_sys_b.text.toString())) {
                et_sys_b.error = getString(R.string.error_field_required)
                focusView = et_sys_b
                cancel = true
            }

            if (TextUtils.isEmpty(et_sys_a.text.toString())) {
                et_sys_a.error = getString(R.string.error_field_required)
                focusView = et_sys_a
                cancel = true
            }
            if (cancel) {
                focusView?.requestFocus()
            } else {
                addDeviceResult()
            }
        }
    }


    /**
     * Expects result to be a JSON object with a string status. Only the exact value "success"
     * moves from block_3 to block_4; any other status leaves the user on block_3 with a toast.
     */
    fun updateDeviceRefer(result: String) {

        val jsonParser = JsonParser()
        val jsonObject = jsonParser.parse(result) as JsonObject
        val status = jsonObject["status"]

        if (status.asString == "success") {
            block_3.visibility = View.GONE
            block_4.visibility = View.VISIBLE
        } else {
            Toast.makeText(this@DeviceTestNormalActivity, getString(R.string.ps_text_141), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Switches to the result block first, then wires the step 6 buttons (replacing any listeners
     * from an earlier run), fills the result rows and sends the request. Nothing here waits for
     * the server reply before the result is shown.
     */
    private fun addDeviceResult() {

        val et_sys_a_txt = et_sys_a.text.toString()
        val et_sys_b_txt = et_sys_b.text.toString()
        val et_dia_a_txt = et_dia_a.text.toString()
        val et_dia_b_txt = et_dia_b.text.toString()

        block_5.visibility = View.GONE
        block_6.visibility = View.VISIBLE
        // Retesting from step 6 clears the readings and returns to block_5 without touching the
        // result rows, which are overwritten on the next save.
        again_error_block_6.setOnClickListener {
            et_sys_a.text.clear()
            et_sys_b.text.clear()
            et_dia_a.text.clear()
            et_dia_b.text.clear()
            block_5.visibility = View.VISIBLE
            block_6.visibility = View.GONE
        }
        next_block_6.setOnClickListener(AddDeviceResultClickListener(this))


        val _sys_a = et_sys_a_txt
        val _sys_b = et_sys_b_txt
        val _dia_a = et_dia_a_txt
        val _dia_b = et_dia_b_txt

        Log.e("sys_a", _sys_a)
        Log.e("sys_b", _sys_b)
        Log.e("dia_a", _dia_a)
        Log.e("dia_b", _dia_b)

        tv_sys_a.text = _sys_a
        tv_sys_b.text = _sys_b
        tv_dia_a.text = _dia_a
        tv_dia_b.text = _dia_b
        var result = ""
        var result_msg_1 = ""

        // Both description views are hidden here and shown again only in the over-10 branch, so a
        // note from an earlier run does not linger.
        rs_desc_num.visibility = View.GONE
        rs_desc_below.visibility = View.GONE

        // The verdict depends only on the two et_dia values, since _r is et_dia_b minus et_dia_a.
        // For example, 80 and 95 give 15, which is over 10, so the orange branch runs and
        // rs_desc_num shows the positive-difference prefix with 15. 80 and 73 give -7, which takes
        // the green branch with the "7 mmHg" text, and equal values show ps_text_43.
        val _r = Integer.parseInt(_dia_b) - Integer.parseInt(_dia_a)
        if (Math.abs(_r) > 10) {
            tv_result_block_6.setTextColor(resources.getColor(R.color.orange_1))
            tv_result_block_6.text = resources.getString(R.string.ps_text_42)
            result = getString(R.string.ps_text_42)
            rs_row_1.setTextColor(resources.getColor(R.color.orange_1))
            result_msg_1 = getString(R.string.suggestion_8)
            rs_desc_num.visibility = View.VISIBLE
            rs_desc_below.visibility = View.VISIBLE
            if (_r > 0) {
                rs_desc_num.text = "ลด ${Math.abs(_r)}"
            } else {
                rs_desc_num.text =
                    "เพิ่ม ${Math.abs(_r)}"
            }
        } else {
            tv_result_block_6.setTextColor(resources.getColor(R.color.green_5))
            if (Math.abs(_r) == 0) {
                tv_result_block_6.text = resources.getString(R.string.ps_text_43)
            } else {
                tv_result_block_6.text = "${Math.abs(_r)} mmHg คือเกณฑ์ที่ยอมรับได้"
            }
            // The stored label is ps_text_43 for every difference of up to 10, even when the
            // screen shows the numeric text instead.
            result = getString(R.string.ps_text_43)
            rs_row_1.setTextColor(resources.getColor(R.color.green_5))
            result_msg_1 = getString(R.string.suggestion_7)
        }


        // Uses the same over-10 split and the same two strings as sumData, so tv_rs matches the
        // live verdict from step 5.
        if (Math.abs(_r) > 10) {
            tv_rs.text = getString(R.string.ps_text_158)
        } else {
            tv_rs.text = getString(R.string.ps_text_157)
        }


        rs_row_1.text = result
        // rs_row_3 shows the code from the Intent, and rs_row_4 shows the reference code typed in
        // step 3.
        rs_row_2.text = brand + "  รุ่น " + version
        rs_row_3.text = code
        rs_row_4.text = code_refer.text.toString()


        // Builds two day/month/year strings. year holds the day of the month, and Calendar's month
        // is zero-based, so 1 is added to it. Both years have 543 added, and adding one year to
        // calendar gives the second row the same day and month one year later. For example, day 5
        // of month 3 gives the prefix "05/03/".
        val calendar = Calendar.getInstance()

        val year = calendar.get(Calendar.DAY_OF_MONTH)
        val month = calendar.get(Calendar.MONTH) + 1
        val year_2 = calendar.get(Calendar.YEAR) + 543

        calendar.add(Calendar.YEAR, 1)
        val year_3 = calendar.get(Calendar.YEAR) + 543

        val _year = String.format("%02d", year)
        val _month = String.format("%02d", month)


        rs_row_5.text = "$_year/$_month/$year_2"
        rs_row_6.text = "$_year/$_month/$year_3"
        rs_desc.text = result_msg_1
        // Restarts this screen from step 1 with the same five extras and finishes this instance,
        // so every input starts empty again.
        rs_again_error.setOnClickListener {
            val intent = Intent(this@DeviceTestNormalActivity, DeviceTestNormalActivity::class.java)
            intent.putExtra("device_id", device_id)
            intent.putExtra("version_description", version_description)
            intent.putExtra("brand", brand)
            intent.putExtra("version", version)
            intent.putExtra("code", code)
            startActivity(intent)
            finish()
        }

        rs_end.setOnClickListener {
            val intent = Intent(this@DeviceTestNormalActivity, MainActivity::class.java)
            startActivity(intent)
            finish()
        }


        // The request combines values from several steps: et_age and et_weight from step 2,
        // gender, the four readings, the typed reference code as code_tmp, the Intent's code, the
        // result label, and the difference _r as text.
        gsobj.cal = "2"
        gsobj.weight = et_weight.text.toString()
        gsobj.age = et_age.text.toString()
        gsobj.gender = gender
        gsobj.sys_a = _sys_a
        gsobj.dia_a = _dia_a
        gsobj.sys_b = _sys_b
        gsobj.dia_b = _dia_b
        gsobj.code_tmp = code_refer.text.toString()
        gsobj.code = code
        gsobj.description = result
        gsobj.result = _r.toString()
        gsobj.uid = user.userId
        json = gson.toJson(gsobj)
        Log.e("wit device test", json)
        val _service = HttpService(fn = "addDeviceResult", json = json)
        doAsync(task = AddDeviceResultAsync(_service))
    }

    /**
     * Every change in any of the four reading fields re-runs sumData through these watchers.
     */
    fun initSumData() {

        et_sys_a.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                sumData()
            }
        })
        et_sys_a.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                sumData()
            }
        })
        et_sys_b.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                sumData()
            }
        })

        et_dia_a.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                sumData()
            }
        })

        et_dia_b.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                sumData()
            }
        })
    }

    /**
     * Shows a verdict only once all four fields are non-empty; while any field is empty it leaves
     * tv_block_5_result as it was. For example, et_dia_a 70 and et_dia_b 82 give 12, so
     * ps_text_158 is shown, while 70 and 78 give 8 and show ps_text_157.
     */
    fun sumData() {

        val et_sys_a = findViewById<EditText>(R.id.et_sys_a)
        val tv_block_5_result = findViewById<TextView>(R.id.tv_block_5_result)

        val et_sys_a_txt = et_sys_a.text.toString()
        val et_sys_b_txt = et_sys_b.text.toString()
        val et_dia_a_txt = et_dia_a.text.toString()
        val et_dia_b_txt = et_dia_b.text.toString()

        if (et_sys_a_txt != "" && et_sys_b_txt != "" && et_dia_a_txt != "" && et_dia_b_txt != "") {
            val _r = Integer.parseInt(et_dia_b_txt) - Integer.parseInt(et_dia_a_txt)
            if (Math.abs(_r) > 10) {
                tv_block_5_result.text = getString(R.string.ps_text_158)
            } else {
                tv_block_5_result.text = getString(R.string.ps_text_157)
            }
        }


    }

    /**
     * back_block_2, back_block_3 and back_block_4 each show the previous block and hide the
     * current one without clearing any input, so earlier values stay in place.
     */
    fun back_block_2() {
        block_1.visibility = View.VISIBLE
        block_2.visibility = View.GONE
    }

    fun back_block_3() {
        block_2.visibility = View.VISIBLE
        block_3.visibility = View.GONE
    }

    fun back_block_4() {
        block_3.visibility = View.VISIBLE
        block_4.visibility = View.GONE
    }


    /**
     * Back always leaves for DeviceAddActivity and finishes this screen, whichever step is
     * showing; it does not step back through the blocks.
     */
    override fun onBackPressed() {
        startActivity(Intent(this@DeviceTestNormalActivity, DeviceAddActivity::class.java))
        finish()
    }

    /**
     * This class's simple name is never "MainActivity", so after CustomNavigation runs this
     * activity always finishes. Returning true marks the item as handled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        CustomNavigation(this, item.itemId)
        if (this::class.java.simpleName != "MainActivity") {
            finish()
        }
        return true
    }

    /**
     * Converts density-independent pixels to whole pixels using the screen's display metrics and
     * rounds the result; for example, 8 at a density of 2.0 gives 16.
     */
    private fun dpToPx(dp: Int): Int {

        val r = resources
        val px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))

        return px
    }

    /**
     * Passes the clicked view's id to CustomNavigationBottom.
     */
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }

    /**
     * Saves what the screen shows now (the result block) as a picture in the gallery.
     */
    fun takeScreenshot() {
        // Draws the window's root view into a bitmap of its current size, so the saved image is
        // exactly what is on screen, bottom menu included. The title uses code and the description
        // uses brand and version. insertImage returns null when it fails, and in that case no
        // toast is shown.
        val screen = window.decorView.rootView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val saved = MediaStore.Images.Media.insertImage(contentResolver, bitmap, "device_test_$code", "$brand รุ่น $version")
        if (saved != null) {
            Toast.makeText(this, "บันทึกภาพผลการทดสอบแล้ว", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Marks the check entry of the bottom menu as current: it sets the selected background, tints
     * the icon with btm_tint using MULTIPLY, and gives the label the same colour.
     */
    private fun setTintMenuBottom() {
        val menu = findViewById<LinearLayout>(R.id.btm_nav_check)
        menu.setBackgroundResource(R.drawable.bg_btm_select)

        val img = findViewById<ImageView>(R.id.img_btm_nav_check)
        img.setColorFilter(ContextCompat.getColor(this, R.color.btm_tint), android.graphics.PorterDuff.Mode.MULTIPLY)

        val menuText = findViewById<TextView>(R.id.text_btm_nav_check)
        menuText.setTextColor(resources.getColor(R.color.btm_tint))

    }


}
