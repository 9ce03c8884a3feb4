/*
 * Sends the service's HTTP request from inside an Anko async block and discards the returned text,
 * so no outcome reaches the activity.
 */
package th.go.obvivex.app.device

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

import th.go.obvivex.app.library.service.HttpService

internal class DelTestFailTask(private val httpService: HttpService) : (AnkoAsyncContext<DeviceTestActivity>) -> Unit {
    override fun invoke(p1: AnkoAsyncContext<DeviceTestActivity>) {

        httpService.execute()

        p1.uiThread {

        }
    }
}
