/*
 * Opens the live broadcast list against the backend, waits for its three rows and taps them. Row 0
 * hands its link to a viewer with ACTION_VIEW, row 2 opens the file list of a recording, and an
 * emptied live table shows the waiting note instead. tap returns the Intent the tap started, and
 * the second test feeds that Intent straight into FileDetailActivity so that screen loads the same
 * recording.
 */
package th.go.obvivex.app.live

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import th.go.obvivex.app.R
import th.go.obvivex.app.StandInCase
import th.go.obvivex.app.main.FileDetailActivity

@RunWith(RobolectricTestRunner::class)
class LiveTest : StandInCase() {

    @Test
    fun broadcastsOpenTheirLink_noneShowsTheWaitingNote() {
        val screen = open(LiveActivity::class.java)
        val rv = rows(screen.findViewById(R.id.recyclerview), 3)
        val watch = tap(screen, rv, 0, R.id.list)!!
        assertEquals(Intent.ACTION_VIEW, watch.action)
        assertEquals("https://www.pressure-portal.example/live/council", watch.dataString)

        // Clearing the table before opening a second screen makes that screen's request come back
        // empty.
        server.store.table("live").clear()
        val none = open(LiveActivity::class.java)
        // The empty state appears only after the reply arrives, so the test waits for its block
        // before reading the text.
        settle { none.findViewById<View>(R.id.show_status).visibility == View.VISIBLE }
        assertEquals("--- รอการถ่ายทอดสด ---", none.findViewById<TextView>(R.id.text_status).text.toString())
    }

    @Test
    fun aRecordingOfSeveralFilesListsThem() {
        val screen = open(LiveActivity::class.java)
        val detail = tap(screen, rows(screen.findViewById(R.id.recyclerview), 3), 2, R.id.list)!!
        assertEquals(FileDetailActivity::class.java.name to "liveDetail", detail.component!!.className to detail.getStringExtra("fn_name"))
        // The screen is built from the captured intent, so its fn_name and other extras decide
        // what it requests.
        val files = Robolectric.buildActivity(FileDetailActivity::class.java, detail).setup().visible().get()
        rows(files.findViewById(R.id.recycler_download), 2)
        assertEquals("บันทึกการประชุมสภาเทศบาล", files.findViewById<TextView>(R.id.subj).text.toString())
        assertEquals(2, files.findViewById<RecyclerView>(R.id.recycler_download).adapter!!.itemCount)
    }
}
