/*
 * Opens the video list, expects the newest video first, and checks that tapping the second row
 * starts an ACTION_VIEW intent on a vnd.youtube URI.
 */
package th.go.obvivex.app.video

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

@RunWith(RobolectricTestRunner::class)
class VideoTest : StandInCase() {

    @Test
    fun videosNewestFirst_aRowOpensItOnYouTube() {
        val screen = open(VideoActivity::class.java)
        val rv = rows(screen.findViewById(R.id.recyclerview), 2)
        assertEquals("สรุปผลงานเทศบาลประจำปี", rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.subject).text)
        val play = tap(screen, rv, 1, R.id.list)!!
        assertEquals(Intent.ACTION_VIEW, play.action)
        // The URI is the vnd.youtube scheme followed by the video's id alone.
        assertEquals("vnd.youtube:kLmNoPqRsT2", play.dataString)
    }
}
