/*
 * Delayed task that calls takeScreenshot on the activity held by the listener.
 */
package th.go.obvivex.app.device

class ScreenshotDelayRunnable(private val listener: AddDeviceResultClickListener): Runnable {
    override fun run() {
        listener.activity.takeScreenshot()
    }
}
