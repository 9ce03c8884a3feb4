/*
 * A singleton dialog click listener that ignores the dialog and the clicked button index.
 */
package th.go.obvivex.app.ceo

import android.content.DialogInterface

@Suppress("unused")
object SetupAlertClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {

    }
}
