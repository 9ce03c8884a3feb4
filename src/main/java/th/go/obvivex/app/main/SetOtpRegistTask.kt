/*
 * Works like the other tasks, except the HttpService is reached through a Ref.ObjectRef. The
 * service used is whatever element holds when the background work runs.
 */
package th.go.obvivex.app.main

import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import th.go.obvivex.app.library.service.HttpService

class SetOtpRegistTask(val activity: RegistActivity, val httpService: Ref.ObjectRef<HttpService>): (AnkoAsyncContext<RegistActivity>) -> Unit {
    override fun invoke(task: AnkoAsyncContext<RegistActivity>) {
        val result = httpService.element.execute()
        task.uiThread { SetOtpRegistUiUpdate(this, result)(it) }
    }
}
