/*
 * Covers the service screens: tabbed service and tour-programme pages whose first tab shows HTML
 * in a WebView plus file and picture lists, the service request form with its validation and photo
 * upload, the service icon grid with its search and links, the manager pages' two WebViews, and
 * the service-centre map that goes from kinds to pins to a place card. The helpers tabs and
 * firstPage wait for loads to finish before reading counts, and results are checked against stored
 * server rows, started intents and visible views.
 */
package th.go.obvivex.app.service

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.webkit.MimeTypeMap
import android.webkit.WebView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.darsh.multipleimageselect.models.Image
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import th.go.obvivex.app.MainActivity
import th.go.obvivex.app.R
import th.go.obvivex.app.StandInCase
import th.go.obvivex.app.ceo.CeoMapActivity
import th.go.obvivex.app.main.LoginActivity
import th.go.obvivex.app.travel.program_travel.ProgramTravelActivity
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ServicesTest : StandInCase() {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Returns the tab count only once at least one tab exists, so a screen that is still loading
     * is not read as having none.
     */
    private fun tabs(a: Activity): Int {
        settle { a.findViewById<TabLayout>(R.id.tabs).tabCount > 0 }
        return a.findViewById<TabLayout>(R.id.tabs).tabCount
    }

    /** The page the first tab shows: its HTML once loaded, and its file and picture rows. */
    private fun firstPage(a: Activity): Triple<String, Int, Int> {
        val web = a.findViewById<WebView>(R.id.desc)
        // lastLoadData stays null until the page calls loadData, which marks the first tab's
        // content as loaded; the two lists are read only after that.
        settle { shadowOf(web).lastLoadData != null }
        return Triple(shadowOf(web).lastLoadData.data, a.findViewById<RecyclerView>(R.id.recycler_download).adapter!!.itemCount,
            a.findViewById<RecyclerView>(R.id.recycler_image).adapter!!.itemCount)
    }

    @Test
    fun serviceContentAndTourProgrammesArePagedByTab() {
        val all = open(ServiceActivity::class.java)
        assertEquals(3, tabs(all))
        val (html, files, images) = firstPage(all)
        assertTrue(html.contains("การขออนุญาตก่อสร้างอาคาร"))
        assertEquals(1, files)
        assertEquals(2, images)

        // A cid extra of 2 limits the screen to one category, so it shows a single tab.
        val one = Robolectric.buildActivity(ServiceActivity::class.java, Intent(app, ServiceActivity::class.java).putExtra("cid", 2)).setup()
        assertEquals(1, tabs(one.get()))
        assertTrue(firstPage(one.get()).first.contains("เบี้ยยังชีพ"))
        // a tab Android restores keeps its page and cid
        one.recreate()
        assertTrue(firstPage(one.get()).first.contains("เบี้ยยังชีพ"))

        val tours = open(ProgramTravelActivity::class.java)
        assertEquals(2, tabs(tours))
        assertTrue(firstPage(tours).first.contains("ไหว้พระ 9 วัด"))
    }

    @Test
    fun serviceFormNeedsADetailThenSendsItWithThePhoto() {
        // realSpinners makes setSelection(2) below reach the form's selection listener.
        realSpinners()
        val form = open(ServiceFormActivity::class.java)
        val spinner = form.findViewById<Spinner>(R.id.spinner)
        settle { spinner.adapter?.count == 3 }
        // Position 2 is the request type whose name must appear as the saved record's subject.
        spinner.setSelection(2)
        settle()

        // Next with an empty detail sets an error on the detail field and stores nothing, so the
        // table keeps its three existing rows.
        form.findViewById<View>(R.id.next_btn).performClick()
        assertNotNull(form.findViewById<EditText>(R.id.text_detail).error)
        assertEquals(3, server.store.table("service_form").size)

        val photo = File(app.cacheDir, "lamp.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg")
        form.findViewById<View>(R.id.choose_img).performClick()
        // The image picker's result is faked with one Image pointing at the real file.
        shadowOf(form).receiveResult(shadowOf(form).nextStartedActivity, Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra("images", arrayListOf(Image(photo.path))))
        form.findViewById<EditText>(R.id.text_detail).setText("ไฟถนนหน้าโรงเรียนดับ")
        form.findViewById<View>(R.id.next_btn).performClick()
        // A showing AlertDialog marks the finished submission, and the record is read only after
        // that.
        settle { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val rec = server.store.table("service_form").last()
        assertEquals("ไฟถนนหน้าโรงเรียนดับ", rec.get("description").asString)
        assertEquals("ขอซ่อมไฟฟ้าส่องสว่าง", rec.get("subject").asString)
        // img holds one entry per picked photo.
        assertEquals(1, rec.getAsJsonArray("img").size())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the navigation queued by the dialog's positive button.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MainActivity::class.java.name, shadowOf(form).nextStartedActivity.component!!.className)
    }

    @Test
    fun serviceIconsSearchAndOpenTheirFeatures() {
        val icons = open(ServiceIconActivity::class.java)
        val rv = rows(icons.findViewById(R.id.rv_serviceIcon), 6)
        // Icon 1 opens the service-centre screen in map mode.
        val map = tap(icons, rv, 1, R.id.list)!!
        assertEquals(ServiceCenterActivity::class.java.name, map.component!!.className)
        assertEquals("map", map.getStringExtra("cmd"))
        // complaints need a signed-in user
        val gate = tap(icons, rv, 0, R.id.list)!!
        assertEquals(LoginActivity::class.java.name, gate.component!!.className)
        assertEquals("SafetyListActivity", gate.getStringExtra("redirect"))
        // Icon 5 is a web link that opens the portal's home page.
        assertEquals("https://www.pressure-portal.example/", tap(icons, rv, 5, R.id.list)!!.dataString)

        // Typing in the search box filters the icons, and exactly one icon matches the tax
        // keyword.
        icons.findViewById<EditText>(R.id.serviceIcon_search).setText("ภาษี")
        settle { rv.adapter?.itemCount == 1 }
        assertEquals(1, rv.adapter!!.itemCount)
    }

    @Test
    fun managerPagesLoadTheMapAndGraphAddresses() {
        // visible() attaches the activity so the pager's fragments create their views.
        val ceo = Robolectric.buildActivity(CeoMapActivity::class.java).setup().visible().get()
        val pager = ceo.findViewById<ViewPager>(R.id.viewPager)
        assertEquals(2, pager.adapter!!.count)
        // Idling lets the pending fragment transactions and WebView loads finish before the
        // fragments are read.
        shadowOf(Looper.getMainLooper()).idle()
        // Only the two manager fragments are kept, in fragment-manager order, and each is asked
        // for the last URL its web view loaded.
        val urls = ceo.supportFragmentManager.fragments.filter { it is ManagerMaps || it is ManagerGraph }
            .map { shadowOf(it.requireView().findViewById<WebView>(R.id.web)).lastLoadedUrl }
        assertEquals(listOf("https://portal.example/app/inform/showMap?secret_key=YOUR_SECRET_KEY",
            "https://portal.example/app/inform/searchList?secret_key=YOUR_SECRET_KEY"), urls)
    }

    @Test
    fun serviceCentresShowKindsThenPinsThenThePlaceCard() {
        // Location permission, an enabled GPS provider and a last known fix near the listed places
        // let the screen order its pins by distance.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 16.45; longitude = 102.81; time = 1 })
        val centre = open(ServiceCenterActivity::class.java)
        val rv = rows(centre.findViewById(R.id.recyclerview), 3)
        val text = { pos: Int -> rv.findViewHolderForAdapterPosition(pos)!!.itemView.findViewById<TextView>(R.id.text_pin).text.toString() }
        // Each kind shows its place count in brackets; the third kind shows none and has no
        // places.
        assertEquals(listOf("สำนักงานเทศบาล(1)", "โรงพยาบาลส่งเสริมสุขภาพ(2)", "จุดชำระภาษี"), (0..2).map(text))

        // getMapAsync hands the map to the callback, and it is kept here so the markers can be
        // read after the taps.
        var map: GoogleMap? = null
        (centre.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        // The third kind has no places, so the status text shows the no-result string.
        tap(centre, rv, 2, R.id.content_list)
        settle { centre.findViewById<View>(R.id.text_status).visibility == View.VISIBLE }
        assertEquals(centre.getString(R.string.no_result), centre.findViewById<TextView>(R.id.text_status).text.toString())

        tap(centre, rv, 1, R.id.content_list)
        // The second kind has two places, so two markers appear.
        settle { map!!.markers.size == 2 }
        // the nearest point first
        assertEquals(listOf("รพ.สต. บ้านหนองแวง", "รพ.สต. บ้านโนน"), map!!.markers.map { it.title })
        // The first marker's place, at 16.455, 102.81, lies 0.005 degrees of latitude from the fix
        // at 16.45, 102.81; tapping its info window opens the place card.
        map!!.performInfoWindowClick(map!!.markers[0])
        val card = shadowOf(centre).nextStartedActivity
        assertEquals(SeasonDetailActivity::class.java.name, card.component!!.className)

        val place = Robolectric.buildActivity(SeasonDetailActivity::class.java, card).setup().get()
        assertEquals("รพ.สต. บ้านหนองแวง", place.findViewById<TextView>(R.id.text_name).text.toString())
        assertEquals("หมู่ 7 บ้านหนองแวง", place.findViewById<TextView>(R.id.text_address).text.toString())
        place.findViewById<View>(R.id.img_direction).performClick()
        // The direction button uses the place's latitude and longitude as the maps destination.
        assertEquals("http://maps.google.com/maps?daddr=16.455,102.81", shadowOf(place).nextStartedActivity.dataString)
    }
}
