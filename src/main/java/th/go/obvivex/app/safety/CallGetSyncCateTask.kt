/*
 * Runs a blocking HttpService request on Anko's background thread, then passes the response string
 * to CallGetSyncCateUiTask on the UI thread.
 */
package th.go.obvivex.app.safety

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import th.go.obvivex.app.library.service.HttpService

class CallGetSyncCateTask(private val activity: SafetyActivity, private val httpService: HttpService) : (AnkoAsyncContext<SafetyActivity>) -> Unit {
    override fun invoke(p1: AnkoAsyncContext<SafetyActivity>) {
        val result = httpService.execute()
        p1.uiThread(CallGetSyncCateUiTask(activity,result))
    }

}
