/*
 * On the UI thread, calls afterUpdatePass on the task's activity only when the boxed result string
 * has a length above zero.
 */
package th.go.obvivex.app.main

import kotlin.jvm.internal.Ref

internal class UpdatePassUiTask(private val task: UpdatePassTask, private val result: Ref.ObjectRef<String>): (RegistActivity) -> Unit {
    override fun invoke(p1: RegistActivity) {
        if(result.element?.length!! > 0){
            task.activity.afterUpdatePass()
        }
    }
}
