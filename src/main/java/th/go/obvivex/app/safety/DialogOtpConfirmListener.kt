/*
 * Handles the OTP dialog's confirm click. An empty code only shows a Thai toast. Otherwise the
 * code and the phone field are copied into gsobj and serialized by gson, and a checkOtp request is
 * started through DialogOtpCheckTask.
 */
package th.go.obvivex.app.safety

import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import org.jetbrains.anko.doAsync
import th.go.obvivex.app.R
import th.go.obvivex.app.library.service.HttpServiceCompetition

class DialogOtpConfirmListener(private val activity: SafetyActivity, private val etNumber:EditText, private val customDialog: AlertDialog): View.OnClickListener {

    override fun onClick(p0: View?) {
        var num = etNumber.text.toString()
        if (TextUtils.isEmpty(num)) {
            Toast.makeText(activity, "กรุณายืนยัน OTP", Toast.LENGTH_LONG).show()
        } else {
            activity.gsobj.otp = num
            activity.gsobj.telephone = activity.findViewById<EditText>(R.id.text_tel).text.toString()
            // activity.json is rewritten here, before the request is built, so the request carries
            // the code just entered.
            activity.json = activity.gson.toJson(activity.gsobj)
            val save_reg = HttpServiceCompetition("checkOtp",activity.json)
            activity.doAsync {
                DialogOtpCheckTask(activity,save_reg)(this)
            }
        }

        // This runs after both branches, so an empty entry also closes the dialog.
        customDialog.dismiss()

    }
}
