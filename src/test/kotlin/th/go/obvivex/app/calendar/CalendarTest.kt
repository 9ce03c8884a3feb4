/*
 * Tests the calendar's event list against the test server: rows come in date order, tapping a row
 * opens DetailActivity with the event's id, and the share button sends a link built from that id.
 * A second test covers opening with no network, where retry loads the list, and a request that
 * fails, which shows the not-found status.
 */
package th.go.obvivex.app.calendar

import android.content.Intent
import android.widget.Button
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import th.go.obvivex.app.R
import th.go.obvivex.app.StandInCase
import th.go.obvivex.app.main.DetailActivity

@RunWith(RobolectricTestRunner::class)
class CalendarTest : StandInCase() {

    @Test
    fun eventsInDateOrder_aRowOpensItsEvent_shareSendsTheLink() {
        val screen = open(CalendarActivity::class.java)
        // rows waits for all three events and lays out the list so that view holders exist for
        // taps.
        val rv = rows(screen.findViewById(R.id.recyclerview), 3)
        val second = rv.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("งานลอยกระทงหาดป่าตอง", second.findViewById<TextView>(R.id.subject).text)
        assertEquals("พ.ย.", second.findViewById<TextView>(R.id.month).text)
        val detail = tap(screen, rv, 1, R.id.list)!!
        assertEquals(DetailActivity::class.java.name, detail.component!!.className)
        // The id is put as an Int, so it is read back with getSerializableExtra rather than as a
        // string.
        assertEquals(2, detail.getSerializableExtra("id"))
        // the event the travel screen's events tab opens under the same id
        val event = Robolectric.buildActivity(DetailActivity::class.java, detail).setup().get()
        settle { event.findViewById<TextView>(R.id.subj).text.isNotEmpty() }
        assertEquals("งานลอยกระทงหาดป่าตอง", event.findViewById<TextView>(R.id.subj).text.toString())
        val share = tap(screen, rv, 1, R.id.action_share)!!
        // The share tap starts a chooser, and the intent that actually sends is inside it under
        // EXTRA_INTENT.
        val sent = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("https://www.pressure-portal.example/travel/2", sent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun openedOffline_retryLoadsTheList_aFailedRequestSaysSo() {
        val screen = openedOffline { open(CalendarActivity::class.java) }
        // Opened offline, the screen shows its status panel and does not request the list.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.show_status).visibility)
        // The network has been restored by now, so retry alone is enough to load all three rows.
        screen.findViewById<Button>(R.id.retry).performClick()
        assertEquals(3, rows(screen.findViewById(R.id.recyclerview), 3).adapter!!.itemCount)

        withServerDown {
            val failed = open(CalendarActivity::class.java)
            settle { failed.findViewById<View>(R.id.show_status).visibility == View.VISIBLE }
            // On failure the spinner is hidden and the status text is shown, so the screen does
            // not stay loading.
            assertEquals(View.GONE, failed.findViewById<View>(R.id.progressBar).visibility)
            assertEquals("ไม่พบข้อมูล", failed.findViewById<TextView>(R.id.text_status).text.toString())
        }
    }
}
