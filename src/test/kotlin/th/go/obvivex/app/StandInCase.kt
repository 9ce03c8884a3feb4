package th.go.obvivex.app

import android.app.Activity
import android.content.Intent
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
import java.time.Duration

/** Runs each test against the backend stand-in, and opens screens as Android would. */
abstract class StandInCase {
    protected lateinit var server: StandInServer

    @Before
    fun startBackend() {
        server = StandInServer(0).start()
        System.setProperty(BaseURL.SETTING, server.baseUrl)
    }

    @After
    fun stopBackend() {
        System.clearProperty(BaseURL.SETTING)
        server.stop()
    }

    /** Runs what background requests post to the main thread, until [until] holds or a few seconds pass. */
    protected fun settle(until: () -> Boolean = { false }) {
        for (i in 0 until 40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (until()) return
            Thread.sleep(50)
        }
    }

    protected fun <T : Activity> open(cls: Class<T>, vararg extras: Pair<String, String>): T {
        val intent = Intent(RuntimeEnvironment.getApplication(), cls)
        extras.forEach { intent.putExtra(it.first, it.second) }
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
