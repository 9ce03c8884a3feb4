/*
 * Opens one incident report the way its list launcher does and checks both roles. An admin sees
 * the review form, with the type, level and status spinners set from the report's server ids. The
 * admin picks a reply photo through the image-picker result, changes the status and sends the
 * update. The update writes to server.store, and the new photo appears on the next opening. A
 * member sees the report without the admin form, with its coordinates as text.
 */
package th.go.obvivex.app.emergency

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.darsh.multipleimageselect.models.Image
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import th.go.obvivex.app.R
import th.go.obvivex.app.StandInCase
import th.go.obvivex.app.library.utils.User
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EmergencyDetailTest : StandInCase() {
    /**
     * Read on each access, so it returns the application of the test currently running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** The extras its launcher (FollowInformAdapter) puts, for report 1 of the stand-in. */
    private fun report() = Intent(app, EmergencyDetailActivity::class.java)
        .putExtra("id", 1).putExtra("subject", "ไฟไหม้หญ้าข้างถนน").putExtra("latitude", "16.4419").putExtra("longtitude", "102.8359")
        .putExtra("type_id", 1).putExtra("level_id", 12).putExtra("damage_id", 21).putExtra("status_int", 3)
        .putExtra("status", "ดำเนินการเรียบร้อยแล้ว").putExtra("upload_key", "EM-0001")

    /**
     * Returns -1 while the list has no adapter, so a settle condition on the count stays false
     * until the adapter is set.
     */
    private fun count(a: Activity, id: Int) = a.findViewById<RecyclerView>(id).adapter?.itemCount ?: -1

    @Test
    fun adminReviewsSetsStatusAndAttachesReplyPhotos() {
        User(app).login(id = "9", fullname = "ผู้ดูแล", userclass = "admin")
        val screen = Robolectric.buildActivity(EmergencyDetailActivity::class.java, report()).setup().get()
        // The reply list is filled asynchronously; one existing reply means the report's data has
        // loaded.
        settle { count(screen, R.id.recycler_reply) == 1 }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.layout_4admin).visibility)
        // server ids select their rows: level 12 is the second level, status 3 the third status
        assertEquals("อัคคีภัย", screen.findViewById<TextView>(R.id.text_type).text.toString())
        assertEquals(2, screen.findViewById<Spinner>(R.id.spinner_emerg_level).selectedItemPosition)
        assertEquals(2, screen.findViewById<Spinner>(R.id.spinner_status).selectedItemPosition)
        assertEquals(2, count(screen, R.id.recycler_image))

        // Robolectric's MimeTypeMap starts with no mappings, so jpg is registered for the screen
        // to work out the picked file's type.
        val photo = File(app.cacheDir, "reply.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg")
        screen.findViewById<View>(R.id.choose_img).performClick()
        val pick = shadowOf(screen).nextStartedActivity
        // The result matches the image-picker library's reply: a list of Image objects under the
        // "images" extra.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, Intent().putParcelableArrayListExtra("images", arrayListOf(Image(photo.path))))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.show_img2).visibility)
        // Position 1 of the status spinner is stored as status_int 1, as the later check of the
        // inform row shows.
        screen.findViewById<Spinner>(R.id.spinner_status).setSelection(1)
        screen.findViewById<View>(R.id.btn_update).performClick()
        // Waits on the finished-update dialog and on the table's row count together, so neither
        // assertion below reads a half-done update.
        settle { (ShadowDialog.getLatestDialog() as? AlertDialog)?.getButton(AlertDialog.BUTTON_POSITIVE)?.text == "ปิด" &&
            server.store.table("inform_image").size == 5 }
        val done = ShadowDialog.getLatestDialog() as AlertDialog
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The dialog's button handler posts work to the main looper; idling it lets the screen set
        // its result before resultCode is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        val rec = server.store.table("inform").first { it.get("id").asInt == 1 }
        assertEquals(1, rec.get("status_int").asInt)
        // The newest image row is tagged as a reply attachment, which keeps it out of the report's
        // own images.
        assertEquals("i_reply", server.store.table("inform_image").last().get("attact_type").asString)

        // the reply photo shows with the report's next opening
        val again = Robolectric.buildActivity(EmergencyDetailActivity::class.java, report()).setup().get()
        // A fresh screen re-reads the report, so the saved reply photo now counts as a second
        // reply entry.
        settle { count(again, R.id.recycler_reply) == 2 }
        assertEquals(2, count(again, R.id.recycler_reply))
    }

    @Test
    fun aMemberSeesTheReportWithoutTheAdminForm() {
        User(app).login(id = "1", fullname = "สมชาย ใจดี", userclass = "member")
        val screen = Robolectric.buildActivity(EmergencyDetailActivity::class.java, report()).setup().get()
        settle { count(screen, R.id.recycler_image) == 2 }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.layout_4admin).visibility)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.layout_4member).visibility)
        // The map label joins the latitude and longitude extras with a comma and a space.
        assertEquals("16.4419, 102.8359", screen.findViewById<TextView>(R.id.text_map).text.toString())
    }
}
