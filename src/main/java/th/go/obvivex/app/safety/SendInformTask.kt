/*
 * Uploads a multipart body through executeMultiType off the main thread and then runs
 * SendInformUiTask on the UI thread.
 */
package th.go.obvivex.app.safety

import okhttp3.MultipartBody
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import th.go.obvivex.app.library.service.HttpService

class SendInformTask(activity: SafetyActivity, private val httpService: HttpService,private val requestBody: MultipartBody):(AnkoAsyncContext<SafetyActivity>)->Unit {

    override fun invoke(p0: AnkoAsyncContext<SafetyActivity>) {
        val result = httpService.executeMultiType(requestBody)
        // Anko passes in the live activity here, and the step is skipped if that activity is
        // already gone.
        p0.uiThread { current -> SendInformUiTask(current, result)(current) }
    }

}
