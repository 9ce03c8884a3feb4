/*
 * Forwards the province response to updateSpinnerProvince. An empty string or "[]" leaves the
 * spinner untouched because the call is skipped.
 */
package th.go.obvivex.app.device

internal class SpinnerProvinceUpdate(
    private val activity: DeviceReferAddActivity,
    private val result: String
) :
    (DeviceReferAddActivity) -> Unit {
    override fun invoke(it: DeviceReferAddActivity) {
        if(!result.isNullOrEmpty() && result!="[]") activity.updateSpinnerProvince(result)
    }

}
