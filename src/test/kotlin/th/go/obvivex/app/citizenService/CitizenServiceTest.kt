/*
 * Tests the citizen service screens against the test server: the two hubs and their highlight
 * slides, the guide list filtered by category with taps that open a document or a file, guide
 * detail with its files, pictures, share link and not-found state, and the service chat that home
 * opens. The guide list's spinner reports its choice as on a device, because realSpinners is set
 * before each test.
 */
package th.go.obvivex.app.citizenService

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import th.go.obvivex.app.MainActivity
import th.go.obvivex.app.R
import th.go.obvivex.app.StandInCase
import th.go.obvivex.app.citizenGuide.CitizenGuideActivity
import th.go.obvivex.app.citizenGuide.CitizenGuideDetailActivity

@RunWith(RobolectricTestRunner::class)
class CitizenServiceTest : StandInCase() {
    /**
     * A getter, so each use reads the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** The guide list's spinner reports its choice after layout, with the chosen row's view, as on a device. */
    @Before
    fun realSpinner() {
        // Set per test because StandInCase clears the setting after each one.
        realSpinners()
    }

    /**
     * Waits for the highlight request to fill the slide pager, three slides from the server, and
     * returns how many it holds.
     */
    private fun slides(a: android.app.Activity): Int {
        val pager = a.findViewById<ViewPager>(R.id.pager_hilight)
        settle { (pager.adapter?.count ?: 0) == 3 }
        return pager.adapter!!.count
    }

    @Test
    fun citizenServiceHubOpensAGuideCategoryAndSlidesHighlights() {
        val hub = open(CitizenService2Activity::class.java)
        val grid = rows(hub.findViewById(R.id.listView), 3)
        assertEquals(3, slides(hub))
        // The row at position 1 opens the guide list for its category, with the category id passed
        // as the string extra "cid".
        val guide = tap(hub, grid, 1, R.id.block_alert_list)!!
        assertEquals(CitizenGuideActivity::class.java.name, guide.component!!.className)
        assertEquals("65", guide.getStringExtra("cid"))
    }

    @Test
    fun guideCategoryHubPutsTheDotsOnTheHighlightSlides() {
        val hub = open(CitizenServiceActivity::class.java)
        rows(hub.findViewById(R.id.recyclerView), 3)
        assertEquals(3, slides(hub))
        // The dots have one tab per highlight slide, so three slides give three dots.
        assertEquals(3, hub.findViewById<TabLayout>(R.id.tabDots).tabCount)
    }

    @Test
    fun guideListFiltersByCategoryAndOpensADocument() {
        val list = open(CitizenGuideActivity::class.java, "cid" to "64")
        // Category "64" lists two guides.
        val rv = rows(list.findViewById(R.id.recyclerview), 2)
        // newest first: "การย้ายที่อยู่" has two files, so it opens the document; "การแจ้งเกิด" one, its file
        val doc = tap(list, rv, 0, R.id.list)!!
        assertEquals(CitizenGuideDetailActivity::class.java.name, doc.component!!.className)
        // The id is put as an Int, so it is read with getInt.
        assertEquals(2, doc.extras!!.getInt("id"))
        // A guide with a single file opens that file's address directly, without the detail
        // screen.
        assertEquals("https://www.pressure-portal.example/uploads/birth.pdf", tap(list, rv, 1, R.id.list)!!.dataString)

        // The spinner's row 0 makes the list reload with four guides, where category "64" gave
        // two.
        list.findViewById<Spinner>(R.id.spinner).setSelection(0)
        rows(rv, 4)
        assertEquals(4, rv.adapter!!.itemCount)
    }

    @Test
    fun guideDetailShowsFilesAndPicturesOrNotFound() {
        // Detail is opened with an Int id, as the guide list sends it.
        val detail = Robolectric.buildActivity(CitizenGuideDetailActivity::class.java,
            Intent(app, CitizenGuideDetailActivity::class.java).putExtra("id", 2)).setup().get()
        val files = detail.findViewById<RecyclerView>(R.id.rv_1)
        settle { files.adapter?.itemCount == 2 }
        assertEquals("การย้ายที่อยู่", detail.findViewById<TextView>(R.id.text_subject).text.toString())
        // The guide's one picture goes to the second list, and its two files to the first.
        assertEquals(1, detail.findViewById<RecyclerView>(R.id.rv_2).adapter!!.itemCount)
        detail.findViewById<View>(R.id.icon_share).performClick()
        val share = shadowOf(detail).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://www.pressure-portal.example/uploads/guide/move", share.getStringExtra(Intent.EXTRA_TEXT))

        // An id the server does not know makes the screen show its not-found view instead of
        // content.
        val missing = Robolectric.buildActivity(CitizenGuideDetailActivity::class.java,
            Intent(app, CitizenGuideDetailActivity::class.java).putExtra("id", 99)).setup().get()
        settle { missing.findViewById<View>(R.id.not_found).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, missing.findViewById<View>(R.id.not_found).visibility)
    }

    @Test
    fun serviceChatFromHomeAnswersAndOffersChoices() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        home.findViewById<View>(R.id.chat_service).performClick()
        // The chat opens as a bottom sheet dialog, so it is taken from ShadowDialog, not from the
        // home screen's views.
        val sheet = ShadowDialog.getLatestDialog() as ServiceBottomView
        val chat = sheet.rv
        // The chat starts with two items before the user asks anything.
        settle { chat.adapter?.itemCount == 2 }
        val input = sheet.findViewById<AutoCompleteTextView>(R.id.chat_input)!!
        val send = sheet.findViewById<View>(R.id.send_ask)!!

        // Resetting means the toast checked next can only come from this click.
        ShadowToast.reset()
        send.performClick()
        // Sending with an empty input gives this toast and adds nothing to the chat.
        assertEquals("กรุณาพิมพ์คำที่ต้องการสอบถาม", ShadowToast.getTextOfLatestToast())

        input.setText("ภาษี")
        // Typing fetches two suggestions for the input before send is pressed.
        settle { input.adapter?.count == 2 }
        send.performClick()
        // the question, then two choices
        rows(chat, 5)
        // Position 3 is the first of the two choices, which follow the question at position 2.
        val choice = chat.findViewHolderForAdapterPosition(3)!!.itemView.findViewById<TextView>(R.id.txt_desc)
        assertTrue(choice.text.toString().contains("ชำระภาษีที่ดินได้ที่ไหน"))
        choice.performClick()
        // Tapping a choice adds its answer as a sixth item, at position 5.
        rows(chat, 6)
        val answer = chat.findViewHolderForAdapterPosition(5)!!.itemView.findViewById<TextView>(R.id.txt_desc)
        assertTrue(answer.text.toString().startsWith("ชำระได้ที่กองคลัง"))
        // Drains what is still posted to the main thread, so nothing runs after the test ends.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
