/*
 * Runs on Anko's background thread: executes the HTTP request, then hands the response string to
 * AddDeviceResultUiLambda on the UI thread.
 */
package th.go.obvivex.app.device

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import th.go.obvivex.app.library.service.HttpService

class AddDeviceResultAsync(private val httpService: HttpService): Function1<AnkoAsyncContext<DeviceTestNormalActivity>, Unit>{

    override fun invoke(context: AnkoAsyncContext<DeviceTestNormalActivity>) {

        val result = httpService.execute()
        context.uiThread(AddDeviceResultUiLambda(result))
    }
}
