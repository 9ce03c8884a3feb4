/*
 * On the UI thread, logs a non-empty response and passes it to updateUser_synce_fb_only; an empty
 * string is ignored.
 */
package th.go.obvivex.app.main

import android.util.Log

class CheckOtpRegistSynceFbOnlyUiUpdate(val task:CheckOtpRegistSynceFbOnlyTask, val result: String) : (RegistActivity) -> Unit {
    override fun invoke(ui: RegistActivity) {
        if (result.length>0){
            Log.e("wit synce_fb_only",result)
            task.activity.updateUser_synce_fb_only(result)
        }
    }
}
