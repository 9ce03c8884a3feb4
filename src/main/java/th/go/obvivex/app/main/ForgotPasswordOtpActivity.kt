/*
 * Resets a password by phone in three server calls: it checks that the typed number is known
 * ("checkHavePhone"), verifies the SMS OTP entered in a dialog ("checkOtp"), then swaps the phone
 * form for a password form and submits the new password ("changePasswordOtp"). Each call
 * serializes the shared gsobj with Gson, runs HttpServiceCompetition.execute() in doAsync and
 * handles the JSON reply inside uiThread. gsobj gathers telephone, otp and password across the
 * steps. A reply with an empty body is ignored with no message.
 */
package th.go.obvivex.app.main

import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.android.synthetic.main.activity_forgot_password_otp.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.service.HttpServiceCompetition

class ForgotPasswordOtpActivity : AppCompatActivity() {
    private val fn_name = "forgot_password"
    /**
     * Reused for all three requests, so fields set in earlier steps stay on it; the otp set in the
     * dialog is not cleared before the password request is built.
     */
    var gsobj = GsonObject()
    var gson = Gson()
    /**
     * Holds the body of the most recent request and is overwritten before each call.
     */
    var json:String = ""
    private var password_text: String = ""
    private var password_again_text: String = ""
    /**
     * Captured in checkData; sendForm sends this value rather than reading the telephone field,
     * which is hidden by then.
     */
    private var telephone_text: String = ""
    /**
     * Must be initialised by setup_progress before showProgress is called, which is why onCreate
     * calls it first.
     */
    private lateinit var progress: ProgressDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password_otp)

        setup_progress()

        send.setOnClickListener {
            checkData()
        }

        // The keyboard's send action runs the same validation as the button; returning true
        // consumes it, and other actions return false so default handling continues.
        telephone.setOnEditorActionListener(TextView.OnEditorActionListener { textView, id, keyEvent ->
            if (id == EditorInfo.IME_ACTION_SEND) {
                checkData()
                return@OnEditorActionListener true
            }
            false
        })

    }

    /**
     * The spinner is shown by checkData and dismissed only when the checkHavePhone reply arrives;
     * the OTP and password requests run without it.
     */
    private fun setup_progress() {
        progress = ProgressDialog(this)
        progress.setTitle("กำลังส่งข้อมูล")
        progress.setMessage("กรุณารอสักครู่... ")
        progress.isIndeterminate = true
    }

    fun showProgress(boo:Boolean) {
        if(boo) {
            progress.show()
        }else{
            progress.dismiss()
        }
    }

    /**
     * Only checks that the number is non-empty; no format check is made here.
     */
    private fun checkData() {
        // Reset errors.
        telephone.error = null

        var cancel = false
        var focusView: View? = null

        telephone_text = telephone.text.toString()

        // Check that a telephone number was entered.
        if (TextUtils.isEmpty(telephone.text.toString())) {
            telephone.error = getString(R.string.error_field_required)
            focusView = telephone
            cancel = true
        }

        if (cancel) {
            // There was an error; focus the form field with the error.
            focusView?.requestFocus()
        } else {
           showProgress(true)
            setOtp()
        }
    }

    private fun dialogOTP(){

        val builder = AlertDialog.Builder(this@ForgotPasswordOtpActivity)
        val viewInflated = this@ForgotPasswordOtpActivity.layoutInflater.inflate(R.layout.dialog_otp, null)

        var otpText = viewInflated.findViewById(R.id.otpEditText) as EditText

        builder.setView(viewInflated)
        builder.setTitle("ระบุรหัส OTP ที่ได้รับจาก SMS เพื่อยืนยันตัวตน")

        // Cancel just closes the dialog; the user can press send again to start over from the
        // phone check.
        builder.setNegativeButton(android.R.string.cancel) { dialog, which ->
        }
        // The positive button gets its own click listener after show() so the dialog stays open on errors.
        builder.setPositiveButton(android.R.string.ok) { dialog, which ->
        }

        val dialog = builder.create()
        // Clearing these flags lets the dialog's EditText take keyboard focus, and the soft input
        // mode opens the keyboard as soon as the dialog shows.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        dialog.show()
        // getButton only returns the button after show(). Replacing its listener here stops the
        // automatic dismiss, so the dialog stays open on an empty OTP or a failed check.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val otp = otpText.text.toString()

                if(TextUtils.isEmpty(otp)){
                    Toast.makeText(this@ForgotPasswordOtpActivity, "กรุณายืนยัน OTP", Toast.LENGTH_LONG).show()
                }else{
                    gsobj.otp = otp
                    // Read from the field again rather than from telephone_text; the two match
                    // unless the field changed after checkData ran.
                    gsobj.telephone = telephone.text.toString()

                    json = gson.toJson(gsobj)
                    val otpService = HttpServiceCompetition("checkOtp", json)

                    doAsync {
                        val result = otpService.execute()

                        uiThread {
                            // An empty reply leaves the dialog open with no message; a non-success
                            // status shows the server's msg and also keeps it open.
                            if (result.isNotEmpty()) {
                                // The reply must be a JSON object with string "status" and "msg"
                                // fields for this parsing to succeed.
                                val jsonRootObject2 = JsonParser().parse(result) as JsonObject
                                val status = jsonRootObject2["status"].asString
                                val msg = jsonRootObject2["msg"].asString

                                if(status == "success"){
                                    dialog.dismiss()
                                    showPasswordBlock()

                                }else{
                                    Toast.makeText(applicationContext, msg, Toast.LENGTH_LONG).show()
                                }
                            }
                        }
                    }

                }

            }
        })
    }

    /**
     * Sends only the telephone number and leaves the OTP dialog to checkHavePhone.
     */
    private fun setOtp(){
        gsobj.telephone = telephone.text.toString()

        json = gson.toJson(gsobj)
        val otpService = HttpServiceCompetition("checkHavePhone", json)

        doAsync {
            val result = otpService.execute()
            uiThread {
                // The spinner is dismissed before the result is checked, so it also closes when
                // the reply is empty.
                showProgress(false)
                if (result.isNotEmpty()) {
                    checkHavePhone(result)
                }

            }

        }

    }

    /**
     * On "success" the OTP dialog opens; any other status shows msg and leaves the phone form in
     * place.
     */
    fun checkHavePhone(result: String){
        val jsonRootObject2 = JsonParser().parse(result) as JsonObject
        val status = jsonRootObject2["status"].asString
        val msg = jsonRootObject2["msg"].asString

        if(status == "success"){
            dialogOTP()

        }else{
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        }


    }

    /**
     * The password button gets its listener only here, so it acts only after the OTP was verified.
     */
    fun showPasswordBlock(){

        linear_telephone.visibility = View.GONE
        linear_password.visibility = View.VISIBLE

        send_password.setOnClickListener {
            sendData()
        }

    }

    /**
     * The three checks run in order, and later ones overwrite the error text and focus. For "abc"
     * and "abd" the mismatch error is set first, then the length check replaces the password error
     * and moves focus back to password. Two empty fields match, so the required error is replaced
     * by the length error.
     */
    private fun sendData() {
        password_text = password.text.toString()
        password_again_text = password_again.text.toString()

        var cancel = false
        var focusView: View? = null

        if (TextUtils.isEmpty(password_text)) {
            password.error = getString(R.string.error_field_required)
            focusView = password
            cancel = true
        }

        if (password.text.toString() != password_again.text.toString()) {
            password.error = getString(R.string.error_password_not_match)
            password_again.error = getString(R.string.error_password_not_match)
            focusView = password_again
            cancel = true
        }

        if (password.text.toString().length < 6) {
            password.error = getString(R.string.error_invalid_password)
            password_again.error = getString(R.string.error_invalid_password)
            focusView = password
            cancel = true
        }
        if (cancel) {
            // There was an error; focus the form field with the error.
            focusView!!.requestFocus()
        } else {
            sendForm()
        }
    }

    /**
     * telephone_text and password_text come from checkData and sendData; gsobj still carries the
     * otp from the dialog.
     */
    private fun sendForm() {
        gsobj.telephone = telephone_text
        gsobj.password = password_text

        json = gson.toJson(gsobj)
        val push = HttpServiceCompetition("changePasswordOtp", json)

        doAsync {
            val result = push.execute()

            uiThread {
                if (result.isNotEmpty()) {
                    Log.e("devlog result", result)
                    val jsonRootObject2 = JsonParser().parse(result) as JsonObject
                    val status = jsonRootObject2["status"].asString
                    // A failed change shows the server's msg and keeps the password form open for
                    // another try.
                    if (status != "success") {
                        Toast.makeText(this@ForgotPasswordOtpActivity, jsonRootObject2["msg"].asString, Toast.LENGTH_LONG).show()
                        return@uiThread
                    }
                    val builder = android.app.AlertDialog.Builder(this@ForgotPasswordOtpActivity)
                    builder.setTitle("")
                    // The dialog can't be dismissed by back or outside taps, so its button is the
                    // only way out, and that button finishes the activity.
                    builder.setCancelable(false)
                    builder.setMessage("เปลี่ยนรหัสผ่านเรียบร้อยแล้ว")
                    builder.setPositiveButton("ตกลง") { _: DialogInterface, _: Int ->
                        finish()
                    }

                    val dialog = builder.create()
                    dialog.show()
                }

            }

        }
    }
}
