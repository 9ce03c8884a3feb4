/*
 * Runs the phone check request in the background, then schedules PhonePermissionUpdate on the UI
 * thread with the response and the inputName given at construction.
 */
package th.go.obvivex.app.device

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import th.go.obvivex.app.library.service.HttpService

internal class PhonePermissionTask(
    private val activity: DeviceReferAddActivity,
    private val httpService: HttpService,
    private val inputName: String
) :
    (AnkoAsyncContext<DeviceReferAddActivity>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<DeviceReferAddActivity>) {
        val result = httpService.execute()
        it.uiThread(PhonePermissionUpdate(activity, result, inputName))
    }

}
