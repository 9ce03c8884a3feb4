/*
 * Click handler that closes the platform AlertDialog it was given at construction when the
 * attached view is clicked.
 */
package th.go.obvivex.app.device

import android.app.AlertDialog
import android.view.View

class CloseReferDialogClickListener(customDialog: AlertDialog) : View.OnClickListener {

    private val customDialog: AlertDialog

    init {
        this.customDialog = customDialog
    }

    override fun onClick(v: View?) {
        customDialog.dismiss()
    }
}
