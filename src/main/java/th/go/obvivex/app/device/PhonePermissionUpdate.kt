/*
 * Passes the phone check response together with inputName to updateCheckPhone, unless the response
 * is empty or exactly "[]".
 */
package th.go.obvivex.app.device

internal class PhonePermissionUpdate(
    private val activity: DeviceReferAddActivity,
    private val result: String,
    private val inputName: String
) :
    (DeviceReferAddActivity) -> Unit {
    override fun invoke(it: DeviceReferAddActivity) {
        if(!result.isNullOrEmpty() && result!="[]") activity.updateCheckPhone(result, inputName)
    }

}
