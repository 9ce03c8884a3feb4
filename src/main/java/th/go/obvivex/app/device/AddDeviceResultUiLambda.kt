/*
 * UI-thread step that AddDeviceResultAsync schedules with the request's response text.
 */
package th.go.obvivex.app.device

class AddDeviceResultUiLambda(private val result: String): Function1<DeviceTestNormalActivity, Unit> {

    override fun invoke(owner: DeviceTestNormalActivity) {

        if (result.isNotEmpty()) {
        }
    }
}
