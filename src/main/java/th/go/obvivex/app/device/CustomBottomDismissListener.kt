/*
 * Stateless dialog button handler that closes whichever dialog reports the click.
 */
package th.go.obvivex.app.device

import android.content.DialogInterface

object CustomBottomDismissListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        di?.dismiss()
    }
}
