/*
 * Lets the user pick a point on a Google map and returns its coordinates to the calling activity
 * as intent extras. On create it starts a location-settings check. When the settings are
 * satisfied, or the user accepts the system dialog, init fetches the last known location through a
 * GoogleApiClient that is connected in onStart and disconnected in onStop. A background thread
 * then polls every two seconds until a location exists and moves the camera there. Camera
 * listeners keep a label holding the camera target, and the send button returns a result only once
 * that label is non-empty.
 */
package th.go.obvivex.app.map

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_maps.*

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject

class MapsActivity : FragmentActivity(), OnMapReadyCallback
        , GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraMoveListener
        , GoogleMap.OnCameraMoveCanceledListener, GoogleMap.OnCameraIdleListener
        , GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{

    var LOG = "MapsActivity"
    // Request code for the settings resolution dialog, matched in onActivityResult.
    private val REQUEST_CHECK_SETTINGS = 1
    private lateinit var progress: ProgressDialog
    private var gsobj: GsonObject? = null
    private var gson: Gson? = null
    // Holds "lat,lng" of the camera target as shown in the label; it stays empty until the first
    // camera callback, and the send button checks it.
    private var txt_location : String? = null
    private var json:String? = null
    // Request code matched in onRequestPermissionsResult.
    private val LOCATION_REQUEST_CODE = 200
    private var mapFragment:SupportMapFragment? = null
    // Null until onMapReady; updateMapPin and the send handler use it with !!, so they expect the
    // map to have been delivered.
    private var mMap: GoogleMap? = null
    // Built in onCreate so that onStart, which runs afterwards, can connect it; connection is
    // asynchronous, so callers check isConnected before reading the location.
    var ggAPIClient:GoogleApiClient? = null
    // Last known location, or null until getLastLocation returns a fix.
    var myLocation:Location? = null
    // Set only by update(); it ends the polling loop in updateView.
    var isUpldate = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maps)
        txt_location = ""

        progress = ProgressDialog(this)

        initButton()
        // Starts the asynchronous settings check; getCurrentLocation is reached only after it
        // reports success or the user accepts the resolution dialog.
        displayLocationSettingsRequest(this)

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment!!.getMapAsync(this)

        ggAPIClient = GoogleApiClient.Builder(this)
            .addApi(LocationServices.API)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .build()
    }

    private fun initButton()
    {
        // When Send Button is clicked
        send.setOnClickListener {
            // Clicks before any camera event do nothing, because txt_location is still empty.
            if (txt_location != "")
            {
                // init
                gsobj = GsonObject()
                gson = Gson()

                // Add value to GsonObject
                gsobj?.latitude =  mMap!!.cameraPosition.target.latitude.toString()
                gsobj?.longtitude =  mMap!!.cameraPosition.target.longitude.toString()

                // Convert to GSON
                json = gson!!.toJson(gsobj)

                sendDataBack()
            }
        }

        // When Back Button is clicked (Close Activity)
        cancel.setOnClickListener {

            // An empty intent with RESULT_CANCELED tells the caller that no point was chosen.
            val backintent = Intent()

            setResult(Activity.RESULT_CANCELED, backintent)
            finish()
        }
    }

    override fun onStart() {
        // Connects each time the activity becomes visible, paired with the disconnect in onStop.
        ggAPIClient!!.connect()
        super.onStart()
    }

    override fun onStop() {
        // Disconnects only when the client is connected.
        if (ggAPIClient!!.isConnected)
            ggAPIClient!!.disconnect()
        super.onStop()
    }

    // Reached from the settings callback on SUCCESS and from onActivityResult when the user
    // accepts the settings change.
    private fun init()
    {
        Log.i(LOG,"init")
        getCurrentLocation()
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * Registers the camera listeners and asks for the location permission if it is missing.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap

        mMap?.setOnCameraIdleListener(this)
        mMap?.setOnCameraMoveStartedListener(this)
        mMap?.setOnCameraMoveListener(this)
        mMap?.setOnCameraMoveCanceledListener(this)

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))
            {
                // The request is made here and, after an earlier denial, in the branch below;
                // location is fetched later from the settings callback if permission exists.
                ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    LOCATION_REQUEST_CODE)
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    LOCATION_REQUEST_CODE)
            }
        }
    }

    private fun sendDataBack()
    {
        // Send the picked coordinates back to the caller
        val i = Intent()
        // The keys "latitude" and "longitude" carry the strings captured at click; the second
        // reads GsonObject's longtitude field.
        i.putExtra("latitude", gsobj?.latitude)
        i.putExtra("longitude", gsobj?.longtitude)

        setResult(Activity.RESULT_OK, i)
        finish()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == LOCATION_REQUEST_CODE) {
            // grantResults can be empty when the request is interrupted; only the first entry is
            // checked because a single permission was requested.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) getCurrentLocation()
        }
    }

    private fun updateMapPin()
    {
        // For a camera target of 13.75, 100.5 this yields "13.75,100.5".
        txt_location = "" +
                    mMap!!.cameraPosition.target.latitude.toString() + "," +
                mMap!!.cameraPosition.target.longitude.toString()

        location.text = txt_location
    }

    internal fun update()
    {
        // Needs a non-null myLocation; updateView calls this only after checking for null.
        val lat_lng = LatLng(myLocation!!.latitude, myLocation!!.longitude)
        // Zoom level 17 centres the camera closely on the current position.
        mMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(lat_lng, 17F))
        // The flag is set here so the polling loop stops on its next check.
        isUpldate = true
        updateMapPin()
    }

    private fun updateView()
    {
        // Polls every two seconds until the camera has been moved to the current location
        var _thread = object : Thread() {
            override fun run() {
                Log.i(LOG,"run : is running.")
                // The loop ends when update() sets isUpldate, which needs a non-null location,
                // or when the activity is finishing or destroyed.
                while (!isUpldate && !isFinishing && !isDestroyed) {
                    // Map and location calls are posted to the main thread, since GoogleMap must
                    // be used there; the worker thread only sleeps between passes.
                    runOnUiThread {

                        if (myLocation != null)
                        {
                            Log.i(LOG,"run : update.")
                            update()
                        }
                        else
                        {
                            Log.i(LOG,"run : myLocation = null.")

                            // Covers the case where getCurrentLocation ran before the client had
                            // connected, so its first read was skipped.
                            if (ContextCompat.checkSelfPermission(this@MapsActivity,
                                    Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED && ggAPIClient!!.isConnected)
                            {
                                // getLastLocation can return null, for example before a fix exists;
                                // the next pass tries again.
                                myLocation = LocationServices.FusedLocationApi.getLastLocation(ggAPIClient)
                                Log.i(LOG,"run : get myLocation")
                            }
                        }
                    }

                    // An interrupt is only logged, and the loop keeps going.
                    try { Thread.sleep(2000) } catch (e: InterruptedException) { e.printStackTrace()
                    }
                }
            }
        }
        // Each call to getCurrentLocation starts a new thread, so more than one can be polling at
        // once; every one of them stops once isUpldate is true.
        _thread.start()
    }

    // These callbacks are empty; the connection state is only observed by polling isConnected.
    override fun onConnected(p0: Bundle?) {
    }

    override fun onConnectionFailed(p0: ConnectionResult) {
    }

    override fun onConnectionSuspended(p0: Int) {
    }

    override fun onCameraIdle() {
        // Together with onCameraMove and onCameraMoveStarted, this keeps the label in step with
        // the map centre while the user drags.
        updateMapPin()
    }

    override fun onCameraMove() {
        updateMapPin()
    }

    override fun onCameraMoveCanceled() {
    }

    override fun onCameraMoveStarted(p0: Int) {
        updateMapPin()
    }

    private fun getCurrentLocation()
    {
        Log.i(LOG,"getCurrentLocation")
        // Without permission nothing is fetched; a later grant reaches this method again through
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (ggAPIClient!!.isConnected)
                myLocation = LocationServices.FusedLocationApi.getLastLocation(ggAPIClient)

            Log.i(LOG,"myLocation : success.$myLocation")

            // Turns on the my-location layer; the call is made only inside the permission check
            // above.
            mMap?.setMyLocationEnabled(true)

            updateView()

        } else {
            Log.i(LOG,"myLocation : fail.")
        }
    }

    private fun displayLocationSettingsRequest(context: Context)
    {
        // A separate client used only for this settings check; it is disconnected at the start of
        // the callback.
        val googleApiClient = GoogleApiClient.Builder(context)
            .addApi(LocationServices.API).build()
        googleApiClient.connect()

        val locationRequest = LocationRequest.create()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        // The interval values only describe the accuracy needed for the settings check; no
        // location updates are requested with this request.
        locationRequest.interval = 10000
        locationRequest.fastestInterval = 5000
        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)

        builder.setAlwaysShow(true)

        val result =
            LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build())
        result.setResultCallback(object : ResultCallback<LocationSettingsResult> {
            override fun onResult(result: LocationSettingsResult) {
                googleApiClient.disconnect()
                val status = result.status
                // Only three status codes are handled; any other code is ignored.
                when (status.statusCode) {
                    LocationSettingsStatusCodes.SUCCESS -> {
                        Log.i(LOG,"All location settings are satisfied.")
                        init()
                    }
                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                        Log.i(
                            LOG,
                            "Location settings are not satisfied. Show the user a dialog to upgrade location settings ")
                        try {
                            // Show the dialog by calling startResolutionForResult(), and check the result
                            // in onActivityResult().
                            status.startResolutionForResult(this@MapsActivity,REQUEST_CHECK_SETTINGS)
                        } catch (e: IntentSender.SendIntentException) {
                            Log.i(LOG, "PendingIntent unable to execute request.")
                        }

                    }
                    // No location is fetched on this path, but the user can still pick a point by
                    // moving the map.
                    LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> Log.i(
                        LOG,
                        "Location settings are inadequate, and cannot be fixed here. Dialog not created.")
                }
            }
        })
    }

    // Answers from the settings dialog arrive here. Cancelling leaves the map without the current
    // location, and any other request code finishes the activity.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CHECK_SETTINGS -> when (resultCode) {
                Activity.RESULT_OK -> {
                    Log.i(LOG,"User agreed to make required location settings changes.")
                    init()
                }
                Activity.RESULT_CANCELED -> Log.i(LOG,"User choose not to make required location settings changes.")
            }
            else -> finish()
        }

    }
}
