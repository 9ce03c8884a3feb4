/*
 * Sends the service's HTTP request as the body of an Anko async block, off the main thread, and
 * then resumes on the UI thread with the returned text.
 */
package th.go.obvivex.app.device

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

import th.go.obvivex.app.library.service.HttpService

internal class AddDeviceResultTask(private val httpService: HttpService) : (AnkoAsyncContext<DeviceTestActivity>) -> Unit {
    override fun invoke(p1: AnkoAsyncContext<DeviceTestActivity>) {

        val httpResult = httpService.execute()

        p1.uiThread {

            if (httpResult.isNotEmpty()) {

            }
        }
    }
}
