/*
 * Opens the OTP entry dialog through dialogOTP when the request returned any non-empty reply.
 */
package th.go.obvivex.app.safety

class SetOtpUiTask(private val activity: SafetyActivity,private val result: String):(SafetyActivity) -> Unit {
    override fun invoke(p1: SafetyActivity) {
        if(result.isNotEmpty()) {
            activity.dialogOTP()
        }
    }

}
