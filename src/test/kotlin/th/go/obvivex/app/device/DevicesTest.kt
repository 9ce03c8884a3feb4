/*
 * Robolectric tests that walk the device screens against the records in `server.store`. They cover
 * the reference and own device lists, the reference device edit form, the calibration and normal
 * tests, the detail screen with its family members, history, search by code, brand registration
 * and adding one's own monitor. `signIn` writes the User fields directly instead of calling login,
 * so each test chooses the uid, class and phone it needs. `click` idles the main looper after each
 * press, so work the click posts has run before the next step. Outcomes are checked in the device,
 * device_result, device_refer and device_person tables.
 */
package th.go.obvivex.app.device

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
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
import java.time.Duration

/** Devices through the app's own screens against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class DevicesTest : StandInCase() {
    /**
     * Sets the stored user fields directly; the class defaults to "member" and the phone defaults
     * to the one that matches an existing account.
     */
    private fun signIn(uid: String, cls: String = "member", phone: String = "0812345678") = User(RuntimeEnvironment.getApplication()).apply {
        logInState = true; userId = uid; userClass = cls; userPhone = phone
    }
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    /**
     * Idling after the click runs anything the click posted to the main thread, so later steps see
     * its result.
     */
    private fun Activity.click(id: Int) { findViewById<View>(id).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun results() = server.store.table("device_result")
    /**
     * Throws if no device has that id, which fails the test at once.
     */
    private fun device(id: String) = server.store.table("device").first { it.get("id").asString == id }
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun referenceAndOwnListsOpenTheirScreens() {
        // Signs in user 2 with the other class; this user sees the three reference devices when
        // normal_status is "0".
        signIn("2", "C386E721D43CA73B2FBEAF")
        val refer = open(DeviceReferActivity::class.java, "normal_status" to "0")
        val rv = rows(refer.findViewById(R.id.recyclerview), 3)
        // Newest check first; a reference row opens the edit form as its caretaker.
        val edit = tap(refer, rv, 0, R.id.list)!!
        assertEquals(DeviceReferAddActivity::class.java.name, edit.component!!.className)
        assertEquals("102", edit.getStringExtra("id"))
        // A reference row opens the edit form with the device id and owner "1".
        assertEquals("1", edit.getStringExtra("owner"))

        signIn("1")
        // With normal_status "1" user 1's own two devices are listed, and a row opens their detail
        // instead.
        val own = open(DeviceReferActivity::class.java, "normal_status" to "1")
        val rv2 = rows(own.findViewById(R.id.recyclerview), 2)
        val detail = tap(own, rv2, 1, R.id.list)!!
        assertEquals(DeviceDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("BP-0002", detail.getStringExtra("code"))
    }

    @Test
    fun referenceDeviceEditIsKeptAndUnknownPhonesRefused() {
        // as on a device: the brand and version spinners are hidden on an edit, so they report no choice
        realSpinners()
        val a = openReferenceDeviceEdit()
        val phone = a.findViewById<EditText>(R.id.et_phone_2)
        phone.setText("0800000001")
        // The phone check runs on key-up, so a key event is sent after setText; an unknown number
        // raises a dialog.
        phone.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_1))
        settle { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Confirming the dialog clears the unknown phone.
        assertEquals("", phone.text.toString())
        a.type(R.id.et_place, "")
        a.click(R.id.smt_device_refer)
        assertNotNull(a.findViewById<EditText>(R.id.et_place).error) // the place is required
        a.type(R.id.et_place, "โรงพยาบาลส่งเสริมสุขภาพตำบลศิลา อาคาร 2")
        a.click(R.id.smt_device_refer)
        // The save is asynchronous; the test waits until it starts the reference list.
        settle { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(DeviceReferActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        val rec = server.store.table("device_refer").first { it.get("id").asString == "101" }
        assertEquals("โรงพยาบาลส่งเสริมสุขภาพตำบลศิลา อาคาร 2", rec.get("place").asString)
        // District, brand and version keep the values from the opening extras even though their
        // spinners report no choice.
        assertEquals(listOf("112", "Omron", "HEM-7156"), listOf("tambon_id", "brand", "version").map { rec.get(it).asString })
    }

    @Test
    fun referenceDeviceEditKeptOnScreenWhenTheSaveFails() {
        realSpinners()
        val a = openReferenceDeviceEdit()
        a.type(R.id.et_place, "รพ.สต.ศิลา อาคาร 2")
        // Clears older toasts, so the wait below only ends on this save's toast.
        ShadowToast.reset()
        withServerDown {
            a.click(R.id.smt_device_refer)
            settle { toast() != null }
            // the phone check and a new form's lists fail too
            a.findViewById<EditText>(R.id.et_phone_3).setText("0800000001")
            a.findViewById<EditText>(R.id.et_phone_3).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_1))
            open(DeviceReferAddActivity::class.java, "owner" to "2")
            // Gives those failing calls time to finish while the server is still down.
            settle(10)
        }
        // A failed save must start no screen, keep the typed place and leave no progress dialog
        // showing.
        assertEquals(null, shadowOf(a).nextStartedActivity) // not shown as saved
        assertEquals(a.getString(R.string.send_failed), toast())
        assertEquals("รพ.สต.ศิลา อาคาร 2", a.text(R.id.et_place))
        assertTrue(!a.isFinishing && !ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun calibrationTestKeepsTheJudgedResult() {
        signIn("1", phone = "0800000000") // seven zeros: the 1.2 s countdown
        val a = open(DeviceTestActivity::class.java, "device_id" to "1", "code" to "BP-0001", "brand" to "Omron", "version" to "HEM-7120")
        // Steps through the first blocks into calibration mode; each click idles the looper.
        listOf(R.id.next_block_1, R.id.gotoModeCal, R.id.next_block_3, R.id.next_block_4, R.id.next_block_5, R.id.next_block_6).forEach { a.click(it) }
        // Two seconds runs past the countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // A leak reading of 140 is judged as ps_text_157.
        a.type(R.id.et_leak, "140")
        a.click(R.id.smt_block_7)
        assertEquals(a.getString(R.string.ps_text_157), a.text(R.id.tv_leak_result))
        a.click(R.id.block_8_next)
        a.click(R.id.next_block_9)
        ShadowToast.reset()
        a.type(R.id.et_code_refer, "REF-9999")
        // An unknown reference code gives the ps_text_141 toast; a known one opens block2_2 with
        // that reference device's brand and model.
        a.click(R.id.next_block2_1)
        settle { toast() == a.getString(R.string.ps_text_141) }
        assertEquals(a.getString(R.string.ps_text_141), toast())
        a.type(R.id.et_code_refer, "REF-0001")
        a.click(R.id.next_block2_1)
        settle { a.shown(R.id.block2_2) }
        assertEquals("Omron รุ่น HEM-7156", a.text(R.id.brand_name_refer))
        // The last click reaches the reading step with no first reading, so it must set an error
        // on et_error_1.
        listOf(R.id.gotoModeCal2, R.id.next_block2_3, R.id.next_block2_4, R.id.next_block2_5).forEach { a.click(it) }
        assertNotNull(a.findViewById<EditText>(R.id.et_error_1).error) // the first reading is required
        a.type(R.id.et_error_1, "51"); a.click(R.id.next_block2_5)
        a.type(R.id.et_error_2, "100"); a.click(R.id.next_block2_6)
        a.type(R.id.et_error_3, "153"); a.click(R.id.next_block2_7)
        a.click(R.id.next_block2_8)
        assertEquals(a.getString(R.string.ps_text_158), a.text(R.id.tv_rs_3))
        a.click(R.id.block2_9_save)
        // Two results exist before the test, so a third means the save arrived.
        settle { results().size == 3 }
        val r = results().last()
        assertEquals("REF-0001", r.get("code_tmp").asString)
        // The kept result and its error_status are also copied onto device 1's record.
        assertEquals("3", r.get("result").asString)
        assertEquals("2", r.get("error_status").asString) // 153 is 3 off 150
        assertEquals("2", device("1").get("error_status").asString)
    }

    @Test
    fun normalTestKeepsTheResultAndShowsTheLastBlock() {
        signIn("1")
        val a = open(DeviceTestNormalActivity::class.java, "device_id" to "2", "code" to "BP-0002", "brand" to "Microlife", "version" to "B3")
        ShadowToast.reset()
        a.click(R.id.next_block_1)
        // Next without the policy accepted shows ps_text_52 and goes no further.
        assertEquals(a.getString(R.string.ps_text_52), toast()) // the policy must be accepted
        a.findViewById<CheckBox>(R.id.check_policy).isChecked = true
        a.click(R.id.next_block_1)
        a.type(R.id.et_age, "60"); a.type(R.id.et_weight, "70"); a.click(R.id.next_block_2)
        a.type(R.id.code_refer, "REF-0002"); a.click(R.id.next_block_3)
        settle { a.shown(R.id.block_4) }
        a.click(R.id.next_block_4)
        // Two readings, A and B, each with systolic and diastolic.
        a.type(R.id.et_sys_a, "120"); a.type(R.id.et_dia_a, "80"); a.type(R.id.et_sys_b, "125"); a.type(R.id.et_dia_b, "88")
        a.click(R.id.save_block_5)
        assertEquals(a.getString(R.string.ps_text_157), a.text(R.id.tv_rs))
        settle { results().size == 3 }
        // The judged error_status reaches both the new result and device 2, which also gets a next
        // check date.
        assertEquals("1", results().last().get("error_status").asString)
        assertEquals("1", device("2").get("error_status").asString)
        assertTrue(device("2").get("check_date_next").asString.isNotEmpty())
        a.click(R.id.next_block_6)
        // The last block hides the result block and the bottom navigation.
        assertTrue(a.shown(R.id.block_7) && !a.shown(R.id.block_6) && !a.shown(R.id.ln_btm_nav))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the result picture is saved
    }

    @Test
    fun detailListsFamilyAddsMembersAndStartsTests() {
        signIn("1")
        val a = open(DeviceDetailActivity::class.java, "id" to "1", "code" to "BP-0001", "brand" to "Omron", "version" to "HEM-7120",
            "available" to "1", "error_status" to "1", "version_normal_status" to "0")
        val rv = a.findViewById<RecyclerView>(R.id.person_rv)
        // Device 1 starts with two family members.
        rows(rv, 2)
        a.click(R.id.person_add)
        // A phone with no account leaves the add block open, while a known phone adds a third
        // member in the list and in device_person.
        a.type(R.id.person_phone_et, "0800000001") // no account has it
        a.click(R.id.person_save)
        settle()
        assertTrue(a.shown(R.id.person_add_block))
        a.type(R.id.person_phone_et, "0812345678")
        a.click(R.id.person_save)
        rows(rv, 3)
        assertEquals(3, server.store.table("device_person").size)
        a.click(R.id.tv_history)
        // History opens for this device's id.
        assertEquals("1", shadowOf(a).nextStartedActivity.getStringExtra("device_id"))
        a.click(R.id.smt_end)
        val test = shadowOf(a).nextStartedActivity
        assertEquals(DeviceTestActivity::class.java.name, test.component!!.className)
        // The test started from the detail screen is told where it came from.
        assertEquals("DeviceDetail", test.getStringExtra("from_activity"))
    }

    @Test
    fun historyListsTestsAndFiltersByDevice() {
        signIn("1")
        val a = open(DeviceHistoryActivity::class.java, "device_id" to "2") // from a device's detail
        val spinner = a.findViewById<Spinner>(R.id.spinner_device)
        // Three entries: the first is every device of the user, then each device; opened for
        // device 2, it preselects position 2.
        settle { spinner.adapter?.count == 3 }
        settle()
        assertEquals(2, spinner.selectedItemPosition)
        val rv = a.findViewById<RecyclerView>(R.id.recyclerview)
        // The listener is called directly to pick a position: position 0 lists two tests, position
        // 2 lists one.
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, 0, 0L) // all my devices
        rows(rv, 2)
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, 2, 2L)
        rows(rv, 1)
        assertEquals(1, rv.adapter!!.itemCount)
    }

    @Test
    fun searchByCodeAsksForThePlaceWhenSeveral() {
        val a = open(DeviceSearchActivity::class.java)
        // An empty code sets an error and sends nothing.
        a.click(R.id.submit)
        assertNotNull(a.findViewById<EditText>(R.id.code).error) // the code is required
        ShadowToast.reset()
        a.type(R.id.code, "NONE-1"); a.click(R.id.submit)
        settle { toast() != null }
        assertEquals("ไม่พบข้อมูล", toast())
        a.type(R.id.code, "REF-0002"); a.click(R.id.submit)
        // A code used at two places asks for the place in a dialog with one radio button each.
        settle { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val group = dialog.findViewById<RadioGroup>(R.id.rg_dg_place)!!
        assertEquals(2, group.childCount)
        // OK with no place chosen leaves the dialog open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick() // nothing chosen yet
        assertTrue(dialog.isShowing)
        (group.getChildAt(1) as RadioButton).isChecked = true
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle { a.shown(R.id.result_block) }
        assertEquals("Omron รุ่น HEM-7156", a.text(R.id.tv_subject))
    }

    @Test
    fun aDeviceFoundAfterAReferenceDeviceHasTheResultHeading() {
        val a = open(DeviceSearchActivity::class.java)
        a.type(R.id.code, "REF-0001"); a.click(R.id.submit)
        settle { a.shown(R.id.result_block) }
        assertEquals(a.getString(R.string.ps_text_44), a.text(R.id.tv_head))
        // Back is pressed before the second search, and the fields set by the reference result
        // must not carry over.
        a.onBackPressed()
        a.type(R.id.code, "BP-0001"); a.click(R.id.submit)
        settle { a.text(R.id.tv_code) == "BP-0001" }
        // A plain device gets the plain heading, an empty sub-heading and no background picture.
        assertEquals(listOf("ผลการตรวจสอบ", ""), listOf(a.text(R.id.tv_head), a.text(R.id.tv_head_sub)))
        assertEquals(null, a.findViewById<android.widget.ImageView>(R.id.result_bg_img).drawable)
    }

    @Test
    fun brandAddRegistersAndHandsTheModelToTheNormalTest() {
        signIn("1")
        val a = open(BrandAddActivity::class.java, "normal_status" to "1")
        val province = a.findViewById<Spinner>(R.id.spinner_province)
        // A null adapter counts as 0, so this waits until provinces have loaded.
        settle { province.adapter?.count ?: 0 > 0 }
        province.setSelection(1)
        // The listener is also called directly, so the province choice takes effect at once.
        province.onItemSelectedListener!!.onItemSelected(province, null, 1, 1L)
        a.click(R.id.submit)
        // Submitting without a brand sets an error on it.
        assertNotNull(a.findViewById<EditText>(R.id.brand_et).error)
        a.type(R.id.brand_et, "Omron"); a.type(R.id.version_et, "HEM-7156")
        a.click(R.id.submit)
        settle { a.shown(R.id.block_after_add) }
        // The store held two devices, so three means the brand was registered; the new device's
        // code and model description pass to the normal test.
        assertEquals(3, server.store.table("device").size)
        a.click(R.id.gotoDeviceTestNormal)
        settle { shadowOf(a).peekNextStartedActivity() != null }
        val next = shadowOf(a).nextStartedActivity
        assertEquals(DeviceTestNormalActivity::class.java.name, next.component!!.className)
        assertEquals("BP-0003", next.getStringExtra("code"))
        assertEquals("เครื่องวัดความดันต้นแขน ผ้าพันแขนแบบโค้ง", next.getStringExtra("version_description"))
    }

    @Test
    fun myMonitorListStartsItsSelfTest() {
        signIn("1")
        val a = open(DeviceAddActivity::class.java)
        val rv = rows(a.findViewById(R.id.rv_device), 2)
        // Picks the second monitor's test button, then submit starts its self-test.
        rv.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.list_device_test).performClick()
        a.click(R.id.smt_device)
        val next = shadowOf(a).nextStartedActivity
        assertEquals(DeviceTestActivity::class.java.name, next.component!!.className)
        assertEquals("BP-0002", next.getStringExtra("code"))
    }

    @Test
    fun myMonitorAddFailsWithoutBlockingTheScreen() {
        signIn("1")
        val a = open(DeviceAddActivity::class.java)
        a.click(R.id.smt_device) // no monitor picked: the brand form
        val brand = a.findViewById<Spinner>(R.id.spinner_brand)
        settle { brand.adapter?.count ?: 0 > 1 }
        // The brand's models fail to load during the outage; choosing the brand again below, with
        // the server up, loads them.
        withServerDown { brand.onItemSelectedListener!!.onItemSelected(brand, null, 1, 1L); settle(5) } // its models fail to load
        listOf(R.id.spinner_brand, R.id.spinner_version, R.id.spinner_province).forEach { id ->
            val s = a.findViewById<Spinner>(id)
            // Waits until each spinner has more than its first entry before choosing position 1.
            settle { s.adapter?.count ?: 0 > 1 }
            settle(5)
            s.onItemSelectedListener!!.onItemSelected(s, null, 1, 1L)
        }
        a.type(R.id.et_serial_number, "SN-0001")
        a.click(R.id.smt_bv_add)
        // Adding the monitor shows the next block even before it is saved to the server.
        assertTrue(a.shown(R.id.block_after_add))
        ShadowToast.reset()
        withServerDown {
            a.click(R.id.smt_end)
            settle { toast() != null }
        }
        // With the server down, the final save must close its progress dialog, show send_failed
        // and keep the after-add block.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing) // the progress dialog is gone
        assertEquals(a.getString(R.string.send_failed), toast())
        assertTrue(a.shown(R.id.block_after_add))
    }

    /** Reference device 101 opened for editing by its staff member, its district lists loaded. */
    private fun openReferenceDeviceEdit(): DeviceReferAddActivity {
        signIn("2", "C386E721D43CA73B2FBEAF")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val a = open(DeviceReferAddActivity::class.java, "id" to "101", "brand" to "Omron", "version" to "HEM-7156", "owner" to "1",
            "address" to "หมู่ 3 ตำบลศิลา", "place" to "รพ.สต.ศิลา", "phone" to "0898765432", "latitude" to "16.48", "longitude" to "102.83",
            "check_date" to "10-01-2569", "available" to "1", "province_id" to "41", "amphur_id" to "101", "tambon_id" to "112")
        settle { a.findViewById<Spinner>(R.id.spinner_tambon).adapter?.count ?: 0 > 1 }
        settle()
        return a
    }
}
