/*
 * Runs an HttpServiceCompetition request off the UI thread, then hands the response string to
 * CheckOtpRegistSynceFbOnlyUiUpdate on the UI thread. Anko skips that UI block if the activity is
 * no longer held.
 */
package th.go.obvivex.app.main

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import th.go.obvivex.app.library.service.HttpServiceCompetition

class CheckOtpRegistSynceFbOnlyTask(val activity: RegistActivity, val httpService: HttpServiceCompetition): (AnkoAsyncContext<RegistActivity>) -> Unit {
    override fun invoke(task: AnkoAsyncContext<RegistActivity>) {
        val result = httpService.execute()
        task.uiThread { CheckOtpRegistSynceFbOnlyUiUpdate(this, result)(it) }
    }
}
