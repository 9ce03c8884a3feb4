/*
 * Singleton dialog button handler, shared by every dialog it is set on.
 */
package th.go.obvivex.app.device

import android.content.DialogInterface

object UpdateDeviceReferPositiveListener: DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {

    }
}
