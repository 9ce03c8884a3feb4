/*
 * Executes the province request away from the UI thread, then lets Anko run SpinnerProvinceUpdate
 * on the UI thread with the response text.
 */
package th.go.obvivex.app.device

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import th.go.obvivex.app.library.service.HttpService

internal class SpinnerProvinceTask(
    private val activity: DeviceReferAddActivity,
    private val httpService: HttpService
) :
    (AnkoAsyncContext<DeviceReferAddActivity>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<DeviceReferAddActivity>) {
        val result = httpService.execute()
        it.uiThread(SpinnerProvinceUpdate(activity, result))
    }

}
