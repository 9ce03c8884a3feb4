/*
 * Exercises the travel screens: the grid with likes stored on the server, the tabbed categories,
 * the detail with its like and comments, paging of comments, and the full-screen gallery. Intents
 * that a screen starts are taken from its shadow or from tap and fed to openIntent. Each test
 * therefore follows the app's own path from list to detail to comments. server.store is read to
 * check what the screens wrote, and written to before a screen opens to add extra comments.
 */
package th.go.obvivex.app.travel

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.minemex.travel.travel.fragment.TravelFragment1
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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
import th.go.obvivex.app.library.utils.User
import th.go.obvivex.app.main.DetailTravelActivity
import th.go.obvivex.app.travel.fragment.TravelFragment4
import th.go.obvivex.app.travel.fragment.TravelFragment5

@RunWith(RobolectricTestRunner::class)
class TravelTest : StandInCase() {

    /**
     * Reads the TextView with that id under v as a String.
     */
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /**
     * setClass points any intent at cls under the test application, even one taken from
     * nextStartedActivity. visible() attaches the window, so isShown and clicks see real laid-out
     * views.
     */
    private fun <T : android.app.Activity> openIntent(cls: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(cls, intent.setClass(RuntimeEnvironment.getApplication(), cls)).setup().visible().get()

    /** C-12: the travel grid, newest first; a like is counted by the server; a row opens its detail. */
    @Test
    fun travelGridLikeAndOpen() {
        User(RuntimeEnvironment.getApplication()) // the launcher builds the app's Prefs, where likes are kept
        val a = open(TravelActivity2::class.java)
        val rv = rows(a.findViewById(R.id.recyclerview), 3)
        // Position 2 is the last of three rows listed newest first, and it is the place with id 1.
        val row = rv.findViewHolderForAdapterPosition(2)!!.itemView
        assertEquals("หาดป่าตอง", text(row, R.id.subject))
        assertEquals("3", text(row, R.id.like_count))
        // The like block must be shown before it is clicked.
        assertTrue(row.findViewById<View>(R.id.block_like).isShown)
        row.findViewById<View>(R.id.block_like).performClick()
        settle { text(row, R.id.like_count) == "4" }
        assertEquals("4", text(row, R.id.like_count))
        // The like is checked in the store itself: the travel row with id 1 has love "4", kept as
        // a string.
        assertEquals("4", server.store.table("travel").first { it.get("id").asInt == 1 }.get("love").asString)

        val detail = tap(a, rv, 2, R.id.list)!!
        assertEquals(DetailTravelActivity::class.java.name, detail.component!!.className)
        assertEquals(1, detail.getIntExtra("id", 0))
        assertEquals("travelDetail", detail.getStringExtra("fn_name"))
        // the detail shares its subject as it is, and its pager asks the full-screen view for the place's pictures
        val d = openIntent(DetailTravelActivity::class.java, detail)
        val pager = d.findViewById<ViewPager>(R.id.pager_img)
        // Waits until the pager has a child view, because the image click below needs
        // getChildAt(0).
        settle { pager.childCount > 0 }
        d.findViewById<View>(R.id.action_share_detail).performClick()
        // Share starts a chooser, and the intent wrapped in its EXTRA_INTENT carries the place's
        // subject unchanged.
        assertEquals("หาดป่าตอง", shadowOf(d).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_SUBJECT))
        pager.getChildAt(0).findViewById<View>(R.id.imgDisplay).performClick()
        val full = shadowOf(d).nextStartedActivity
        // The full-screen view gets the table and an uploadkey made of the table name, a hyphen
        // and the id.
        assertEquals("travel" to "travel-1", full.getStringExtra("table") to full.getStringExtra("uploadkey"))
    }

