/*
 * Forwards a non-empty user-check reply to updateUserLogin; an empty reply does nothing.
 */
package th.go.obvivex.app.safety

class CallSyncCheckUserUiTask(private val activity: SafetyActivity, private val result: String):(SafetyActivity)->Unit {
    override fun invoke(p1: SafetyActivity) {
        if(result.isNotEmpty()) {
            activity.updateUserLogin(result)
        }
    }
}
