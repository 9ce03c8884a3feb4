/*
 * On click, builds and shows a Thai confirmation dialog. Its confirm button logs out through
 * SetLogOutConfirmListener, and its cancel button dismisses it.
 */
package th.go.obvivex.app.safety

import android.view.View
import androidx.appcompat.app.AlertDialog

class SetLogOutListener(private val activity: SafetyActivity):View.OnClickListener {
    override fun onClick(p0: View?) {
        val builder =  AlertDialog.Builder(activity)
        builder.setMessage("ยืนยันการออกจากระบบ?")
        builder.setPositiveButton("ยืนยัน",SetLogOutConfirmListener(activity))
        builder.setNegativeButton("ยกเลิก",SetLogOutCancelListener)
        builder.show()
    }

}
