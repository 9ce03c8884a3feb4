/*
 * Drives the telephone screens under Robolectric and checks the intents they start. The hotline
 * list dials a tapped row and narrows to one row on a search. A category's phone book opens a
 * contact card for a tapped row and dials its own number. The contact card dials, opens links,
 * bookmarks itself and hands its data to the edit screen. The phone detail offers a chooser when a
 * field holds several numbers. Each test builds its activity with setup(), passes settle the
 * condition it is about to assert, then clicks and reads the next started intent from a shadow.
 */
package th.go.obvivex.app.telephone

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.pixplicity.easyprefs.library.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import th.go.obvivex.app.R
import th.go.obvivex.app.StandInCase

@RunWith(RobolectricTestRunner::class)
class TelephoneTest : StandInCase() {
    /**
     * A getter, so each use asks RuntimeEnvironment for the application of the test that is
     * running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private fun row(list: RecyclerView, row: Int, id: Int): View {
        // RecyclerView makes view holders only during layout, so the list is measured and laid out
        // at a fixed 1080 by 1920 first. A row that was not laid out gives a null holder, and the
        // !! then throws.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(row)!!.itemView.findViewById(id)
    }

    /**
     * Builds an explicit intent for cls with Int extras only. For example,
     * intent(PhoneListActivity::class.java, "cid" to 1) carries cid = 1.
     */
    private fun <T> intent(cls: Class<T>, vararg extras: Pair<String, Int>) =
        Intent(app, cls).apply { extras.forEach { putExtra(it.first, it.second) } }

    @Test
    fun hotlinesDialAndSearch() {
        val phone = Robolectric.buildActivity(PhoneActivity::class.java).setup().get()
        val list = phone.findViewById<RecyclerView>(R.id.rv_hotline)
        settle(50) { list.adapter?.itemCount == 4 }
        // The count is asserted again after settle, so a settle that ends without reaching four
        // rows still fails here.
        assertEquals(4, list.adapter!!.itemCount)
        row(list, 1, R.id.hotName).performClick()
        // The name view of the second row starts an ACTION_DIAL intent with a tel: URI, taken from
        // the activity's shadow.
        val dial = shadowOf(phone).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:1669", dial.dataString)

        // The search text filters the list down to one row, and that row dials a different number.
        phone.findViewById<EditText>(R.id.hotline_search).setText("ตำรวจ")
        settle(50) { list.adapter?.itemCount == 1 }
        assertEquals(1, list.adapter!!.itemCount)
        row(list, 0, R.id.hotName).performClick()
        assertEquals("tel:191", shadowOf(phone).nextStartedActivity.dataString)
    }

    @Test
    fun phoneBookOfACategoryOpensTheCard() {
        val book = Robolectric.buildActivity(PhoneListActivity::class.java, intent(PhoneListActivity::class.java, "cid" to 1)).setup().get()
        val list = book.findViewById<RecyclerView>(R.id.rv_phone_detail)
        settle(50) { list.adapter?.itemCount == 2 }
        assertEquals(2, list.adapter!!.itemCount)
        row(list, 1, R.id.list).performClick()
        val card = shadowOf(app).nextStartedActivity
        // The card is addressed by class name and gets the tapped row's id as the int extra "id";
        // row 1 carries 2.
        assertEquals(ContactDetailPhoneActivity::class.java.name, card.component!!.className)
        assertEquals(2, card.getIntExtra("id", 0))
        // hotline_call belongs to the book itself and dials the category's number, not a row's.
        book.findViewById<View>(R.id.hotline_call).performClick()
        assertEquals("tel:025550100", shadowOf(book).nextStartedActivity.dataString)
    }

    @Test
    fun contactCardDialsLinksBookmarksAndEdits() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        val card = Robolectric.buildActivity(ContactDetailPhoneActivity::class.java, intent(ContactDetailPhoneActivity::class.java, "id" to 1)).setup().get()
        val name = card.findViewById<TextView>(R.id.subj)
        settle(50) { name.text.isNotEmpty() }
        assertEquals("นายกมล ศรีสุข", name.text.toString())
        // Card 1 has no home number, so its home box is hidden.
        assertEquals(View.GONE, card.findViewById<View>(R.id.box_home).visibility)
        card.findViewById<View>(R.id.call).performClick()
        assertEquals("tel:0812345678", shadowOf(card).nextStartedActivity.dataString)
        card.findViewById<View>(R.id.work).performClick()
        assertEquals("tel:055550101", shadowOf(card).nextStartedActivity.dataString)
        card.findViewById<View>(R.id.line).performClick()
        assertEquals("http://line.me/ti/p/~obvivexmayor", shadowOf(card).nextStartedActivity.dataString)
        card.findViewById<View>(R.id.action_bookmark_detail).performClick()
        // The bookmark is read back from the ordered string set bookmark_callDetail2, which must
        // contain the card's id as text.
        assertTrue(Prefs.getOrderedStringSet("bookmark_callDetail2", emptySet()).contains("1"))
        card.findViewById<View>(R.id.edit).performClick()
        val edit = shadowOf(card).nextStartedActivity
        // Edit opens ContactEditActivity with the card's fields as string extras; only fullname is
        // checked.
        assertEquals(ContactEditActivity::class.java.name, edit.component!!.className)
        assertEquals("นายกมล ศรีสุข", edit.getStringExtra("fullname"))

        // a card without Facebook or LINE hides both
        val other = Robolectric.buildActivity(ContactDetailPhoneActivity::class.java, intent(ContactDetailPhoneActivity::class.java, "id" to 2)).setup().get()
        settle(50) { other.findViewById<TextView>(R.id.subj).text.isNotEmpty() }
        assertEquals(View.GONE, other.findViewById<View>(R.id.facebook).visibility)
        assertEquals(View.GONE, other.findViewById<View>(R.id.line).visibility)
    }

    @Test
    fun phoneDetailSplitsNumbersAndDialsThePickedOne() {
        val detail = Robolectric.buildActivity(PhoneDetailActivity::class.java, intent(PhoneDetailActivity::class.java, "id" to 1)).setup().get()
        val mobile = detail.findViewById<TextView>(R.id.text_mobile)
        settle(50) { mobile.text.isNotEmpty() }
        // The mobile field shows the stored number with its dashes. Clicking the icon beside it
        // opens an AlertDialog that lists the numbers.
        assertEquals("081-234-5678", mobile.text.toString())
        detail.findViewById<View>(R.id.image_mobile).performClick()
        val pick = ShadowDialog.getLatestDialog() as AlertDialog
        // An item click at position 1 picks the second number, which is dialled as written, dashes
        // included.
        pick.listView.performItemClick(pick.listView, 1, 1)
        assertEquals("tel:089-111-2222", shadowOf(detail).nextStartedActivity.dataString)

        // one number: dialled at once
        val single = Robolectric.buildActivity(PhoneDetailActivity::class.java, intent(PhoneDetailActivity::class.java, "id" to 2)).setup().get()
        settle(50) { single.findViewById<TextView>(R.id.text_tel).text.isNotEmpty() }
        // Detail 2 holds one number, so its icon dials straight away and shows no dialog.
        single.findViewById<View>(R.id.image_phone).performClick()
        assertEquals("tel:0-5555-0102", shadowOf(single).nextStartedActivity.dataString)
    }
}
