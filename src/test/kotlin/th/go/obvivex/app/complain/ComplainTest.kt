/*
 * Robolectric tests that drive the complaint screens end to end and then check what the server's
 * store received. A member is signed in through User.login first, because without it
 * ComplainActivity goes straight to LoginActivity and finishes. Step one picks a category, fills
 * the subject and description and takes a photo from a faked picker result. Its Next button starts
 * ComplainActivity2, which is built from that same intent so step one's data carries over. Step
 * two sets the place and email and sends, and the tests then read `server.store` tables after
 * `settle` has let the asynchronous work finish.
 */
package th.go.obvivex.app.complain

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import com.darsh.multipleimageselect.models.Image
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import th.go.obvivex.app.R
import th.go.obvivex.app.StandInCase
import th.go.obvivex.app.contactus.FollowContactDetail
import th.go.obvivex.app.library.utils.User
import th.go.obvivex.app.main.LoginActivity
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ComplainTest : StandInCase() {
    /**
     * A getter, so every use asks RuntimeEnvironment for the application of the test that is
     * running now.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Signs in member 1 with a full profile; step two's preselected province and district come
     * from the stored province and district codes.
     */
    private fun member() = User(app).login(type = "normal", id = "1", fullname = "สมชาย ใจดี", email = "somchai@example.com",
        phone = "0812345678", fname = "สมชาย", lname = "ใจดี", address = "12 ถ.เทศบาล 1", tambon = "ในเมือง", amphur = "4104",
        province = "41", postcode = "40000")
    /**
     * Extension helpers so each step reads as screen actions; `type` replaces any text already in
     * the field.
     */
    private fun Activity.spinner(id: Int) = findViewById<Spinner>(id)
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    @Test
    fun complaintInTwoStepsWithPhotoThenFollowedAndOpened() {
        member()
        val step1 = open(ComplainActivity::class.java)
        // The categories load asynchronously, so the test waits for all four entries before
        // choosing one; selecting earlier would find no adapter.
        settle { step1.spinner(R.id.spinner).adapter?.count == 4 }
        // Position 2 is the category the stored record later shows as cid "52"; `false` selects
        // without animation.
        step1.spinner(R.id.spinner).setSelection(2, false)
        step1.type(R.id.subject, "ไฟถนนดับหน้าตลาด")
        step1.type(R.id.desc, "ดับมาสามคืนแล้ว")
        // Writes a real three-byte file in the cache dir, so the upload has a path that exists.
        val photo = File(app.cacheDir, "lamp.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // Robolectric's MimeTypeMap starts with no extension mappings, so "jpg" is registered for
        // the photo's type to be found.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg")
        step1.findViewById<View>(R.id.choose_img).performClick()
        // Answers the picker that the choose button started, handing back an Image list under
        // "images" as an OK result.
        shadowOf(step1).receiveResult(shadowOf(step1).nextStartedActivity, Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra("images", arrayListOf(Image(photo.path))))
        // Lets the chosen photo be handled before Next is pressed.
        settle()
        step1.findViewById<View>(R.id.next_btn).performClick()
        // This intent carries step one's data, and the test reuses it to build step two.
        val toStep2 = shadowOf(step1).nextStartedActivity
        assertEquals(ComplainActivity2::class.java.name, toStep2.component!!.className)

        val step2 = Robolectric.buildActivity(ComplainActivity2::class.java, toStep2).setup().visible().get()
        // the member's district (4th of Khon Kaen) is preselected; another province starts at its first district
        settle { step2.spinner(R.id.amphur).selectedItemPosition == 4 }
        assertEquals("น้ำพอง", step2.spinner(R.id.amphur).selectedItem)
        // Position 2 is the province sent as "42"; it has three districts, and a changed province
        // starts at its first one.
        step2.spinner(R.id.province).setSelection(2, false)
        settle { step2.spinner(R.id.amphur).adapter?.count == 3 }
        // A second settle lets the district spinner report its new choice before the value is
        // read.
        settle()
        assertEquals("เมืองอุดรธานี", step2.spinner(R.id.amphur).selectedItem)
        // Changes the email after the profile has filled it, so the assertion below proves the
        // field's text is what gets sent.
        step2.type(R.id.email, "somchai.j@example.org") // the typed address, not the stored one, is sent
        step2.findViewById<View>(R.id.send_btn).performClick()
        val complaints = server.store.table("complain")
        // The table already holds three complaints, so a size of 4 means this send has been
        // stored.
        settle { complaints.size == 4 }
        val sent = complaints.last()
        // Each value traces back to the screens: uid from the member, cid from category position
        // 2, province and district from step two, and the email typed there.
        assertEquals(listOf("1", "52", "ไฟถนนดับหน้าตลาด", "42", "4201", "somchai.j@example.org"),
            listOf("uid", "cid", "subject", "province", "amphur", "email").map { sent.get(it).asString })
        // The photo is uploaded and the complaint stores its server path rather than the local
        // file.
        assertTrue(sent.get("images").asString.contains("uploads/"))

        val follow = open(FollowComplainActivity::class.java)
        // The follow list is expected to show three complaints for member 1.
        val list = rows(follow.findViewById(R.id.recyclerview), 3)
        assertEquals(3, list.adapter!!.itemCount)
        // `tap` gives the intent that tapping row 0 starts; complaints open the same
        // FollowContactDetail screen that contact-us messages use.
        val detail = tap(follow, list, 0, R.id.list)!!
        assertEquals(FollowContactDetail::class.java.name, detail.component!!.className)
        assertEquals("ไฟถนนดับหน้าตลาด", detail.getStringExtra("subject"))
        assertEquals("ดับมาสามคืนแล้ว", detail.getStringExtra("detail"))
    }

    @Test
    fun aComplaintThatFailsToSendIsNotShownAsSent() {
        member()
        // The JSON that step one would pass under "json_data", here with no coordinates and an
        // empty image list, so step two can be opened directly.
        val form = """{"cid":"52","sendName":"ท่อระบายน้ำอุดตัน","sendText":"น้ำท่วมขัง","latitude":"","longtitude":"","img_path":"[]"}"""
        val step2 = open(ComplainActivity2::class.java, "json_data" to form)
        settle { step2.spinner(R.id.amphur).selectedItemPosition == 4 }
        settle(5) // the district spinner reports its choice
        step2.type(R.id.email, "somchai@example.com")
        // Both the click and the wait for the toast sit inside the outage, so the send fails and
        // its error toast appears before the server comes back.
        withServerDown {
            step2.findViewById<View>(R.id.send_btn).performClick()
            settle { ShadowToast.getTextOfLatestToast() != null }
        }
        // The progress dialog must be dismissed on failure, not left covering the form.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("ส่งข้อมูลไม่สำเร็จ กรุณาลองใหม่อีกครั้ง", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun signInGateAndRequiredDescription() {
        // No one is signed in here, so opening the form must start LoginActivity and finish
        // itself.
        val guest = open(ComplainActivity::class.java)
        assertEquals(LoginActivity::class.java.name, shadowOf(guest).nextStartedActivity.component!!.className)
        assertTrue(guest.isFinishing)

        member()
        val step1 = open(ComplainActivity::class.java)
        settle { step1.spinner(R.id.spinner).adapter?.count == 4 }
        // Category 1 with an empty description: Next must set an error on the description and
        // start nothing.
        step1.spinner(R.id.spinner).setSelection(1, false)
        settle()
        step1.findViewById<View>(R.id.next_btn).performClick()
        assertNotNull(step1.findViewById<EditText>(R.id.desc).error)
        assertNull(shadowOf(step1).nextStartedActivity)
    }

    @Test
    fun oneComplaintWithItsPinIsMarkedRead() {
        member()
        // Mirrors the extras a follow-list row passes; id 2 matches a complaint already in the
        // store.
        val intent = Intent(app, FollowComplainDetail::class.java).putExtra("id", 2).putExtra("fn_name", "complainDetail")
            .putExtra("title_detail", "รายละเอียดเรื่องร้องเรียน").putExtra("subject", "ไฟถนนซอย 5 ดับ").putExtra("desc", "")
            .putExtra("latitude", "16.4450").putExtra("longitude", "102.8300").putExtra("reply_by_admin", "").putExtra("tocontact", "")
        val screen = Robolectric.buildActivity(FollowComplainDetail::class.java, intent).setup().visible().get()
        val rec = server.store.table("complain").first { it.get("id").asString == "2" }
        // Opening the detail marks the complaint read on the server, so the test waits until
        // record 2's read_status turns "1".
        settle { rec.has("read_status") && rec.get("read_status").asString == "1" }
        assertEquals("1", rec.get("read_status").asString)
        assertEquals("ไฟถนนซอย 5 ดับ", screen.findViewById<android.widget.TextView>(R.id.subject).text.toString())
    }
}
