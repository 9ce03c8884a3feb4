/*
 * Shared UI-thread callback that DelTestFailAsync schedules after its request finishes.
 */
package th.go.obvivex.app.device

object DelTestFailUiLambda: Function1<DeviceTestNormalActivity, Unit> {

    override fun invoke(owner: DeviceTestNormalActivity) {
    }
}
