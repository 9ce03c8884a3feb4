/*
 * Swaps the activity's visible blocks by showing block 7 and hiding block 6 and the bottom
 * navigation, then schedules ScreenshotDelayRunnable so the capture shows the new layout.
 */
package th.go.obvivex.app.device

import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import th.go.obvivex.app.R

/**
 * activity is public because ScreenshotDelayRunnable reads it to call takeScreenshot.
 */
class AddDeviceResultClickListener(val activity: DeviceTestNormalActivity): View.OnClickListener {
    override fun onClick(v: View?) {

        val block7 = activity.findViewById(R.id.block_7) as LinearLayout
        block7.visibility = View.VISIBLE
        val block6 = activity.findViewById(R.id.block_6) as LinearLayout
        block6.visibility = View.GONE
        val blockBtm = activity.findViewById(R.id.ln_btm_nav) as LinearLayout
        blockBtm.visibility = View.GONE

        // Take the screenshot one second after switching the visible blocks
        Handler().postDelayed(ScreenshotDelayRunnable(this),1000)
    }
}
