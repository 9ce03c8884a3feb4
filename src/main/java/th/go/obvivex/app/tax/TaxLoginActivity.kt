/*
 * Gates the tax web view behind a phone-number and OTP sign-in. On create it reads the menu,
 * history and cid extras, then either forwards straight to TaxWebViewActivity when the stored User
 * is already logged in, or shows the form, or shows a no-internet status with a retry button.
 * Submitting checks the four fields and posts them as JSON under "checkHaveUsers" on a background
 * thread. On success the returned identity is kept in fields and an OTP dialog opens; a correct
 * OTP saves the identity through User.login, registers the Firebase token in the background and
 * forwards with the same extras. The gsobj object and the json string are shared and overwritten
 * by every request.
 */
package th.go.obvivex.app.tax

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import de.hdodenhof.circleimageview.CircleImageView

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_tax_login.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.HttpServiceCompetition
import th.go.obvivex.app.library.utils.User
import th.go.obvivex.app.main.LoginActivity

class TaxLoginActivity : AppCompatActivity() {
    /**
     * Endpoint name for the first request, used by sendDataToNext and runLongTask. The OTP and
     * token steps use their own local names, so this field stays "checkHaveUsers".
     */
    var functionName = "checkHaveUsers"
    /**
     * One request object reused across steps. The OTP request still carries the names and citizen
     * id from the first submission, with otp and telephone added.
     */
    internal var gsobj = GsonObject()
    internal var gson = Gson()
    internal var json = ""
    private var start = 0
    private var maxRows = 10
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisiblesItems: Int = 0
    private var isLoadMore = false
    private val iService = ConnectionServices()
    private lateinit var header: View
    private var alist: ArrayList<String>? = null
    private lateinit var user: User
    /**
     * The fields from uid through citizenIdText are filled only by a successful updateList and
     * read later by updateOTP and setToken, so the OTP step depends on that earlier response.
     */
    private var uid = ""
    private var fullname = ""
    private var local_id = ""
    private var userclass = ""
    private var telephoneText = ""
    private var citizenIdText = ""
    private var authenToken = ""
    private var cid = ""
    private var menu = ""
    private var history = "0"
    /**
     * Kept so updateOTP can dismiss the dialog that updateList created.
     */
    private var otpDialog: AlertDialog? = null
    var list_of_items = arrayOf("ทั้งหมด", "ข่าวประชาสัมพันธ์", "ข่าวประกาศ/จัดซื้อจัดจ้าง", "ข่าวสมัครงาน", "ข่าวจาก Facebook", "การฝึกอบรม", "ข่าวแจ้งเตือนภัย")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tax_login)
        // Locking the drawer closed stops it opening by swipe, while onBackPressed still closes it
        // if it is open.
        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        header = nav_view.getHeaderView(0)

        // With extras present but a key missing, the defaults are menu "", history "0" and cid
        // "1". With no extras at all, cid keeps its field value "" rather than "1".
        if (intent.extras != null){
            menu = intent.extras!!.getString("menu", "")
            history = intent.extras!!.getString("history", "0")
            cid = intent.extras!!.getString("cid", "1")
        }

        if (menu == "garbage") {
            title_tax.text = "ข้อมูลชำระค่าขยะ"
        }

        retry.setOnClickListener {
            checkInternet()
        }

        submit_opt.setOnClickListener {
            checkInputed()
        }

        // Must run before checkIsLogedIn, which reads logInState from this lateinit field.
        user = User(this)

        checkIsLogedIn()

    }

    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }

    private fun setupNavigationUser() {
        setLoginButton()
        setLogOut()
        checkLogin()
    }

    /**
     * Clears old errors, then checks each field. Each failing check overwrites focusView, so the
     * last failing check in the order telephone, citizen id, last name, first name gets focus.
     */
    private fun checkInputed() {
        first_name.setError(null)
        last_name.setError(null)
        telephone.setError(null)
        citizen_id.setError(null)

        gsobj.first_name = first_name.text.toString()
        gsobj.last_name = last_name.text.toString()
        gsobj.telephone = telephone.text.toString()
        gsobj.citizen_id = citizen_id.text.toString()

        var cancel = false
        var focusView: View? = null

        if (!TextUtils.isEmpty(gsobj.telephone)) {
        } else {
            telephone.error = getString(R.string.error_field_required)
            focusView = telephone
            cancel = true
        }

        if (!TextUtils.isEmpty(gsobj.citizen_id)) {
            // Only a minimum length is enforced: "12345" fails, while 13 or more characters of any
            // kind pass.
            if (gsobj.citizen_id!!.length < 13) {
                Log.e("wit abc", getString(R.string.error_field_citizen_id))
                citizen_id.error = getString(R.string.error_field_citizen_id)
                focusView = citizen_id
                cancel = true
            }
        } else {
            citizen_id.error = getString(R.string.error_field_required)
            focusView = citizen_id
            cancel = true
        }

        if (!TextUtils.isEmpty(gsobj.last_name)) {
        } else {
            last_name.error = getString(R.string.error_field_required)
            focusView = last_name
            cancel = true
        }

        if (!TextUtils.isEmpty(gsobj.first_name)) {
        } else {
            first_name.error = getString(R.string.error_field_required)
            focusView = first_name
            cancel = true
        }

        // focusView is never null here when cancel is true, because every branch that sets cancel
        // also sets focusView.
        if (cancel) {
            focusView!!.requestFocus()
        } else {
            sendDataToNext()
        }

    }

    /**
     * An empty response is ignored silently, and any other response is parsed by updateList on the
     * UI thread.
     */
    private fun sendDataToNext() {
        json = initSync()
        val body = json
        doAsync {
            val result = HttpServiceCompetition(functionName, body).execute()
            uiThread {
                if (result.isNotEmpty()) updateList(result)
            }
        }
    }

    /**
     * Builds and sends the same request as sendDataToNext, but blocks the calling thread and
     * returns the raw response.
     */
    internal fun runLongTask(): String {
        json = initSync()
        Log.e("json length:", json.length.toString())
        Log.e("functionName:", functionName)
        val services = HttpServiceCompetition(functionName, json)


        return services.execute()
    }

    /**
     * Overwrites only the four form fields. Anything set earlier on gsobj, such as otp after an
     * OTP attempt, is still serialized on a resubmit.
     */
    private fun initSync(): String {
        gsobj.first_name = first_name.text.toString()
        gsobj.last_name = last_name.text.toString()
        gsobj.telephone = telephone.text.toString()
        gsobj.citizen_id = citizen_id.text.toString()

        return gson.toJson(gsobj)

    }

    /**
     * Expects a top-level JSON object with string "status" and "msg". A success response must also
     * carry all seven identity fields, or the get(...).asString call throws.
     */
    internal fun updateList(result: String) {
        val parser = JsonParser()
        val element = parser.parse(result)
        val jo = element as JsonObject


        val status = jo.get("status").asString
        val msg = jo.get("msg").asString

        if (status == "success") {
            uid = jo.get("uid").asString
            fullname = jo.get("fullname").asString
            local_id = jo.get("local_id").asString
            userclass = jo.get("userclass").asString
            telephoneText = jo.get("telephone").asString
            authenToken = jo.get("authen_token").asString
            citizenIdText = jo.get("citizen_id").asString

            val alertDialogBuilder = AlertDialog.Builder(this)
            val inflater = layoutInflater
            val dialogView = inflater.inflate(R.layout.dialog_otp, null)
            val edt = dialogView.findViewById(R.id.otpEditText) as EditText


            alertDialogBuilder.setView(dialogView)
            alertDialogBuilder.setTitle("ระบุรหัส OTP ที่ได้รับจาก SMS เพื่อเข้าสู่ระบบ")
            // Cancel only closes the dialog; the fetched identity fields stay set until the next
            // successful lookup.
            alertDialogBuilder.setNegativeButton(android.R.string.cancel) {
                dialog, with ->
            }
            // The real click handling is attached to the button after show()
            alertDialogBuilder.setPositiveButton(android.R.string.ok) { _, _ -> }
            val alertDialog = alertDialogBuilder.create()
            otpDialog = alertDialog

            // Clearing these flags before show lets the OTP EditText take focus and raise the soft
            // keyboard as soon as the dialog appears.
            alertDialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
            alertDialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            alertDialog.show()


            // getButton returns the button only after show. Replacing the default listener keeps
            // the dialog open on empty input or a rejected OTP, so the user can retry.
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val email = edt.text.toString()
                // Check if edittext is empty
                if (TextUtils.isEmpty(email)) {
                    Toast.makeText(this@TaxLoginActivity, "กรุณายืนยัน OTP", Toast.LENGTH_LONG).show()
                } else {
                    gsobj.otp = email
                    // Uses the telephone number returned by the server rather than the typed one.
                    gsobj.telephone = telephoneText

                    json = gson.toJson(gsobj)

                    val functionName = "checkOtp"
                    val services = HttpServiceCompetition(functionName, json)

                    doAsync {
                        val result = services.execute()
                        uiThread {
                            if (result.isNotEmpty()) updateOTP(result)
                        }
                    }
                }


            }
        } else {
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        }

    }

    /**
     * Rebuilds User from storage, then parses the same status and msg shape as updateList.
     */
    fun updateOTP(result: String) {
        user = User(this)
        val parser = JsonParser()
        val element = parser.parse(result)
        val jo = element as JsonObject

        val status = jo.get("status").asString
        val msg = jo.get("msg").asString

        if (status == "success") {
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
            // Stores the session as type "normal" using the values kept from updateList; the
            // positions left empty are stored as "".
            user.login(
                "normal", uid, fullname, "", "", telephoneText, "", "", "", "", "", "", "",
                "", local_id, userclass, authenToken, citizenIdText
            )

            // register the notification token
            doAsync {
                // The token result is not used. goNext runs right away and finishes the activity
                // without waiting for registration.
                val result = setToken()
                uiThread {
                    if (result.isNotEmpty()) {

                    }
                }
            }


            // to next page
            otpDialog?.dismiss()
            goNext()


        } else {
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        }

    }

    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(Gravity.START)) {
            drawer_layout.closeDrawer(Gravity.START)
        } else {
            super.onBackPressed()

        }
    }

    private fun checkIsLogedIn() {
        if (user!!.logInState) {
            goNext()
        } else {
            checkInternetAlert()
        }
    }

    /**
     * Passes the incoming extras on unchanged. finish() removes this screen, so Back from the web
     * view does not return here.
     */
    private fun goNext() {
        var gotoNext = Intent(this, TaxWebViewActivity::class.java)
        gotoNext.putExtra("menu", menu)
        gotoNext.putExtra("history", history)
        gotoNext.putExtra("cid", cid)
        startActivity(gotoNext)
        finish()
    }

    /**
     * Offline hides the form and shows the no-internet text; online shows the form.
     */
    private fun checkInternetAlert() {
        if (iService != null) {
            if (!iService.isInternetConnected(this)) {
                val text = resources.getString(R.string.no_internet)
                show_status(true, text)
            } else {
                init()
            }
        } else {
            init()
        }
    }

    /**
     * Called by the retry button. If still offline it defers to checkInternetAlert, which shows
     * the status text again.
     */
    private fun checkInternet() {
        if (iService != null) {
            if (!iService.isInternetConnected(this)) {
                checkInternetAlert()
            } else {
                init()
            }
        } else {
            init()
        }
    }

    private fun init() {
        show_status(false)
    }

    /**
     * The form and the status block are shown exclusively. The default text is used only in the
     * hide branch, where it is ignored.
     */
    private fun show_status(is_show: Boolean, text: String = "") {
        if (is_show) {
            block_form.visibility = View.GONE
            show_status.visibility = View.VISIBLE
            text_status.text = text
        } else {
            block_form.visibility = View.VISIBLE
            show_status.visibility = View.GONE
        }
    }

    private fun setLoginButton() {
        // Opens LoginActivity on top of this screen without finishing it.
        header.findViewById<Button>(R.id.login).setOnClickListener {
            val intent = Intent(this@TaxLoginActivity, LoginActivity::class.java)
            startActivity(intent)
        }
    }

    private fun setLogOut() {
        header.findViewById<TextView>(R.id.logout).setOnClickListener {

            val dialog = AlertDialog.Builder(this@TaxLoginActivity)
            dialog.setMessage("ยืนยันการออกจากระบบ?")
            dialog.setPositiveButton("ยืนยัน") { _, _ ->
                this@TaxLoginActivity.logout()
                Toast.makeText(this@TaxLoginActivity.applicationContext, "ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show()
            }
            dialog.setNegativeButton("ยกเลิก") { dialog, _ ->
                dialog.dismiss()
            }
            dialog.show()

        }
    }

    /**
     * Re-reads User each time, so the header matches the stored state after a login or logout.
     */
    private fun checkLogin() {
        user = User(this)
        if (user!!.logInState) {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.GONE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.VISIBLE
            setLogInNav()
        } else {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.VISIBLE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.GONE
        }
    }

    /**
     * The avatar is cached on disk with DiskCacheStrategy.ALL, so a changed avatar at the same URL
     * may still show the cached image.
     */
    private fun setLogInNav() {
        Log.e("userAvatar", user!!.userAvatar)
        Glide.with(this)
            .load(user!!.userAvatar)
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(header.findViewById<CircleImageView>(R.id.avatar))
        header.findViewById<TextView>(R.id.fullname).text = user!!.userFullname
    }

    /**
     * For a "fb" session it also logs out the Facebook SDK. It then clears the stored user and
     * refreshes the header.
     */
    fun logout() {
        if (user!!.logInType == "fb") {
            LoginManager.getInstance().logOut()
        }
        user!!.clearUserData()
        checkLogin()
    }

    /**
     * Runs inside doAsync from updateOTP. It posts the Firebase token, uid and platform through
     * HttpService under "setNotiToken" and overwrites the shared json field.
     */
    private fun setToken(): String {
        // Get token
        val token = FirebaseInstanceId.getInstance().token

        val gsb = GsonObject()
        gsb.token = token
        gsb.uid = uid
        gsb.platform = "android"
        gsb.key = "YOUR_API_KEY"

        json = gson.toJson(gsb)

        val functionName = "setNotiToken"
        val services = HttpService(functionName, json)

        return services.execute()
    }

}
