/*
 * Lists the kinds of service point from the server and, when one is picked, draws that kind's
 * points as pins on a Google map. onCreate reads the last known position once, asks for the map
 * asynchronously and, when online, loads the kinds into the adapter. The adapter reports a pick
 * through onItemSelected with the kind's id. Each request runs on a background thread and handles
 * its reply on the UI thread. Pins are drawn only after onMapReady has stored the map, and points
 * ties each drawn pin to its row for the info-window click.
 */
package th.go.obvivex.app.service

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.ServiceCenterAdapter
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.CustomInterface

/**
 * Service points near me: the kinds of service point with how many of each there are
 * (serviceCenterCategory), and on a map the points of the kind picked (serviceCenterMarkers).
 * Both requests carry the device's last known position. A pin's info window opens the point's card
 * (SeasonDetailActivity).
 */
class ServiceCenterActivity : AppCompatActivity(), OnMapReadyCallback,
        CustomInterface.OnItemSelectedListener, GoogleMap.OnInfoWindowClickListener {

    private val fn_cate = "serviceCenterCategory"
    private val fn_markers = "serviceCenterMarkers"
    private val gson = Gson()
    private val iService = ConnectionServices()
    /**
     * Set in onCreate before any request is made, so both reply handlers can use it.
     */
    private lateinit var adapter: ServiceCenterAdapter
    private var googleMap: GoogleMap? = null
    /**
     * Read once in onCreate; the camera and every request body use this same value, and it stays
     * null without permission or a fix.
     */
    private var myLocation: Location? = null
    /**
     * Each pin drawn by showPins, keyed to the JSON row it came from; it is cleared together with
     * the map, so it never holds removed pins.
     */
    private val points = HashMap<Marker, JsonObject>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service_center)

        adapter = ServiceCenterAdapter(this, this)
        val rv = findViewById<RecyclerView>(R.id.recyclerview)
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter

        // Read before the map and the category request start, since both use it.
        myLocation = lastKnownLocation()
        (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync(this)

        if (!iService.isInternetConnected(this)) {
            showStatus(getString(R.string.no_internet))
        } else {
            callGetSyncCate()
        }
    }

    /**
     * This may run before or after a markers reply; showPins draws nothing while googleMap is
     * still null.
     */
    override fun onMapReady(map: GoogleMap) {
        googleMap = map
        map.setOnInfoWindowClickListener(this)
        myLocation?.let {
            // Zoom 13 around the user's position; with no position the camera is left where the
            // map starts.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(it.latitude, it.longitude), 13f))
        }
    }

    /** The freshest fix any enabled provider holds; null without the location permission or a fix. */
    @SuppressLint("MissingPermission")
    private fun lastKnownLocation(): Location? {
        // Either permission is enough; there is no position only when both are denied.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null
        }
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // For example, a GPS fix at time 1000 and a network fix at time 2000 give the network fix;
        // providers holding no fix are dropped.
        return lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
    }

    /** The request body: the position (when known) and, for the pins, the kind. */
    private fun request(cid: String? = null): String {
        // Gson leaves null fields out by default, so the category request carries no cid, and an
        // unknown position sends no coordinates.
        val gsobj = GsonObject()
        gsobj.cid = cid
        myLocation?.let {
            gsobj.latitude = it.latitude.toString()
            gsobj.longtitude = it.longitude.toString()
        }
        return gson.toJson(gsobj)
    }

    private fun callGetSyncCate() {
        toggleProcessing(true)
        val service = HttpService(fn_cate, request())
        doAsync {
            val result = service.execute()
            uiThread {
                toggleProcessing(false)
                // An empty reply (a failed request) and an empty JSON array both show the no-data
                // status and leave the list as it is.
                if (result.isNotEmpty() && result != "[]") {
                    adapter.clearDataArray()
                    // The list is emptied before the rows are added, so it holds only this reply's
                    // kinds.
                    adapter.addDataArray(JSArrayObject(result).getJSObject()!!)
                } else {
                    showStatus(getString(R.string.nodata))
                }
            }
        }
    }

    /** A kind was picked on the list (position is its id): its points replace the pins. */
    override fun onItemSelected(position: Int) {
        toggleProcessing(true)
        // The kind's id goes as cid, e.g. a pick reporting 3 sends cid "3" together with the
        // position.
        val service = HttpService(fn_markers, request(position.toString()))
        doAsync {
            val result = service.execute()
            uiThread {
                toggleProcessing(false)
                // A failed or empty reply becomes an empty list, so the old pins are still cleared
                // and no_result is shown.
                showPins(if (result.isNotEmpty() && result != "[]") JSArrayObject(result).getJSObject()!! else ArrayList())
            }
        }
    }

    private fun showPins(list: ArrayList<String>) {
        val map = googleMap ?: return
        map.clear()
        points.clear()
        if (list.isEmpty()) {
            showStatus(getString(R.string.no_result))
            return
        }
        // Hides a status message left by an earlier empty or failed load.
        findViewById<TextView>(R.id.text_status).visibility = View.GONE
        val bounds = LatLngBounds.Builder()
        for (s in list) {
            val jo = JsonParser().parse(s) as JsonObject
            // Each row must carry lat, lng and subject; location is optional, and a row without it
            // gets a pin with no snippet.
            val pos = LatLng(jo["lat"].asDouble, jo["lng"].asDouble)
            val marker = map.addMarker(MarkerOptions().position(pos).title(jo["subject"].asString).snippet(jo["location"]?.asString))
            points[marker] = jo
            bounds.include(pos)
        }
        // Adding the user's position keeps both the pins and the user in view.
        myLocation?.let { bounds.include(LatLng(it.latitude, it.longitude)) }
        // Fits the pins (and the user) with 50 pixels of padding; the builder always has a point
        // here, because the list had at least one row.
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 50))
    }

    override fun onInfoWindowClick(marker: Marker) {
        // A marker that showPins did not record has no row and is ignored.
        val jo = points[marker] ?: return
        val intent = Intent(this, SeasonDetailActivity::class.java)
        intent.putExtra("name", jo["subject"].asString)
        intent.putExtra("lat", jo["lat"].asDouble)
        intent.putExtra("lng", jo["lng"].asDouble)
        // level and image may be absent and then travel as null; location and description fall
        // back to empty text.
        intent.putExtra("level", jo["level"]?.asString)
        intent.putExtra("image", jo["display_image"]?.asString)
        intent.putExtra("location", jo["location"]?.asString ?: "")
        intent.putExtra("description", jo["description"]?.asString ?: "")
        startActivity(intent)
    }

    private fun showStatus(text: String) {
        val status = findViewById<TextView>(R.id.text_status)
        status.text = text
        status.visibility = View.VISIBLE
    }

    private fun toggleProcessing(show: Boolean) {
        findViewById<ProgressBar>(R.id.progressBar).visibility = if (show) View.VISIBLE else View.GONE
    }
}
