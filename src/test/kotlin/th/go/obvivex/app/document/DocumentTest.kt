/*
 * Drives the document screen against the test server. Its category spinner filters the list. A
 * category with one file opens that file's address directly. A category with several files opens a
 * file-detail screen whose rows each open one file. A kind with no documents shows the status
 * panel and hides the spinner block. Rows arrive after setup, so each step waits with settle
 * before it asserts.
 */
package th.go.obvivex.app.document

import android.view.View
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import th.go.obvivex.app.R
import th.go.obvivex.app.StandInCase
import th.go.obvivex.app.main.FileDetailActivity

@RunWith(RobolectricTestRunner::class)
class DocumentTest : StandInCase() {

    @Test
    fun reportsByCategoryOpenTheOneFileOrTheFileList() {
        val a = open(DocumentActivity::class.java, "cmd" to "report")
        val spinner = a.findViewById<Spinner>(R.id.spinner)
        val rv = rows(a.findViewById(R.id.recyclerview), 2)
        // Three entries are expected: the spinner's fixed first entry, then the two categories
        // that positions 1 and 2 select below.
        assertEquals(listOf("ทั้งหมด", "รายงานประจำปี", "จัดซื้อจัดจ้าง"), (0 until spinner.count).map { spinner.getItemAtPosition(it) })

        spinner.setSelection(1) // one file: opened as it is
        // Changing the selection reloads the list, so the test waits until it holds exactly one
        // row before tapping it.
        settle { rv.adapter!!.itemCount == 1 }
        assertEquals("https://www.pressure-portal.example/uploads/report2569.pdf", tap(a, rows(rv, 1), 0, R.id.list)!!.dataString)

        spinner.setSelection(2) // two files: the file list
        // Both categories leave one row, so a row count cannot tell the reload apart; only the
        // subject of category 2's entry shows that the new data has arrived.
        settle { (rv.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.subject)?.text ?: "") == "ประกาศจัดซื้อจัดจ้าง" }
        val detail = tap(a, rows(rv, 1), 0, R.id.list)!!
        assertEquals(FileDetailActivity::class.java.name, detail.component!!.className)
        // Entry 2 carries its id, the detail function name and the cmd the list screen was opened
        // with, so the detail screen can fetch that entry's files.
        assertEquals(listOf(2, "documentDetail", "report"), listOf(detail.getIntExtra("id", 0), detail.getStringExtra("fn_name"), detail.getStringExtra("cmd")))

        // The detail screen is built from the captured intent, so it receives exactly the extras
        // the list screen sent.
        val files = Robolectric.buildActivity(FileDetailActivity::class.java, detail).setup().visible().get()
        val list = rows(files.findViewById(R.id.recycler_download), 2)
        assertEquals("ประกาศจัดซื้อจัดจ้าง", files.findViewById<TextView>(R.id.subj).text.toString())
        // The file block is visible because the entry has files; row 1 of its list opens the
        // second file.
        assertEquals(View.VISIBLE, files.findViewById<View>(R.id.show_file).visibility)
        assertEquals("https://www.pressure-portal.example/uploads/buy2.pdf", tap(files, list, 1, R.id.block_alert_list)!!.dataString)
    }

    @Test
    fun aKindWithNoDocumentsSaysSo() {
        val a = open(DocumentActivity::class.java, "cmd" to "tax")
        // The empty result is reported asynchronously, so the test waits for the status panel
        // first.
        settle { a.findViewById<View>(R.id.show_status).visibility == View.VISIBLE }
        assertEquals("ไม่พบข้อมูล", a.findViewById<TextView>(R.id.text_status).text.toString())
        assertEquals(View.GONE, a.findViewById<View>(R.id.spinner_block).visibility)
    }
}
