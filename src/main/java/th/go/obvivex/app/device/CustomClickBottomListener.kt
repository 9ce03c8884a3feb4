/*
 * Dismisses the dialog whose button was clicked; a null dialog throws.
 */
package th.go.obvivex.app.device

import android.content.DialogInterface

object CustomClickBottomListener: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog!!.dismiss()
    }
}
