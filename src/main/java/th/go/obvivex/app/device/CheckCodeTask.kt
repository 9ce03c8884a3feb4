/*
 * Sends the service's HTTP request inside an Anko async block. Back on the UI thread, it passes
 * the response text to the activity's updateDeviceRefer.
 */
package th.go.obvivex.app.device

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

import th.go.obvivex.app.library.service.HttpService

internal class CheckCodeTask(activity: DeviceTestActivity, private val httpService: HttpService) : (AnkoAsyncContext<DeviceTestActivity>) -> Unit {

    private val activity: DeviceTestActivity

    init {
        this.activity = activity
    }

    override fun invoke(p1: AnkoAsyncContext<DeviceTestActivity>) {

        val httpResult = httpService.execute()

        p1.uiThread {

            // Both empty text and an empty JSON array are skipped, so the activity is only updated
            // when data came back.
            if (httpResult.isNotEmpty() && httpResult != "[]") {

                activity.updateDeviceRefer(httpResult)
            }
        }
    }
}
