/*
 * Runs the brand request in the background and posts the string response to SpinnerBrandUpdate on
 * the UI thread through the Anko async context.
 */
package th.go.obvivex.app.device

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import th.go.obvivex.app.library.service.HttpService

internal class SpinnerBrandTask(
    private val activity: DeviceReferAddActivity,
    private val httpService: HttpService
) :
    (AnkoAsyncContext<DeviceReferAddActivity>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<DeviceReferAddActivity>) {
        val result = httpService.execute()
        it.uiThread(SpinnerBrandUpdate(activity, result))
    }

}
