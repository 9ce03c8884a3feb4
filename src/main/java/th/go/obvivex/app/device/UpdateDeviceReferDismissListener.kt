package th.go.obvivex.app.device

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View

/**
 * As a dialog button handler: stateless, with no action of its own.
 * As a view click handler: any click on the attached view closes the given dialog.
 */
class UpdateDeviceReferDismissListener(private val customDialog: AlertDialog? = null) : DialogInterface.OnClickListener, View.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
    }

    override fun onClick(view: View?) {
        customDialog!!.dismiss()
    }
}
