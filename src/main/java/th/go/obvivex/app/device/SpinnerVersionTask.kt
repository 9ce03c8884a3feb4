/*
 * Runs the version request off the UI thread and hands its string response to
 * SpinnerVersionUpdate, which Anko executes on the UI thread.
 */
package th.go.obvivex.app.device

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import th.go.obvivex.app.library.service.HttpService

internal class SpinnerVersionTask(
    private val activity: DeviceReferAddActivity,
    private val httpService: HttpService
) :
    (AnkoAsyncContext<DeviceReferAddActivity>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<DeviceReferAddActivity>) {
        val result = httpService.execute()
        it.uiThread(SpinnerVersionUpdate(activity, result))
    }

}
