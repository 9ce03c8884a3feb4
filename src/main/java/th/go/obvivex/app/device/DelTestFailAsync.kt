/*
 * Executes the HTTP request off the UI thread, discards its response, then schedules
 * DelTestFailUiLambda on the UI thread.
 */
package th.go.obvivex.app.device

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import th.go.obvivex.app.library.service.HttpService

class DelTestFailAsync(private val httpService: HttpService): Function1<AnkoAsyncContext<DeviceTestNormalActivity>, Unit>{

    override fun invoke(context: AnkoAsyncContext<DeviceTestNormalActivity>) {

        httpService.execute()
        context.uiThread(DelTestFailUiLambda)
    }
}
