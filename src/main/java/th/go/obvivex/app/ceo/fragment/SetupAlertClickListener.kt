/*
 * Shared no-op dialog button listener; clicking runs no code of its own.
 */
package th.go.obvivex.app.ceo.fragment

import android.content.DialogInterface

internal object SetupAlertClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // ignore
    }
}
