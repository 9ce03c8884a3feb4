/*
 * Tests the admin report screens against the test server. The incident map in MapGraphActivity is
 * narrowed by its type and status spinners, and the tests count map markers after each pick.
 * MapDetailActivity pins one incident and builds a navigation address from it, and NoticeAdapter
 * passes on a row's coordinates. GraphDetailActivity refuses a search until all four range
 * spinners are chosen, then loads a URL built from them. CeoMapActivity's two pages each load
 * their own web address. Spinner picks go through pick, which lays the screen out around
 * setSelection so the spinner reports its choice as it would on a device.
 */
package th.go.obvivex.app.ceo

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.webkit.WebView
import android.widget.Spinner
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import th.go.obvivex.app.R
import th.go.obvivex.app.StandInCase
import th.go.obvivex.app.ceo.fragment.MapFragment
import th.go.obvivex.app.library.adapter.NoticeAdapter
import th.go.obvivex.app.library.utils.User

/** Admin reports: incident map, report pages, one incident on a map, the CEO pager. */
@RunWith(RobolectricTestRunner::class)
class AdminReportTest : StandInCase() {
    /**
     * A getter, so each use reads the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Chooses row pos of s as a user would: a laid-out spinner reports the new selection on its next layout. */
    private fun pick(s: Spinner, pos: Int) {
        // The spinner's rows come from a request, so selecting before the adapter exists would
        // have no row to choose.
        settle { s.adapter != null }
        // The setting is on only for this pick, while the spinner's row views exist. StandInCase
        // also clears it after each test.
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        // The first layout creates the spinner's views. The second makes it report the new
        // selection, which fires its listener and the filtering that follows.
        layOut(s); s.setSelection(pos); layOut(s)
        System.clearProperty("robolectric.useRealSpinnerSelection")
    }

