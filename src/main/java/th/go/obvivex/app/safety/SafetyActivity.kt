package th.go.obvivex.app.safety

import android.view.WindowManager
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.jetbrains.anko.doAsync
import th.go.obvivex.app.R
import th.go.obvivex.app.library.service.HttpServiceCompetition
import th.go.obvivex.app.library.utils.User
import th.go.obvivex.app.safetyMail.SafetyMailActivity

/**
 * The report form the safety tiles open: SafetyMailActivity's form under this name, except that a
 * guest first confirms the phone with an SMS code (setOtp, then checkOtp through
 * DialogOtpConfirmListener) before the report goes out.
 */
class SafetyActivity : SafetyMailActivity() {

    private var phoneConfirmed = false

    override fun sendInform() {
        if (User(this).logInState || phoneConfirmed) {
            super.sendInform()
        } else {
            gsobj.telephone = findViewById<EditText>(R.id.text_tel).text.toString()
            json = gson.toJson(gsobj)
            doAsync(task = SetOtpTask(this, HttpServiceCompetition("setOtp", json)))
        }
    }

    /** The code dialog; its OK button sends the code through DialogOtpConfirmListener. */
    internal fun dialogOTP() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_otp, null)
        val builder = AlertDialog.Builder(this)
        builder.setView(dialogView)
        builder.setTitle("ระบุรหัส OTP ที่ได้รับจาก SMS เพื่อยืนยันตัวตน")
        builder.setNegativeButton(android.R.string.cancel, DialogOtpNoOpListener1)
        builder.setPositiveButton(android.R.string.ok, DialogOtpNoOpListener2)
        val customDialog = builder.create()
        customDialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        customDialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        customDialog.show()
        customDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(DialogOtpConfirmListener(this, dialogView.findViewById(R.id.otpEditText), customDialog))
    }

    /** Reply of checkOtp {status, msg}: a confirmed phone sends the report. */
    internal fun updateOTP(result: String) {
        val jo = JsonParser().parse(result) as JsonObject
        if (jo.get("status").asString == "success") {
            phoneConfirmed = true
            sendInform()
        } else {
            Toast.makeText(this, jo.get("msg").asString, Toast.LENGTH_LONG).show()
        }
    }
}
