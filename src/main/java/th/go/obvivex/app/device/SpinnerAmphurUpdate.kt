/*
 * Hands the response to updateSpinnerAmphur without checking it, so empty or "[]" responses also
 * reach the activity.
 */
package th.go.obvivex.app.device

internal class SpinnerAmphurUpdate(
    private val activity: DeviceReferAddActivity,
    private val result: String
) :
    (DeviceReferAddActivity) -> Unit {
    override fun invoke(it: DeviceReferAddActivity) {
        activity.updateSpinnerAmphur(result)
    }

}
