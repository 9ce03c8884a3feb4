/*
 * Checks the e-book list. A book with page images and a PDF opens a bottom sheet offering both.
 * Choosing the images opens a full-screen pager with one page per image. A book with only a PDF
 * opens its address with ACTION_VIEW. A category with no books shows its title and the status
 * text.
 */
package th.go.obvivex.app.ebook

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import th.go.obvivex.app.R
import th.go.obvivex.app.StandInCase
import th.go.obvivex.app.main.FullscreenInternalActivity

@RunWith(RobolectricTestRunner::class)
class EbookTest : StandInCase() {

    @Test
    fun anEbookOpensAsPdfOrAsPageImages() {
        val a = open(EbookActivity::class.java)
        val rv = rows(a.findViewById(R.id.recyclerview), 2)

        // pages and a PDF: a sheet offers both; the pages open full screen
        rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.list).performClick()
        // The sheet is shown after the click is handled, so the test waits until the latest dialog
        // is showing.
        settle { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.menu_bottom_sheet_open_img).performClick()
        val pages = shadowOf(a).nextStartedActivity
        assertEquals(FullscreenInternalActivity::class.java.name, pages.component!!.className)
        val full = Robolectric.buildActivity(FullscreenInternalActivity::class.java, pages).setup().get()
        // Two page images give the pager two pages, and the counter reads position 1 of count 2.
        assertEquals(2, full.findViewById<ViewPager>(R.id.pager).adapter!!.count)
        assertEquals("1 / 2", full.findViewById<TextView>(R.id.page_image).text.toString())

        // a PDF alone opens in the browser
        val pdf = tap(a, rv, 1, R.id.list)!!
        assertEquals(Intent.ACTION_VIEW to "https://www.pressure-portal.example/uploads/guide.pdf", pdf.action to pdf.dataString)
    }

    @Test
    fun reportsWithNoEbooksSaySo() {
        // A cid of 6 selects the reports category, whose name becomes the screen title even though
        // it has no books.
        val a = open(EbookActivity::class.java, "cid" to "6")
        settle { a.findViewById<View>(R.id.show_status).visibility == View.VISIBLE }
        assertEquals("รายงาน", a.findViewById<TextView>(R.id.title_ebook).text.toString())
        assertEquals("ไม่มีข้อมูล", a.findViewById<TextView>(R.id.text_status).text.toString())
    }
}
