/*
 * Sends an upload reply to updateList only if it is non-empty and not "[]".
 */
package th.go.obvivex.app.safety

class SendInformUiTask(private val activity: SafetyActivity, private val result: String): (SafetyActivity)->Unit{


    override fun invoke(p1: SafetyActivity) {
        if (result.isNotEmpty() && result != "[]") {
            activity.updateList(result)
        }

    }
}
