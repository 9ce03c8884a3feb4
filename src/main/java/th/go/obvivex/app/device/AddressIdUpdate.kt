/*
 * Runs on the UI thread and forwards the address ID response to updateAddressID, skipping empty
 * responses and the empty array "[]".
 */
package th.go.obvivex.app.device

internal class AddressIdUpdate(
    private val activity: DeviceReferAddActivity,
    private val result: String
) :
    (DeviceReferAddActivity) -> Unit {
    override fun invoke(it: DeviceReferAddActivity) {
        if(!result.isNullOrEmpty() && result!="[]") activity.updateAddressID(result)
    }

}
