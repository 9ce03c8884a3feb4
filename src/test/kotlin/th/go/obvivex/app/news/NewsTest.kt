/*
 * Drives the news screens under Robolectric against the test server: a knowledge list whose first
 * row starts the detail screen, the detail screen with its subject, attachment list, image pager
 * and share intent, the two full-screen picture viewers it can open, and the comment list with its
 * add-comment dialog. Each test opens an activity with extras, waits with settle on the same
 * condition the next assertion checks, then asserts on views, on started intents or on rows the
 * server stored. prefs() runs before every test so that a User exists before any screen starts.
 */
package th.go.obvivex.app.news

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import th.go.obvivex.app.FullscreenActivity
import th.go.obvivex.app.R
import th.go.obvivex.app.StandInCase
import th.go.obvivex.app.library.utils.User
import th.go.obvivex.app.main.CommentActivity
import th.go.obvivex.app.main.DetailActivity
import th.go.obvivex.app.travel.FullscreenActivity as PicturesActivity

@RunWith(RobolectricTestRunner::class)
class NewsTest : StandInCase() {
    /**
     * A getter, not a stored value, so each read returns the application of the current
     * Robolectric run.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun prefs() {
        User(app) // the launcher's screens build Prefs first
    }

    /**
     * Measuring and laying out the list in a 1080 by 4000 box binds its rows, so
     * findViewHolderForAdapterPosition can return them; the same RecyclerView is returned for
     * chaining.
     */
    private fun list(a: Activity, id: Int) = a.findViewById<RecyclerView>(id).also { it.measure(0, 0); it.layout(0, 0, 1080, 4000) }

    @Test
    fun knowledgeListOpensTheItemsDetail() {
        val news = open(NewsActivity::class.java, "fn_name" to "newsList", "cmd" to "knowledge", "title" to "สาระน่ารู้")
        // The adapter can be null or empty until the list request returns, so the safe call makes
        // the condition simply false until then.
        settle { news.findViewById<RecyclerView>(R.id.recyclerview).adapter?.itemCount == 3 }
        val rv = list(news, R.id.recyclerview)
        assertEquals(3, rv.adapter!!.itemCount)
        // The click goes to the view with id list inside the row, not to the row's itemView.
        rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.list).performClick()
        // nextStartedActivity takes the intent off the shadow's queue, so a second call would
        // return the next started intent, not this one.
        val detail = shadowOf(news).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, detail.component!!.className)
        assertEquals("newsDetail", detail.getStringExtra("fn_name"))
        // 0 is the default here, so a missing id extra also fails the check.
        assertEquals(1, detail.getIntExtra("id", 0)) // the newest knowledge item
    }

    @Test
    fun detailShowsTextFilesImagesAndAnInlineImageOpensFullScreen() {
        // Id 5 selects the server record whose subject, single attachment and two images the
        // assertions below expect.
        val d = open(DetailActivity::class.java, "id" to 5, "fn_name" to "newsDetail", "title" to "ข่าวสำคัญ")
        settle { d.findViewById<TextView>(R.id.subj).text.isNotEmpty() }
        assertEquals("ประกาศปิดถนนซ่อมท่อประปา", d.findViewById<TextView>(R.id.subj).text.toString())
        assertEquals(1, d.findViewById<RecyclerView>(R.id.recycler_download).adapter!!.itemCount)
        assertEquals(2, d.findViewById<ViewPager>(R.id.pager_img).adapter!!.count)

        // what DetailActivity.showImage sends: one_img alone
        val full = open(FullscreenActivity::class.java, "one_img" to "https://www.pressure-portal.example/uploads/road.jpg")
        // One image gives a one-page pager, and the counter reads current / total, here 1 / 1.
        assertEquals(1, full.findViewById<ViewPager>(R.id.pager).adapter!!.count)
        assertEquals("1 / 1", full.findViewById<TextView>(R.id.page_image).text.toString())
    }

    @Test
    fun detailSharesWithoutQuotesAndItsPagerOpensThePicturesFullScreen() {
        val d = open(DetailActivity::class.java, "id" to 5, "fn_name" to "newsDetail", "title" to "ข่าวสำคัญ")
        val pager = d.findViewById<ViewPager>(R.id.pager_img)
        // Waiting for a pager child makes sure the first page view exists before its image is
        // clicked below.
        settle { pager.childCount > 0 }
        d.findViewById<View>(R.id.action_share_detail).performClick()
        // The share button starts a chooser, and the real send intent travels inside it under
        // EXTRA_INTENT.
        val sent = shadowOf(d).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Subject and link are compared as one pair, so a quoted subject or a wrong link fails in
        // a single message.
        assertEquals("ประกาศปิดถนนซ่อมท่อประปา" to "https://www.pressure-portal.example/news/5",
            sent.getStringExtra(Intent.EXTRA_SUBJECT) to sent.getStringExtra(Intent.EXTRA_TEXT))
        pager.getChildAt(0).findViewById<View>(R.id.imgDisplay).performClick()
        // The pager click opens the travel package's FullscreenActivity, imported as
        // PicturesActivity so its name does not clash with the app-level one; it is built from the
        // started intent so it receives the same extras.
        val full = Robolectric.buildActivity(PicturesActivity::class.java, shadowOf(d).nextStartedActivity).setup().get()
        settle { full.findViewById<TextView>(R.id.page_image).text.isNotEmpty() }
        // Two pictures from the pager give the counter 1 / 2, against 1 / 1 for the single one_img
        // case.
        assertEquals("1 / 2", full.findViewById<TextView>(R.id.page_image).text.toString())
    }

    @Test
    fun commentsListAndANewCommentKeepsItsRatingUnlessAFieldIsEmpty() {
        // uploadKey and tid tie the screen to news item 5, which has two stored comments.
        val c = open(CommentActivity::class.java, "uploadKey" to "news5", "tid" to "5")
        // A lambda rather than a value, so each call reads the adapter again; it counts 0 while
        // the adapter is still null.
        val rv = { c.findViewById<RecyclerView>(R.id.recyclerview).adapter?.itemCount ?: 0 }
        settle { rv() == 2 }
        assertEquals(2, rv())

        c.findViewById<android.view.View>(R.id.fab).performClick()
        // The dialog is fetched once and reused for both submissions, so the rejected first send
        // must leave it open.
        val dialog = ShadowDialog.getLatestDialog()
        // Sets every field to the same values except the subject and presses send, so the two
        // calls below differ only in whether the subject is empty.
        fun fill(subject: String) {
            dialog.findViewById<EditText>(R.id.cmm_subj).setText(subject)
            dialog.findViewById<EditText>(R.id.cmm_desc).setText("ถนนเรียบร้อยดี")
            dialog.findViewById<EditText>(R.id.cmm_name).setText("มานี")
            dialog.findViewById<EditText>(R.id.cmm_email).setText("manee@example.com")
            dialog.findViewById<RatingBar>(R.id.ratingBar).rating = 4f
            dialog.findViewById<Button>(R.id.send).performClick()
        }
        fill("") // the form requires a subject: nothing is sent
        // An error on the subject field shows the form was rejected before any request was made.
        assertNotNull(dialog.findViewById<EditText>(R.id.cmm_subj).error)
        fill("ขอบคุณครับ")
        settle { rv() == 3 }
        assertEquals(3, rv())
        // The last comment row is the one just sent; the rating set as 4f is stored as the string
        // 4.
        val saved = server.store.table("comment").last()
        assertEquals("ขอบคุณครับ" to "4", saved.get("subject").asString to saved.get("rating").asString)
    }
}
