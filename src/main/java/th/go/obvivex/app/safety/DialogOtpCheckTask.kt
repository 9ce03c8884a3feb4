/*
 * Sends the OTP check request in the background and returns the reply to the UI thread.
 */
package th.go.obvivex.app.safety

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import th.go.obvivex.app.library.service.HttpServiceCompetition

class DialogOtpCheckTask(private val activity: SafetyActivity, private val httpService: HttpServiceCompetition): (AnkoAsyncContext<SafetyActivity>) -> Unit {

    override fun invoke(p1: AnkoAsyncContext<SafetyActivity>) {
        val result = httpService.execute()
        p1.uiThread {
            // Only a non-empty reply reaches updateOTP, and it runs on the main thread because it
            // updates the activity.
            if (result.isNotEmpty()) {
                activity.updateOTP(result)
            }
        }
    }

}
