/*
 * Runs a step-by-step device calibration wizard inside one layout by switching which LinearLayout
 * block is visible, then rates the entries and posts a result. After a connectivity check, init
 * reads the device details from the intent extras and wires every next and back button. The normal
 * path runs from block_1 to block_9, with a countdown timer holding back the leak entry, and then
 * continues into the reference path at block2_1. The reference path sends the entered code through
 * doAsync, lets updateDeviceRefer show the matched model, collects three readings and compares
 * them with 50, 100 and 150, and addDeviceResult picks a verdict and sends everything in gsobj.
 * Leak readings, readings and deviations live in activity fields, so they carry across blocks for
 * the life of this activity instance.
 */
package th.go.obvivex.app.device

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.util.Calendar

import kotlin.math.abs
import kotlin.math.roundToInt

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

/**
 * The DefaultLocale suppression covers the String.format calls in addDeviceResult, which format
 * with the device's default locale.
 */
@SuppressLint("DefaultLocale")
@Suppress("UNUSED_PARAMETER", "NestedLambdaShadowedImplicitParameter")
class DeviceTestActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Holds the timer from the latest setCountdownTimer call so onDestroy can cancel it. Each new
     * leak step replaces it.
     */
    var myCountDownTimer: MyCountDownTimer? = null

    private var alist: ArrayList<String>? = null
    var isRunning = false
    var text_leak = "0"

    private lateinit var user: User

    private var wa: DeviceTestAdapter? = null
    private val functionName = ""
    /**
     * gsobj is one shared request object. The reference check sets gsobj.code to code_refer, and
     * addDeviceResult later overwrites code with the device code and moves code_refer into
     * code_tmp, so the order of those two calls decides what each request carries. json holds the
     * last serialized body.
     */
    var gsobj = GsonObject()
    var gson = Gson()
    var json = ""

    private var maxRows = 10

    private var start: Int = 0
    private var isLoadMore = false
    private var totalItemCount: Int = 0
    private var visibleItemCount: Int = 0
    private var pastVisiblesItems: Int = 0
    private var lm: LinearLayoutManager? = null
    private val iService = ConnectionServices()

    private var header: View? = null

    private var tmp_day = 0
    private var tmp_month = 0
    private var tmp_year = 0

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
    private var owner_name = ""
    private var device_id = ""
    private var code = ""
    private var brand = ""
    private var version = ""
    private var version_description = ""
    /**
     * The reference code typed in block2_1. It is kept after the check so the result card
     * (rs_row_4) and the saved record can use it.
     */
    var code_refer = ""
    var test_fail_id = ""

    /**
     * text_error_* are the readings entered in block2_5 to block2_7, and text_rs_* are their
     * signed deviations from 50, 100 and 150. For example, a reading of 48 gives text_rs_1 = -2.
     */
    private var text_rs_1 = 0; private var text_rs_2 = 0; private var text_rs_3 = 0
    private var text_error_1 = 0; private var text_error_2 = 0; private var text_error_3 = 0
    /**
     * leak_first == 0 means no first leak reading has been accepted yet. block_8_next and
     * block_8_alert rely on that to decide whether tmp_result fills the first or the second slot.
     * A value above 12 counts as a failed leak check.
     */
    var leak_first = 0; private var leak_second = 0; var tmp_result = 0
    /**
     * Only the exact value "DeviceDetail" changes what onBackPressed does.
     */
    private var from_activity = ""

    /**
     * time_milli is the countdown length, and time_progress is the divisor that turns the
     * remaining milliseconds into ProgressBar progress. 120000 / 1200 = 100, so the bar starts at
     * 100 and falls to 0. The shortened pair 1200 / 12 keeps the same 0 to 100 scale.
     */
    private var time_milli: Long = 120000 //2000 = 2 Second ; ของจริง
    private var time_progress = 1200

    /**
     * When offline, this shows the no-internet message with a retry handler; otherwise it goes
     * straight to init. The retry handler calls checkInternet, which comes back here while still
     * offline, so each press rebinds the same listener and leaves the message up.
     */
    private fun checkInternetAlert() {
        if (!iService.isInternetConnected(this)) {

            val check_internet = resources.getString(R.string.no_internet)
            show_status(true, check_internet)
            findViewById<Button>(R.id.retry).setOnClickListener { checkInternet() }
        } else
            init()
    }

    /**
     * Entry point for retry. On success, init hides the status panel itself.
     */
    private fun checkInternet() {

        if (!iService.isInternetConnected(this))
            checkInternetAlert()
        else
            init()
    }

    /**
     * Shows or hides the status panel. str only matters when is_show is true, and hiding leaves
     * the previous text in place.
     */
    private fun show_status(is_show: Boolean, str: String = "") {

        if (is_show) {

            val layout = findViewById<LinearLayout>(R.id.show_status)
            layout.visibility = View.VISIBLE

            val label = findViewById<TextView>(R.id.text_status)
            label.text = str

        } else {
            val layout = findViewById<LinearLayout>(R.id.show_status)
            layout.visibility = View.GONE
        }

    }

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_test)
        setTintMenuBottom()

        // Everything in init, including the extras and the button wiring, only runs once a
        // connection is detected. Otherwise the status message is shown with a retry handler.
        checkInternetAlert()
    }

    /**
     * Builds all the screen logic once a connection exists: it hides the status panel, loads the
     * extras and attaches a listener to each wizard button. Every one of these listeners is
     * attached here, so no wizard button reacts before init has run.
     */
    private fun init() {

        show_status(false)
        val retry = findViewById<Button>(R.id.retry)

        retry.setOnClickListener{

            checkInternet()
        }

        user = User(this)

        //get intent
        if(intent.hasExtra("device_id")) {
            // hasExtra only checks that the key is present; if the value stored under it is null,
            // the !! throws. Missing keys keep the empty-string defaults, which then show as blank
            // labels and are forwarded as empty extras.
            device_id = intent.getStringExtra("device_id")!!
        }
        if(intent.hasExtra("code")) {
            code = intent.getStringExtra("code")!!
        }
        if(intent.hasExtra("brand")) {
            brand = intent.getStringExtra("brand")!!
        }
        if(intent.hasExtra("version")) {
            version = intent.getStringExtra("version")!!
        }
        if(intent.hasExtra("version_description")) {
            version_description = intent.getStringExtra("version_description")!!
        }
        //+++++ block version normal and find device +++++

        if(intent.hasExtra("from_activity")) {
            // This value only steers onBackPressed; none of the wizard steps read it.
            from_activity = intent.getStringExtra("from_activity")!!
        }

        //------ block version normal and find device ------

        // Test mode normal
        // ------------------ // Block 1 เลือกยี่ห้อ รุ่น แสดงคำอธิบายรุ่น  // ------------------

        val next_block_1 = findViewById<Button>(R.id.next_block_1)
        // Moves from the intro block to the mode choice and fills the model label from the extras.
        // The label text is rebuilt on each press.
        next_block_1.setOnClickListener{

            val layout = findViewById<LinearLayout>(R.id.block_1)
            layout.visibility = View.GONE

            val layout2 = findViewById<LinearLayout>(R.id.block_2)
            layout2.visibility = View.VISIBLE

            //+++++ block version normal and find device +++++

            val brand_name = findViewById<TextView>(R.id.brand_name)
            brand_name.text = this.brand+" รุ่น "+this.version

            val layout_version_description = findViewById<TextView>(R.id.tv_version_description)
            layout_version_description.text = version_description

            //----- block version normal and find device -----

        }

        // ------------------ // Block 2 ปุ่มทดสอบโหมดปกติ  // ------------------

        val gotoModeNormal = findViewById<Button>(R.id.gotoModeNormal)
        // Normal mode is a separate screen. The device extras are forwarded and this activity
        // finishes, so it is no longer on the back stack behind the new screen.
        gotoModeNormal.setOnClickListener{

            val i = Intent(this, DeviceTestNormalActivity::class.java)
            i.putExtra("device_id", device_id)
            i.putExtra("version_description", version_description)
            i.putExtra("brand", brand)
            i.putExtra("version", version)
            i.putExtra("code", code)
            startActivity(i)
            finish()
        }

        // ------------------ // Block 2 ปุ่มทดสอบโหมดปรับเทียบ  // ------------------

        val gotoModeCal = findViewById<Button>(R.id.gotoModeCal)
        // Calibration mode stays in this activity and continues with block_3.
        gotoModeCal.setOnClickListener{

            val layout = findViewById<LinearLayout>(R.id.block_2)
            layout.visibility = View.GONE

            val layout3 = findViewById<LinearLayout>(R.id.block_3)
            layout3.visibility = View.VISIBLE

        }

        // ------------------ // Block 3 ย้อนกลับ  // ------------------

        val back_block_3 = findViewById<Button>(R.id.back_block_3)
        back_block_3.setOnClickListener{
            back_block_3()
        }

        // ------------------ // Block 3 Next  // ------------------

        val next_block_3 = findViewById<Button>(R.id.next_block_3)
        next_block_3.setOnClickListener{

            val layout = findViewById<LinearLayout>(R.id.block_3)
            layout.visibility = View.GONE

            val layout4 = findViewById<LinearLayout>(R.id.block_4)
            layout4.visibility = View.VISIBLE

        }

        // ------------------ // Block 4 ย้อนกลับ  // ------------------

        val back_block_4 = findViewById<Button>(R.id.back_block_4)
        back_block_4.setOnClickListener{
            back_block_4()
        }

        // ------------------ // Block 4 Next  // ------------------

        val next_block_4 = findViewById<Button>(R.id.next_block_4)
        next_block_4.setOnClickListener{

            val layout = findViewById<LinearLayout>(R.id.block_4)
            layout.visibility = View.GONE

            val layout5 = findViewById<LinearLayout>(R.id.block_5)
            layout5.visibility = View.VISIBLE

        }

        // ------------------ // Block 5 ย้อนกลับ  // ------------------

        val back_block_5 = findViewById<Button>(R.id.back_block_5)
        back_block_5.setOnClickListener{
            back_block_5()
        }

        // ------------------ // Block 5 Next  // ------------------

        val next_block_5 = findViewById<Button>(R.id.next_block_5)
        next_block_5.setOnClickListener{

            val layout = findViewById<LinearLayout>(R.id.block_5)
            layout.visibility = View.GONE

            val layout6 = findViewById<LinearLayout>(R.id.block_6)
            layout6.visibility = View.VISIBLE

        }

        // ------------------ // Block 6 ย้อนกลับ  // ------------------

        val back_block_6 = findViewById<Button>(R.id.back_block_6)
        back_block_6.setOnClickListener{
            back_block_6()
        }

        // ------------------ // Block 6 ตั้งค่า ความดัน เพื่อทดสอบรั่ว // ------------------

        val next_block_6 = findViewById<Button>(R.id.next_block_6)
        // Starts the leak step. It shows block_7, clears and locks et_leak, greys out smt_block_7,
        // hides the keyboard and starts the countdown. The field becomes focusable again only in
        // MyCountDownTimer.onFinish.
        next_block_6.setOnClickListener{

            Log.e("leak_first 0", leak_first.toString())
            Log.e("leak_second 0", leak_second.toString())


            val layout = findViewById<LinearLayout>(R.id.block_6)
            layout.visibility = View.GONE

            val layout7 = findViewById<LinearLayout>(R.id.block_7)
            layout7.visibility = View.VISIBLE

            val edit_leak = findViewById<EditText>(R.id.et_leak)
            edit_leak.setText("")
            edit_leak.isFocusableInTouchMode = false
            edit_leak.isFocusable = false

            val btn = findViewById<Button>(R.id.smt_block_7)
            btn.background = resources.getDrawable(R.drawable.circle_back)
            btn.setTextColor(resources.getColor(R.color.gray_5))


            // currentFocus is null when no view holds focus. Hiding the keyboard needs a window
            // token, so the call is skipped in that case.
            if (currentFocus != null) {
                val inputMethodManager = getSystemService(
                        Context.INPUT_METHOD_SERVICE
                ) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(
                        currentFocus!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS
                )

            }

            setCountdownTimer()

        }

        // ------------------ // Block 8 Next  // ------------------

        val block_8_next = findViewById<Button>(R.id.block_8_next)

        // Stores the latest reading, tmp_result, in the right slot. While leak_first is 0, a
        // reading above 12 opens block_8_alert instead of moving on, and a reading of 12 or less
        // becomes leak_first. Example: 9 becomes leak_first and the wizard moves to block_9; 15
        // opens the dialog and leaves block_8 showing.
        block_8_next.setOnClickListener {

            Log.e("leak_first 1", leak_first.toString())
            Log.e("leak_second 1", leak_second.toString())

            // A first reading of exactly 0 leaves leak_first at 0, so the next pass through this
            // handler still treats that reading as the first slot.
            if(leak_first == 0) {

                if(tmp_result > 12) {

                    block_8_alert()

                } else {

                    leak_first = tmp_result

                    val layout = findViewById<LinearLayout>(R.id.block_8)
                    layout.visibility = View.GONE

                    val layout9 = findViewById<LinearLayout>(R.id.block_9)
                    layout9.visibility = View.VISIBLE
                }

            } else {

                // The second slot takes the reading with no threshold check; pass or fail for it
                // is decided later in addDeviceResult.
                leak_second = tmp_result

                val layout = findViewById<LinearLayout>(R.id.block_8)
                layout.visibility = View.GONE

                val layout9 = findViewById<LinearLayout>(R.id.block_9)
                layout9.visibility = View.VISIBLE

            }

            Log.e("leak_first 2", leak_first.toString())
            Log.e("leak_second 2", leak_second.toString())

        }

        // After the leak step, the wizard continues with the reference-code entry in block2_1.
        var next_block_9 = findViewById<Button>(R.id.next_block_9)
        next_block_9.setOnClickListener {

            val layout9 = findViewById<LinearLayout>(R.id.block_9)
            layout9.visibility = View.GONE
            val layouta = findViewById<LinearLayout>(R.id.block2_1)
            layouta.visibility = View.VISIBLE
        }

        // Test mode reference
        // ------------------ // Block 2_1 ตรวจสอบรหัส Reference  // ------------------

        val next_block2_1 = findViewById<Button>(R.id.next_block2_1)

        // Empty input is rejected with a field error. Otherwise the code goes into the shared
        // gsobj, and a "checkCode" HttpService request runs through doAsync with CheckCodeTask,
        // which is handed this activity. This handler does not change the visible block;
        // updateDeviceRefer is the method that moves from block2_1 to block2_2.
        next_block2_1.setOnClickListener {

            val et_code_refer = findViewById<EditText>(R.id.et_code_refer)

            if (TextUtils.isEmpty(et_code_refer.text.toString())) {

                et_code_refer.error = getString(R.string.error_field_required)
                et_code_refer.requestFocus()

            } else {

                code_refer = et_code_refer.text.toString()

                gsobj.code = code_refer
                json = gson.toJson(gsobj)
                val service = HttpService("checkCode", json)
                doAsync(task = CheckCodeTask(this, service))
            }
        }

        // ------------------ // Block 3_1 ย้อนกลับ (refer)  // ------------------

        val back_block2_3 = findViewById<Button>(R.id.back_block2_3)

        back_block2_3.setOnClickListener {

            back_block2_3()

        }

        val next_block2_3 = findViewById<Button>(R.id.next_block2_3)
        // No input is read in block2_3 or block2_4; their next buttons only swap visibility.
        next_block2_3.setOnClickListener {

            val layout2 = findViewById<LinearLayout>(R.id.block2_3)
            layout2.visibility = View.GONE

            val layout4 = findViewById<LinearLayout>(R.id.block2_4)
            layout4.visibility = View.VISIBLE
        }

        // ------------------ // Block 3_3 ย้อนกลับ (refer)  // ------------------

        val back_block2_4 = findViewById<Button>(R.id.back_block2_4)

        back_block2_4.setOnClickListener {
            back_block2_4()
        }

        // ------------------ // Block 3_3 ต่อไป (refer)  // ------------------

        val next_block2_4 = findViewById<Button>(R.id.next_block2_4)

        next_block2_4.setOnClickListener {

            val layout2 = findViewById<LinearLayout>(R.id.block2_4)
            layout2.visibility = View.GONE

            val layout5 = findViewById<LinearLayout>(R.id.block2_5)
            layout5.visibility = View.VISIBLE

        }

        // ------------------ // Block 3_2 ย้อนกลับ (refer)  // ------------------

        val back_block2_5 = findViewById<Button>(R.id.back_block2_5)

        back_block2_5.setOnClickListener {
            back_block2_5()
        }


        // ------------------ // Block 3_5 ป้อนค่า (refer)  // ------------------

        val next_block2_5 = findViewById<Button>(R.id.next_block2_5)

        // Empty input shows a field error and keeps the user on this block. Any text that is not a
        // valid Int makes toInt throw. The same pattern repeats for block2_6 and block2_7.
        next_block2_5.setOnClickListener {

            val et_error_1 = findViewById<EditText>(R.id.et_error_1)

            if (TextUtils.isEmpty(et_error_1.text.toString())) {

                et_error_1.error = getString(R.string.error_field_required)
                et_error_1.requestFocus()

            } else {

                text_error_1 = et_error_1.text.toString().toInt()

                val layout2 = findViewById<LinearLayout>(R.id.block2_5)
                layout2.visibility = View.GONE

                val layout6 = findViewById<LinearLayout>(R.id.block2_6)
                layout6.visibility = View.VISIBLE
            }

        }

        // ------------------ // Block 3_6 ย้อนกลับ (refer)  // ------------------

        val back_block2_6 = findViewById<Button>(R.id.back_block2_6)

        back_block2_6.setOnClickListener {
            back_block2_6()
        }


        // ------------------ // Block 3_7 ป้อนค่า (refer)  // ------------------

        val next_block2_6 = findViewById<Button>(R.id.next_block2_6)

        next_block2_6.setOnClickListener {

            val et_error_2 = findViewById<EditText>(R.id.et_error_2)

            if (TextUtils.isEmpty(et_error_2.text.toString())) {

                et_error_2.error = getString(R.string.error_field_required)
                et_error_2.requestFocus()

            } else {

                text_error_2 = et_error_2.text.toString().toInt()

                val layout2 = findViewById<LinearLayout>(R.id.block2_6)
                layout2.visibility = View.GONE

                val layout7 = findViewById<LinearLayout>(R.id.block2_7)
                layout7.visibility = View.VISIBLE
            }

        }

        // ------------------ // Block 3_8 ย้อนกลับ (refer)  // ------------------

        val back_block2_7 = findViewById<Button>(R.id.back_block2_7)

        back_block2_7.setOnClickListener {
            back_block2_7()
        }


        // ------------------ // Block 3_9 ค่าความผิดพลาดสแกนรูป (refer)  // ------------------

        val next_block2_7 = findViewById<Button>(R.id.next_block2_7)

        next_block2_7.setOnClickListener {

            val et_error_3 = findViewById<EditText>(R.id.et_error_3)

            if (TextUtils.isEmpty(et_error_3.text.toString())) {

                et_error_3.error = getString(R.string.error_field_required)
                et_error_3.requestFocus()

            } else {

                text_error_3 = et_error_3.text.toString().toInt()

                val layout2 = findViewById<LinearLayout>(R.id.block2_7)
                layout2.visibility = View.GONE

                val layout8 = findViewById<LinearLayout>(R.id.block2_8)
                layout8.visibility = View.VISIBLE
            }

        }

        // ------------------ // Block 3_10 ย้อนกลับ (refer)  // ------------------

        val back_block2_8 = findViewById<Button>(R.id.back_block2_8)

        back_block2_8.setOnClickListener {
            back_block2_8()
        }

        // ------------------ // Block 3_11 ค่าความผิดพลาดสแกนรูป (refer)  // ------------------

        val next_block2_8 = findViewById<Button>(R.id.next_block2_8)

        // Shows the three readings and rates each one against its reference of 50, 100 or 150. A
        // deviation of more than 2 in either direction picks ps_text_158; otherwise ps_text_157 is
        // used. For example, 53 gives text_rs_1 = 3 and the first string, while 98 gives -2 and
        // the second. The signed deviations stay in text_rs_* for addDeviceResult.
        next_block2_8.setOnClickListener {

            val tv_test_1 = findViewById<TextView>(R.id.tv_test_1)
            tv_test_1.text = text_error_1.toString()

            val tv_test_2 = findViewById<TextView>(R.id.tv_test_2)
            tv_test_2.text = text_error_2.toString()

            val tv_test_3 = findViewById<TextView>(R.id.tv_test_3)
            tv_test_3.text = text_error_3.toString()

            text_rs_1 = (text_error_1 - 50)
            text_rs_2 = (text_error_2 - 100)
            text_rs_3 = (text_error_3 - 150)

            if(abs(text_rs_1) > 2){

                val tv_rs_1 = findViewById<TextView>(R.id.tv_rs_1)
                tv_rs_1.text = getString(R.string.ps_text_158)

            } else {

                val tv_rs_1 = findViewById<TextView>(R.id.tv_rs_1)
                tv_rs_1.text = getString(R.string.ps_text_157)

            }

            if(abs(text_rs_2) > 2){

                val tv_rs_2 = findViewById<TextView>(R.id.tv_rs_2)
                tv_rs_2.text = getString(R.string.ps_text_158)

            } else {

                val tv_rs_2 = findViewById<TextView>(R.id.tv_rs_2)
                tv_rs_2.text = getString(R.string.ps_text_157)

            }

            if(abs(text_rs_3) > 2){

                val tv_rs_3 = findViewById<TextView>(R.id.tv_rs_3)
                tv_rs_3.text = getString(R.string.ps_text_158)

            } else {

                val tv_rs_3 = findViewById<TextView>(R.id.tv_rs_3)
                tv_rs_3.text = getString(R.string.ps_text_157)

            }

            val layout2 = findViewById<LinearLayout>(R.id.block2_8)
            layout2.visibility = View.GONE

            val layout9 = findViewById<LinearLayout>(R.id.block2_9)
            layout9.visibility = View.VISIBLE

        }

        // ------------------ // Block 2_9 ย้อนกลับ (refer)  // ------------------

        val again_error = findViewById<Button>(R.id.again_error)

        // Goes back to the first reading and clears all three fields. text_error_* keep the old
        // numbers until new values are confirmed.
        again_error.setOnClickListener {

            val layout2 = findViewById<LinearLayout>(R.id.block2_9)
            layout2.visibility = View.GONE

            val layout8 = findViewById<LinearLayout>(R.id.block2_5)
            layout8.visibility = View.VISIBLE

            val edit1 = findViewById<EditText>(R.id.et_error_1)
            edit1.text.clear()
            val edit2 = findViewById<EditText>(R.id.et_error_2)
            edit2.text.clear()
            val edit3 = findViewById<EditText>(R.id.et_error_3)
            edit3.text.clear()
        }


        // ------------------ // Block 3_12 บันทึก ข้อมูล  // ------------------

        val block2_9_save = findViewById<Button>(R.id.block2_9_save)
        block2_9_save.setOnClickListener {

            addDeviceResult()

        }


        // Any user phone containing "0000000" switches to the short 1200 ms countdown with divisor
        // 12, so the bar still spans 100 to 0. This runs at the end of init, before any countdown
        // can start.
        if (user.userPhone.indexOf("0000000") != -1 || user.userPhone.indexOf("000000000") != -1 ) {

            time_milli = 1200 //2000 = 2 Second ; ทดสอบ
            time_progress = 12 //ทดสอบ

        }

    }

    //**********************************************************************************************************
    // addDeviceResult ++++++
    //**********************************************************************************************************

    private fun addDeviceResult() {

        // In one pass, this shows the result card (block2_10), works out the verdict, fills the
        // card and sends the record.
        val layout2 = findViewById<LinearLayout>(R.id.block2_9)
        layout2.visibility = View.GONE

        val layouta = findViewById<LinearLayout>(R.id.block2_10)
        layouta.visibility = View.VISIBLE

        // The deviation with the largest absolute size wins, and its sign is kept in wit_max. The
        // strict > keeps the first of equal sizes. Example: (3, -4, 1) gives tmp_max 4 and wit_max
        // -4; all zeros leave both at 0.
        val numbers = arrayOf(text_rs_1, text_rs_2, text_rs_3)

        var tmp_max = 0
        var wit_max = 0

        for ( i in numbers.indices) {

            var compare_val = abs(numbers[i])

            if(compare_val > tmp_max) {

                tmp_max = compare_val
                wit_max = numbers[i]

            }

        }

        Log.e("tmp_max", tmp_max.toString())
        Log.e("wit max", wit_max.toString())

        var check_leak_first = "pass"
        var check_leak_second = "pass"
        var check_error_all = "pass"

        // Leak results use the same limit as block_8_next: above 12 fails, and exactly 12 passes.
        if(leak_first > 12) {
            check_leak_first = "fail"
        }

        if(leak_second > 12) {
            check_leak_second = "fail"
        }

        // Calibration fails when any single deviation exceeds 2 in either direction.
        if(tmp_max > 2) {
            check_error_all = "fail"
        }

        Log.e("check_leak_first", check_leak_first)
        Log.e("check_leak_second", check_leak_second)
        Log.e("check_error_all", check_error_all)
        Log.e("leak_first", leak_first.toString())
        Log.e("leak_second", leak_second.toString())

        var suggestion = ""
        var description = ""

        // The hint is hidden and the heading orange by default. Only the matching verdict below
        // reveals the adjustment hint or turns the heading green.
        val rs_desc_num = findViewById<TextView>(R.id.rs_desc_num)
        rs_desc_num.visibility = View.GONE

        val rs_desc_below = findViewById<TextView>(R.id.rs_desc_below)
        rs_desc_below.visibility = View.GONE

        val rs_row_1 = findViewById<TextView>(R.id.rs_row_1)
        rs_row_1.setTextColor(resources.getColor(R.color.orange_1))


        //Get Current Date
        val c = Calendar.getInstance()
        // Calendar months are zero-based, hence the +1. The year is shifted by 543 for display, so
        // 2024 shows as 2567. Adding one year gives the second date, for example 05/03/2567 and
        // 05/03/2568.
        val mDay = c.get(Calendar.DAY_OF_MONTH)
        val mMonth = c.get(Calendar.MONTH)+1
        val mYear = c.get(Calendar.YEAR) + 543
        c.add(Calendar.YEAR, 1)
        val mYear2 = c.get(Calendar.YEAR) + 543

        val rs_row_5 = findViewById<TextView>(R.id.rs_row_5)

        // %02d pads to two digits, so 5 becomes 05.
        val sDay = String.format("%02d", mDay)
        val sMonth = String.format("%02d", mMonth)
        rs_row_5.text = "$sDay/$sMonth/$mYear"

        val rs_row_6 = findViewById<TextView>(R.id.rs_row_6)
        rs_row_6.text = "$sDay/$sMonth/$mYear2"

        // The verdict checks run in order, and each match overwrites suggestion and description,
        // so the last match wins. For example, both leaks failing with calibration passed matches
        // the second and third checks and ends with suggestion_3. The pass cases require
        // leak_second == 0, meaning no second reading was stored. If no check matches, both
        // strings stay empty.
        if(check_leak_first == "pass" && leak_second == 0 && check_error_all == "pass") {

            suggestion = getString(R.string.suggestion_1)
            description = getString(R.string.ps_text_43)+" "+mYear2
            rs_row_1.setTextColor(resources.getColor(R.color.green_5))

        }

        if(check_leak_first == "fail" && check_error_all == "pass") {

            suggestion = getString(R.string.suggestion_2)
            description = getString(R.string.ps_text_42)

        }

        if(check_leak_first == "fail" && check_leak_second == "fail" && check_error_all == "pass") {

            suggestion = getString(R.string.suggestion_3)
            description = getString(R.string.ps_text_42)

        }

        // Here the hint shows tmp_max with one label when the largest deviation was positive and
        // the other when it was negative. For example, wit_max -4 gives the second label with 4.
        if(check_leak_first == "pass" && leak_second == 0 && check_error_all == "fail") {

            suggestion = getString(R.string.suggestion_4)
            description = getString(R.string.ps_text_42)

            rs_desc_num.visibility = View.VISIBLE
            rs_desc_below.visibility = View.VISIBLE

            if(wit_max > 0) {

                rs_desc_num.text = "ลด "+tmp_max

            } else{

                rs_desc_num.text = "เพิ่ม "+tmp_max

            }

        }

        if(check_leak_first == "fail" && check_leak_second == "pass" && check_error_all == "fail") {

            suggestion = getString(R.string.suggestion_5)
            description = getString(R.string.ps_text_42)

        }

        if(check_leak_first == "fail" && check_leak_second == "fail" && check_error_all == "fail") {

            suggestion = getString(R.string.suggestion_6)
            description = getString(R.string.ps_text_42)

        }

        rs_row_1.text = description
        val rs_row_2 = findViewById<TextView>(R.id.rs_row_2)
        rs_row_2.text = brand+"  รุ่น "+version

        val rs_row_3 = findViewById<TextView>(R.id.rs_row_3)
        rs_row_3.text = code

        val rs_row_4 = findViewById<TextView>(R.id.rs_row_4)
        rs_row_4.text = code_refer

        val rs_desc = findViewById<TextView>(R.id.rs_desc)
        rs_desc.text = suggestion

        // Restarts this activity with the device extras but without from_activity, so pressing
        // back in the new instance opens DeviceAddActivity.
        val rs_again_error = findViewById<Button>(R.id.rs_again_error)
        rs_again_error.setOnClickListener {

            val i = Intent(this, DeviceTestActivity::class.java)
            i.putExtra("device_id", device_id)
            i.putExtra("version_description", version_description)
            i.putExtra("brand", brand)
            i.putExtra("version", version)
            i.putExtra("code", code)
            startActivity(i)
            finish()


        }

        val rs_end = findViewById<Button>(R.id.rs_end)
        rs_end.setOnClickListener {

            val i = Intent(this, MainActivity::class.java)
            startActivity(i)
            finish()

        }

        // The reference values 50, 100 and 150 travel as sys_a, dia_a and pulse_a, and the entered
        // readings as the _b fields. result carries the signed largest deviation, not its absolute
        // size. code is reset here to the device code, after checkCode had used it for code_refer.
        gsobj.cal = "1"

        gsobj.sys_a = "50"
        gsobj.dia_a = "100"
        gsobj.pulse_a = "150"

        gsobj.sys_b = text_error_1.toString()
        gsobj.dia_b = text_error_2.toString()
        gsobj.pulse_b = text_error_3.toString()

        gsobj.leak_first = leak_first.toString()
        gsobj.leak_second = leak_second.toString()

        gsobj.code_tmp = code_refer
        gsobj.code = code

        gsobj.description = description
        gsobj.result = wit_max.toString()

        gsobj.uid = user.userId

        json = gson.toJson(gsobj)

        Log.e("wit device test", json)

        // AddDeviceResultTask runs the "addDeviceResult" request through doAsync. The result card
        // is already filled before this request starts.
        val s = HttpService("addDeviceResult", json)
        doAsync(task = AddDeviceResultTask(s))

    }

    //**********************************************************************************************************
    // addDeviceResult ----------
    //**********************************************************************************************************

    //**********************************************************************************************************
    // updateDeviceRefer ++++++
    //**********************************************************************************************************

    fun updateDeviceRefer(result : String) {

        // Parses a JSON reply that has a status member. "success" reveals block2_2 with the
        // returned model; anything else shows the ps_text_141 toast and stays on block2_1.
        // Malformed text throws from parse, and a body that is not a JSON object fails the cast.
        // On success, a missing brand, version or detail makes get return null, and asString then
        // throws.
        val parser = JsonParser()
        val element = parser.parse(result)
        val jo = element as JsonObject
        val status = jo.get("status").asString
        if(status == "success") {

            val get_brand = jo.get("brand").asString
            val get_version = jo.get("version").asString
            val get_version_description = jo.get("detail").asString

            val layout = findViewById<LinearLayout>(R.id.block2_1)
            layout.visibility = View.GONE

            val layout2 = findViewById<LinearLayout>(R.id.block2_2)
            layout2.visibility = View.VISIBLE

            val brand_name = findViewById<TextView>(R.id.brand_name_refer)
            brand_name.text = get_brand+" รุ่น "+get_version

            val layout_version_description = findViewById<TextView>(R.id.tv_version_description_refer)
            layout_version_description.text = get_version_description

            // Buttuon gotoModeNormal2

            val gotoModeNormal2 = findViewById<Button>(R.id.gotoModeNormal2)
            // Uses the returned brand and version, but version_description and code still come
            // from the intent extras.
            gotoModeNormal2.setOnClickListener{

                val i = Intent(this, DeviceTestNormalActivity::class.java)
                i.putExtra("device_id", device_id)
                i.putExtra("version_description", version_description)
                i.putExtra("brand", get_brand)
                i.putExtra("version", get_version)
                i.putExtra("code", code)
                startActivity(i)
                finish()

            }

            // Button gotoModeCal2

            val gotoModeCal2 = findViewById<Button>(R.id.gotoModeCal2)
            // Calibration with a reference continues at block2_3, inside this activity.
            gotoModeCal2.setOnClickListener{

                val layout = findViewById<LinearLayout>(R.id.block2_2)
                layout.visibility = View.GONE

                val layout3 = findViewById<LinearLayout>(R.id.block2_3)
                layout3.visibility = View.VISIBLE

            }


        } else {

            Toast.makeText(this, getString(R.string.ps_text_141), Toast.LENGTH_LONG).show()

        }
    }


    //**********************************************************************************************************
    // updateDeviceRefer ------
    //**********************************************************************************************************

    //==========================================================================================================
    // back ++++++
    //==========================================================================================================

        fun back_block_3() {

            // Each back_ method undoes one next step by showing the previous block and hiding the
            // current one. Values already typed stay in their fields.
            val layout2 = findViewById<LinearLayout>(R.id.block_2)
            layout2.visibility = View.VISIBLE

            val layout3 = findViewById<LinearLayout>(R.id.block_3)
            layout3.visibility = View.GONE
        }

        fun back_block_4() {

            val layout2 = findViewById<LinearLayout>(R.id.block_3)
            layout2.visibility = View.VISIBLE

            val layout3 = findViewById<LinearLayout>(R.id.block_4)
            layout3.visibility = View.GONE
        }

        fun back_block_5() {

            val layout2 = findViewById<LinearLayout>(R.id.block_4)
            layout2.visibility = View.VISIBLE

            val layout3 = findViewById<LinearLayout>(R.id.block_5)
            layout3.visibility = View.GONE
        }

        fun back_block_6() {

            val layout2 = findViewById<LinearLayout>(R.id.block_5)
            layout2.visibility = View.VISIBLE

            val layout3 = findViewById<LinearLayout>(R.id.block_6)
            layout3.visibility = View.GONE
        }

        //+++++ Ref

        fun back_block2_3() {

            // The same pattern for the reference path, covering block2_3 back through block2_8.
            val layout2 = findViewById<LinearLayout>(R.id.block2_2)
            layout2.visibility = View.VISIBLE

            val layout3 = findViewById<LinearLayout>(R.id.block2_3)
            layout3.visibility = View.GONE
        }

        fun back_block2_4() {

            val layout2 = findViewById<LinearLayout>(R.id.block2_3)
            layout2.visibility = View.VISIBLE

            val layout3 = findViewById<LinearLayout>(R.id.block2_4)
            layout3.visibility = View.GONE
        }

        fun back_block2_5() {

            val layout2 = findViewById<LinearLayout>(R.id.block2_4)
            layout2.visibility = View.VISIBLE

            val layout3 = findViewById<LinearLayout>(R.id.block2_5)
            layout3.visibility = View.GONE
        }

        fun back_block2_6() {

            val layout2 = findViewById<LinearLayout>(R.id.block2_5)
            layout2.visibility = View.VISIBLE

            val layout3 = findViewById<LinearLayout>(R.id.block2_6)
            layout3.visibility = View.GONE
        }

        fun back_block2_7() {

            val layout2 = findViewById<LinearLayout>(R.id.block2_6)
            layout2.visibility = View.VISIBLE

            val layout3 = findViewById<LinearLayout>(R.id.block2_7)
            layout3.visibility = View.GONE
        }

        fun back_block2_8() {

            val layout2 = findViewById<LinearLayout>(R.id.block2_7)
            layout2.visibility = View.VISIBLE

            val layout3 = findViewById<LinearLayout>(R.id.block2_8)
            layout3.visibility = View.GONE
        }

    //------ Ref

    //==========================================================================================================
    // back ------
    //==========================================================================================================

    override fun onDestroy() {
        // Stops the countdown so onTick and onFinish do not keep touching views of a destroyed
        // activity.
        myCountDownTimer?.cancel()
        super.onDestroy()
    }

    /**
     * Only a from_activity of "DeviceDetail" simply finishes. Any other or missing value opens
     * DeviceAddActivity first.
     */
    override fun onBackPressed() {

        if(from_activity == "DeviceDetail") {

            finish()

        } else {

            val i = Intent(this, DeviceAddActivity::class.java)
            startActivity(i)
            finish()

        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        CustomNavigation(this, item.itemId)
        // The simple name here is DeviceTestActivity, so this activity always finishes after
        // navigating.
        if(this::class.java.simpleName != "MainActivity") finish()
        return true

    }

    /**
     * Converts dp to pixels using the screen density and rounds the result; at density 2.0, 10 dp
     * gives 20.
     */
    private fun dpToPx(dp: Int): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (dp.toFloat()), resources.displayMetrics).roundToInt()
    }

    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }

    //*************************************************************************************************** */
    // ปรับสีเมนูด้านล่าง ++++++
    //*************************************************************************************************** */

    private fun setTintMenuBottom() {

        // Marks the check tab of the bottom bar as current: selected background, icon tinted with
        // MULTIPLY and label in the same btm_tint colour. onCreate calls it right after
        // setContentView, because these views must exist first.
        findViewById<LinearLayout>(R.id.btm_nav_check).setBackgroundResource(R.drawable.bg_btm_select)
        findViewById<ImageView>(R.id.img_btm_nav_check).setColorFilter(ContextCompat.getColor(this, R.color.btm_tint), PorterDuff.Mode.MULTIPLY)
        findViewById<TextView>(R.id.text_btm_nav_check).setTextColor(resources.getColor(R.color.btm_tint))

    }

    //*************************************************************************************************** */
    // ปรับสีเมนูด้านล่าง ------
    //*************************************************************************************************** */

    //*************************************************************************************************** */
    // Timer ++++++
    //*************************************************************************************************** */

    private fun setCountdownTimer() {

        // Resets the bar to full, then starts a fresh timer with a 1 ms tick interval, so progress
        // is updated as often as the timer delivers ticks.
        val mProgressBar = findViewById<ProgressBar>(R.id.pbTimer)

        mProgressBar.progress = 100

        //millisInFuture – The number of millis in the future from the call to start() until the countdown is done and onFinish() is called.
        myCountDownTimer = MyCountDownTimer(time_milli, 1)
        myCountDownTimer!!.start()

    }

    // countDownTimer is an inner class of DeviceTestActivity
    inner class MyCountDownTimer(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

        val activity: DeviceTestActivity get() = this@DeviceTestActivity

        /**
         * Progress is the remaining time divided by time_progress. With 60000 ms left and a
         * divisor of 1200, the bar shows 50.
         */
        override fun onTick(millisUntilFinished: Long) {

            isRunning = true

            val progress = (millisUntilFinished / time_progress).toInt()
            val mProgressBar = findViewById<ProgressBar>(R.id.pbTimer)
            mProgressBar.progress = progress

        }

        /**
         * Ends the wait. The bar is emptied, smt_block_7 switches to the active style, and et_leak
         * becomes editable with the keyboard forced up.
         */
        override fun onFinish() {

            isRunning = false

            val mProgressBar = findViewById<ProgressBar>(R.id.pbTimer)
            mProgressBar.progress = 0

            // ---------- Button

            val btn = findViewById<Button>(R.id.smt_block_7)
            btn.background = resources.getDrawable(R.drawable.circle_login)
            btn.setTextColor(resources.getColor(R.color.whiteList))

            // ---------- Edit

            val edit_leak = findViewById<EditText>(R.id.et_leak)

            edit_leak.isFocusableInTouchMode = true
            edit_leak.isFocusable = true

            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(findViewById(R.id.et_leak), InputMethodManager.SHOW_FORCED)

            val smt_block_7 = findViewById<Button>(R.id.smt_block_7)
            // The button's handler is attached only once the wait is over. The listener receives
            // this timer, whose activity property leads back to the activity.
            smt_block_7.setOnClickListener(LeakInputClickListener(this))
        }

    }

    //*************************************************************************************************** */
    // Timer ------
    //*************************************************************************************************** */

    fun block_8_alert() {

        // Dialog shown when a first leak reading exceeds 12. The continue button abandons
        // calibration and opens the normal test with the device extras. Try again returns to
        // block_6, and the close icon only dismisses, leaving block_8 showing.
        val builder : AlertDialog.Builder = AlertDialog.Builder(this)
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_result_over, null)
        builder.setView(dialogView)
        val btnContinue    = dialogView.findViewById<Button>(R.id.btnNo)
        val btnTryAgain    = dialogView.findViewById<Button>(R.id.btnAgain)

        btnContinue.setOnClickListener {

            val i = Intent(this, DeviceTestNormalActivity::class.java)
            i.putExtra("device_id", device_id)
            i.putExtra("version_description", version_description)
            i.putExtra("brand", brand)
            i.putExtra("version", version)
            i.putExtra("code", code)
            startActivity(i)
            finish()

        }

        val alertDialog = builder.create()
        // requestWindowFeature has to run before show. Clearing the two focus flags and asking for
        // a visible soft input state lets views in the dialog take focus and keyboard input.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        alertDialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        alertDialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        alertDialog.show()


        // This handler is set after create so it can dismiss alertDialog.
        btnTryAgain.setOnClickListener {

            val layout2 = findViewById<LinearLayout>(R.id.block_8)
            layout2.visibility = View.GONE

            val layout9 = findViewById<LinearLayout>(R.id.block_6)
            layout9.visibility = View.VISIBLE

            Log.e("wit leak first", leak_first.toString())
            Log.e("wit leak second", leak_second.toString())

            // tmp_result here is the over-limit reading, so leak_first becomes non-zero and
            // block_8_next will route the next reading into leak_second.
            leak_first = tmp_result

            alertDialog.dismiss()
        }

        dialogView.findViewById<ImageView>(R.id.dg_close).setOnClickListener {

            alertDialog.dismiss()

        }

    }
}
