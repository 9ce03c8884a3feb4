/*
 * Stateless dialog button handler whose click callback performs no action.
 */
package th.go.obvivex.app.device

import android.content.DialogInterface

object UpdateDeviceReferOkListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
    }
}
