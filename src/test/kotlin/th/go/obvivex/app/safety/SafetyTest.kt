/*
 * Walks the safety report forms end to end: a tile on the menu opens the form for its type,
 * report() fills step one and answers the location and image pickers with faked results, and each
 * submission is checked against the server's inform, inform_image and account tables. A guest
 * gives contact details and a password, then must enter the OTP code issued for the phone before
 * the report is filed and the guest becomes signed in. A signed-in member skips that step and
 * reaches the home screen after the success dialog. The inform table starts with two rows, so a
 * third row marks a filed report.
 */
package th.go.obvivex.app.safety

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.darsh.multipleimageselect.models.Image
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import th.go.obvivex.app.MainActivity
import th.go.obvivex.app.R
import th.go.obvivex.app.StandInCase
import th.go.obvivex.app.library.utils.User
import th.go.obvivex.app.safetyMail.SafetyMailActivity
import java.io.File

/** The report forms of the safety tiles (with an SMS code for guests) and of the incident-report menu. */
@RunWith(RobolectricTestRunner::class)
class SafetyTest : StandInCase() {
    private val app get() = RuntimeEnvironment.getApplication()
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * as? yields null while no dialog, or a non-AppCompat dialog, is the latest one, so settle
     * conditions can test it without throwing.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as? AlertDialog

    /** Step one: the report, its map point (and a photo), then Next. */
    private fun Activity.report(subject: String, pin: Boolean = true) {
        // The type spinner is filled from a request, and all eight types must be loaded before the
        // fields are typed.
        settle { findViewById<Spinner>(R.id.spinner).adapter?.count == 8 }
        type(R.id.text_subject, subject)
        type(R.id.text_near, "หน้าตลาดสด")
        type(R.id.text_detail, "ต้องการความช่วยเหลือด่วน")
        // With pin false, neither a location nor a photo is picked, so Next runs without a map
        // point.
        if (pin) {
            click(R.id.choose_location)
            // receiveResult hands back the intent the picker button started, as if the map picker
            // returned these coordinates, given as strings.
            shadowOf(this).receiveResult(shadowOf(this).nextStartedActivity, Activity.RESULT_OK,
                Intent().putExtra("latitude", "16.4401").putExtra("longitude", "102.8290"))
            // A real three-byte file in the cache dir gives the picked image a path that exists,
            // and since the shadow MimeTypeMap has no mappings by default, jpg is mapped to
            // image/jpeg.
            val photo = File(app.cacheDir, "scene.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
            shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg")
            click(R.id.choose_img)
            // The images extra holds the image picker library's Image models, built here from the
            // file path.
            shadowOf(this).receiveResult(shadowOf(this).nextStartedActivity, Activity.RESULT_OK,
                Intent().putParcelableArrayListExtra("images", arrayListOf(Image(photo.path))))
        }
        click(R.id.next_btn)
    }

    @Test
    fun eachTileIsNamedByItsTypeAndFilesAsIt() {
        realSpinners() // the type spinner reports its choice as on a device
        // Signing in as a normal member first means the form needs no guest OTP step.
        User(app).login(type = "normal", id = "1", fullname = "สมชาย ใจดี", email = "somchai@example.com", phone = "0812345678")
        val menu = open(SafetyListActivity::class.java)
        val tile = menu.findViewById<LinearLayout>(R.id.ic_inform_7)
        // The tile's first child holds the type name, the same name the form's spinner must end up
        // selecting.
        assertEquals("สารเคมีรั่วไหล", (tile.getChildAt(0) as TextView).text.toString())
        tile.performClick()
        // Built from the intent the tile started, and made visible so the form's views accept
        // clicks and focus changes as on screen.
        val form = Robolectric.buildActivity(SafetyActivity::class.java, shadowOf(menu).nextStartedActivity).setup().visible().get()
        form.report("ถังคลอรีนรั่วที่โรงสูบน้ำ")
        assertEquals("สารเคมีรั่วไหล", form.findViewById<Spinner>(R.id.spinner).selectedItem)
        form.click(R.id.btn_submit)
        // Two inform rows exist beforehand, so a size of 3 means this report was filed, here under
        // type id 7 to match the tile.
        settle { server.store.table("inform").size == 3 }
        assertEquals("7", server.store.table("inform").last().get("type_id").asString)
    }

    @Test
    fun tileOpensFormWhereGuestConfirmsPhoneByOtpThenReports() {
        val menu = open(SafetyListActivity::class.java)
        menu.click(R.id.ic_inform_2)
        val toForm = shadowOf(menu).nextStartedActivity
        assertEquals(SafetyActivity::class.java.name, toForm.component!!.className)
        // The tile passes its type to the form as the string extra cid.
        assertEquals("2", toForm.getStringExtra("cid"))

        val form = Robolectric.buildActivity(SafetyActivity::class.java, toForm).setup().visible().get()
        form.report("น้ำท่วมซอย 3")
        // After Next a guest sees the submit button, but the contact fields still have to be
        // filled.
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.btn_submit).visibility)
        form.type(R.id.text_email, "anong@example.com")
        val email = form.findViewById<EditText>(R.id.text_email)
        // Losing focus on the email field triggers the address check; an unknown address brings up
        // the password-again field that the next line waits for.
        email.onFocusChangeListener.onFocusChange(email, false)
        settle { form.findViewById<View>(R.id.text_password_again).visibility == View.VISIBLE }
        form.type(R.id.text_user, "อนงค์ ดีใจ")
        form.type(R.id.text_tel, "0877777777")
        form.type(R.id.text_password, "abcdef")
        form.type(R.id.text_password_again, "abcdef")
        form.click(R.id.btn_submit)
        settle { dialog()?.findViewById<EditText>(R.id.otpEditText) != null }

