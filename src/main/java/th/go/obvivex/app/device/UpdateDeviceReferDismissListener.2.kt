package th.go.obvivex.app.device

import android.app.AlertDialog
import android.view.View

/**
 * Any click on the attached view closes the given dialog.
 */
class UpdateDeviceReferDismissListener(private val customDialog: AlertDialog): View.OnClickListener {

    override fun onClick(view: View?) {
        customDialog.dismiss()
    }
}
