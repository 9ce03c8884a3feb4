/*
 * Checks the contact form and then sends it, straight away for a member or after an SMS code check
 * for a guest, depending on the login state read from User. checkInputed is the single entry
 * point: any field error stops it there. Otherwise a member goes to sendContactus, and a guest
 * goes to setOtp, whose non-empty reply opens dialogOTP; a successful checkOtp reply there then
 * calls sendContactus. Subclasses change the endpoint through fn_name and the final step through
 * afterSend.
 */
package th.go.obvivex.app.contactus

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.ContactusObject
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.HttpServiceCompetition
import th.go.obvivex.app.library.utils.User

/**
 * Contact-us message from the full menu. A logged-in member sends at once (contactusAdd, with the
 * uid); a guest first confirms the phone on the form with an SMS code (setOtp, then checkOtp
 * {otp, telephone}). After sending, a member goes on to the follow-up list.
 */
open class ContactusOtpActivity : AppCompatActivity() {

    /**
     * ContactCityActivity overrides this with contactCityAdd, and sendContactus reads it at send
     * time, so the same payload goes to the other function.
     */
    protected open val fn_name = "contactusAdd"
    /**
     * Protected so afterSend overrides can read the login state; it is set in onCreate before any
     * other method uses it.
     */
    protected lateinit var user: User
    private val gson = Gson()
    /**
     * One instance serves both setOtp and checkOtp, so after a first check its otp field is still
     * set when setOtp runs again; telephone is re-read from the form before each call.
     */
    private val gsobj = GsonObject()

    private lateinit var mSubject: EditText
    private lateinit var mName: EditText
    private lateinit var mTel: EditText
    private lateinit var mEmail: EditText
    private lateinit var mDescription: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contactus_otp)
        user = User(this)

        mSubject = findViewById(R.id.subject)
        mName = findViewById(R.id.name)
        mTel = findViewById(R.id.tel)
        mEmail = findViewById(R.id.email)
        mDescription = findViewById(R.id.description)

        // Guests get no prefill here.
        if (user.logInState) {
            mName.setText(user.userFullname)
            mTel.setText(user.userPhone)
            mEmail.setText(user.userEmail)
        }
        findViewById<Button>(R.id.next_btn).setOnClickListener { checkInputed() }
    }

    /** Subject, name, phone (8 digits or more) and detail are required; focus goes to the last failing one. */
    private fun checkInputed() {
        var focusView: View? = null
        // Subject comes last in this loop, so among empty fields it wins focus; an empty subject
        // and an empty description leave focus on subject.
        for (field in arrayOf(mDescription, mTel, mName, mSubject)) {
            field.error = null
            if (TextUtils.isEmpty(field.text.toString())) {
                field.error = getString(R.string.error_field_required)
                focusView = field
            }
        }
        // Runs after the loop, so a short phone takes focus over any empty field; "0812345" (7
        // characters) fails, "08123456" passes.
        if (mTel.text.isNotEmpty() && mTel.text.length < 8) {
            mTel.error = getString(R.string.error_tel)
            focusView = mTel
        }
        when {
            // A non-null focusView means at least one error, so nothing is sent.
            focusView != null -> focusView.requestFocus()
            user.logInState -> sendContactus()
            else -> setOtp()
        }
    }

    private fun setOtp() {
        gsobj.telephone = mTel.text.toString()
        val service = HttpServiceCompetition("setOtp", gson.toJson(gsobj))
        doAsync {
            val result = service.execute()
            uiThread {
                // Any non-empty reply opens the code dialog, whatever it contains; an empty one
                // shows nothing.
                if (result.isNotEmpty()) {
                    dialogOTP()
                }
            }
        }
    }

    /** Stays open until the code is confirmed or the user cancels. */
    private fun dialogOTP() {
        val view = layoutInflater.inflate(R.layout.dialog_otp, null)
        val otpText = view.findViewById<EditText>(R.id.otpEditText)
        val dialog = AlertDialog.Builder(this)
                .setView(view)
                .setTitle("ระบุรหัส OTP ที่ได้รับจาก SMS เพื่อยืนยันตัวตน")
                .setNegativeButton(android.R.string.cancel) { _, _ -> }
                .setPositiveButton(android.R.string.ok) { _, _ -> }
                .create()
        // Clearing these flags lets the EditText inside the AlertDialog take focus, and the input
        // mode raises the keyboard when it opens.
        dialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        // Set after show(), when the button exists; replacing the click listener skips the default
        // auto-dismiss, so a wrong code keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val otp = otpText.text.toString()
            if (TextUtils.isEmpty(otp)) {
                Toast.makeText(this, "กรุณายืนยัน OTP", Toast.LENGTH_LONG).show()
            } else {
                gsobj.otp = otp
                gsobj.telephone = mTel.text.toString()
                val service = HttpServiceCompetition("checkOtp", gson.toJson(gsobj))
                doAsync {
                    val result = service.execute()
                    uiThread {
                        if (result.isNotEmpty()) {
                            // Only status "success" closes the dialog and sends; any other status
                            // shows the server's msg and lets the user retry.
                            val jo = JsonParser().parse(result) as JsonObject
                            if (jo["status"].asString == "success") {
                                dialog.dismiss()
                                sendContactus()
                            } else {
                                Toast.makeText(applicationContext, jo["msg"].asString, Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }
            }
        }
    }

    private fun sendContactus() {
        val co = ContactusObject()
        co.subject = mSubject.text.toString()
        co.contactname = mName.text.toString()
        co.contacttel = mTel.text.toString()
        co.contactemail = mEmail.text.toString()
        co.contactdetail = mDescription.text.toString()
        // Guests send an empty uid.
        co.uid = if (user.logInState) user.userId else ""
        val service = HttpService(fn_name, gson.toJson(co))
        // Shown before the background call and dismissed on the UI thread whatever the reply.
        val pd = android.app.ProgressDialog.show(this, "", "กำลังส่งข้อมูล, กรุณารอสักครู่...", true)
        doAsync {
            val result = service.execute()
            uiThread {
                pd.dismiss()
                // Any non-empty reply counts as sent without its content being read; an empty one
                // is reported as no connection.
                if (result.isNotEmpty()) {
                    // Not cancelable, so afterSend runs only through the OK button.
                    AlertDialog.Builder(this@ContactusOtpActivity)
                            .setCancelable(false)
                            .setMessage("ส่งข้อมูลเรียบร้อยแล้ว กรุณารอเจ้าหน้าที่ติดต่อกลับ")
                            .setPositiveButton("ตกลง") { _, _ -> afterSend() }
                            .show()
                } else {
                    Toast.makeText(this@ContactusOtpActivity, R.string.no_internet, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /** A member follows the message on the follow-up list; a guest just leaves the form. */
    protected open fun afterSend() {
        if (user.logInState) {
            startActivity(Intent(this, FollowContactusActivity::class.java))
        }
        finish()
    }
}
