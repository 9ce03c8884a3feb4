/*
 * Checks the month calendar screen. The headline event decides which month is shown first. The two
 * arrow images step that month back or forward and reload its list. Tapping the headline opens its
 * detail screen, even after the shown month has changed.
 */
package th.go.obvivex.app.events2

import android.widget.TextView
import com.google.gson.JsonObject
import kotlinx.android.synthetic.main.activity_events2.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import th.go.obvivex.app.R
import th.go.obvivex.app.StandInCase
import th.go.obvivex.app.travel.DetailActivityTravel

@RunWith(RobolectricTestRunner::class)
class Events2Test : StandInCase() {

    @Test
    fun headlineSetsTheMonth_arrowsChangeIt_fromTheFirstPage() {
        // nine more events in January 2570 make its first page full, so the list moves on a page
        for (d in 10..18) server.store.save("event", JsonObject().apply {
            listOf("description", "place", "from", "cost", "display_image", "link", "uploadKey").forEach { addProperty(it, "") }
            addProperty("subject", "ประชุมประจำเดือน $d"); addProperty("event_date", "2027-01-$d")
        })
        val cal = open(Events2Activity::class.java)
        rows(cal.recyclerview, 10)
        assertEquals("ประชุมประจำเดือน 18", cal.subject.text.toString())
        // The headline month comes from the latest event, and the year is shown 543 above the
        // stored one.
        assertEquals("ม.ค. 2570", cal.setmonth.text.toString())

        // imageView21 steps one month back; imageView27 steps one month forward, so two presses
        // from the earlier month land two months later.
        cal.imageView21.performClick()
        assertEquals("ธ.ค. 2569", cal.setmonth.text.toString())
        rows(cal.recyclerview, 2)
        assertEquals(2, cal.recyclerview.adapter!!.itemCount)
        cal.imageView27.performClick()
        cal.imageView27.performClick()
        assertEquals("ก.พ. 2570", cal.setmonth.text.toString())

        // The headline still holds the first-loaded event, so it opens that event whatever month
        // the arrows show.
        cal.main.performClick()
        val detail = shadowOf(cal).nextStartedActivity
        assertEquals(DetailActivityTravel::class.java.name, detail.component!!.className)
        assertEquals("events2Detail", detail.getStringExtra("fn_name"))
        val event = Robolectric.buildActivity(DetailActivityTravel::class.java, detail).setup().get()
        settle { event.findViewById<TextView>(R.id.subj).text.isNotEmpty() }
        assertEquals("ประชุมประจำเดือน 18", event.findViewById<TextView>(R.id.subj).text.toString())
    }
}
