/*
 * Performs the tambon request in the background and schedules SpinnerTambonUpdate on the UI thread
 * with whatever string the service returns.
 */
package th.go.obvivex.app.device

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import th.go.obvivex.app.library.service.HttpService

internal class SpinnerTambonTask(
    private val activity: DeviceReferAddActivity,
    private val httpService: HttpService
) :
    (AnkoAsyncContext<DeviceReferAddActivity>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<DeviceReferAddActivity>) {
        val result = httpService.execute()
        it.uiThread(SpinnerTambonUpdate(activity, result))
    }

}
