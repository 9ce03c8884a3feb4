/*
 * Sends the request in the background. Anko's uiThread then runs SendDataUpdate only while the
 * activity is still referenced; otherwise the response is dropped.
 */
package th.go.obvivex.app.device

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import th.go.obvivex.app.library.service.HttpService

internal class SendDataTask(
    private val activity: DeviceReferAddActivity,
    private val httpService: HttpService
) :
    (AnkoAsyncContext<DeviceReferAddActivity>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<DeviceReferAddActivity>) {
        val result = httpService.execute()
        it.uiThread(SendDataUpdate(activity, result))
    }

}
