/*
 * Logs a non-empty response and forwards it to the activity's updateUser; an empty response does
 * nothing.
 */
package th.go.obvivex.app.main

import android.util.Log

class CheckOtpRegistUiUpdate(val task:CheckOtpRegistTask, val result: String) : (RegistActivity) -> Unit {
    override fun invoke(ui: RegistActivity) {
        if (result.length>0){
            Log.e("wit otp result",result)
            task.activity.updateUser(result)
        }
    }
}
