/*
 * Checks that FullScreenImage opens its pager at the picture given in the "position" extra and
 * keeps its page label in step with the pager. The pictures arrive as a JSON array string in the
 * "images" extra.
 */
package th.go.obvivex.app

import android.content.Intent
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FullScreenImageTest {

    @Test
    fun opensAtTheChosenPictureAndCountsSwipes() {
        // what the attached-picture adapters send: the pictures as [{id, img}] and the one tapped
        val images = """[{"id":0,"img":"file:///a.jpg"},{"id":1,"img":"file:///b.jpg"},{"id":2,"img":"file:///c.jpg"}]"""
        val i = Intent(RuntimeEnvironment.getApplication(), FullScreenImage::class.java).putExtra("images", images).putExtra("position", 2)
        val a = Robolectric.buildActivity(FullScreenImage::class.java, i).setup().get()
        val pager = a.findViewById<ViewPager>(R.id.pager)
        // The label counts from one, so item 2 of three pictures reads "3 / 3".
        assertEquals(2 to "3 / 3", pager.currentItem to a.findViewById<TextView>(R.id.page_image).text.toString())
        // Moving the pager to item 0 must change the label with no other call, which shows the
        // screen follows page changes and does not only set the label once on open.
        pager.currentItem = 0
        assertEquals("1 / 3", a.findViewById<TextView>(R.id.page_image).text.toString())
    }
}
