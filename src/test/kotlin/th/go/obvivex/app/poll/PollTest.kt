/*
 * Exercises the poll screen: choosing a poll in its spinner, voting through a confirmation dialog,
 * keeping the vote in Prefs under a key per poll, showing the server's refusal message, opening a
 * form-type poll's web address, and showing the retry panel when the server is down. pick waits
 * for the three polls before selecting one, and vote confirms one option row, so each test reads
 * as a sequence of user actions.
 */
package th.go.obvivex.app.poll

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import th.go.obvivex.app.R
import th.go.obvivex.app.StandInCase
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonArray
import com.pixplicity.easyprefs.library.Prefs
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PollTest : StandInCase() {

    private fun pick(screen: PollActivity, pos: Int) {
        // The spinner's adapter is filled only after the poll list loads; all three entries must
        // be present before a position is chosen.
        settle { screen.findViewById<Spinner>(R.id.spinner).adapter?.count == 3 }
        val spinner = screen.findViewById<Spinner>(R.id.spinner)
        // Calling the listener directly makes the choice take effect even when pos equals the
        // spinner's current position, which a normal selection would not report.
        spinner.onItemSelectedListener!!.onItemSelected(spinner, spinner, pos, pos.toLong())
    }

    private fun vote(screen: PollActivity, option: Int) {
        val rv = rows(screen.findViewById(R.id.recyclerview_vote), 3)
        // Tapping an option opens a confirmation dialog, and its positive button sends the vote.
        rv.findViewHolderForAdapterPosition(option)!!.itemView.findViewById<View>(R.id.list).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun voteIsSentAndKept_thePollThenShowsAlreadyVoted_aFormPollOpensItsAddress() {
        var screen = open(PollActivity::class.java)
        pick(screen, 1)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.show_vote).visibility)
        vote(screen, 0)
        settle { screen.findViewById<View>(R.id.already_vote).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.already_vote).visibility)
        // The vote is kept locally under the poll's key, and the server stored exactly one vote
        // row.
        assertEquals("1", Prefs.getString("vote_poll_reg_2569", ""))
        assertEquals(1, server.store.table("vote").size)

        screen = open(PollActivity::class.java)
        pick(screen, 1)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.already_vote).visibility)
        // Position 2 is a form-type poll: picking it starts a view intent for its address instead
        // of showing options.
        pick(screen, 2)
        val form = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, form.action)
        assertEquals("https://forms.pressure-portal.example/waste", form.dataString)
    }

    @Test
    fun aRefusedVoteShowsTheServersMessageAndIsNotKept() {
        val screen = open(PollActivity::class.java)
        pick(screen, 1)
        // Emptying the stored poll's options after the screen has loaded makes the server refuse
        // an option that the screen still offers.
        server.store.table("poll")[0].add("option", JsonArray())
        vote(screen, 2)
        settle { ShadowToast.getLatestToast() != null }
        assertEquals("ไม่พบแบบประเมินหรือตัวเลือกนี้", ShadowToast.getTextOfLatestToast())
        // A refused vote leaves the Prefs key empty and keeps the voting view on screen.
        assertEquals("", Prefs.getString("vote_poll_reg_2569", ""))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.show_vote).visibility)
    }

    @Test
    fun aFailedRequestShowsTheRetryPanel() {
        withServerDown {
            val screen = open(PollActivity::class.java)
            // With requests failing, the screen hides its progress bar and shows the status panel
            // with its retry control.
            settle { screen.findViewById<View>(R.id.show_status).visibility == View.VISIBLE }
            assertEquals(View.GONE, screen.findViewById<View>(R.id.progressBar).visibility)
            assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.retry).visibility)
        }
    }
}
