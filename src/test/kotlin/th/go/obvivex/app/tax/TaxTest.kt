/*
 * Tests the tax and garbage-fee flow. TaxLoginActivity checks a payer's name, phone and 13-digit
 * citizen id, then runs an OTP dialog and signs the payer in before starting TaxWebViewActivity.
 * That activity and TaxAdminActivity load a server page through the authentication endpoint, using
 * the user's token and a redirect path. A signed-in payer without a citizen id is asked for one in
 * a dialog first, and TaxListActivity shows the latest tax year from the server. The auth helper
 * builds the exact URL that each web screen is expected to load.
 */
package th.go.obvivex.app.tax

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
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

/** Tax and garbage fee: payer identification by OTP, the web payment and admin pages, the tax year. */
@RunWith(RobolectricTestRunner::class)
class TaxTest : StandInCase() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A new User on each access, so every read reflects the latest sign-in state.
     */
    private val user get() = User(app)
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    /**
     * Fills the four payer fields, clears earlier toasts so the next toast check sees only this
     * attempt, and presses the OTP request button.
     */
    private fun Activity.submit(first: String, last: String, phone: String, citizen: String) {
        type(R.id.first_name, first); type(R.id.last_name, last); type(R.id.telephone, phone); type(R.id.citizen_id, citizen)
        ShadowToast.reset()
        findViewById<View>(R.id.submit_opt).performClick()
    }
    private fun url(a: Activity) = shadowOf(a.findViewById<WebView>(R.id.webView)).lastLoadedUrl
    /**
     * The user's token plus a redirect to the given path, both built on the same server base URL.
     */
    private fun auth(redirect: String) = server.baseUrl + "app_api_v3/authentication?authen_token=" + user.userAuthenToken + "&redirect=" + server.baseUrl + redirect

    @Test
    fun payerIsIdentifiedByNamePhoneCitizenIdAndOtpThenGoesToThePaymentPage() {
        val a = open(TaxLoginActivity::class.java, "menu" to "tax")
        // A five-digit citizen id fails the local check and sets the field's error before any
        // request is made.
        a.submit("สมชาย", "ใจดี", "0812345678", "14099")
        assertEquals(a.getString(R.string.error_field_citizen_id), a.findViewById<EditText>(R.id.citizen_id).error.toString())
        // A last name that does not match the stored record is refused by the server with a toast.
        a.submit("สมชาย", "ผิดชื่อ", "0812345678", "1409900000001")
        settle { ShadowToast.getLatestToast() != null }
        assertEquals("ชื่อหรือนามสกุลไม่ตรงกับข้อมูลในระบบ", ShadowToast.getTextOfLatestToast())
        a.submit("สมชาย", "ใจดี", "0812345678", "1409900000001")
        settle { (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<EditText>(R.id.otpEditText) != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The wrong code always differs from the real one: 000001 when the real code is 000000,
        // otherwise 000000.
        dialog.findViewById<EditText>(R.id.otpEditText)!!.setText(if (otp("0812345678") == "000000") "000001" else "000000")
        ShadowToast.reset()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle { ShadowToast.getLatestToast() != null }
        assertEquals("รหัส OTP ไม่ถูกต้อง", ShadowToast.getTextOfLatestToast())
        dialog.findViewById<EditText>(R.id.otpEditText)!!.setText(otp("0812345678"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle { shadowOf(a).peekNextStartedActivity() != null }
        val next = shadowOf(a).nextStartedActivity
        assertEquals(TaxWebViewActivity::class.java.name, next.component!!.className)
        // After the OTP step, the signed-in user id and citizen id are those of the matched
        // record.
        assertEquals(listOf("1", "1409900000001"), listOf(user.userId, user.userCitizenID))
        val web = org.robolectric.Robolectric.buildActivity(TaxWebViewActivity::class.java, next).setup().get()
        assertEquals(auth("tax_request"), url(web))
    }

    @Test
    fun aPayerWithoutCitizenIdGivesItFirstAndANoticeOpensItsHistoryPage() {
        // This signed-in user has no citizen id, so the web screen first asks for one in a
        // platform AlertDialog, not an AppCompat one.
        user.login(id = "3", fullname = "วิภา ทองดี", phone = "0923456789", authenToken = "t3")
        val bad = open(TaxWebViewActivity::class.java, "menu" to "garbage", "history" to "0", "cid" to "1")
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).apply {
            // A five-digit id is refused with a toast, and no page is loaded.
            findViewById<EditText>(R.id.citizenIDEditText)!!.setText("12345")
            getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        settle { ShadowToast.getLatestToast() != null }
        assertEquals("เลขบัตรประชาชนต้องเป็นตัวเลข 13 หลัก", ShadowToast.getTextOfLatestToast())
        assertEquals(null, url(bad))
        // A fresh screen brings a fresh dialog for the valid 13-digit id.
        val a = open(TaxWebViewActivity::class.java, "menu" to "garbage", "history" to "0", "cid" to "1")
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).apply {
            findViewById<EditText>(R.id.citizenIDEditText)!!.setText("1409900000003")
            getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        settle { url(a) != null }
        assertEquals(auth("garbage"), url(a))
        // The accepted id is saved to the user's server account.
        assertEquals("1409900000003", server.store.table("account").first { it.get("id").asString == "3" }.get("citizen_id").asString)
        // signed in, a tax notice goes straight on with the record's history page
        val login = open(TaxLoginActivity::class.java, "menu" to "tax", "history" to "1", "cid" to "7")
        // With history 1, the login screen starts the web screen straight away for this signed-in
        // user, and the redirect carries the record's cid.
        val history = org.robolectric.Robolectric.buildActivity(TaxWebViewActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        assertEquals(auth("tax_request/history?cid=7"), url(history))
    }

    @Test
    fun adminListsAndTheLatestTaxYear() {
        // A signed-in user with a token and a citizen id, so the admin screens load their pages
        // directly.
        user.login(id = "1", fullname = "สมชาย ใจดี", authenToken = "t1", citizen_id = "1409900000001")
        // The menu extra chooses between the garbage and tax admin lists.
        assertEquals(auth("garbage/listAdmin"), url(open(TaxAdminActivity::class.java, "menu" to "garbage")))
        assertEquals(auth("tax_request/listAdmin"), url(open(TaxAdminActivity::class.java, "menu" to "tax")))
        val list = open(TaxListActivity::class.java)
        // Waits until the year label has been replaced by the server's text.
        settle { list.findViewById<TextView>(R.id.textViewY).text.startsWith("ปีภาษี") }
        assertEquals("ปีภาษี 2569 (ชำระภายใน 30 เม.ย. 2569)", list.findViewById<TextView>(R.id.textViewY).text.toString())
        assertEquals("สมชาย ใจดี", list.findViewById<TextView>(R.id.textViewFN).text.toString())
        // a failed request leaves the year as it was
        withServerDown {
            val offline = open(TaxListActivity::class.java)
            settle()
            // Without a response, the label keeps its earlier text, which does not start with the
            // year prefix.
            assertEquals(false, offline.findViewById<TextView>(R.id.textViewY).text.startsWith("ปีภาษี"))
        }
    }
}
