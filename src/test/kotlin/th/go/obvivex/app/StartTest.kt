/*
 * Tests the launch path from the splash screen to home, and the splash screen's rule for acting on
 * the version check, against the test server StandInServer. The first test lets the splash screen
 * check in and open MainActivity, then logs a user in and waits for home to fill. The second test
 * feeds updateSplash three kinds of answer and then stops the server so the check fails, recording
 * each time whether a dialog shows, what opens and after how long.
 */
package th.go.obvivex.app

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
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
import th.go.obvivex.app.library.utils.User
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest : StandInCase() {

    @Test
    fun splashChecksVersionThenHomeShowsTheStandInsRecords() {
        // setup() runs the real version check, so the settle below waits on the server's answer
        // and not on a fixed time.
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        settle { shadowOf(splash).peekNextStartedActivity() != null }
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)

        // Logging in before home opens makes home show the parts it shows to a signed-in member,
        // such as the notification count asserted below.
        User(RuntimeEnvironment.getApplication()).login(id = "1", fullname = "สมชาย ใจดี", userclass = "member")
        val home = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // Waiting for both conditions matters because the list and the announcement come from
        // separate requests that can finish in either order.
        settle { home.rv_knowledge.adapter?.itemCount == 3 && home.announce.text.contains("ประปา") }
        assertTrue(home.announce.text.toString().contains("เทศบาลเปิดรับเรื่องร้องเรียน"))
        assertEquals(3, home.rv_knowledge.adapter!!.itemCount)
        assertEquals(View.VISIBLE, home.third_block.visibility)
        assertEquals("Omron รุ่น HEM-7120", home.tv_subject.text.toString())
        assertEquals("1", home.countNoti.text.toString())
    }

    @Test
    fun updateRuleOfTheSplash() {
        // status "0" with important "1": the dialog shows and its button leaves for the store address
        var splash = Robolectric.buildActivity(SplashScreenActivity::class.java).create().get()
        // Only create() is run here, so updateSplash receives the JSON directly and its handling
        // is tested without the splash screen's own request.
        splash.updateSplash("""{"status":"0","url":"market://details?id=x","msg":"update","important":"1"}""")
        val forced = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(forced.isShowing)
        forced.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val store = shadowOf(splash).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertTrue(splash.isFinishing)

        // status "0" with important "0": after the dialog it goes on to home
        splash = Robolectric.buildActivity(SplashScreenActivity::class.java).create().get()
        splash.updateSplash("""{"status":"0","url":"","msg":"new version","important":"0"}""")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Nothing has opened yet right after the click, so home is opened after a delay and not by
        // the button itself.
        assertNull(shadowOf(splash).peekNextStartedActivity())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)

        // another status: no dialog, straight on after the delay (the screens above, whose own check
        // the stand-in answers with "1", go on to home too: let them, then forget what they opened)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        ShadowDialog.reset()
        splash = Robolectric.buildActivity(SplashScreenActivity::class.java).create().get()
        splash.updateSplash("""{"status":"1","url":"","msg":"","important":""}""")
        assertNull(ShadowDialog.getLatestDialog())
        // At one second nothing has opened, and after two more seconds something has, so the delay
        // lies between one and three seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(shadowOf(splash).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertNotNull(shadowOf(splash).nextStartedActivity)

        // the check fails (no connection): on to home all the same
        withServerDown {
            // With no server the check fails, and the splash screen still goes on to MainActivity.
            splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
            settle { shadowOf(splash).peekNextStartedActivity() != null }
            assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        }
    }
}
