/*
 * Exercises sign-in, sign-out, password reset, registration, Facebook linking and profile edits by
 * driving the app's real screens. It then checks three places: the next started Intent, the
 * signed-in state that User reads back, and the rows of the server's account and noti_token
 * tables. Replies arrive asynchronously, so each step that reaches the server is followed by
 * settle with the condition the reply should bring about. login fills and submits the login
 * screen, while registOtp and registForm walk the registration screen in its order of policy,
 * phone, OTP and form pages.
 */
package th.go.obvivex.app.main

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.After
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
import th.go.obvivex.app.MainActivity
import th.go.obvivex.app.R
import th.go.obvivex.app.StandInCase
import th.go.obvivex.app.device.BrandAddActivity
import th.go.obvivex.app.library.utils.User
import th.go.obvivex.app.setting.ChangePasswordActivity
import th.go.obvivex.app.setting.EditProfileActivity
import th.go.obvivex.app.setting.SettingActivity
import th.go.obvivex.app.tax.TaxLoginActivity

/** Accounts through the app's own screens against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountsTest : StandInCase() {
    /**
     * A new User is made on every read, so no instance is held across steps.
     */
    private val user get() = User(RuntimeEnvironment.getApplication())

    @After
    fun forgetFacebookAccount() {
        // The Facebook test puts its profile in this property; clearing it keeps that profile from
        // reaching later tests.
        System.clearProperty("facebook.account")
    }
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * This peeks without consuming, so repeated calls return the same Intent; it returns null
     * while nothing has been started.
     */
    private fun Activity.next() = shadowOf(this).peekNextStartedActivity()
    /**
     * Throws NoSuchElementException when no row has that id, which fails the test.
     */
    private fun account(id: String) = server.store.table("account").first { it.get("id").asString == id }
    private fun latestDialog() = ShadowDialog.getLatestDialog() as? AlertDialog
    /**
     * With no dialog the safe calls yield null and toString gives the text "null", so a wait for a
     * real message keeps waiting instead of crashing.
     */
    private fun dialogText() = ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text.toString()

    /**
     * Returns the login screen whether or not sign-in worked; callers tell the outcome from next()
     * or the latest toast. The redirect extra decides which screen follows a success.
     */
    private fun login(phone: String, password: String, redirect: String = "SettingActivity"): Activity {
        val a = Robolectric.buildActivity(LoginActivity::class.java, Intent().putExtra("redirect", redirect)).setup().get()
        a.type(R.id.username, phone)
        a.type(R.id.password, password)
        ShadowToast.reset()  // a toast of an earlier step must not end the wait
        a.click(R.id.login)
        // Success starts another screen and failure shows a toast, so either one ends the wait.
        settle { a.next() != null || ShadowToast.getLatestToast() != null }
        return a
    }

    @Test
    fun logInKeepsTheProfileThenOpensTheRedirectTarget() {
        val a = login("0812345678", "123456")
        // A successful sign-in starts the redirect target, finishes the login screen, stores
        // account 1's profile in User and subscribes to that user's messaging topic.
        assertEquals(SettingActivity::class.java.name, a.next().component!!.className)
        assertTrue(a.isFinishing)
        assertEquals("1", user.userId)
        assertEquals("สมชาย ใจดี", user.userFullname)
        assertEquals("member", user.userClass)
        assertTrue(FirebaseMessaging.getInstance().topics.contains("users_1"))

        // signed in, each redirect opens its screen straight away
        for ((redirect, target) in listOf("TaxLoginActivity" to TaxLoginActivity::class.java, "GarbageLoginActivity" to TaxLoginActivity::class.java,
                "BrandAddActivity" to BrandAddActivity::class.java, "ComplainActivity" to MainActivity::class.java)) {
            // With normal_status "1" and a signed-in user, the screen starts its target during
            // setup, so next() is read with no wait. GarbageLoginActivity shares TaxLoginActivity,
            // and ComplainActivity lands on MainActivity.
            val intent = Intent().putExtra("redirect", redirect).putExtra("normal_status", "1")
            val next = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get().next()
            assertEquals(target.name, next.component!!.className)
        }
    }

    @Test
    fun logInRules() {
        // empty fields: errors, no request
        var a = login("", "")
        // Each empty field gets its own error, and no screen is started.
        assertNotNull(a.findViewById<EditText>(R.id.username).error)
        assertNotNull(a.findViewById<EditText>(R.id.password).error)
        assertNull(a.next())
        // wrong password, and a staff account not yet activated (no password): the server's message
        a = login("0812345678", "wrong1")
        assertEquals("เบอร์โทรศัพท์หรือรหัสผ่านไม่ถูกต้อง", ShadowToast.getTextOfLatestToast())
        assertNull(a.next())
        ShadowToast.reset()
        assertNull(login("0898765432", "x12345").next())
        assertEquals("เบอร์โทรศัพท์หรือรหัสผ่านไม่ถูกต้อง", ShadowToast.getTextOfLatestToast())
        // Neither failure leaves the user signed in.
        assertFalse(user.logInState)
    }

    @Test
    fun logOutFromSettings() {
        login("0812345678", "123456")
        val tokens = server.store.table("noti_token")
        // The token row for uid 1 is written in the background after sign-in. Waiting for it first
        // means the later check sees sign-out blank the token, not a row that was never there.
        settle { tokens.any { it.get("uid").asString == "1" } }
        val setting = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        setting.click(R.id.list_logout)
        // Logging out asks for confirmation; the positive button carries it out.
        latestDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle { setting.next() != null }
        assertEquals(MainActivity::class.java.name, setting.next().component!!.className)
        assertFalse(user.logInState)
        assertEquals("", user.userId)
        // Sign-out clears the User fields and unsubscribes from users_1 before returning to
        // MainActivity.
        assertFalse(FirebaseMessaging.getInstance().topics.contains("users_1"))
        // The token is blanked by a separate request, so it is waited for on its own.
        settle { tokens.first { it.get("uid").asString == "1" }.get("token").asString == "" }
        assertEquals("", tokens.first { it.get("uid").asString == "1" }.get("token").asString)

        // with the server down the screen is left all the same
        user.login(id = "1", fullname = "สมชาย ใจดี")
        val offline = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        withServerDown {
            offline.click(R.id.list_logout)
            latestDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            settle { offline.isFinishing }
        }
        assertTrue(offline.isFinishing)
    }

    @Test
    fun resetPasswordByPhoneOtp() {
        val a = Robolectric.buildActivity(ForgotPasswordOtpActivity::class.java).setup().get()
        a.type(R.id.telephone, "0811111111")
        a.click(R.id.send)
        settle { ShadowToast.getLatestToast() != null }
        // An unknown phone gets a toast and no OTP dialog.
        assertEquals("ไม่พบเบอร์โทรศัพท์นี้ในระบบ", ShadowToast.getTextOfLatestToast())

        a.type(R.id.telephone, "0812345678")
        a.click(R.id.send)
        settle { latestDialog()?.isShowing == true }
        val dialog = latestDialog()!!
        // Types a code that is sure to be wrong: if the real one is "000000" it sends "000001",
        // otherwise "000000".
        dialog.findViewById<EditText>(R.id.otpEditText)!!.setText(if (otp("0812345678") == "000000") "000001" else "000000")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle { ShadowToast.getTextOfLatestToast() == "รหัส OTP ไม่ถูกต้อง" }
        // A wrong code keeps the new-password section hidden and leaves the dialog open, so the
        // same dialog takes the right code next.
        assertEquals(View.GONE, a.findViewById<View>(R.id.linear_password).visibility)

        dialog.findViewById<EditText>(R.id.otpEditText)!!.setText(otp("0812345678"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle { a.findViewById<View>(R.id.linear_password).visibility == View.VISIBLE }
        a.type(R.id.password, "newpass1")
        a.type(R.id.password_again, "newpass1")
        a.click(R.id.send_password)
        // The success message comes in a new dialog, so the wait ends once the latest dialog is no
        // longer the OTP one.
        settle { ShadowDialog.getLatestDialog() != dialog }
        assertEquals("เปลี่ยนรหัสผ่านเรียบร้อยแล้ว", dialogText())
        assertEquals("newpass1", account("1").get("password").asString)
        // The new password is stored as typed and works for sign-in.
        assertEquals(SettingActivity::class.java.name, login("0812345678", "newpass1").next().component!!.className)
    }

    @Test
    fun resetPasswordByEmail() {
        val a = Robolectric.buildActivity(ForgotPasswordActivity::class.java).setup().get()
        a.type(R.id.email, "nobody")
        a.click(R.id.send)
        // An address without an at sign fails on the field before any request, so no dialog
        // appears.
        assertNotNull(a.findViewById<EditText>(R.id.email).error)
        assertNull(ShadowDialog.getLatestDialog())
        for ((email, msg) in listOf("nobody@example.com" to "ไม่พบอีเมลนี้ในระบบ",
                "somchai@example.com" to "ส่งลิงก์ตั้งรหัสผ่านใหม่ไปที่ somchai@example.com แล้ว")) {
            a.type(R.id.email, email)
            a.click(R.id.send)
            settle { dialogText() == msg }  // (the progress dialog shows first)
            assertEquals(msg, dialogText())
            // Closes the reply dialog before the next address is typed.
            ShadowDialog.getLatestDialog().dismiss()
        }
        // console holds the server's output, where the reset mail for the known address is logged.
        assertTrue(console.toString().contains("MAIL to somchai@example.com"))
    }

    /** Policy, phone and OTP steps of the registration screen. */
    private fun registOtp(a: RegistActivity, phone: String) {
        // The box is ticked before smt_policy is pressed. After the phone is sent, otp(phone)
        // gives the code the server issued for that phone.
        a.findViewById<CheckBox>(R.id.check_policy).isChecked = true
        a.click(R.id.smt_policy)
        a.type(R.id.phone, phone)
        a.click(R.id.smt_phone)
        settle { a.findViewById<View>(R.id.otp_block).visibility == View.VISIBLE }
        a.type(R.id.text_otp_block, otp(phone))
        a.click(R.id.smt_otp_block)
    }

    /** The two pages of the member form, then the reply's dialog. */
    private fun registForm(a: RegistActivity, password: String?) {
        settle { a.findViewById<View>(R.id.regist_block).visibility == View.VISIBLE }
        a.click(R.id.smt_block_next)
        // The province spinner fills from a reply, so the test waits until it has more than one
        // entry before picking position 2.
        settle { (a.findViewById<Spinner>(R.id.spinner_province).adapter?.count ?: 0) > 1 }
        a.findViewById<Spinner>(R.id.spinner_province).setSelection(2, false)  // (Robolectric's one-argument form calls the listener with no view)
        // Runs the posted selection callback so the chosen province is set before the form is
        // sent.
        shadowOf(Looper.getMainLooper()).idle()
        // A null password leaves both fields empty, as on the Facebook path.
        if (password != null) {
            a.type(R.id.text_password, password)
            a.type(R.id.text_password_again, password)
        }
        a.click(R.id.smt_regist_block)
        // The reply is shown in a dialog, so the wait ends once one is showing.
        settle { latestDialog()?.isShowing == true }
    }

    @Test
    fun registerANewMemberByOtp() {
        val a = Robolectric.buildActivity(RegistActivity::class.java).setup().get()
        a.findViewById<CheckBox>(R.id.check_policy).isChecked = true
        a.click(R.id.smt_policy)
        a.type(R.id.phone, "0212345678")
        a.click(R.id.smt_phone)
        // This number is refused on the field itself, before any OTP step.
        assertNotNull(a.findViewById<EditText>(R.id.phone).error)

        registOtp(a, "0811111111")
        settle { a.findViewById<View>(R.id.regist_block).visibility == View.VISIBLE }
        a.click(R.id.smt_block_next)
        // Page one refuses an empty first name and keeps page two hidden.
        assertNotNull(a.findViewById<EditText>(R.id.first_name).error)
        assertEquals(View.GONE, a.findViewById<View>(R.id.regist_page2).visibility)
        a.type(R.id.first_name, "อนันต์")
        a.type(R.id.last_name, "มีสุข")
        registForm(a, "secret1")
        assertEquals("สมัครสมาชิกเรียบร้อยแล้ว", dialogText())
        assertEquals("อนันต์ มีสุข", user.userFullname)
        // Picking spinner position 2 stored province "42" for the new member.
        assertEquals("42", user.userProvince)
        // Logs out so the following login checks the new phone and password against the server.
        user.logout()
        assertEquals(SettingActivity::class.java.name, login("0811111111", "secret1").next().component!!.className)

        // the phone is now registered: the screen sends the user to log in
        ShadowDialog.reset()
        val again = Robolectric.buildActivity(RegistActivity::class.java).setup().get()
        again.findViewById<CheckBox>(R.id.check_policy).isChecked = true
        again.click(R.id.smt_policy)
        again.type(R.id.phone, "0811111111")
        again.click(R.id.smt_phone)
        settle { latestDialog()?.isShowing == true }
        assertEquals("เบอร์โทรศัพท์ดังกล่าวได้ลงทะเบียนแล้ว กรุณาเข้าสู่ระบบ", dialogText())
    }

    @Test
    fun activateAStaffAccountByOtp() {
        val a = Robolectric.buildActivity(RegistActivity::class.java).setup().get()
        registOtp(a, "0898765432")
        settle { a.findViewById<View>(R.id.user_info).visibility == View.VISIBLE }
        // The phone of an existing staff account skips the member form and shows that account's
        // name with password fields.
        assertEquals("มาลี ศรีสุข", a.findViewById<TextView>(R.id.tv_fullname).text.toString())
        a.type(R.id.pass_info, "staff12")
        a.type(R.id.pass_info_again, "staff13")
        a.click(R.id.smt_user_info)
        // Mismatched passwords are caught on the screen, with no request.
        assertNotNull(a.findViewById<EditText>(R.id.pass_info_again).error)
        a.type(R.id.pass_info_again, "staff12")
        a.click(R.id.smt_user_info)
        settle { user.logInState }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.user_info_btn).visibility)
        assertEquals("2", user.userId)
        // The staff account's class is compared exactly as stored.
        assertEquals("C386E721D43CA73B2FBEAF", user.userClass)
        assertEquals("staff12", account("2").get("password").asString)
    }

    @Test
    fun facebookSignInLinksOrCreatesTheAccount() {
        // The property holds the Facebook profile the sign-in uses here: id 20002 and a two-word
        // name.
        System.setProperty("facebook.account", """{"id":"20002","name":"สมศักดิ์ รักดี","email":"somsak@example.com","picture":"http://127.0.0.1/p.jpg"}""")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.click(R.id.btnLoginFacebook)
        settle { login.next() != null }
        val fb = login.next()
        // With no linked account, Facebook sign-in sends the user to registration and carries the
        // profile in the Intent.
        assertEquals(RegistActivity::class.java.name, fb.component!!.className)

        // a new phone: the member form, first name filled from the two-word name, facebook_id sent
        var a = Robolectric.buildActivity(RegistActivity::class.java, fb).setup().get()
        registOtp(a, "0833333333")
        settle { a.findViewById<View>(R.id.regist_block).visibility == View.VISIBLE }
        assertEquals("สมศักดิ์", a.findViewById<EditText>(R.id.first_name).text.toString())
        // No password is given on this path; the account is created with the Facebook id attached.
        registForm(a, null)
        val member = server.store.table("account").first { it.get("phone").asString == "0833333333" }
        assertEquals("20002", member.get("facebook_id").asString)
        user.logout()

        // the same Facebook member again: the phone's OTP signs that account in, no second one is made
        a = Robolectric.buildActivity(RegistActivity::class.java, fb).setup().get()
        registOtp(a, "0833333333")
        settle { user.logInState }
        assertEquals(MainActivity::class.java.name, a.next().component!!.className)
        assertEquals(member.get("id").asString, user.userId)
        // There is still exactly one account for the phone, so the second pass signed in rather
        // than registered again.
        assertEquals(1, server.store.table("account").count { it.get("phone").asString == "0833333333" })
        user.logout()

        // a known phone not linked yet: its OTP links it and signs that account in
        fb.putExtra("id", "20003")
        a = Robolectric.buildActivity(RegistActivity::class.java, fb).setup().get()
        registOtp(a, "0812345678")
        // Both the next screen and the link on account 1 arrive asynchronously, so the wait covers
        // both.
        settle { a.next() != null && account("1").get("facebook_id").asString == "20003" }
        assertEquals(MainActivity::class.java.name, a.next().component!!.className)
        assertEquals("1", user.userId)
        assertEquals("fb", user.logInType)
    }

    @Test
    fun profileSavedWithNoGenderPickedKeepsTheAccountsGender() {
        // as registration keeps a member in User: no gender
        user.login(type = "normal", id = "2", fullname = "มาลี ศรีสุข", phone = "0898765432", fname = "มาลี", lname = "ศรีสุข")
        val edit = Robolectric.buildActivity(EditProfileActivity::class.java).setup().get()
        assertFalse(edit.findViewById<RadioButton>(R.id.male_profile).isChecked)
        edit.type(R.id.address_profile, "5 ถ.มิตรภาพ")
        edit.click(R.id.save_profile)
        settle { edit.isFinishing }
        // Saving with no radio button checked left the stored gender as female rather than
        // clearing it.
        assertEquals(listOf("5 ถ.มิตรภาพ", "female"), listOf("address", "gender").map { account("2").get(it).asString })
    }

    @Test
    fun editProfileAndChangePassword() {
        login("0812345678", "123456")
        val edit = Robolectric.buildActivity(EditProfileActivity::class.java).setup().get()
        // The form is filled from the profile stored at sign-in.
        assertEquals("สมชาย", edit.findViewById<EditText>(R.id.first_name_profile).text.toString())
        edit.type(R.id.address_profile, "99 ถ.ศรีจันทร์")
        edit.click(R.id.save_profile)
        settle { edit.isFinishing }
        assertEquals("99 ถ.ศรีจันทร์", user.userAddress)
        // The new address lands in both User and the account row.
        assertEquals("99 ถ.ศรีจันทร์", account("1").get("address").asString)

        val change = Robolectric.buildActivity(ChangePasswordActivity::class.java).setup().get()
        change.type(R.id.current_password, "wrong1")
        change.type(R.id.new_password, "abc")
        change.type(R.id.new_password_again, "abc")
        change.click(R.id.save_password)
        // "abc" is refused on the screen, so no request is made and the wrong current password is
        // not yet reported.
        assertNotNull(change.findViewById<EditText>(R.id.new_password).error)
        change.type(R.id.new_password, "newpass2")
        change.type(R.id.new_password_again, "newpass2")
        change.click(R.id.save_password)
        // With a valid new password the request goes out and the server rejects the current
        // password; the screen stays open.
        settle { ShadowToast.getTextOfLatestToast() == "รหัสผ่านเดิมไม่ถูกต้อง" }
        assertFalse(change.isFinishing)
        change.type(R.id.current_password, "123456")
        change.click(R.id.save_password)
        settle { change.isFinishing }
        // A correct current password finishes the screen and stores the new password.
        assertEquals("newpass2", account("1").get("password").asString)
    }
}
