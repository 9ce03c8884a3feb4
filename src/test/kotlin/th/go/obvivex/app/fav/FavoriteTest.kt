/*
 * Checks bookmarks through the favourites screen. Hearts tapped on news rows or an album are
 * stored in Prefs under per-kind keys. The favourites list shows them, opens them and can unmark
 * them. With nothing marked it shows its not-found view. A bookmarked contact opened offline shows
 * the status panel until retry loads the list.
 */
package th.go.obvivex.app.fav

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.pixplicity.easyprefs.library.Prefs
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import th.go.obvivex.app.R
import th.go.obvivex.app.StandInCase
import th.go.obvivex.app.fav.fragment.FragmentBookmark
import th.go.obvivex.app.gallery.GalleryActivity
import th.go.obvivex.app.library.utils.User
import th.go.obvivex.app.news.NewsActivity
import th.go.obvivex.app.travel.DetailActivityTravel

@RunWith(RobolectricTestRunner::class)
class FavoriteTest : StandInCase() {

    @Test
    fun bookmarkedNewsAreListedOpenAndCanBeUnmarked() {
        User(RuntimeEnvironment.getApplication()) // the app's Prefs, as the launcher builds them
        val none = open(FavoriteActivity::class.java)
        // With no bookmarks the not-found view is shown once loading ends.
        settle { none.findViewById<View>(R.id.not_found)?.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, none.findViewById<View>(R.id.not_found).visibility)

        // the heart on two rows of the knowledge list
        val news = open(NewsActivity::class.java, "fn_name" to "newsList", "cmd" to "knowledge", "title" to "สาระน่ารู้")
        val list = rows(news.findViewById(R.id.recyclerview), 3)
        // Rows 0 and 2 are marked, and the favourites list keeps that order.
        tap(news, list, 0, R.id.bookmark); tap(news, list, 2, R.id.bookmark)

        val a = open(FavoriteActivity::class.java)
        val rv = rows(a.findViewById(R.id.recyclerview_fav2), 2)
        val subj = { p: Int -> rv.findViewHolderForAdapterPosition(p)!!.itemView.findViewById<TextView>(R.id.subj).text.toString() }
        assertEquals(listOf("วิธีวัดความดันให้แม่นยำ", "ป้องกันไข้เลือดออก"), listOf(subj(0), subj(1)))
        val item = tap(a, rv, 1, R.id.subj)!!
        // The second bookmark is news id 3, which opens in the travel detail screen.
        assertEquals(DetailActivityTravel::class.java.name to 3, item.component!!.className to item.getIntExtra("id", 0))
        val detail = Robolectric.buildActivity(DetailActivityTravel::class.java, item).setup().get()
        settle { detail.findViewById<TextView>(R.id.subj).text.isNotEmpty() }
        assertEquals("ป้องกันไข้เลือดออก", detail.findViewById<TextView>(R.id.subj).text.toString())
        tap(a, rv, 1, R.id.bookmark)
        // Unmarking id 3 from the favourites leaves only the first bookmark, id "1", in the
        // news-detail set.
        assertEquals(setOf("1"), Prefs.getOrderedStringSet("bookmark_newsDetail", HashSet()))
    }

    @Test
    fun aBookmarkedAlbumIsTheOnlyAlbumListed() {
        User(RuntimeEnvironment.getApplication())
        val gallery = open(GalleryActivity::class.java)
        // Row 1's bookmark icon marks the second album.
        tap(gallery, rows(gallery.findViewById(R.id.recyclerview), 2), 1, R.id.action_bookmark)
        val rv = rows(open(FavoriteActivity::class.java).findViewById(R.id.recyclerview_fav2), 1)
        // Extra settling lets any further rows arrive, so the count of one really means only the
        // album is listed.
        settle()
        assertEquals(1, rv.adapter!!.itemCount)
        assertEquals("ภาพวันเด็กแห่งชาติ", rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.subj).text.toString())
    }

    @Test
    fun bookmarkedContactsOpenedOffline_retryShowsTheList() {
        User(RuntimeEnvironment.getApplication())
        // A contact bookmark is written straight into Prefs, the same key the app reads.
        Prefs.putOrderedStringSet("bookmark_callDetail2", setOf("1"))
        val f = FragmentBookmark()
        // The fragment is added inside openedOffline, so its first load fails and shows the status
        // panel.
        openedOffline {
            val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().visible().get()
            host.supportFragmentManager.beginTransaction().add(android.R.id.content, f).commitNow()
        }
        assertEquals(View.VISIBLE, f.requireView().findViewById<View>(R.id.show_status).visibility)
        f.requireView().findViewById<Button>(R.id.retry).performClick()
        // After retry the four contact rows load, the status panel hides and the refresh layout
        // shows.
        rows(f.requireView().findViewById(R.id.recyclerview), 4)
        assertEquals(View.GONE, f.requireView().findViewById<View>(R.id.show_status).visibility)
        assertEquals(View.VISIBLE, f.requireView().findViewById<View>(R.id.swipeRefreshLayout).visibility)
    }
}
