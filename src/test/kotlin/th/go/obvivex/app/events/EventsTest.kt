/*
 * Covers the event list and its search form. The list groups events under month header rows.
 * Search extras narrow the list. The calendar icon forwards the current criteria to the search
 * form. A search with no matches shows the status text. The form turns typed day-month-year dates
 * into year-month-day extras, starts the list and finishes itself.
 */
package th.go.obvivex.app.events

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.activity_events_search.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import th.go.obvivex.app.R
import th.go.obvivex.app.StandInCase

@RunWith(RobolectricTestRunner::class)
class EventsTest : StandInCase() {

    @Test
    fun listsEventsByMonth_searchNarrowsThem_andTheSearchIconCarriesTheCriteria() {
        val all = open(EventsActivity::class.java)
        // Seven rows are expected because the list mixes month header rows with event rows.
        val rv = rows(all.findViewById(R.id.recyclerview), 7)
        // three month headers, four events
        assertEquals("พ.ย. 2569", rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.header).text)
        assertEquals("งานลอยกระทงเทศบาล", rv.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.subject).text)

        // The date range and keyword leave one month header followed by the single matching event.
        val found = open(EventsActivity::class.java, "search_by_start_date" to "2026-12-01",
            "search_by_end_date" to "2026-12-31", "search_by_word" to "ความดัน")
        val frv = rows(found.findViewById(R.id.recyclerview), 2)
        assertEquals("ตรวจสุขภาพและวัดความดันฟรี", frv.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.subject).text)
        // The search icon reopens the form carrying the criteria this list was opened with.
        found.findViewById<View>(R.id.calendar_search).performClick()
        val next = shadowOf(found).nextStartedActivity
        assertEquals(EventsSearchActivity::class.java.name, next.component!!.className)
        assertEquals("2026-12-01", next.getStringExtra("search_by_start_date"))
        assertEquals("ความดัน", next.getStringExtra("search_by_word"))

        val none = open(EventsActivity::class.java, "search_by_word" to "ไม่มีงานนี้")
        settle { none.findViewById<View>(R.id.show_status).visibility == View.VISIBLE }
        assertEquals("ไม่พบข้อมูล", none.findViewById<TextView>(R.id.text_status).text.toString())
    }

    @Test
    fun searchFormSendsItsDatesAsYearMonthDay() {
        val form = open(EventsSearchActivity::class.java)
        // The date fields hold day-month-year text, while the extras sent below use
        // year-month-day.
        form.start_date.text = "01-12-2026"
        form.end_date.text = "31-12-2026"
        form.search_word.setText("วิ่ง")
        form.search_btn.performClick()
        val next = shadowOf(form).nextStartedActivity
        assertEquals(EventsActivity::class.java.name, next.component!!.className)
        assertEquals("2026-12-01", next.getStringExtra("search_by_start_date"))
        assertEquals("2026-12-31", next.getStringExtra("search_by_end_date"))
        assertEquals("วิ่ง", next.getStringExtra("search_by_word"))
        // The form closes itself once it has started the list screen.
        assertTrue(form.isFinishing)
    }
}
