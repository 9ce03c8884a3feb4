package th.go.obvivex.app.travel

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import th.go.obvivex.app.R
import th.go.obvivex.app.StandInCase
import th.go.obvivex.app.aboutus.InfoActivity
import th.go.obvivex.app.library.result.MapsResultActivity
import th.go.obvivex.app.main.FullscreenInternalActivity
import th.go.obvivex.app.map.MapsActivity
import th.go.obvivex.app.map.MapsContactActivity
import th.go.obvivex.app.nearme.NearMeActivity

@RunWith(RobolectricTestRunner::class)
class MapsTest : StandInCase() {

    private fun mapOf(a: FragmentActivity): GoogleMap {
        var map: GoogleMap? = null
        (a.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        shadowOf(Looper.getMainLooper()).idle()
        return map!!
    }

    /** C-29: once location is allowed, the pins of travel, rest and eat places within reach of me; a pin's window shows its place. */
    @Test
    fun nearMePinsAroundMe() {
        val app = RuntimeEnvironment.getApplication()
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 7.8961; longitude = 98.2969; time = System.currentTimeMillis()
        })
        val a = open(NearMeActivity::class.java)
        val map = mapOf(a)
        // The first visit asks for the location permission; no pins before it is granted.
        assertTrue(map.markers.isEmpty())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        a.onRequestPermissionsResult(200, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        settle { map.markers.size == 7 }
        // Three places, two hotels and two of the three eating places: the one in Krabi is too far.
        assertEquals(7, map.markers.size)
        assertFalse(map.markers.any { it.title!!.startsWith("ร้านอาหารริมทะเลอ่าวนาง") })
        val beach = map.markers.first { it.title == "หาดป่าตอง (0.0 กม.)" }
        map.performMarkerClick(beach)
        val window = map.shownInfoWindow!!
        assertEquals("หาดป่าตอง", window.findViewById<TextView>(R.id.subj).text.toString())
        assertEquals("076-342-000", window.findViewById<TextView>(R.id.tel).text.toString())

        // A later visit, the permission already given: the pins come without asking.
        val again = mapOf(open(NearMeActivity::class.java))
        settle { again.markers.size == 7 }
        assertEquals(7, again.markers.size)
    }

    /** C-30: the office's pin and photo from contactusLocation; its window opens the about page, the photo the viewer. */
    @Test
    fun officeLocation() {
        val a = open(MapsContactActivity::class.java)
        val map = mapOf(a)
        settle { map.markers.isNotEmpty() }
        val pin = map.markers.single()
        assertEquals("สำนักงานเทศบาลเมืองป่าตอง", pin.title)
        assertEquals(7.9015, pin.position.latitude, 1e-9)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.show_map).visibility)
        map.performInfoWindowClick(pin)
        assertEquals(InfoActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        a.findViewById<View>(R.id.map_image).performClick()
        val photo = shadowOf(a).nextStartedActivity
        assertEquals(FullscreenInternalActivity::class.java.name, photo.component!!.className)
        assertTrue(photo.getStringExtra("images")!!.contains("office.jpg"))
    }

    /** C-27 and C-28: both pickers send nothing before the map has a position, then give back the point the map was moved to. */
    @Test
    fun pickAPoint() {
        for (cls in listOf<Class<*>>(MapsActivity::class.java, MapsResultActivity::class.java)) {
            @Suppress("UNCHECKED_CAST")
            val a = open(cls as Class<FragmentActivity>)
            val map = mapOf(a)
            a.findViewById<View>(R.id.send).performClick()
            assertFalse(a.isFinishing)
            map.performCameraMove(LatLng(7.9, 98.3))
            assertEquals("7.9,98.3", a.findViewById<TextView>(R.id.location).text.toString())
            a.findViewById<View>(R.id.send).performClick()
            assertTrue(a.isFinishing)
            assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
            assertEquals("7.9", shadowOf(a).resultIntent.getStringExtra("latitude"))
            assertEquals("98.3", shadowOf(a).resultIntent.getStringExtra("longitude"))
        }
    }
}
