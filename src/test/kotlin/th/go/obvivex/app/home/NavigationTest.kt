/*
 * Checks the app's navigation and sign-in gating. Signed out, menu and bottom-bar entries send the
 * user to login with a redirect naming the chosen screen. Login then opens that screen once a user
 * is signed in. Signed in, the menu shows the role's blocks and opens screens directly. The file
 * also covers the unread badge and inbox, the notification switches that subscribe to topics, the
 * drawer on inner screens, and logout from screens with the drawer header. It ends with the FAQ
 * sheet's search and the FirebaseCenter screen's menu label and login handling.
 */
package th.go.obvivex.app.home

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import th.go.obvivex.app.MainActivity
import th.go.obvivex.app.MenuAllActivity
import th.go.obvivex.app.R
import th.go.obvivex.app.StandInCase
import th.go.obvivex.app.aboutus.BoardActivity
import th.go.obvivex.app.ceo.CeoMapActivity
import th.go.obvivex.app.ceo.GraphDetailActivity
import th.go.obvivex.app.citizenService.CitizenService2Activity
import th.go.obvivex.app.citizenService.CitizenServiceActivity
import th.go.obvivex.app.complain.FollowComplainActivity
import th.go.obvivex.app.contactus.FollowContactusActivity
import th.go.obvivex.app.device.DeviceAddActivity
import th.go.obvivex.app.document.DocumentActivity
import th.go.obvivex.app.events2.Events2Activity
import th.go.obvivex.app.follow.FollowActivity
import th.go.obvivex.app.follow.FollowServiceFormActivity
import th.go.obvivex.app.form.FormWebViewActivity
import th.go.obvivex.app.importantPlace.ImportantPlaceActivity
import th.go.obvivex.app.library.module.CustomNavigation
import th.go.obvivex.app.library.utils.User
import th.go.obvivex.app.main.DetailActivity
import th.go.obvivex.app.main.Faq
import th.go.obvivex.app.main.FirebaseCenter
import th.go.obvivex.app.main.LoginActivity
import th.go.obvivex.app.news.NewsActivity
import th.go.obvivex.app.notice.NoticeActivity
import th.go.obvivex.app.personal_board.PersonalBoardActivity
import th.go.obvivex.app.provinceContent.ProvinceContentActivity
import th.go.obvivex.app.safetyMail.SafetyMailActivity
import th.go.obvivex.app.service.ServiceFormActivity
import th.go.obvivex.app.setting.ChangePasswordActivity
import th.go.obvivex.app.setting.EditProfileActivity
import th.go.obvivex.app.setting.SettingActivity
import th.go.obvivex.app.tax.TaxListActivity
import th.go.obvivex.app.tax.TaxLoginActivity
import th.go.obvivex.app.tax.TaxWebViewActivity
import th.go.obvivex.app.water.WaterActivity

@RunWith(RobolectricTestRunner::class)
class NavigationTest : StandInCase() {
    /**
     * Read on each access, so it returns the application of the test currently running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Signs in user 1; the userclass chooses which menu blocks show.
     */
    private fun signIn(userclass: String = "member") = User(app).login(id = "1", fullname = "สมชาย ใจดี", userclass = userclass)

    /**
     * The class name of the screen an intent starts.
     */
    private fun Intent.target() = component!!.className

    @Test
    fun menuSendsTheSignedOutToLoginWhichThenOpensTheScreenTheyChose() {
        val menu = Robolectric.buildActivity(MenuAllActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, menu.findViewById<View>(R.id.before_log_in).visibility)
        menu.findViewById<View>(R.id.setting_menu).performClick()
        // The redirect extra holds the target screen's simple class name, which login uses after
        // signing in.
        assertEquals("SettingActivity", shadowOf(menu).nextStartedActivity.getStringExtra("redirect"))
        menu.findViewById<View>(R.id.contactus_follow_menu).performClick()
        val toLogin = shadowOf(menu).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, toLogin.target())
        assertEquals("FollowContactusActivity", toLogin.getStringExtra("redirect"))

