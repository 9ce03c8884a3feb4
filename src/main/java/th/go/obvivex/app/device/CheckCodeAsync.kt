/*
 * Background step that executes the HTTP request, then passes the activity and the response to
 * CheckCodeUiLambda, which runs on the UI thread.
 */
package th.go.obvivex.app.device

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import th.go.obvivex.app.library.service.HttpService

class CheckCodeAsync(private val activity: DeviceTestNormalActivity, private val httpService: HttpService): Function1<AnkoAsyncContext<DeviceTestNormalActivity>, Unit>{

    override fun invoke(context: AnkoAsyncContext<DeviceTestNormalActivity>) {

        val result = httpService.execute()
        context.uiThread(CheckCodeUiLambda(activity,result))
    }
}