    /** C-13: the drawer's start_position picks the tab; each tab lists its category and opens the detail by its fn_name. */
    @Test
    fun tabsOpenAtStartPositionAndListTheirCategory() {
        // start_position 3 selects both the pager page and the tab, counting from zero.
        val a = openIntent(TravelActivity::class.java, Intent().putExtra("start_position", 3))
        assertEquals(3, a.findViewById<ViewPager>(R.id.container).currentItem)
        assertEquals(3, a.findViewById<TabLayout>(R.id.tabs).selectedTabPosition)
        // Finds the first attached fragment of the given class and returns its list. A fragment
        // the pager has not made yet is absent, so first throws.
        fun list(cls: Class<*>) = a.supportFragmentManager.fragments.first { cls.isInstance(it) }.view!!.findViewById<RecyclerView>(R.id.recyclerview)
        val eat = rows(list(TravelFragment4::class.java), 3)
        assertEquals("ร้านอาหารริมทะเลอ่าวนาง", text(eat.findViewHolderForAdapterPosition(0)!!.itemView, R.id.subject))
        val open = tap(a, eat, 2, R.id.list)!!
        // The eat tab opens DetailActivityTravel, not the grid's DetailTravelActivity, with
        // fn_name eatDetail; its row 2 is id 1.
        assertEquals(DetailActivityTravel::class.java.name, open.component!!.className)
        assertEquals("eatDetail", open.getStringExtra("fn_name"))
        assertEquals(1, open.getIntExtra("id", 0))

        // Events: the soonest first, with its dates; it opens eventsDetail.
        val events = rows(list(TravelFragment5::class.java), 3)
        val first = events.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("เทศกาลกินเจภูเก็ต", text(first, R.id.subject))
        // The row's date range text is checked whole.
        assertEquals("29 ต.ค. - 6 พ.ย. 2570", text(first, R.id.date))
        assertEquals("eventsDetail", tap(a, events, 0, R.id.list)!!.getStringExtra("fn_name"))

        // The first tab (one-day trips) is made only when the pager reaches it.
        a.findViewById<ViewPager>(R.id.container).currentItem = 0
        // Setting currentItem to 0 makes the pager create TravelFragment1. Idling the main looper
        // lets that happen before list() looks for the fragment.
        shadowOf(Looper.getMainLooper()).idle()
        rows(list(TravelFragment1::class.java), 2)
    }

