/*
 * Runs the HttpService request off the UI thread and delivers its response string to
 * SendLoginUiUpdate through uiThread.
 */
package th.go.obvivex.app.main

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import th.go.obvivex.app.library.service.HttpService

class SendLoginTask(val activity: RegistActivity, val httpService: HttpService): (AnkoAsyncContext<RegistActivity>) -> Unit {
    override fun invoke(task: AnkoAsyncContext<RegistActivity>) {
        val result = httpService.execute()
        task.uiThread { SendLoginUiUpdate(this, result)(it) }
    }
}
