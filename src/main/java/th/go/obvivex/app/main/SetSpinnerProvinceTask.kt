/*
 * Fetches province data with HttpService on a background thread and hands the response to
 * SetSpinnerProvinceUiUpdate on the UI thread.
 */
package th.go.obvivex.app.main

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import th.go.obvivex.app.library.service.HttpService

class SetSpinnerProvinceTask(val activity: RegistActivity, val httpService: HttpService): (AnkoAsyncContext<RegistActivity>) -> Unit {
    override fun invoke(task: AnkoAsyncContext<RegistActivity>) {
        val result = httpService.execute()
        task.uiThread { SetSpinnerProvinceUiUpdate(this, result)(it) }
    }
}
