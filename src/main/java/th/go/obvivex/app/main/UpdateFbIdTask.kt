/*
 * Unlike the other tasks, it keeps no activity reference: it runs the request in the background
 * and passes only the result to UpdateFbIdUiUpdate.
 */
package th.go.obvivex.app.main

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import th.go.obvivex.app.library.service.HttpService

class UpdateFbIdTask(val httpService: HttpService): (AnkoAsyncContext<RegistActivity>) -> Unit {
    override fun invoke(task: AnkoAsyncContext<RegistActivity>) {
        val result = httpService.execute()
        task.uiThread { UpdateFbIdUiUpdate(result)(it) }
    }
}
