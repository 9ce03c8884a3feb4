/*
 * Runs a multi-step sign-up screen: an optional pre-fill from intent extras, a policy checkbox,
 * Thai mobile number validation, an OTP request and check, then one of two branches. New members
 * fill a two-page form that is sent as a multipart request; accounts the server already knows set
 * a password through updatePass and are then logged in. Every network call runs in doAsync, and
 * its result is handled in uiThread by an internal handler that switches which layout block is
 * visible and attaches the next step's listeners. The field gsobj is reused for nearly every
 * request, so values set in earlier steps are also serialized into later ones. The loading dialog
 * must be built in onCreate before init runs, because init calls showProgress.
 */
package th.go.obvivex.app.main

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.darsh.multipleimageselect.activities.AlbumSelectActivity
import com.darsh.multipleimageselect.models.Image
import com.facebook.login.LoginManager
import com.google.android.material.navigation.NavigationView
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.io.File
import java.util.ArrayList
import java.util.Timer

import kotlin.concurrent.schedule

import kotlinx.android.synthetic.main.activity_regist.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONException
import org.json.JSONObject

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import th.go.obvivex.app.MainActivity
import th.go.obvivex.app.R
import th.go.obvivex.app.device.DeviceReferActivity
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.Object.InformObject
import th.go.obvivex.app.library.adapter.AttachAvatarAdapter
import th.go.obvivex.app.library.module.CustomNavigation
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.HttpServiceCompetition
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.User

/**
 * Also acts as the navigation item listener, but onCreate locks the drawer closed, so it cannot be
 * opened by swiping.
 */
class RegistActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    /**
     * Assigned in onCreate; update_user writes the session through it, and updateList reads its
     * logInState.
     */
    private lateinit var user: User
    /**
     * Endpoint name for the final multipart registration in sendInform, and for the paged request
     * in runLongTask.
     */
    private val functionName = "userRegistAdd"
    private var cid: String = ""
    private var cid_choose:String = ""
    /**
     * Shared request object. Fields set earlier stay set, so setOtpRegist's phone is still present
     * when checkOtpRegist adds otp, and sendLogin's JSON also carries the otp, fb_id and uid from
     * earlier steps.
     */
    private var gsobj = GsonObject()
    private var gson = Gson()
    /**
     * Overwritten right before each request that uses it, so it only holds the most recent
     * payload.
     */
    private var json: String = ""
    /**
     * maxRows and start are copied into gsobj by initSync as the rows and start fields.
     */
    private var maxRows = 10
    private var start = 0
    private val iService = ConnectionServices()
    /**
     * Built by setupProgress. Calling showProgress before that throws, because this property is
     * lateinit.
     */
    private lateinit var loadingDialog: ProgressDialog
    /**
     * Assigned only in sendInform and dismissed in updateList, so updateList must only run after
     * sendInform.
     */
    private lateinit var pd: ProgressDialog

    /**
     * Request code for the image picker; onActivityResult only handles this code, and only with
     * RESULT_OK.
     */
    private val REQUEST_GELERRY = 901
    private val REQUEST_TAKE_PHOTO = 902
    private val REQUEST_MAP = 903
    /**
     * Created in gotoPage1. addImages (reached through onActivityResult) and sendInform read it,
     * so both depend on gotoPage1 having run first.
     */
    private lateinit var sl: AttachAvatarAdapter
    private var bd_year: Int = 0
    private var bd_month: Int = 0
    private var bd_day: Int = 0
    /**
     * Collects the form values that sendInform posts: tel from the OTP step, gender from page 1,
     * the names and citizen id from page 1, and password, address and province from page 2.
     */
    internal val ifo = InformObject()
    private var mCurrentPhotoPath: String = ""
    private var header: View? = null
    /**
     * The fb_* fields and redirect come from intent extras and default to "". A non-empty fb_id
     * switches the OTP request to setOtpRegisterFb and triggers checkFacebookID in init; a
     * non-empty fb_avatar takes priority in update_user.
     */
    internal var redirect = ""
    private var fb_type = ""
    internal var fb_id = ""
    private var fb_name = ""
    internal var fb_email = ""
    internal var fb_avatar = ""
    /**
     * Profile fields filled from a successful OTP response. id_2 is sent as uid by updatePass and
     * updateFb_id, is overwritten with the server uid in update_user, and is then read by
     * setToken.
     */
    private var id_2:String = ""
    private var fullname:String = ""
    private var position:String = ""
    private var government:String = ""
    private var avatar:String = ""
    private var userclass:String = ""
    private var userclass_id:String = ""
    private var userclass_name:String = ""

    /**
     * The three lists are index-aligned: alistCate holds the raw JSON items, catelist the labels
     * and cateid the ids. Index 0 of catelist and cateid is a placeholder with id "".
     */
    private var alistCate: ArrayList<String> = java.util.ArrayList()
    private var catelist: ArrayList<String> = java.util.ArrayList()
    private var cateid: ArrayList<String> = java.util.ArrayList()
    /**
     * Id of the chosen province; "" means nothing usable has been selected, and checkInputPage2
     * rejects that.
     */
    private var province_choose:String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_regist)

        // The drawer is locked closed, so navigation only happens through onNavigationItemSelected
        // or the bottom bar.
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        // Must come before checkInternetAlert, because init calls showProgress on the dialog built
        // here.
        setupProgress()
        user = User(this)

        // Any extras at all trigger this branch. Each key falls back to "" when absent, so a
        // missing id leaves the normal, non-facebook flow in place.
        if (intent.extras != null) {
            fb_type = intent.extras!!.getString("type", "")
            fb_id = intent.extras!!.getString("id", "")
            fb_name = intent.extras!!.getString("name", "")
            fb_email = intent.extras!!.getString("email", "")
            fb_avatar = intent.extras!!.getString("avatar", "")
            redirect = intent.extras!!.getString("redirect", "")

            // The name is split on single spaces. "A B" gives two parts and fills both fields, and
            // "A" fills the first name only. "A B C" has three parts and fills neither field, and
            // an empty name gives [""], which sets the first name to an empty string.
            val arr = fb_name.split(" ")
            Log.e("wit test arr", arr.size.toString())
            if (arr.size == 1) {
                first_name.setText(arr[0])
            }
            if (arr.size == 2) {
                first_name.setText(arr[0])
                last_name.setText(arr[1])
            }
            Glide.with(this)
                .load(fb_avatar)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(avatar_img)

            // With the password blocks hidden, checkInputPage2 skips its password checks, so this
            // path can submit an empty password.
            block_password.visibility = View.GONE
            block_password_again.visibility = View.GONE
            Log.e("wit fb id", fb_id)
            Log.e("wit fb type down", fb_type)
        }

        // When there is no connection nothing else happens: init does not run, so no form
        // listeners are attached.
        checkInternetAlert()
    }


    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }

    private fun setTintMenuBottom() {
    }

    /**
     * Only proceeds when connected; when offline it returns without retrying or showing a message.
     */
    private fun checkInternetAlert() {
        if (iService.isInternetConnected(this)) {
            init()
        }
    }

    /**
     * Offline, this calls checkInternetAlert, which checks again and still does nothing; online,
     * it runs init directly.
     */
    private fun checkInternet() {
        if (!iService.isInternetConnected(this)) {
            checkInternetAlert()
        } else {
            init()
        }
    }

    /**
     * Wires the first two steps. When fb_id is set it also sends checkFacebookID with the loading
     * dialog showing; otherwise the dialog is hidden immediately.
     */
    private fun init() {

        showProgress(true)

        Log.e("fb_id",fb_id)
        if(fb_id != ""){
            gsobj.facebook_id = fb_id
            json = gson.toJson(gsobj)
            // The result of checkFacebookID is not read; finishing the call only hides the loading
            // dialog.
            val competition = HttpServiceCompetition("checkFacebookID", json)
            doAsync {
                competition.execute()
                uiThread { showProgress(false) }
            }
        }else{
            showProgress(false)
        }

        // privacy policy หรือยัง
        smt_policy.setOnClickListener(object : View.OnClickListener {
            // The policy checkbox must be ticked to move from the policy block to the phone block;
            // otherwise a toast is shown.
            override fun onClick(view: View) {
                val chk_ply = findViewById<CheckBox>(R.id.check_policy)
                if (chk_ply.isChecked()) {
                    policy_block.visibility = View.GONE
                    phone_block.visibility = View.VISIBLE
                } else {
                    Toast.makeText(this@RegistActivity, resources.getString(R.string.ps_text_52), Toast.LENGTH_LONG).show()
                }
            }
        })

        // เบอร์โทรใช้งานได้หรือไม่
        smt_phone.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                phone.setError(null)

                // The empty check runs first, so the text has at least one character and
                // tmp_phone[0] below always exists.
                if (TextUtils.isEmpty(phone.getText().toString())) {
                    phone.setError(getString(R.string.error_field_required))
                    phone.requestFocus()
                }else{
                    // chunked(2) splits the text into pairs, for example "0812345678" becomes
                    // ["08","12","34",...], and the first pair is the prefix. A number is accepted
                    // only with exactly 10 characters and a prefix of 06, 08 or 09. "0212345678"
                    // fails on the prefix and "081234567" fails on length.
                    var tmp_phone = phone.getText().chunked(2)
                    Log.e("abcdef tmp_phone", tmp_phone[0])
                    if (phone.getText().length.toString()=="10" && (tmp_phone[0]=="06" || tmp_phone[0]=="08" || tmp_phone[0]=="09")){
                        setOtpRegist()
                    }else{
                        phone.setError(getString(R.string.ps_text_150))
                        phone.requestFocus()
                    }
                }
            }
        })
    }

    /**
     * Also reached from otp_again to resend a code. The phone stored in gsobj here later becomes
     * ifo.tel in the OTP handlers.
     */
    private fun setOtpRegist() {
        showProgress(true)

        gsobj.phone = phone.getText().toString()
        json = gson.toJson(gsobj)

        // This local iService hides the ConnectionServices field of the same name inside this
        // method.
        var iService = HttpService("setOtpRegister", json)
        if(fb_id != ""){
            iService = HttpService("setOtpRegisterFb", json)
        }

        doAsync {
            val result = iService.execute()
            uiThread { checkHavePhone(result) }
        }
    }

    /**
     * The result must be a JSON object with a string status. "success" leads to the normal OTP
     * step and "synce_fb_only" to the facebook-linking OTP step; any other status is treated as an
     * already registered number.
     */
    internal fun checkHavePhone(result: String) {
        val parser = JsonParser()
        val rootObj = parser.parse(result) as JsonObject
        val status = rootObj.get("status").asString

        if (status == "success") {
            gotoOTP()
        }else if(status == "synce_fb_only"){
            gotoOTP_synce_fb_only()
        }else{
            // The dialog cannot be dismissed without tapping OK. OK opens LoginActivity with
            // REORDER_TO_FRONT, which brings an existing instance forward, and closes this screen.
            val alertDialog = AlertDialog.Builder(this)
            alertDialog.setTitle("")
            alertDialog.setCancelable(false)
            alertDialog.setMessage("เบอร์โทรศัพท์ดังกล่าวได้ลงทะเบียนแล้ว กรุณาเข้าสู่ระบบ")
            alertDialog.setPositiveButton("ตกลง") { dialog, which ->
                val k = Intent(this@RegistActivity, LoginActivity::class.java)
                k.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                startActivity(k)
                finish()
            }
            val alert = alertDialog.create()
            alert.show()
        }
    }

    // ############# กรณีลงทะเบียนผ่าน facebook แต่ไม่เคย login ########
    private fun gotoOTP_synce_fb_only() {
        // A non-daemon timer hides the loading dialog about one second after the OTP block
        // appears. Cancelling the timer inside its own task ends its thread after that single run.
        val timer = Timer("SettingUp", false)
        timer.schedule(1000) {
            showProgress(false)
            timer.cancel()
        }

        phone_block.visibility = View.GONE
        otp_block.visibility = View.VISIBLE
        text_otp_block.requestFocus()

        // Each call to gotoOTP or gotoOTP_synce_fb_only replaces these click listeners. Whichever
        // of the two ran last decides which check the submit button performs.
        smt_otp_block.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Reset errors.
                text_otp_block.setError(null)

                if (TextUtils.isEmpty(text_otp_block.getText().toString())) {
                    text_otp_block.setError(getString(R.string.error_field_required))
                    text_otp_block.requestFocus()
                }else{
                    checkOtpRegist_synce_fb_only()
                }


            }
        })

        // Going back only swaps the visible blocks; the OTP listeners set above stay attached.
        back_otp_block.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                phone_block.visibility = View.VISIBLE
                otp_block.visibility = View.GONE
            }
        })

        // Resending goes through setOtpRegist and checkHavePhone again, which reattaches the
        // listeners based on the new status.
        otp_again.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                setOtpRegist()
            }
        })
    }

    /**
     * Uses the same checkOtpRegister endpoint as checkOtpRegist; only the handler that receives
     * the result differs. gsobj still carries the phone, so phone and otp are sent together.
     */
    private fun checkOtpRegist_synce_fb_only() {
        gsobj.otp = text_otp_block.getText().toString()
        json = gson.toJson(gsobj)
        val competition = HttpServiceCompetition("checkOtpRegister", json)
        doAsync {
            val result = competition.execute()
            uiThread { updateUser_synce_fb_only(result) }
        }
    }

    /**
     * On success, the OTP response itself is passed to authen_login as the login payload. It
     * therefore also needs msg and every key that update_user reads (uid, local_id, fname and so
     * on). MainActivity then starts right away without waiting for updateFb_id.
     */
    internal fun updateUser_synce_fb_only(result: String) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            currentFocus?.let { imm.hideSoftInputFromWindow(it.windowToken, InputMethodManager.HIDE_NOT_ALWAYS) }

            val parser = JsonParser()
            val rootObj = parser.parse(result) as JsonObject
            val status = rootObj.get("status").asString
            // ifo.tel is copied from the phone held in gsobj whatever the status is.
            ifo.tel = gsobj.phone

            if(status == "success"){
                userclass = rootObj.get("userclass").asString
                id_2 = rootObj.get("id").asString
                fullname = rootObj.get("fullname").asString
                position = rootObj.get("position").asString
                government = rootObj.get("government").asString
                avatar = rootObj.get("avatar").asString
                userclass_id = rootObj.get("userclass_id").asString
                userclass_name = rootObj.get("userclass_name").asString

                // update fb_id
                updateFb_id()
                authen_login("fb",result)
                val k =  Intent(this@RegistActivity, MainActivity::class.java)
                startActivity(k)
                finish()
            }else{
                // OTP ไม่ถูกต้อง
                Toast.makeText(this@RegistActivity, "รหัส OTP ไม่ถูกต้อง", Toast.LENGTH_LONG).show()
            }

    }

    /**
     * Links the facebook id to the uid through updatePass. The call runs in the background and its
     * result is not read.
     */
    private fun updateFb_id() {
        gsobj.fb_id = fb_id
        gsobj.uid = id_2

        json = gson.toJson(gsobj)
        val service = HttpService("updatePass", json)
        doAsync { service.execute() }
    }
    // ############# กรณีลงทะเบียนผ่าน facebook ########


    private fun gotoOTP() {
        val timer = Timer("SettingUp", false)
        timer.schedule(1000) {
            showProgress(false)
            timer.cancel()
        }

        phone_block.visibility = View.GONE
        otp_block.visibility = View.VISIBLE
        text_otp_block.requestFocus()

        smt_otp_block.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Reset errors.
                text_otp_block.setError(null)

                if (TextUtils.isEmpty(text_otp_block.getText().toString())) {
                    text_otp_block.setError(getString(R.string.error_field_required))
                    text_otp_block.requestFocus()
                }else{
                    checkOtpRegist()
                }


            }
        })

        back_otp_block.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                phone_block.visibility = View.VISIBLE
                otp_block.visibility = View.GONE
            }
        })

        otp_again.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                setOtpRegist()
            }
        })
    }

    private fun checkOtpRegist() {
        gsobj.otp = text_otp_block.getText().toString()
        json = gson.toJson(gsobj)
        val competition = HttpServiceCompetition("checkOtpRegister", json)
        doAsync {
            val result = competition.execute()
            uiThread { updateUser(result) }
        }
    }

    /**
     * On success the userclass decides the branch. "0", "member" or the fixed code string open the
     * new-member form; any other value is treated as a known account, whose profile is shown with
     * a password form to complete.
     */
    internal fun updateUser(result: String) {
        // A soft-keyboard hide needs a window token, so it is only attempted when some view has
        // focus.
        if(currentFocus != null){
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(currentFocus.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }

        val parser = JsonParser()
        val rootObj = parser.parse(result) as JsonObject
        val status = rootObj.get("status").asString
        ifo.tel = gsobj.phone

        if(status == "success") {
            userclass = rootObj.get("userclass").asString

            if(userclass=="0" || userclass=="7463D1649EAE58382660D3"  || userclass=="member"){
                otp_block.visibility = View.GONE
                regist_block.visibility = View.VISIBLE

                gotoPage1()
            }else{
                id_2 = rootObj.get("id").asString
                fullname = rootObj.get("fullname").asString
                position = rootObj.get("position").asString
                government = rootObj.get("government").asString
                avatar = rootObj.get("avatar").asString
                userclass_id = rootObj.get("userclass_id").asString
                userclass_name = rootObj.get("userclass_name").asString

                text_enroll.visibility = View.GONE
                otp_block.visibility = View.GONE
                user_info.visibility = View.VISIBLE
                tv_fullname.setText(fullname)
                tv_position.setText(position)
                tv_government.setText(government)

                // The checks run in order and each failure overwrites focusView, so the last
                // failing field gets focus. With both fields empty: the again field fails, then
                // the first field (focus moves to pass_info), then the length check (focus stays
                // on pass_info). The match check passes because "" equals "", so focus ends on
                // pass_info.
                smt_user_info.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // Reset errors.
                        pass_info.setError(null)
                        pass_info_again.setError(null)
                        var focusView: View? = null
                        var cancel: Boolean = false

                        if (TextUtils.isEmpty(pass_info_again.getText().toString())) {
                            if(pass_info_again.visibility==View.VISIBLE) {
                                pass_info_again.setError(getString(R.string.error_field_required))
                                focusView = pass_info_again
                                cancel = true
                            }
                        }

                        if (TextUtils.isEmpty(pass_info.getText().toString())) {
                            if(pass_info.visibility==View.VISIBLE) {
                                pass_info.setError(getString(R.string.error_field_required))
                                focusView = pass_info
                                cancel = true
                            }
                        }

                        // Check for a valid password length.
                        if (pass_info.getText().toString().length < 6) {
                            if(pass_info.visibility==View.VISIBLE) {
                                pass_info.setError(getString(R.string.error_invalid_password))
                                pass_info_again.setError(getString(R.string.error_invalid_password))

                                focusView = pass_info
                                cancel = true
                            }
                        }

                        // Check if passwords match.
                        if(pass_info.getText().toString() != pass_info_again.getText().toString()){
                            if(pass_info_again.visibility==View.VISIBLE) {
                                pass_info.setError(getString(R.string.error_password_not_match))
                                pass_info_again.setError(getString(R.string.error_password_not_match))
                                focusView = pass_info_again
                                cancel = true
                            }
                        }

                        // The loading dialog shown here is dismissed in afterUpdatePass once
                        // updatePass completes.
                        if (cancel) {
                            // There was an error; focus the form field with an error.
                            if (focusView != null) {
                                focusView.requestFocus()
                            }
                        } else {
                            showProgress(true)

                            updatePass()
                        }
                    }
                })
            }
        }else{
            // OTP ไม่ถูกต้อง
            Toast.makeText(this@RegistActivity, "รหัส OTP ไม่ถูกต้อง", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Builds a fresh GsonObject instead of using gsobj, so the province request carries only cmd
     * and none of the phone or OTP fields.
     */
    private fun setSpinnerProvince() {

        val gsonObj = GsonObject()
        gsonObj.cmd = "province"
        val json = gson.toJson(gsonObj)
        val service = HttpService("categoryList", json)
        doAsync {
            val result = service.execute()
            uiThread { updateSpinnerProvince(result) }
        }

    }

    /**
     * Rebuilds the lists on each call, with the placeholder at index 0. If the response has two
     * provinces, catelist holds three entries, and picking position 2 sets province_choose to
     * cateid[2]. With no provinces no listener is attached, province_choose stays "" and page 2
     * cannot pass.
     */
    internal fun updateSpinnerProvince(result: String) {
        catelist = java.util.ArrayList<String>()
        cateid = java.util.ArrayList<String>()
        // Spinner Drop down elements
        catelist.add(" ------ จังหวัด ------ ")
        cateid.add("")
        alistCate = JSArrayObject(result).getJSObject()!!

        if (alistCate.size > 0) {
            spinner_province.visibility = View.VISIBLE

            val sizeCate = alistCate.size
            // Each element is a JSON string whose subject becomes the label and whose id becomes
            // the stored value.
            for (i in 0 until sizeCate) {
                val c = alistCate[i]
                val parser = JsonParser()
                val rootObj = parser.parse(c) as JsonObject
                catelist.add(rootObj.get("subject").asString)
                cateid.add(rootObj.get("id").asString)
            }
            val adapter = ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, catelist)

            // Apply the adapter to the spinner
            spinner_province.setAdapter(adapter)

            spinner_province.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(adapterView: AdapterView<*>, view: View, i: Int, l: Long) {

                    // Picking the placeholder at position 0 sets province_choose back to "", which
                    // checkInputPage2 treats as missing.
                    province_choose = cateid.get(i)
                }

                override fun onNothingSelected(adapterView: AdapterView<*>) {

                }
            })
        }
    }

    /**
     * Starts loading the provinces in the background and prepares the image list used later by
     * addImages and sendInform.
     */
    private fun gotoPage1() {

        setSpinnerProvince()
        sl = AttachAvatarAdapter(this)

        choose_img.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The picker is limited to one image; its result comes back through
                // onActivityResult with REQUEST_GELERRY.
                val intent = Intent(this@RegistActivity, AlbumSelectActivity::class.java)
                intent.putExtra("limit", 1);//set limit for image selection
                startActivityForResult(intent, REQUEST_GELERRY)
            }
        })

        // Male is the default, so a user who never taps either circle is submitted as male.
        ifo.gender="male"
        male.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                ifo.gender="male"
                female.setBackgroundResource(R.drawable.ps_bg_circle_normal)
                male.setBackgroundResource(R.drawable.ps_bg_circle_selected)
            }
        })

        female.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                ifo.gender="female"
                male.setBackgroundResource(R.drawable.ps_bg_circle_normal)
                female.setBackgroundResource(R.drawable.ps_bg_circle_selected)
            }
        })

        smt_block_next.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                checkInputPage1()
            }
        })


    }

    /**
     * data!! assumes the picker always returns an intent when it reports RESULT_OK.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_GELERRY) {
                //The array list has the image paths of the selected images
                val images = data!!.getParcelableArrayListExtra<Image>("images")
                addImages(images)
            }
        }
    }

    /**
     * The new images are appended, then the whole list is read back as a JSON array of objects
     * with an img path. Every path that exists is loaded into avatar_img, so the last existing one
     * is what stays on screen.
     */
    private fun addImages(al: ArrayList<Image>) {

        sl.addDataArray(al)

        sl.getDataToString()
        val s = sl.getDataToString()
        val alData = JSArrayObject(s!!).getJSObject()!!

        val sizeData = alData.size
        for (j in 0 until sizeData) {
            val strJS = alData.get(j)
            val parser = JsonParser()
            val rootObj = parser.parse(strJS) as JsonObject
            val file_path = rootObj.get("img").asString

            val file = File(file_path)
            Log.e("img " + j, file_path)
            if (file.exists()) {
                Glide.with(this).load(file_path).centerCrop().crossFade().diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(avatar_img)
                Log.e("file_path", file_path)
            } else {
                Log.e("upload", "file not exist ")
            }

        }
    }

    /**
     * Only the first name is required. The last name and citizen id are copied as they are, even
     * when empty, and focusView!! is always set whenever cancel is true.
     */
    private fun checkInputPage1() {

        var focusView: View? = null
        var cancel: Boolean = false

        ifo.first_name = first_name.getText().toString()
        ifo.last_name = last_name.getText().toString()
        ifo.citizen_id = citizen_id.getText().toString()

        if (TextUtils.isEmpty(ifo.first_name)) {
            first_name.setError(getString(R.string.error_field_required))
            focusView = first_name
            cancel = true
        }

        if (cancel) {
            // There was an error; focus the form field with an error.
            focusView!!.requestFocus()
        } else {
            gotoPage2()
        }
    }

    /**
     * Swaps page 1 for page 2 and wires back and submit; going back keeps the values already
     * typed.
     */
    private fun gotoPage2() {
        regist_page1.visibility = View.GONE
        regist_page2.visibility = View.VISIBLE

        back_regist_block.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                regist_page1.visibility = View.VISIBLE
                regist_page2.visibility = View.GONE
            }
        })

        smt_regist_block.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                checkInputPage2()
            }
        })
    }

    /**
     * Province is always required. The password checks only apply while their blocks are visible,
     * and they run in this order, so the length check can overwrite the mismatch errors. With
     * "abc" and "abd", the mismatch first moves focus to the again field; then the length check (3
     * < 6) replaces both errors with invalid-password and moves focus to text_password.
     */
    private fun checkInputPage2() {
        var focusView: View? = null
        var cancel = false

        ifo.password = text_password.getText().toString()
        ifo.address = address.getText().toString()
        ifo.province = province_choose

        if (TextUtils.isEmpty(ifo.province)) {
            // The as? cast and ?. calls skip the red highlight when the selected view is missing
            // or is not a TextView, but cancel is still set.
            val errorText = spinner_province.selectedView as? TextView
            errorText?.error = ""
            errorText?.setTextColor(Color.RED)//just to highlight that this is an error
            errorText?.text = " ------ เลือกจังหวัด ------ "

            focusView = spinner_province
            cancel = true
        }

        // Check for a password.
        if (TextUtils.isEmpty(ifo.password)) {
            if(block_password.visibility==View.VISIBLE) {
                text_password.setError(getString(R.string.error_field_required))
                focusView = text_password
                cancel = true
            }
        }

        // Check if passwords match.
        if(text_password.getText().toString() != text_password_again.getText().toString()){
            if(block_password_again.visibility==View.VISIBLE) {
                text_password.setError(getString(R.string.error_password_not_match))
                text_password_again.setError(getString(R.string.error_password_not_match))
                focusView = text_password_again
                cancel = true
            }
        }

        // Check for a valid password length.
        if (text_password.getText().toString().length < 6) {
            if(block_password.visibility==View.VISIBLE) {
                text_password.setError(getString(R.string.error_invalid_password))
                text_password_again.setError(getString(R.string.error_invalid_password))
                focusView = text_password
                cancel = true
            }
        }

        if (cancel) {
            // There was an error; focus the form field with an error.
            focusView!!.requestFocus()
        } else {
            sendInform()
        }
    }

    /**
     * Adds password, fb_id and uid to the shared gsobj. The response is ignored, and
     * afterUpdatePass runs once the call returns.
     */
    private fun updatePass() {

        gsobj.password = pass_info.getText().toString()
        gsobj.fb_id = fb_id
        gsobj.uid = id_2

        json = gson.toJson(gsobj)
        val service = HttpService("updatePass", json)
        doAsync {
            service.execute()
            uiThread { afterUpdatePass() }
        }
    }

    /**
     * Shows the two choice buttons and starts the login at once, independently of which button the
     * user taps.
     */
    internal fun afterUpdatePass(){
        showProgress(false)
        user_info_pass.visibility = View.GONE
        user_info_btn.visibility = View.VISIBLE

        // ไปหน้าเพิ่ม device
        smt_dv_now.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                var k = Intent(this@RegistActivity, DeviceReferActivity::class.java)
                startActivity(k)
                finish()
            }
        })

        // เข้าหน้า main
        smt_dv_later.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                var k = Intent(this@RegistActivity, MainActivity::class.java)
                startActivity(k)
                finish()
            }
        })

        sendLogin()
    }

    /**
     * Logs in with the phone text as username and the password just set. Because gsobj is shared,
     * the JSON also carries otp, fb_id and uid from earlier steps.
     */
    private fun sendLogin() {
        gsobj.username = phone.getText().toString()
        gsobj.password = pass_info.getText().toString()

        json = gson.toJson(gsobj)
        val service = HttpService("userLogin", json)
        doAsync {
            val result = service.execute()
            uiThread { authen_login("normal", result) }
        }

    }

    /**
     * Both status and msg must be present, because JSONObject.get throws when a key is missing.
     * "success" stores the session, "failed" shows msg, and any other status does nothing beyond
     * hiding the loading dialog.
     */
    internal fun authen_login(type: String, message: String) {
        showProgress(false)

        val jsonObj = JSONObject(message)
        val status = jsonObj.get("status").toString()
        val msg = jsonObj.get("msg").toString()

        if (status == "success") {
            update_user(type,message)
        } else if (status == "failed") {
            // failed
            showSnackBar(msg)
        }
    }

    /**
     * Shows a short Toast, not a Snackbar.
     */
    private fun showSnackBar(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Only the "existing" status shows a dialog, and that dialog's OK closes the activity; other
     * statuses do nothing.
     */
    private fun updateUserLogin(rssult: String) {

        val parser = JsonParser()
        val rootObj = parser.parse(rssult) as JsonObject
        val status = rootObj.get("status").asString
        val msg = rootObj.get("msg").asString
        if (status == "existing") {
            val alertDialog = AlertDialog.Builder(this)
            alertDialog.setTitle("")
            alertDialog.setMessage(msg)
            alertDialog.setPositiveButton("ตกลง") { dialog, which ->
                finish()
            }
            val alert = alertDialog.create()
            alert.show()
        }

    }

    /**
     * Every key is read with JSONObject.get, so each must be present; a JSON null becomes the
     * string "null". id_2 is set before the background setToken call reads it. The topics are
     * "local.id." plus local_id, for example "local.id.15", and the raw userclass value.
     */
    internal fun update_user(type: String, message: String) {
        val jsonObj = JSONObject(message)
        val id = jsonObj.get("uid").toString()
        id_2 = id
        val local_id = jsonObj.get("local_id").toString()
        val fName = jsonObj.get("fname").toString()
        val sName = jsonObj.get("lname").toString()
        val fullname = jsonObj.get("fullname").toString()
        val cover = jsonObj.get("avatar").toString()
        // priority facebook Avatar more
        val avatar = if(fb_avatar!="") fb_avatar else cover
        val email = jsonObj.get("email").toString()
        val phone = jsonObj.get("phone").toString()
        val address = jsonObj.get("address").toString()
        val userclass = jsonObj.get("userclass").toString()
        val countNoti = jsonObj.get("countNoti").toString()
        val authen = jsonObj.get("authen_token").toString()
        val citizen_id = jsonObj.get("citizen_id").toString()
        val province = jsonObj.get("province").toString()

        Log.i("wit local_id", "local.id."+local_id)
        FirebaseMessaging.getInstance().subscribeToTopic("local.id."+local_id)
        FirebaseMessaging.getInstance().subscribeToTopic(userclass)

        // setToken makes a blocking HTTP call, so it runs off the UI thread; its result is only
        // logged.
        doAsync {
            val result = setToken()
            Log.e("result",result)
            uiThread { Log.d("setNotiToken", result) }
        }

        // Empty strings fill the User.login parameters for which this response supplies no value.
        user.login(type, id, fullname, avatar, email, phone, fName, sName, "", address, "", "", province, "", local_id, userclass, authen, citizen_id, countNoti)
    }


    /**
     * Sends the Firebase instance token with the current id_2 and the platform name. It uses its
     * own GsonObject, so none of the registration fields go with it.
     */
    private fun setToken() : String {
        var refreshedToken = FirebaseInstanceId.getInstance().token
        var gsonObj = GsonObject()
        gsonObj.token = refreshedToken
        gsonObj.uid = id_2
        gsonObj.platform = "android"
        gsonObj.key = "YOUR_NOTI_TOKEN_KEY"

        json = gson.toJson(gsonObj)
        return HttpService("setNotiToken", json).execute()
    }



    /**
     * Each stored image whose file exists is added as img0, img1 and so on; missing files are
     * skipped. fb_avatar is cleared for every stored entry, so a picked image takes priority over
     * the facebook avatar in update_user.
     */
    private fun sendInform() {

        val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)


        try {
            val s = sl.getDataToString()
            val alData = JSArrayObject(s!!).getJSObject()!!

            val sizeData = alData.size
            for (j in 0 until sizeData) {
                fb_avatar = ""
                val strJS = alData.get(j)
                val parser = JsonParser()
                val rootObj = parser.parse(strJS) as JsonObject
                val file_path = rootObj.get("img").asString

                val file = File(file_path)
                Log.d("img " + j, file_path)
                if (file.exists()) {

                    val mime_type = getMimeType(file_path)
                    val mediaType: MediaType?
                    mediaType = MediaType.parse(mime_type)
                    requestBody.addFormDataPart("img" + j, file.name, RequestBody.create(mediaType, file))
                } else {
                    Log.d("upload", "file not exist ")
                }

            }
        }catch (e: JSONException) {
            e.printStackTrace()
        }

        // The name joins first and last with one space, so an empty last name gives a trailing
        // space, for example "A ".
        ifo.name = "${ifo.first_name} ${ifo.last_name}"

        // The verified phone is sent as both username and phone.
        requestBody.addFormDataPart("username", ifo.tel)
        requestBody.addFormDataPart("password", ifo.password)
        requestBody.addFormDataPart("name", ifo.name)
        requestBody.addFormDataPart("phone", ifo.tel)
        requestBody.addFormDataPart("address", ifo.address)
        requestBody.addFormDataPart("citizen_id", ifo.citizen_id)
        requestBody.addFormDataPart("gender", ifo.gender)
        requestBody.addFormDataPart("province", ifo.province)
        requestBody.addFormDataPart("facebook_id", fb_id)

        val body = requestBody.build()
        // The JSON argument is empty because the data travels in the multipart body given to
        // executeMultiType.
        val service = HttpService(functionName, "")
        pd = ProgressDialog.show(this, "", "กำลังส่งข้อมูล, กรุณารอสักครู่...", true)
        doAsync {
            val result = service.executeMultiType(body)
            uiThread { updateList(result) }
        }
    }

    /**
     * When no session is stored, the registration response is used as a login payload, so it needs
     * the keys update_user reads. The success dialog follows whatever status value the response
     * has.
     */
    internal fun updateList(result: String) {
        if(!user.logInState) {
            update_user("normal", result)
        }
        pd.dismiss()

        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setTitle("")
        alertDialog.setCancelable(false)
        alertDialog.setMessage("สมัครสมาชิกเรียบร้อยแล้ว")
        alertDialog.setPositiveButton("ตกลง") { dialog, which ->
            val k = Intent(this@RegistActivity, MainActivity::class.java)
            startActivity(k)
            finish()
        }
        val alert = alertDialog.create()
        alert.show()
    }

    /**
     * Falls back to image/jpeg when no extension can be read from the path. For example,
     * "/x/a.png" gives "image/png". An extension MimeTypeMap doesn't recognise yields null, which
     * also falls back to image/jpeg.
     */
    private fun getMimeType(url: String): String {
        var type: String? = "image/jpeg"
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        if (extension != null && extension != "") {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        }
        return type ?: "image/jpeg"
    }


    /**
     * Sends the paging fields from initSync to the functionName endpoint and returns the raw
     * response.
     */
    private fun runLongTask():String {
        json = initSync()
        return HttpServiceCompetition(functionName,json).execute()
    }

    /**
     * Writes start and rows into the shared gsobj, so any request sent afterwards carries them as
     * well.
     */
    private fun initSync(): String {
        gsobj.start = start
        gsobj.rows = maxRows

        return gson.toJson(gsobj)
    }


    /**
     * Ends the facebook session first, so a later facebook sign-in starts again; the screen is
     * then closed directly with finish.
     */
    override fun onBackPressed() {

        // session facebook
        LoginManager.getInstance().logOut()
        finish()

    }

    /**
     * CustomNavigation handles the item. The simple class name here is RegistActivity, never
     * MainActivity, so this screen always finishes after a menu pick.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this,item.itemId)
        if(javaClass.simpleName != "MainActivity"){
            finish()
        }

        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.closeDrawer(GravityCompat.START)
        return true
    }
    /**
     * Requires setupProgress to have run. Each true call shows the dialog once and each false call
     * dismisses it; the calls are not counted.
     */
    internal fun showProgress(boo:Boolean){
        when(boo){
            true -> {
                loadingDialog.show()
            }
            false-> {
                loadingDialog.dismiss()
            }
        }
    }
    /**
     * Non-cancellable and indeterminate, so the user cannot dismiss it while a request is running.
     */
    private fun setupProgress(){
        loadingDialog = ProgressDialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage("กรุณารอสักครู่... ");
        loadingDialog.setIndeterminate(true);
    }
}