    /** C-14 and C-15: the detail shows the place and its like; its comments list, the form's check, and a new comment. */
    @Test
    fun detailLikeAndComments() {
        // id and fn_name are the two extras this detail is given here, without going through a
        // list.
        val d = openIntent(DetailActivityTravel::class.java, Intent().putExtra("id", 1).putExtra("fn_name", "travelDetail"))
        val root = d.window.decorView
        settle { text(root, R.id.subj) == "หาดป่าตอง" }
        assertEquals("076-342-000", text(root, R.id.phone))
        assertEquals("0", text(root, R.id.comment_count_detail))
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.action_navigation).visibility)
        // detail_love is the detail's own like control; the count it shows is like_count_detail,
        // not the grid's like_count.
        root.findViewById<View>(R.id.detail_love).performClick()
        settle { text(root, R.id.like_count_detail) == "4" }
        assertEquals("4", text(root, R.id.like_count_detail))

        root.findViewById<View>(R.id.detail_comment).performClick()
        val toComments = shadowOf(d).nextStartedActivity
        assertEquals(CommentActivity::class.java.name, toComments.component!!.className)
        // The comments screen is given uploadKey with a capital K, unlike the gallery's uploadkey,
        // plus cmd travel_full.
        assertEquals("travel-1", toComments.getStringExtra("uploadKey"))
        assertEquals("travel_full", toComments.getStringExtra("cmd"))

        val c = openIntent(CommentActivity::class.java, toComments)
        // A place without comments shows layout_no_comment.
        settle { c.findViewById<View>(R.id.layout_no_comment).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, c.findViewById<View>(R.id.layout_no_comment).visibility)
        c.findViewById<View>(R.id.fab).performClick()
        // The comment form is a dialog, so its fields are found through the latest dialog rather
        // than through the activity.
        val form = ShadowDialog.getLatestDialog()
        fun field(id: Int) = form.findViewById<EditText>(id)
        field(R.id.cmm_subj).setText("น้ำใสมาก")
        field(R.id.cmm_desc).setText("ไปมาเมื่อวาน ทะเลสวย")
        field(R.id.cmm_name).setText("สมชาย")
        form.findViewById<View>(R.id.send).performClick()
        // The e-mail (sec_name) is empty: the form marks it and sends nothing.
        assertNotNull(field(R.id.cmm_email).error)
        // The store is read directly to show that no comment for travel-1 was posted.
        assertEquals(0, server.store.table("comment").count { it.get("uploadKey").asString == "travel-1" })
        field(R.id.cmm_email).setText("somchai@example.com")
        form.findViewById<View>(R.id.send).performClick()
        val list = c.findViewById<RecyclerView>(R.id.recyclerview)
        // Waits on the store first, then closes the form, then reads the single row the list now
        // shows.
        settle { server.store.table("comment").any { it.get("uploadKey").asString == "travel-1" } }
        form.dismiss()
        rows(list, 1)
        assertEquals("น้ำใสมาก", text(list.findViewHolderForAdapterPosition(0)!!.itemView, R.id.txt_subj))

        // Back on the detail, the count is fetched again.
        Robolectric.buildActivity(DetailActivityTravel::class.java, d.intent).setup().get().let { again ->
            settle { text(again.window.decorView, R.id.comment_count_detail) == "1" }
            assertEquals("1", text(again.window.decorView, R.id.comment_count_detail))
        }
    }

    /** C-15: scrolling to the end asks for the next page once, however many scroll events come before it answers. */
    @Test
    fun commentsLoadTheNextPageOnce() {
        // Twelve comments for travel-2 are written straight to the store before the screen opens.
        for (i in 1..12) server.store.save("comment", com.google.gson.JsonObject().apply {
            addProperty("uploadKey", "travel-2"); addProperty("tid", "2"); addProperty("subject", "ความเห็นที่ $i")
            addProperty("description", "สวย"); addProperty("name", "ผู้มาเยือน"); addProperty("create_date", "2026-12-01")
            addProperty("table", "travel_full"); addProperty("email", ""); addProperty("cmd", "travel_full"); addProperty("rating", "0")
        })
        val c = openIntent(CommentActivity::class.java, Intent().putExtra("uploadKey", "travel-2").putExtra("tid", "2"))
        // The first page shows ten of the twelve comments.
        val list = rows(c.findViewById(R.id.recyclerview), 10)
        // The scroll listeners are read from RecyclerView's private mScrollListeners by
        // reflection. Each one can then be called directly, without a real scroll.
        @Suppress("UNCHECKED_CAST")
        val listeners = RecyclerView::class.java.getDeclaredField("mScrollListeners").apply { isAccessible = true }
            .get(list) as List<RecyclerView.OnScrollListener>
        // Three scroll events are sent before the next page answers. The list must end at 12 and
        // no more, so the page is requested once.
        repeat(3) { listeners.forEach { it.onScrolled(list, 0, 50) } }
        rows(list, 12)
        // After a further settle with no condition, the count must still be 12, so no extra
        // request added rows.
        settle()
        assertEquals(12, list.adapter!!.itemCount)
    }

    /** C-16: the gallery asks getImage for the item's pictures and opens at the tapped one; one picture needs no request. */
    @Test
    fun fullscreenGallery() {
        // position 1 opens on the second picture. The counter then reads "2 / 3" of the three
        // pictures the request returns.
        val g = openIntent(FullscreenActivity::class.java,
            Intent().putExtra("table", "travel").putExtra("uploadkey", "travel-1").putExtra("position", 1))
        settle { text(g.window.decorView, R.id.page_image).isNotEmpty() }
        assertEquals("2 / 3", text(g.window.decorView, R.id.page_image))
        assertEquals(3, g.findViewById<ViewPager>(R.id.pager).adapter!!.count)

        val one = openIntent(FullscreenActivity::class.java, Intent().putExtra("one_img", "https://www.pressure-portal.example/uploads/a.jpg"))
        assertEquals(1, one.findViewById<ViewPager>(R.id.pager).adapter!!.count)
        // With one_img, the pager has a single page, the counter stays empty and nothing else is
        // started.
        assertEquals("", text(one.window.decorView, R.id.page_image))
        assertNull(shadowOf(one).nextStartedActivity)
    }
}
