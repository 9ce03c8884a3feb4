/*
 * Forwards the response to updateList unless it is empty or exactly "[]".
 */
package th.go.obvivex.app.main

class SendInformUiUpdate(val task:SendInformTask, val result: String) : (RegistActivity) -> Unit {
    override fun invoke(ui: RegistActivity) {
        if (result.length>0 && result!="[]") {
            task.activity.updateList(result)
        }
    }
}
