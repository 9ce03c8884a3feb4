/*
 * Runs the OTP request in the background, then uses SetOtpUiTask to open the OTP dialog on the UI
 * thread, with the activity Anko provides there.
 */
package th.go.obvivex.app.safety

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import th.go.obvivex.app.library.service.HttpServiceCompetition

class SetOtpTask(activity: SafetyActivity, private val httpService: HttpServiceCompetition):(AnkoAsyncContext<SafetyActivity>)->Unit{
    override fun invoke(p1: AnkoAsyncContext<SafetyActivity>) {
        val result = httpService.execute()
        p1.uiThread { current -> SetOtpUiTask(current, result)(current) }
    }

}
