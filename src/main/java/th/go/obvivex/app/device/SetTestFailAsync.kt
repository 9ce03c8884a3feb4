/*
 * Executes the HTTP request in the background, then gives the activity and the response to
 * SetTestFailUiLambda on the UI thread.
 */
package th.go.obvivex.app.device

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import th.go.obvivex.app.library.service.HttpService

class SetTestFailAsync(private val activity: DeviceTestNormalActivity, private val httpService: HttpService): Function1<AnkoAsyncContext<DeviceTestNormalActivity>, Unit>{

    override fun invoke(context: AnkoAsyncContext<DeviceTestNormalActivity>) {

        val result = httpService.execute()
        context.uiThread(SetTestFailUiLambda(activity, result))
    }
}
