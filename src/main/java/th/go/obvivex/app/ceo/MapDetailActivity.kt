/*
 * Shows one reported location: onCreate copies the subject, location, pass counts and coordinates
 * from the launching intent into text views and requests the map asynchronously. onMapReady then
 * drops a marker at those coordinates and asks for fine location permission. It relies on onCreate
 * having filled lat and lng before the map callback runs. The navigation button hands the same
 * coordinates to an external navigation intent.
 */
package th.go.obvivex.app.ceo

import android.Manifest
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.AttachImageAdapter
import th.go.obvivex.app.library.utils.User

class MapDetailActivity : AppCompatActivity(), OnMapReadyCallback {
    /**
     * Assigned only in onMapReady, so addMarker must not be called before the map callback has
     * fired.
     */
    private lateinit var mMap: GoogleMap
    private var ggAPIClient: GoogleApiClient? = null
    private var mapFragment: SupportMapFragment? = null
    private lateinit var progressing : ProgressDialog
    private var alist: ArrayList<String>? = null
    private var user: User? = null
    protected var LOG = ""
    protected var fn_name = "informList"
    private var gsobj = GsonObject()
    private var gson = Gson()
    private var json = ""
    /**
     * Tags the permission request made in onMapReady so its result can be told apart from other
     * requests.
     */
    private val LOCATION_REQUEST_CODE = 200
    private var alistCate = arrayListOf<String>()
    private var catelist = arrayListOf<String>()
    private var cateid = arrayListOf<String>()
    private var cateid2 = arrayListOf<String>()
    private var type_choose = ""
    private var status_choose = ""
    private val REQUEST_GELERRY = 901
    private val REQUEST_TAKE_PHOTO = 902
    private var mCurrentPhotoPath = ""
    private var sl: AttachImageAdapter = AttachImageAdapter(this)

    private val REQUEST_GELERRY_AFTER = 903
    private val REQUEST_TAKE_PHOTO_AFTER = 904
    private var mCurrentPhotoPathAfter = ""
    private var sl_after: AttachImageAdapter = AttachImageAdapter(this)
    /**
     * Kept as the raw intent strings; they are only parsed to numbers in onMapReady, where a
     * non-numeric value throws NumberFormatException.
     */
    private var lat = ""
    private var lng = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map_detail)
        user = User(this)
        intent.getStringExtra("id")
        mapFragment =
            supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment!!.getMapAsync(this)
        ggAPIClient = GoogleApiClient.Builder(this)
            .addApi(LocationServices.API)
            .build()
        gsobj = GsonObject()
        gson = Gson()
        // The dialog is shown and dismissed at once, which leaves the lateinit field initialized
        // without a visible spinner.
        progressing = ProgressDialog.show(this, "Please wait.","Loading...", true, false)
        progressing.dismiss()

        val subject = intent.getStringExtra("subject")
        val location = intent.getStringExtra("location")
        val num_pass = intent.getStringExtra("num_pass")
        val num_not_pass = intent.getStringExtra("num_not_pass")
        findViewById<TextView>(R.id.title_detail).text = subject
        findViewById<TextView>(R.id.subject).text = subject
        findViewById<TextView>(R.id.location).text = location
        findViewById<TextView>(R.id.num_pass).text = num_pass
        findViewById<TextView>(R.id.num_not_pass).text = num_not_pass
        // The non-null assertion throws if the launching intent lacks the extra, so callers must
        // always supply both latitude and longitude.
        lat = intent.getStringExtra("latitude")!!
        lng = intent.getStringExtra("longitude")!!

        findViewById<Button>(R.id.navMap).setOnClickListener {
            // For lat "13.75" and lng "100.5" this builds google.navigation:q=13.75,100.5;
            // startActivity throws ActivityNotFoundException if no installed app handles that
            // scheme.
            val gmmIntentUri = Uri.parse("google.navigation:q="+lat+","+lng)
            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
            startActivity(mapIntent)
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap

        // The marker is placed before the permission check, so it appears whether or not location
        // access is granted.
        addMarker(lat.toDouble(), lng.toDouble())

        // Ask Permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // A request is made only when no rationale is due, meaning on first ask or after the
            // user chose not to be asked again; when a rationale is due, nothing is requested
            // here.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    LOCATION_REQUEST_CODE
                )
            }
        }
    }

    /**
     * Adds one marker per call and centers the camera on it, so repeated calls stack markers.
     */
    private fun addMarker(
        latitude: Double,
        longitude: Double
    ) {
        val latLng = LatLng(latitude, longitude)
        mMap.addMarker(MarkerOptions().position(latLng))
        // Zoom level 14 frames the point at street scale; moveCamera jumps without animation.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14f))
    }

}
