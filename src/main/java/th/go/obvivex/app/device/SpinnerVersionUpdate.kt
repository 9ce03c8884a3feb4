/*
 * Forwards the response to updateSpinnerVersion without checking it. Empty and "[]" results also
 * reach the activity.
 */
package th.go.obvivex.app.device

internal class SpinnerVersionUpdate(
    private val activity: DeviceReferAddActivity,
    private val result: String
) :
    (DeviceReferAddActivity) -> Unit {
    override fun invoke(it: DeviceReferAddActivity) {
        activity.updateSpinnerVersion(result)
    }

}
