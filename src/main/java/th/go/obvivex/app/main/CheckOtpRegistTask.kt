/*
 * Runs the HttpServiceCompetition request on a background thread and passes its response string to
 * CheckOtpRegistUiUpdate through Anko's uiThread.
 */
package th.go.obvivex.app.main

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import th.go.obvivex.app.library.service.HttpServiceCompetition

class CheckOtpRegistTask(val activity: RegistActivity, val httpService: HttpServiceCompetition): (AnkoAsyncContext<RegistActivity>) -> Unit {
    override fun invoke(task: AnkoAsyncContext<RegistActivity>) {
        val result = httpService.execute()
        task.uiThread { CheckOtpRegistUiUpdate(this, result)(it) }
    }
}
