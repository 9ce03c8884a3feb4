/*
 * Sends the multipart requestBody through HttpService.executeMultiType on a background thread,
 * then passes the response string to SendInformUiUpdate on the UI thread.
 */
package th.go.obvivex.app.main

import okhttp3.MultipartBody
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import th.go.obvivex.app.library.service.HttpService

class SendInformTask(val activity: RegistActivity, val httpService: HttpService,val requestBody: MultipartBody): (AnkoAsyncContext<RegistActivity>) -> Unit {
    override fun invoke(task: AnkoAsyncContext<RegistActivity>) {
        val result = httpService.executeMultiType(requestBody)
        task.uiThread { SendInformUiUpdate(this, result)(it) }
    }
}
