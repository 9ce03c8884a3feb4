/*
 * Checks that the personal board first lists all four entries and that choosing the second
 * category narrows the list to two, with the expected position title in the first row. rows is
 * given the row count that the following assertion checks.
 */
package th.go.obvivex.app.personal_board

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

@RunWith(RobolectricTestRunner::class)
class PersonalBoardTest : StandInCase() {

    @Test
    fun everyoneFirst_aBranchNarrowsTheList() {
        val screen = open(PersonalBoardActivity::class.java)
        val rv = rows(screen.findViewById(R.id.recyclerview), 4)
        assertEquals(4, rv.adapter!!.itemCount)
        val spinner = screen.findViewById<Spinner>(R.id.cate_list)
        // The selection listener is called directly with position 1, so the screen filters at once
        // without going through the spinner's own selection handling.
        spinner.onItemSelectedListener!!.onItemSelected(spinner, spinner, 1, 1L) // คณะผู้บริหาร
        rows(rv, 2)
        assertEquals(2, rv.adapter!!.itemCount)
        assertEquals("นายกเทศมนตรี", rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.position).text)
    }
}
