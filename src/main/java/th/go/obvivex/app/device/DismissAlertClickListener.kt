/*
 * Click handler that closes the AndroidX AppCompat AlertDialog it was built with, which is also
 * exposed as a public property.
 */
package th.go.obvivex.app.device

import android.view.View

import androidx.appcompat.app.AlertDialog

class DismissAlertClickListener(customDialog: AlertDialog) : View.OnClickListener {

    val customDialog: AlertDialog

    init {
        this.customDialog = customDialog
    }

    override fun onClick(v: View?) {
        customDialog.dismiss()
    }
}
