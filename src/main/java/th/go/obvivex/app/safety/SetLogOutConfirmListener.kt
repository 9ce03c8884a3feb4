/*
 * Positive-button handler that calls the activity's logout and then shows a short Thai toast
 * through the application context.
 */
package th.go.obvivex.app.safety

import android.content.DialogInterface
import android.widget.Toast

class SetLogOutConfirmListener(private val activity: SafetyActivity):DialogInterface.OnClickListener {
    override fun onClick(p0: DialogInterface?, p1: Int) {
        activity.logout()
        Toast.makeText(activity.applicationContext,"ออกจากระบบแล้ว",Toast.LENGTH_SHORT).show()
    }

}
