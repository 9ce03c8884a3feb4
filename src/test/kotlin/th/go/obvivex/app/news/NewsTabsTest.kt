/*
 * Checks the news screens against the backend: the two-tab news activity and the four list
 * fragments of the home screen, each hosted alone in a plain FragmentActivity. list waits for a
 * fragment's RecyclerView to reach a row count, and subject reads the first row's title. Tapping
 * row 0 of the important-news list must open DetailActivity.
 */
package th.go.obvivex.app.news

import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import th.go.obvivex.app.R
import th.go.obvivex.app.StandInCase
import th.go.obvivex.app.main.DetailActivity
import th.go.obvivex.app.main.fragment.ActivityFragment
import th.go.obvivex.app.main.fragment.GalleryFragment
import th.go.obvivex.app.news.fragment.NewsFragment1
import th.go.obvivex.app.news.fragment.NewsFragment2

@RunWith(RobolectricTestRunner::class)
class NewsTabsTest : StandInCase() {

    /**
     * Needs the fragment's view to exist, so it is called only after the fragment is attached.
     */
    private fun list(f: Fragment, count: Int) = rows(f.view!!.findViewById(R.id.recyclerview), count)

    private fun subject(rv: RecyclerView) = rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.subject).text.toString()

    @Test
    fun importantAndDepositNewsTabsOpenTheirItems() {
        val a = open(NewsFragmentActivity::class.java)
        val tabs = a.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("ข่าวสำคัญ", "ข่าวฝาก"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // Both tab fragments must be attached before they can be found by type below.
        settle { a.supportFragmentManager.fragments.size == 2 }
        val important = list(a.supportFragmentManager.fragments.first { it is NewsFragment1 }, 2)
        val deposit = list(a.supportFragmentManager.fragments.first { it is NewsFragment2 }, 2)
        assertEquals("ประกาศปิดถนนซ่อมท่อประปา" to "ฝากข่าว: ตลาดนัดชุมชนวันอาทิตย์", subject(important) to subject(deposit))
        val item = tap(a, important, 0, R.id.list)!!
        // The tapped first item passes its id, 5, to DetailActivity.
        assertEquals(DetailActivity::class.java.name to 5, item.component!!.className to item.getIntExtra("id", 0))
    }

    @Test
    fun homeTabFragmentsShowTheirFirstRows() {
        // Qualified names tell these home fragments apart from the news package's own
        // NewsFragment2 imported above.
        val news = th.go.obvivex.app.main.fragment.NewsFragment()
        val deposit = th.go.obvivex.app.main.fragment.NewsFragment2()
        for (f in listOf(news, deposit, GalleryFragment(), ActivityFragment())) {
            // Each fragment gets its own visible host, so the lists are checked one at a time.
            val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().visible().get()
            host.supportFragmentManager.beginTransaction().add(android.R.id.content, f).commitNow()
            // The class name labels the assertion, so a failing count names its fragment.
            assertEquals(f.javaClass.simpleName, 2, list(f, 2).adapter!!.itemCount)
        }
        assertEquals("ประกาศปิดถนนซ่อมท่อประปา" to "ฝากข่าว: ตลาดนัดชุมชนวันอาทิตย์", subject(list(news, 2)) to subject(list(deposit, 2)))
        // The tap goes through the fragment's own host activity, which is the one that starts
        // DetailActivity.
        val item = tap(news.requireActivity(), list(news, 2), 0, R.id.list)!!
        assertEquals(DetailActivity::class.java.name, item.component!!.className)
    }
}