    private fun layOut(s: Spinner) {
        val spec = { px: Int -> View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY) }
        // Measuring the whole root at a fixed 1080 by 1920 lays the spinner out inside its screen,
        // not alone.
        s.rootView.measure(spec(1080), spec(1920)); s.rootView.layout(0, 0, 1080, 1920)
        // Runs what the selection started, such as a reload of the markers.
        settle()
    }

    @Test
    fun incidentMapFiltersByTypeAndStatusAndOpensTheIncident() {
        // MapGraphActivity is opened under an admin login, as these screens are reached by admins.
        User(app).login(id = "9", fullname = "ผู้ดูแล", userclass = "admin")
        val a = open(MapGraphActivity::class.java)
        val v = a.supportFragmentManager.fragments.first { it is MapFragment }.requireView()
        var map: GoogleMap? = null
        // The callback captures the map, so markers can be counted once requests have added them.
        v.findViewById<MapView>(R.id.map).getMapAsync { map = it }
        settle { map?.markers?.size == 2 }
        assertEquals(setOf("ไฟไหม้หญ้าข้างถนน", "น้ำท่วมขังถนนหน้าตลาด"), map!!.markers.map { it.title }.toSet())
        pick(v.findViewById(R.id.spinnerType), 1)           // อัคคีภัย (type 1)
        settle { map!!.markers.size == 1 }
        assertEquals("ไฟไหม้หญ้าข้างถนน", map!!.markers[0].title)
        // Filters stack: the type filter still applies, and with status row 1 no incident matches.
        pick(v.findViewById(R.id.spinnerStatus), 1)         // รอการตรวจสอบ: the fire is done, so none
        settle { map!!.markers.isEmpty() }
        assertEquals(0, map!!.markers.size)
        pick(v.findViewById(R.id.spinnerStatus), 3)         // ดำเนินการเรียบร้อยแล้ว
        settle { map!!.markers.size == 1 }
        // Tapping the info window of the remaining marker opens the incident with its id and
        // coordinates as string extras.
        map!!.performInfoWindowClick(map!!.markers[0])
        val next = shadowOf(a).nextStartedActivity
        assertEquals(MapDetailActivity::class.java.name, next.component!!.className)
        assertEquals(listOf("1", "16.4419", "102.8359"), listOf("id", "latitude", "longitude").map { next.getStringExtra(it) })
    }

    @Test
    fun incidentMapShowsMyLocationOnceTheAskedPermissionIsGranted() {
        User(app).login(id = "9", fullname = "ผู้ดูแล", userclass = "admin")
        // The controller is kept so that the screen can be destroyed at the end.
        val c = Robolectric.buildActivity(MapGraphActivity::class.java).setup().visible()
        val v = c.get().supportFragmentManager.fragments.first { it is MapFragment }.requireView()
        var map: GoogleMap? = null
        v.findViewById<MapView>(R.id.map).getMapAsync { map = it }
        settle { map != null }
        val asked = shadowOf(c.get()).lastRequestedPermission
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The answer is sent with the request code and permissions that the screen itself asked
        // for, so it reaches the screen's own permission handling.
        c.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(map!!.isMyLocationEnabled)
        c.destroy()                                         // ends the location poll the grant started
    }

    @Test
    fun oneIncidentIsPinnedAndNavigatedToAndANoticeOpensItWithItsCoordinates() {
        // MapDetailActivity takes the coordinates as strings, and the test expects it to parse
        // them into the marker's position.
        val d = open(MapDetailActivity::class.java, "subject" to "น้ำท่วมขังถนนหน้าตลาด", "location" to "หน้าตลาด",
            "latitude" to "16.445", "longitude" to "102.83", "num_pass" to "0", "num_not_pass" to "0")
        var map: GoogleMap? = null
        (d.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        settle { map?.markers?.isNotEmpty() == true }
        assertEquals(LatLng(16.445, 102.83), map!!.markers[0].position)
        assertEquals("หน้าตลาด", d.findViewById<TextView>(R.id.location).text.toString())
        d.findViewById<View>(R.id.navMap).performClick()
        // The navigation address is "google.navigation:q=" followed by latitude and longitude
        // separated by a comma, taken from the same extras.
        assertEquals("google.navigation:q=16.445,102.83", shadowOf(d).nextStartedActivity.data.toString())
        // a notice of a report hands on the coordinates its row holds
        val notice = NoticeAdapter(d)
        // The row's coordinate key is spelled "longtitude", and the asserts below show it is
        // handed on as the "longitude" extra.
        notice.addDataArray(arrayListOf("""{"topic_id": 2, "cate_name": "แจ้งเหตุ", "subject": "น้ำท่วม", "fn_name": "informDetail",
            "create_date": "2026-12-15", "latitude": "16.445", "longtitude": "102.83"}"""))
        // The holder is made and bound directly, with the screen's content view as parent, so no
        // list layout is needed.
        val holder = notice.onCreateViewHolder(d.findViewById(android.R.id.content), 0)
        notice.onBindViewHolder(holder, 0)
        holder.list.performClick()
        val next = shadowOf(d).nextStartedActivity
        assertEquals(listOf("2", "16.445", "102.83"), listOf("id", "latitude", "longitude").map { next.getStringExtra(it) })
    }

    @Test
    fun reportPageAsksForEveryDateThenLoadsTheChosenRange() {
        User(app).login(id = "9", fullname = "ผู้ดูแล", userclass = "admin")
        // start_position 1 opens the pager on the report page instead of the map.
        val intent = Intent(app, MapGraphActivity::class.java).putExtra("start_position", 1)
        val pager = Robolectric.buildActivity(MapGraphActivity::class.java, intent).setup().visible().get()
        settle()
        pager.findViewById<View>(R.id.btn2).performClick()
        val next = shadowOf(pager).nextStartedActivity
        // btn2 opens GraphDetailActivity on page "2", the page that asks for a date range.
        assertEquals("2", next.getStringExtra("page"))
        val g = Robolectric.buildActivity(GraphDetailActivity::class.java, next).setup().visible().get()
        val spinners = listOf(R.id.spinner4, R.id.spinner5, R.id.spinner6, R.id.spinner7).map { g.findViewById<Spinner>(it) }
        settle { spinners.all { it.adapter != null } }
        assertEquals(13, spinners[0].adapter.count)          // the prompt and 12 months
        g.findViewById<View>(R.id.btnSearchTab2).performClick()
        settle { ShadowDialog.getLatestDialog() != null }
        // Searching with spinners left on their prompt rows shows this dialog and does not load a
        // page.
        assertEquals("กรุณาเลือกข้อมูลให้ครบถ้วน", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        // Rows 1, 2, 6 and 3 fill every spinner, and the expected URL below carries the month and
        // year values these rows give.
        pick(spinners[0], 1); pick(spinners[1], 2); pick(spinners[2], 6); pick(spinners[3], 3)
        g.findViewById<View>(R.id.btnSearchTab2).performClick()
        assertEquals(server.baseUrl + "report2/graphList/graph2?secret_key=YOUR_SECRET_KEY&month_start=211&year_start=2568&month_end=216&year_end=2569",
            shadowOf(g.findViewById<WebView>(R.id.web_view2)).lastLoadedUrl)
        val one = open(GraphDetailActivity::class.java, "page" to "1")
        // Page "1" loads its graph with only the secret key, with no range to ask for.
        assertEquals(server.baseUrl + "report2/graphList/graph1?secret_key=YOUR_SECRET_KEY", shadowOf(one.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
    }

    @Test
    fun ceoPagerShowsTheMapAndGraphPages() {
        val c = open(CeoMapActivity::class.java)
        val pager = c.findViewById<ViewPager>(R.id.viewPager)
        // Titles are read from the adapter, so they are checked without switching pages.
        assertEquals(listOf("แผนที่", "กราฟ"), (0..1).map { pager.adapter!!.getPageTitle(it).toString() })
        settle()
        // The URLs are compared as a set because the pager's child order need not match page
        // order.
        val urls = (0 until pager.childCount).map { shadowOf(pager.getChildAt(it).findViewById<WebView>(R.id.web)).lastLoadedUrl }
        assertEquals(setOf("https://portal.example/app/inform/showMap?secret_key=YOUR_SECRET_KEY",
            "https://portal.example/app/inform/searchList?secret_key=YOUR_SECRET_KEY"), urls.toSet())
    }
}
