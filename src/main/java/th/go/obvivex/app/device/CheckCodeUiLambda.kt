/*
 * Calls updateDeviceRefer only when the response is neither empty nor the literal empty JSON array
 * "[]".
 */
package th.go.obvivex.app.device

class CheckCodeUiLambda(private val activity: DeviceTestNormalActivity, private val result: String): Function1<DeviceTestNormalActivity, Unit> {

    override fun invoke(owner: DeviceTestNormalActivity) {

        if (result.isNotEmpty() && result!="[]") {
            activity.updateDeviceRefer(result)
        }
    }
}
