/*
 * Passes a non-empty response to updateSpinnerProvince; an empty one leaves the spinner alone.
 */
package th.go.obvivex.app.main

class SetSpinnerProvinceUiUpdate(val task:SetSpinnerProvinceTask, val result: String) : (RegistActivity) -> Unit {
    override fun invoke(ui: RegistActivity) {
        if (result.length>0){

            task.activity.updateSpinnerProvince(result)
        }
    }
}
