/*
 * Navigates to the device refer list once any non-empty response arrives, "[]" included.
 */
package th.go.obvivex.app.device

internal class SendDataUpdate(
    private val activity: DeviceReferAddActivity,
    private val result: String
) :
    (DeviceReferAddActivity) -> Unit {
    override fun invoke(it: DeviceReferAddActivity) {
        if(!result.isNullOrEmpty()) activity.gotoListDeviceRefer()
    }

}
