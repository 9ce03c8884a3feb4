/*
 * Passes a non-empty response to authen_login tagged "normal"; an empty one does nothing.
 */
package th.go.obvivex.app.main

class SendLoginUiUpdate(val task:SendLoginTask, val result: String) : (RegistActivity) -> Unit {
    override fun invoke(ui: RegistActivity) {
        if (result.length>0){
            task.activity.authen_login("normal",result)
        }
    }
}
