/*
 * Runs the HttpServiceCompetition request in the background, logs the raw response, and passes it
 * to InitUiUpdate on the UI thread.
 */
package th.go.obvivex.app.main

import android.util.Log
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import th.go.obvivex.app.library.service.HttpServiceCompetition

class InitTask(val activity: RegistActivity, val httpService: HttpServiceCompetition): (AnkoAsyncContext<RegistActivity>) -> Unit {
    override fun invoke(task: AnkoAsyncContext<RegistActivity>) {
        val result = httpService.execute()
        // The log is written on the background thread, before the UI update runs.
        Log.e("result",result);
        task.uiThread { InitUiUpdate(this, result)(it) }
    }
}
