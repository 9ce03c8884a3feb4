/*
 * Checks the activity list: rows come newest first, and tapping a row shows a pop-up with that
 * activity's subject, which dg_close dismisses.
 */
package th.go.obvivex.app.events3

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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class Events3Test : StandInCase() {

    @Test
    fun activitiesListNewestFirst_aRowOpensItsDetailPopUp() {
        val screen = open(Events3Activity::class.java)
        val rv = rows(screen.findViewById(R.id.recyclerview), 2)
        // Row 0 is the newest activity.
        assertEquals("ปลูกต้นไม้เฉลิมพระเกียรติ", rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.subject).text)
        rv.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.listFragmentActivity).performClick()
        val popUp = ShadowDialog.getLatestDialog()
        assertTrue(popUp.isShowing)
        assertEquals("อบรมปฐมพยาบาลเบื้องต้น", popUp.findViewById<TextView>(R.id.dg_subject).text.toString())
        popUp.findViewById<View>(R.id.dg_close).performClick()
        assertTrue(!popUp.isShowing)
    }
}
