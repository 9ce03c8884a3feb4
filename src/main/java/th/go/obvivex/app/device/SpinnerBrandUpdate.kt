/*
 * Fills the spinner through updateSpinner only when the response is neither empty nor the empty
 * array "[]".
 */
package th.go.obvivex.app.device

internal class SpinnerBrandUpdate(
    private val activity: DeviceReferAddActivity,
    private val result: String
) :
    (DeviceReferAddActivity) -> Unit {
    override fun invoke(it: DeviceReferAddActivity) {
        if(!result.isNullOrEmpty() && result!="[]") activity.updateSpinner(result)
    }

}
