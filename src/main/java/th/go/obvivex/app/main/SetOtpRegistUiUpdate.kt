/*
 * Passes a non-empty response to checkHavePhone; an empty response is ignored.
 */
package th.go.obvivex.app.main

class SetOtpRegistUiUpdate(val task:SetOtpRegistTask, val result: String) : (RegistActivity) -> Unit {
    override fun invoke(ui: RegistActivity) {
        if (result.length>0){
                task.activity.checkHavePhone(result)
        }
    }
}
