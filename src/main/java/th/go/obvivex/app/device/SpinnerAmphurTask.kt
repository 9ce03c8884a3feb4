/*
 * Fetches the amphur spinner data off the UI thread and passes the raw string response to
 * SpinnerAmphurUpdate, which Anko runs on the UI thread.
 */
package th.go.obvivex.app.device

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import th.go.obvivex.app.library.service.HttpService

internal class SpinnerAmphurTask(
    private val activity: DeviceReferAddActivity,
    private val httpService: HttpService
) :
    (AnkoAsyncContext<DeviceReferAddActivity>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<DeviceReferAddActivity>) {
        val result = httpService.execute()
        it.uiThread(SpinnerAmphurUpdate(activity, result))
    }

}
