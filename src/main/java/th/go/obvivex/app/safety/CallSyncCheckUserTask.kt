/*
 * Sends a HttpServiceCompetition request off the main thread and logs the raw reply at error level
 * under the tag "result". It then hands the reply to CallSyncCheckUserUiTask on the UI thread.
 */
package th.go.obvivex.app.safety

import android.util.Log
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import th.go.obvivex.app.library.service.HttpServiceCompetition

class CallSyncCheckUserTask(private val activity: SafetyActivity, private val httpService: HttpServiceCompetition):(AnkoAsyncContext<SafetyActivity>)->Unit {
    override fun invoke(p1: AnkoAsyncContext<SafetyActivity>) {
        val result = httpService.execute()
        Log.e("result",result)
        p1.uiThread(CallSyncCheckUserUiTask(activity,result))
    }

}
