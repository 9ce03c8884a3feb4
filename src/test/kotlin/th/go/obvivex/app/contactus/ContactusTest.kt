/*
 * Robolectric tests for the contact-us form, which identifies a guest by phone and password before
 * it sends a message. Leaving the password field starts the server lookup. A known phone with the
 * right password fills the name and hides both password fields, while an unknown phone shows a
 * confirm field and creates an account on send. Every successful send shows a dialog whose OK
 * button opens FollowContactusActivity and leaves the user signed in. The tests check
 * `server.store`'s contactus and account tables and the saved User state.
 */
package th.go.obvivex.app.contactus

import android.app.Activity
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import th.go.obvivex.app.R
import th.go.obvivex.app.StandInCase
import th.go.obvivex.app.library.utils.User

@RunWith(RobolectricTestRunner::class)
class ContactusTest : StandInCase() {
    /**
     * A new User on each read, so it reflects whatever the form has saved by then.
     */
    private val user get() = User(RuntimeEnvironment.getApplication())
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    /**
     * True only for VISIBLE; GONE and INVISIBLE both count as hidden.
     */
    private fun Activity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /** Types the phone and password, then leaves the password field, as a guest does. */
    private fun Activity.identify(tel: String, password: String) {
        type(R.id.tel, tel)
        type(R.id.password, password)
        val field = findViewById<EditText>(R.id.password)
        // setText never moves focus, so the focus listener is called by hand with `false`, which
        // is what starts the phone lookup.
        field.onFocusChangeListener.onFocusChange(field, false)
    }

    private fun Activity.send(subject: String) {
        type(R.id.subject, subject)
        type(R.id.description, "รายละเอียด $subject")
        findViewById<View>(R.id.next_btn).performClick()
    }

    /** Presses OK on the sent dialog and gives the screen it opens. */
    private fun Activity.confirmSent(): String? {
        // Waits for the confirmation AlertDialog, since the send answers asynchronously.
        settle { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        // Null when OK starts no screen.
        return shadowOf(this).nextStartedActivity?.component?.className
    }

    @Test
    fun memberFoundByPhoneSendsAndIsSignedIn() {
        val form = open(ContactusActivity::class.java)
        form.identify("0812345678", "123456")
        settle { form.findViewById<EditText>(R.id.name).text.toString() == "สมชาย ใจดี" }
        // A found member needs no password fields, so both are hidden.
        assertTrue(!form.visible(R.id.password) && !form.visible(R.id.confirm_pass))
        form.send("สอบถามเวลาเปิดทำการ")
        assertEquals(FollowContactusActivity::class.java.name, form.confirmSent())
        // The table starts with two messages, so three means this one was stored, under member 1's
        // uid.
        assertEquals(3, server.store.table("contactus").size)
        assertEquals("1", server.store.table("contactus").last().get("uid").asString)
        // Sending as a found member also signs the user in on the device.
        assertTrue(user.logInState)
        assertEquals("1", user.userId)
    }

    @Test
    fun newGuestConfirmsPasswordThenSendsAsNewMember() {
        val form = open(ContactusActivity::class.java)
        form.type(R.id.name, "ใหม่ มาก่อน")
        form.identify("0866666666", "abcdef")
        // An unknown phone brings up the confirm field after the lookup.
        settle { form.visible(R.id.confirm_pass) }
        // The confirmation differs in its last letter, so sending must set an error and store
        // nothing, leaving the count at 2.
        form.type(R.id.confirm_pass, "abcdeX")
        form.send("ขอข้อมูลการลงทะเบียน")
        assertNotNull(form.findViewById<EditText>(R.id.confirm_pass).error)
        assertEquals(2, server.store.table("contactus").size)

        form.type(R.id.confirm_pass, "abcdef")
        form.send("ขอข้อมูลการลงทะเบียน")
        assertEquals(FollowContactusActivity::class.java.name, form.confirmSent())
        // The new account is found by its phone; the signed-in user and the stored message both
        // carry its id.
        val account = server.store.table("account").first { it.get("phone").asString == "0866666666" }
        assertEquals(account.get("id").asString, user.userId)
        assertEquals(account.get("id").asString, server.store.table("contactus").last().get("uid").asString)
    }

    @Test
    fun aMessageTheServerRefusesIsNotShownAsSent() {
        val form = open(ContactusActivity::class.java)
        form.type(R.id.name, "สมชาย ใจดี")
        form.identify("0812345678", "000000")
        // A wrong password for a known phone shows the wrong-password hint, yet the message is
        // still sent and the server refuses it.
        settle { form.visible(R.id.pass_wrong) }
        form.send("สอบถามเวลาเปิดทำการ")
        settle { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("รหัสผ่านไม่ถูกต้อง", ShadowToast.getTextOfLatestToast())
        // A refused message gets neither the confirmation dialog nor a closed screen, and nothing
        // is stored and no one is signed in.
        assertTrue(ShadowDialog.getLatestDialog() !is AlertDialog && !form.isFinishing)
        assertEquals(2, server.store.table("contactus").size)
        assertTrue(!user.logInState)
    }

    @Test
    fun myMessagesListedAndOpened() {
        // Signs in member 1 so the follow list shows their two messages.
        User(RuntimeEnvironment.getApplication()).login(type = "normal", id = "1", fullname = "สมชาย ใจดี")
        val follow = open(FollowContactusActivity::class.java)
        val list = rows(follow.findViewById(R.id.recyclerview), 2)
        // Row 1 is the message that already has a reply, passed on as "reply".
        val detail = tap(follow, list, 1, R.id.list)!!
        assertEquals(FollowContactDetail::class.java.name, detail.component!!.className)
        assertEquals("สอบถามการชำระภาษีป้าย", detail.getStringExtra("subject"))
        assertEquals("ชำระได้ที่กองคลัง หรือผ่านแอป", detail.getStringExtra("reply"))
    }
}