        // a wrong code sends nothing
        ShadowToast.reset()
        // The wrong code always differs from the real one: 000001 when the real code is 000000,
        // otherwise 000000.
        dialog()!!.findViewById<EditText>(R.id.otpEditText)!!.setText(if (otp("0877777777") == "000000") "000001" else "000000")
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle { ShadowToast.getTextOfLatestToast() == "รหัส OTP ไม่ถูกต้อง" }
        assertEquals("รหัส OTP ไม่ถูกต้อง", ShadowToast.getTextOfLatestToast())
        // Still two rows, so the rejected code filed nothing.
        assertEquals(2, server.store.table("inform").size)

        // Submitting again shows a fresh OTP dialog, so dialog() is read again instead of reusing
        // the earlier one.
        form.click(R.id.btn_submit)
        settle { dialog()?.isShowing == true && dialog()?.findViewById<EditText>(R.id.otpEditText) != null }
        dialog()!!.findViewById<EditText>(R.id.otpEditText)!!.setText(otp("0877777777"))
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits for both the filed report and the signed-in state that the accepted code leaves
        // behind.
        settle { server.store.table("inform").size == 3 && User(app).logInState }
        val sent = server.store.table("inform").last()
        // The guest's new account is found by phone number; its id must be the report's creator
        // and also the signed-in user id.
        val account = server.store.table("account").first { it.get("phone").asString == "0877777777" }
        assertEquals(listOf("น้ำท่วมซอย 3", "2", account.get("id").asString, "16.4401"),
            listOf("subject", "type_id", "create_by", "latitude").map { sent.get(it).asString })
        assertEquals(account.get("id").asString, User(app).userId)
    }

    @Test
    fun memberReportsWithPhotoAndPinAndHomeOpensAfter() {
        User(app).login(type = "normal", id = "1", fullname = "สมชาย ใจดี", email = "somchai@example.com", phone = "0812345678")
        val form = open(SafetyMailActivity::class.java, "cid" to "5")
        // Without a pin, Next stops with a toast asking for the location and the submit button
        // stays hidden.
        form.report("พายุพัดต้นไม้ล้ม", pin = false)
        assertEquals("กรุณาเลือกพิกัด", ShadowToast.getTextOfLatestToast())
        assertTrue(form.findViewById<View>(R.id.btn_submit).visibility != View.VISIBLE)

        form.report("พายุพัดต้นไม้ล้ม")
        // The signed-in member's name is filled into the user field.
        assertEquals("สมชาย ใจดี", form.findViewById<EditText>(R.id.text_user).text.toString())
        form.click(R.id.btn_submit)
        settle { dialog()?.isShowing == true }
        val sent = server.store.table("inform").last()
        assertEquals(listOf("พายุพัดต้นไม้ล้ม", "5", "1"), listOf("subject", "type_id", "create_by").map { sent.get(it).asString })
        // The photo row is linked to the report by upload_key, and exactly one image is stored for
        // it.
        assertEquals(1, server.store.table("inform_image").count { it.get("upload_key").asString == sent.get("upload_key").asString })
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // settle with no condition lets queued work run, so the navigation started by the positive
        // button takes place.
        settle()
        assertEquals(MainActivity::class.java.name, shadowOf(form).nextStartedActivity.component!!.className)
    }
}
