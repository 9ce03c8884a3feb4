/*
 * Robolectric tests for the contact directory: a category list leads to ContactListActivity, then
 * to a person's ContactDetailActivity, which places a call. Each screen is built from the intent
 * the one before it started, so ids and names pass along as extras. The category search is tested
 * on its own, through the SearchView query and the no-result layout. The views on ContactActivity
 * are reached through the layout's synthetic properties.
 */
package th.go.obvivex.app.contact

import android.Manifest
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.activity_contact.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import th.go.obvivex.app.R
import th.go.obvivex.app.StandInCase

@RunWith(RobolectricTestRunner::class)
class ContactTest : StandInCase() {

    /**
     * The RecyclerView is never attached to a window, so it is measured and laid out by hand at
     * 1080x1920; without that no view holders exist and the lookup returns null.
     */
    private fun tapRow(list: RecyclerView, row: Int) {
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<View>(R.id.list).performClick()
    }

    @Test
    fun categoriesThenListThenPersonCardCalls() {
        val home = Robolectric.buildActivity(ContactActivity::class.java).setup().get()
        // Categories arrive asynchronously, so the test waits for all three before tapping.
        settle { home.recyclerview.adapter!!.itemCount == 3 }
        assertEquals(3, home.recyclerview.adapter!!.itemCount)
        tapRow(home.recyclerview, 0)
        val toList = shadowOf(home).nextStartedActivity
        assertEquals(ContactListActivity::class.java.name, toList.component!!.className)
        // Row 0 passes its category id as the string extra "cid".
        assertEquals("1", toList.getStringExtra("cid"))

        val list = Robolectric.buildActivity(ContactListActivity::class.java, toList).setup().get()
        val rows = list.findViewById<RecyclerView>(R.id.recyclerview)
        settle { rows.adapter!!.itemCount == 2 }
        assertEquals(2, rows.adapter!!.itemCount)
        tapRow(rows, 1)
        val toCard = shadowOf(list).nextStartedActivity
        // A contact row passes its id as an int extra and names the detail call in "fn_name".
        assertEquals(2, toCard.getIntExtra("id", 0))
        assertEquals("callDetail", toCard.getStringExtra("fn_name"))

        // CALL_PHONE is granted before the card opens, so the phone icon can start ACTION_CALL
        // directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)
        val card = Robolectric.buildActivity(ContactDetailActivity::class.java, toCard).setup().get()
        val name = card.findViewById<android.widget.TextView>(R.id.subj)
        settle { name.text.isNotEmpty() }
        assertEquals("นางสมศรี ใจงาม", name.text.toString())
        card.findViewById<View>(R.id.img_mobile).performClick()
        val call = shadowOf(card).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        // The number is dialed exactly as stored, dashes included.
        assertEquals("tel:086-555-1234", call.dataString)
    }

    @Test
    fun searchFiltersCategoriesAndShowsNoResult() {
        val home = Robolectric.buildActivity(ContactActivity::class.java).setup().get()
        settle { home.recyclerview.adapter!!.itemCount == 3 }
        // `true` submits the query; "กอง" matches one category.
        home.search_view.setQuery("กอง", true)
        settle { home.recyclerview.adapter!!.itemCount == 1 }
        assertEquals(1, home.recyclerview.adapter!!.itemCount)
        // A query that matches nothing must empty the list and show the no-result layout.
        home.search_view.setQuery("ไม่มีหน่วยนี้", true)
        settle { home.layout_no_result.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, home.layout_no_result.visibility)
        assertEquals(0, home.recyclerview.adapter!!.itemCount)
    }
}
