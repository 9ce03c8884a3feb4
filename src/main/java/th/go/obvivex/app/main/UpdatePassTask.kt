/*
 * Runs the HTTP service call on Anko's background thread, then boxes the returned string in a Ref
 * and passes it to UpdatePassUiTask to run on the UI thread.
 */
package th.go.obvivex.app.main

import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import th.go.obvivex.app.library.service.HttpService

internal class UpdatePassTask(val activity: RegistActivity, val httpService: HttpService): (AnkoAsyncContext<RegistActivity>) -> Unit {
    override fun invoke(p1: AnkoAsyncContext<RegistActivity>) {

        var result = httpService.execute()

        p1.uiThread(UpdatePassUiTask(this, Ref.ObjectRef<String>().apply {
            element = result
        }))

    }
}
