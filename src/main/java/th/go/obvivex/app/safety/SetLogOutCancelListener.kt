/*
 * Negative-button handler that dismisses the logout dialog; a null dialog is ignored.
 */
package th.go.obvivex.app.safety

import android.content.DialogInterface

object SetLogOutCancelListener:DialogInterface.OnClickListener {
    override fun onClick(p0: DialogInterface?, p1: Int) {
        p0?.dismiss()
    }

}
