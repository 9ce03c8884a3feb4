package th.go.obvivex.app.calendar

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import th.go.obvivex.app.R
import th.go.obvivex.app.StandInCase
import th.go.obvivex.app.main.DetailActivity

@RunWith(RobolectricTestRunner::class)
class CalendarTest : StandInCase() {

    @Test
    fun eventsInDateOrder_aRowOpensItsDetail_shareSendsTheLink() {
        val screen = open(CalendarActivity::class.java)
        val rv = rows(screen.findViewById(R.id.recyclerview), 4)
        val second = rv.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("ตรวจสุขภาพและวัดความดันฟรี", second.findViewById<TextView>(R.id.subject).text)
        assertEquals("ธ.ค.", second.findViewById<TextView>(R.id.month).text)
        val detail = tap(screen, rv, 1, R.id.list)!!
        assertEquals(DetailActivity::class.java.name, detail.component!!.className)
        assertEquals(2, detail.getSerializableExtra("id"))
        val share = tap(screen, rv, 1, R.id.action_share)!!
        val sent = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("https://www.pressure-portal.example/events/2", sent.getStringExtra(Intent.EXTRA_TEXT))
    }
}
