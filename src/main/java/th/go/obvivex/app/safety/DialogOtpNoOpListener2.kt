/*
 * Dialog button listener with an empty body; a click runs no code.
 */
package th.go.obvivex.app.safety

import android.content.DialogInterface

object DialogOtpNoOpListener2 : DialogInterface.OnClickListener{
    override fun onClick(p0: DialogInterface, p1: Int) {

    }
}
