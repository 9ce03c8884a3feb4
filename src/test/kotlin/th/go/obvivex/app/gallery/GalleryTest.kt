/*
 * Checks the gallery list: albums come newest first, and a row opens the detail screen with its id
 * and fn_name. The detail screen then loads that album's subject.
 */
package th.go.obvivex.app.gallery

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
import th.go.obvivex.app.main.DetailActivity

@RunWith(RobolectricTestRunner::class)
class GalleryTest : StandInCase() {

    @Test
    fun albumsNewestFirst_aRowOpensItsDetail() {
        val screen = open(GalleryActivity::class.java)
        val rv = rows(screen.findViewById(R.id.recyclerview), 2)
        assertEquals("ภาพงานลอยกระทง 2569", rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.subject).text)
        val detail = tap(screen, rv, 1, R.id.list)!!
        assertEquals(DetailActivity::class.java.name, detail.component!!.className)
        // Row 1 is the older album, id 2.
        assertEquals(2, detail.getIntExtra("id", 0))
        assertEquals("galleryDetail", detail.getStringExtra("fn_name"))
        val album = Robolectric.buildActivity(DetailActivity::class.java, detail).setup().get()
        settle { album.findViewById<TextView>(R.id.subj).text.isNotEmpty() }
        assertEquals("ภาพวันเด็กแห่งชาติ", album.findViewById<TextView>(R.id.subj).text.toString())
    }
}