        signIn()
        val login = Robolectric.buildActivity(LoginActivity::class.java, toLogin).setup().get()
        // Once a user is signed in, login forwards at once to the screen named in its redirect.
        assertEquals(FollowContactusActivity::class.java.name, shadowOf(login).nextStartedActivity.target())
    }

    @Test
    fun menuShowsTheBlocksOfTheSignedInRole() {
        signIn()
        var menu = Robolectric.buildActivity(MenuAllActivity::class.java).setup().get()
        assertEquals("สมชาย ใจดี", menu.findViewById<TextView>(R.id.text_fullname).text.toString())
        assertEquals(View.VISIBLE, menu.findViewById<View>(R.id.showForGeneral).visibility)
        assertEquals(View.GONE, menu.findViewById<View>(R.id.showForAdmin).visibility)
        menu.findViewById<View>(R.id.contactus_follow_menu).performClick()
        assertEquals(FollowContactusActivity::class.java.name, shadowOf(menu).nextStartedActivity.target())
        menu.findViewById<View>(R.id.knowledge_menu).performClick()
        val km = shadowOf(menu).nextStartedActivity
        assertEquals(NewsActivity::class.java.name, km.target())
        assertEquals("knowledge", km.getStringExtra("cmd"))

        // This userclass value shows the admin block with the device entry and hides the report
        // entry.
        signIn("C386E721D43CA73B2FBEAF")
        menu = Robolectric.buildActivity(MenuAllActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, menu.findViewById<View>(R.id.showForAdmin).visibility)
        assertEquals(View.VISIBLE, menu.findViewById<View>(R.id.device_admin_menu).visibility)
        assertEquals(View.GONE, menu.findViewById<View>(R.id.report_admin).visibility)
    }

    @Test
    fun bottomBarAndDrawerOpenTheirScreens() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<View>(R.id.btm_nav_menu).performClick()
        assertEquals(MenuAllActivity::class.java.name, shadowOf(home).nextStartedActivity.target())
        home.findViewById<View>(R.id.btm_nav_device).performClick()
        val toLogin = shadowOf(home).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, toLogin.target())
        assertEquals("DeviceAddActivity", toLogin.getStringExtra("redirect"))
        // A signed-out tap sends the user to login and leaves home open, while from the menu a
        // signed-in tap opens the device screen and closes the menu.
        assertFalse(home.isFinishing)

        signIn()
        val menu = Robolectric.buildActivity(MenuAllActivity::class.java).setup().get()
        menu.findViewById<View>(R.id.btm_nav_device).performClick()
        assertEquals(DeviceAddActivity::class.java.name, shadowOf(menu).nextStartedActivity.target())
        assertTrue(menu.isFinishing)

        // Choosing the news item through CustomNavigation starts the news screen from home.
        CustomNavigation(home, R.id.nav_news)
        assertEquals(NewsActivity::class.java.name, shadowOf(home).nextStartedActivity.target())
    }

    @Test
    fun badgeCountsUnreadAndInboxOpensEachRow() {
        val out = Robolectric.buildActivity(NoticeActivity::class.java).setup().get()
        // Signed out, the inbox sends the user to login with itself as the redirect and closes.
        assertEquals("NoticeActivity", shadowOf(out).nextStartedActivity.getStringExtra("redirect"))
        assertTrue(out.isFinishing)

        signIn()
        var home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The badge is filled asynchronously with the unread count.
        settle { home.countNoti.text.toString() == "1" }
        assertEquals("1", home.countNoti.text.toString())
        home.imgNoti.performClick()
        val toInbox = shadowOf(home).nextStartedActivity
        assertEquals(NoticeActivity::class.java.name, toInbox.target())

        val inbox = Robolectric.buildActivity(NoticeActivity::class.java, toInbox).setup().get()
        val rv = inbox.findViewById<RecyclerView>(R.id.recyclerview)
        settle { rv.adapter?.itemCount == 2 }
        assertEquals(2, rv.adapter!!.itemCount)
        // Measuring and laying out at a fixed size makes the RecyclerView bind its rows, so a view
        // holder exists for position 0.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        val row = rv.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("ประชุมสภาเทศบาลสมัยสามัญ", row.findViewById<TextView>(R.id.subject).text.toString())
        row.findViewById<View>(R.id.list).performClick()
        val detail = shadowOf(inbox).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, detail.target())
        // The notice row opens news detail for item 4.
        assertEquals(4, detail.getIntExtra("id", 0))
        assertEquals("newsDetail", detail.getStringExtra("fn_name"))

        // read in the inbox: the badge of a new home screen hides
        home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A new home screen reads the count again; with nothing unread the badge is hidden.
        settle { home.countNoti.visibility == View.GONE }
        assertEquals(View.GONE, home.countNoti.visibility)
    }

    @Test
    fun settingsKeepTheSwitchesAndApplyThemToTopics() {
        signIn()
        var settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        assertEquals("สมชาย ใจดี", settings.findViewById<TextView>(R.id.text_name).text.toString())
        val news = settings.findViewById<Switch>(R.id.notify_switch_news)
        // The news switch starts on; turning it off removes the news topic.
        assertTrue(news.isChecked)
        news.performClick()
        assertFalse(FirebaseMessaging.getInstance().topics.contains("news"))
        settings.findViewById<Switch>(R.id.notify_switch_gallery).performClick()
        // Two clicks turn the gallery switch off and on again, ending subscribed.
        settings.findViewById<Switch>(R.id.notify_switch_gallery).performClick()
        assertTrue(FirebaseMessaging.getInstance().topics.contains("gallery"))

        settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        // A new settings screen shows the saved switch states.
        assertFalse(settings.findViewById<Switch>(R.id.notify_switch_news).isChecked)
        assertTrue(settings.findViewById<Switch>(R.id.notify_switch_gallery).isChecked)
        settings.findViewById<View>(R.id.edit_profile).performClick()
        assertEquals(EditProfileActivity::class.java.name, shadowOf(settings).nextStartedActivity.target())
        settings.findViewById<View>(R.id.change_pass).performClick()
        assertEquals(ChangePasswordActivity::class.java.name, shadowOf(settings).nextStartedActivity.target())
    }

    @Test
    fun drawerOfAScreenListsTheMenuAndOpensTheChosenScreen() {
        val place = open(ImportantPlaceActivity::class.java)
        place.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
        val drawer = place.findViewById<NavigationView>(R.id.nav_view).menu
        assertEquals("คณะผู้บริหาร", drawer.findItem(R.id.nav_board).title.toString())
        drawer.performIdentifierAction(R.id.nav_board, 0)
        assertEquals(BoardActivity::class.java.name, shadowOf(place).nextStartedActivity.target())
        // Choosing a drawer item starts that screen and closes the current one.
        assertTrue(place.isFinishing)
    }

    @Test
    fun logoutOnAScreenWithTheDrawerHeaderShowsItSignedOut() {
        // Each entry opens a screen with the extras it needs and calls logout on it. realSpinners
        // is called before the service-form screen only.
        val screens = listOf<() -> Activity>(
                { open(MainActivity::class.java).apply { logout() } },
                { open(FormWebViewActivity::class.java).apply { logout() } },
                { open(PersonalBoardActivity::class.java).apply { logout() } },
                { open(TaxListActivity::class.java).apply { logout() } },
                { open(CitizenService2Activity::class.java).apply { logout() } },
                { open(SettingActivity::class.java).apply { logout() } },
                { open(CeoMapActivity::class.java).apply { logout() } },
                { open(Events2Activity::class.java).apply { logout() } },
                { open(DocumentActivity::class.java, "cmd" to "report").apply { logout() } },
                { open(CitizenServiceActivity::class.java).apply { logout() } },
                { open(SafetyMailActivity::class.java, "cid" to "5").apply { logout() } },
                { open(FollowActivity::class.java).apply { logout() } },
                { open(TaxLoginActivity::class.java, "menu" to "tax").apply { logout() } },
                { open(TaxWebViewActivity::class.java, "menu" to "garbage", "history" to "0", "cid" to "1").apply { logout() } },
                { open(FollowComplainActivity::class.java).apply { logout() } },
                { open(ProvinceContentActivity::class.java).apply { logout() } },
                { open(NewsActivity::class.java, "fn_name" to "newsList", "cmd" to "knowledge", "title" to "สาระน่ารู้").apply { logout() } },
                { realSpinners(); open(ServiceFormActivity::class.java).apply { logout() } },
                { open(FollowContactusActivity::class.java).apply { logout() } },
                { open(WaterActivity::class.java).apply { logout() } },
                { open(GraphDetailActivity::class.java, "page" to "1").apply { logout() } },
                { open(FollowServiceFormActivity::class.java).apply { logout() } })
        for (screen in screens) {
            // Signs in before each screen, so every logout starts from a signed-in state.
            signIn()
            // The drawer's first header view holds both the signed-in and signed-out layouts.
            val header = screen().findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
            assertEquals(View.VISIBLE, header.findViewById<View>(R.id.not_login).visibility)
            assertEquals(View.GONE, header.findViewById<View>(R.id.loged_in).visibility)
        }
    }

    @Test
    fun faqSheetOpensFromTheMenuAndSearchesByKeyword() {
        Robolectric.buildActivity(MenuAllActivity::class.java).setup().get().findViewById<View>(R.id.faq_menu).performClick()
        val faq = ShadowDialog.getLatestDialog() as Faq
        assertTrue(faq.isShowing)
        val rv = faq.findViewById<RecyclerView>(R.id.recyclerview)!!
        // Three FAQ entries load, one matches the first keyword, and none match the second, which
        // shows the status text.
        settle { rv.adapter?.itemCount == 3 }
        assertEquals(3, rv.adapter!!.itemCount)

        faq.findViewById<EditText>(R.id.chat_input)!!.setText("รหัสผ่าน")
        faq.findViewById<View>(R.id.search)!!.performClick()
        settle { rv.adapter?.itemCount == 1 }
        assertEquals(1, rv.adapter!!.itemCount)

        faq.findViewById<EditText>(R.id.chat_input)!!.setText("ภาษีป้าย")
        faq.findViewById<View>(R.id.search)!!.performClick()
        val status = faq.findViewById<TextView>(R.id.text_status)!!
        settle { status.text.toString() == "ไม่พบข้อมูล" }
        assertEquals("ไม่พบข้อมูล", status.text.toString())
    }

    @Test
    fun firebaseCenterShowsTheMenuItWasOpenedWith() {
        val intent = Intent(app, FirebaseCenter::class.java).putExtra("menu", "ข่าวสาร")
        val screen = Robolectric.buildActivity(FirebaseCenter::class.java, intent).setup().get()
        // The menu extra is shown as the screen's label.
        assertEquals("ข่าวสาร", screen.findViewById<TextView>(R.id.menu_firebase).text.toString())
    }

    @Test
    fun firebaseCenterKeepsASuccessfulLoginThenOpensHome() {
        val intent = Intent(app, FirebaseCenter::class.java).putExtra("menu", "ข่าวสาร")
        val screen = Robolectric.buildActivity(FirebaseCenter::class.java, intent).setup().get()
        // authen_login takes the login type and the server's JSON reply; a success reply saves the
        // user's name and starts the home screen.
        screen.authen_login("normal", """{"status":"success","msg":"","uid":"1","fullname":"สมชาย ใจดี","avatar":"","email":"","phone":"0812345678"}""")
        assertEquals("สมชาย ใจดี", User(app).userFullname)
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.target())
    }
}
