package th.go.obvivex.app

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import th.go.obvivex.app.library.service.BaseURL
import th.go.obvivex.server.StandInServer
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.io.PrintStream
import java.time.Duration

/** Runs each test against the backend stand-in, and opens screens as Android would. */
abstract class StandInCase {
    protected lateinit var server: StandInServer
    /** What the stand-in printed during the test (it prints each OTP there, in place of the SMS gateway). */
    protected val console = ByteArrayOutputStream()
    private val out = System.out
    private val REAL_SPINNERS = "robolectric.useRealSpinnerSelection"

    @Before
    fun startBackend() {
        System.setOut(PrintStream(object : OutputStream() {
            override fun write(b: Int) { console.write(b); out.write(b) }
        }, true))
        server = StandInServer(0).start()
        System.setProperty(BaseURL.SETTING, server.baseUrl)
    }

    @After
    fun stopBackend() {
        System.clearProperty(BaseURL.SETTING)
        System.clearProperty(REAL_SPINNERS)
        server.stop()
        System.setOut(out)
    }

    /** Runs [block] with the stand-in stopped, so each request fails as on a lost connection, then starts it again. */
    protected fun withServerDown(block: () -> Unit) {
        server.stop()
        block()
        server = StandInServer(0).start()
        System.setProperty(BaseURL.SETTING, server.baseUrl)
    }

    /** Runs [open] with no network, then brings the network back, as for a screen opened offline. */
    protected fun <T> openedOffline(open: () -> T): T {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val screen = open()
        shadowOf(connectivity).setActiveNetworkInfo(network)
        return screen
    }

    /** From here to the test's end, spinners report their choice after layout, with the chosen row's view, as on a device. */
    protected fun realSpinners() { System.setProperty(REAL_SPINNERS, "true") }

    /** The last OTP the stand-in sent to [phone]. */
    protected fun otp(phone: String) = Regex("SMS to $phone: OTP (\\d{6})").findAll(console.toString()).last().groupValues[1]

    /** Runs what background requests post to the main thread, until [until] holds or [tries] rounds (0.15 s each) pass. */
    protected fun settle(tries: Int = 40, until: () -> Boolean = { false }) {
        for (i in 0 until tries) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (until()) return
            Thread.sleep(50)
        }
    }

    /** Opens [cls] with [extras]: an Int as an Int extra, anything else as its text. */
    protected fun <T : Activity> open(cls: Class<T>, vararg extras: Pair<String, Any>): T {
        val intent = Intent(RuntimeEnvironment.getApplication(), cls)
        extras.forEach { (k, v) -> if (v is Int) intent.putExtra(k, v) else intent.putExtra(k, v.toString()) }
        return Robolectric.buildActivity(cls, intent).setup().visible().get()
    }

    /** Waits until the list holds [count] rows, and lays it out. */
    protected fun rows(rv: RecyclerView, count: Int): RecyclerView {
        settle { rv.adapter?.itemCount == count }
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        return rv
    }

    /** Taps the view [id] of row [pos] and gives what the tap started. */
    protected fun tap(activity: Activity, rv: RecyclerView, pos: Int, id: Int): Intent? {
        rv.findViewHolderForAdapterPosition(pos)!!.itemView.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(activity).nextStartedActivity
    }
}
