/*
 * Lets the user pick a point on a Google map and returns it to the calling screen as "latitude"
 * and "longitude" string extras. onCreate reads optional starting coordinates from the intent,
 * wires the send and cancel buttons, asks Play services to check the device location settings, and
 * loads the map asynchronously. Once settings are satisfied, either directly or after the
 * resolution dialog reported in onActivityResult, init reads the last known location and a
 * background thread polls every two seconds until update can centre the camera. Camera listeners
 * keep txt_location and the on-screen label in step with the map centre, and the send button
 * copies that centre into latitude/longitude before sendDataBack finishes with RESULT_OK.
 */
package th.go.obvivex.app.library.result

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
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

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

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import org.json.JSONObject

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.service.HttpService

/**
 * Acts as its own map-ready, camera and GoogleApiClient listener, so all callbacks arrive on this
 * instance; the connection callbacks themselves are left empty.
 */
class MapsResultActivity : FragmentActivity(), OnMapReadyCallback,
        GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraMoveListener,
        GoogleMap.OnCameraMoveCanceledListener, GoogleMap.OnCameraIdleListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener{

    var gsobj: GsonObject? = null
    var gson: Gson? = null
    var json: String? = null

    var LOG = "MapsResultActivity"
    private var mMap: GoogleMap? = null
    lateinit var progress : ProgressDialog
    var myLocation: Location? = null
    var ggAPIClient: GoogleApiClient? = null
    private var mapFragment: SupportMapFragment? = null
    /**
     * Set by update once the camera has been positioned; the polling loop in updateView stops when
     * it becomes true.
     */
    var isUpldate = false
    /**
     * Stays "" until updateMapPin first runs, and the send button does nothing while it is empty.
     */
    private var txt_location:String? =null
    /**
     * Request code for the location-settings resolution dialog, matched in onActivityResult.
     */
    private val REQUEST_CHECK_SETTINGS = 1
    /**
     * Request code for the runtime permission prompt, matched in onRequestPermissionsResult.
     */
    private val LOCATION_REQUEST_CODE = 200

    private val gSon2 = Gson()
    private var json2 = ""

    /**
     * Empty unless the intent supplies a starting point; update centres on these instead of the
     * device location when latitude is non-empty, and the send button overwrites both with the map
     * centre.
     */
    private var latitude = ""
    private var longitude = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maps_result)

        txt_location = ""
        progress = ProgressDialog(this)

        if (intent.hasExtra("latitude")){
            latitude = intent.getStringExtra("latitude")
        }

        if (intent.hasExtra("longitude")){
            longitude = intent.getStringExtra("longitude")
        }


        // Set Button
        initButton()

        // display location setings.
        displayLocationSettingsRequest(this@MapsResultActivity)

        // set map fragment.
        mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // mMap stays null until onMapReady runs; until then update returns early without setting
        // isUpldate, so the polling loop keeps retrying.
        mapFragment!!.getMapAsync(this)

        // Get Google API Client.
        ggAPIClient = GoogleApiClient.Builder(this@MapsResultActivity)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build()
    }

    private fun initButton(){
        // Save
        findViewById<Button>(R.id.send).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Send is ignored until the camera has reported a position at least once, so the
                // returned point is always a real map centre rather than the raw intent values.
                if (txt_location != "") {

                    // The camera target becomes the result, e.g. a centre of 13.75, 100.5 gives
                    // latitude "13.75" and longitude "100.5".
                    latitude = mMap!!.cameraPosition.target.latitude.toString() + ""
                    longitude = mMap!!.cameraPosition.target.longitude.toString() + ""

                    Log.e("latitude aaa", latitude)
                    Log.e("longitude bbb", longitude)

                    sendDataBack()
                }
            }
        })

        // Cancel
        findViewById<Button>(R.id.cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent()
                // Cancel returns RESULT_CANCELED with an empty intent, so the caller receives no
                // coordinates.
                setResult(RESULT_CANCELED, intent)
                finish()
            }
        })

    }

    private fun checkLocation(latitude: String, longitude: String){
        val gsonObj = GsonObject()
        gsonObj.lat = latitude
        gsonObj.lng = longitude

        json2 = gSon2.toJson(gsonObj)
        Log.e("wit json2",json2)

        val httpService = HttpService("provinceByGoogle", json2)

        doAsync {
            val result = httpService.execute()
            uiThread {
                if (result.isNotEmpty() && result != "[]") {
                    val jsonObj = JSONObject(result)
                    val status = jsonObj.get("status").toString()
                    Log.e("wit status", status)

                    if (status == "success"){
                        gsobj = GsonObject()
                        gson = Gson()

                        gsobj?.latitude = latitude
                        gsobj?.longtitude = longitude

                        json = gson!!.toJson(gsobj)


                        sendDataBack()
                    } else {
                        Toast.makeText(applicationContext, "ไม่อยู่ในพื้นที่เทศบาลเมืองป่าตอง", Toast.LENGTH_SHORT).show()
                    }

                }
            }

        }

    }

    override fun onStart() {
        // Connected here and disconnected in onStop; getLastLocation in getCurrentLocation and in
        // the polling thread uses this client.
        ggAPIClient!!.connect()
        super.onStart()
    }

    override fun onStop() {
        // Guarded so that stopping before the connection finishes does not call disconnect on an
        // unconnected client.
        if (ggAPIClient!!.isConnected) {
            ggAPIClient!!.disconnect()
        }
        super.onStop()
    }

    private fun init() {
        Log.i(LOG, "init")
        getCurrentLocation()
    }

    /**
     * Enables the my-location layer only when fine location is already granted, registers this
     * activity for camera events, and otherwise asks for the permission. When
     * shouldShowRequestPermissionRationale is true no prompt is shown, so the map opens without
     * location; a grant leads to getCurrentLocation through onRequestPermissionsResult.
     */
    override fun onMapReady(googleMap: GoogleMap) {

        mMap = googleMap

        if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
        ) {
            mMap?.isMyLocationEnabled = true
        }

        // set Map listener
        mMap?.setOnCameraIdleListener(this)
        mMap?.setOnCameraMoveStartedListener(this)
        mMap?.setOnCameraMoveListener(this)
        mMap?.setOnCameraMoveCanceledListener(this)

        // Request user granted permission if you need this permission
        if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
        ) {

            if (!ActivityCompat.shouldShowRequestPermissionRationale(
                            this,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    )
            ) {
                ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        LOCATION_REQUEST_CODE
                )
            }
        }
    }

    /**
     * Finishes with RESULT_OK and the current latitude/longitude strings; both are "" if the
     * intent supplied none and the send button never set them.
     */
    fun sendDataBack() {
        val data = Intent()
        data.putExtra("latitude", latitude)
        data.putExtra("longitude", longitude)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    /**
     * Only LOCATION_REQUEST_CODE is handled; an empty grantResults array or a denial leaves the
     * map open with no location fetch.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            LOCATION_REQUEST_CODE -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty()
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                ) {
                    // permission was granted, so get the current location.
                    getCurrentLocation()
                }
                return
            }
        }
    }

    override fun onConnected(bundle: Bundle?) {}

    override fun onConnectionSuspended(cause: Int) {}

    override fun onConnectionFailed(result: ConnectionResult) {}

    /**
     * Every camera phase except cancellation refreshes the label, so it tracks the centre while
     * the user drags and again when the map settles.
     */
    override fun onCameraMoveStarted(reason: Int) {
        updateMapPin()
    }

    override fun onCameraMoveCanceled() {

    }

    override fun onCameraIdle() {
        updateMapPin()
    }

    override fun onCameraMove() {
        updateMapPin()
    }

    /**
     * Formats the camera target as "lat,lng", e.g. 13.75 and 100.5 become "13.75,100.5", and
     * writes it both to txt_location and to the location TextView.
     */
    private fun updateMapPin() {
        txt_location = mMap!!.cameraPosition.target.latitude.toString() + "," +
                mMap!!.cameraPosition.target.longitude.toString()

        val location = findViewById<View>(R.id.location) as TextView
        location.text = txt_location
    }

    /**
     * Starts from the device location, then prefers the intent coordinates when latitude is
     * non-empty, and moves the camera there at zoom 17. myLocation is dereferenced first in every
     * case, so callers must only reach this once myLocation is non-null, as the polling loop does.
     */
    fun update() {
        if (mMap == null) return
        var latlng = LatLng(myLocation!!.latitude, myLocation!!.longitude)

        if (latitude != ""){
            latlng = LatLng(latitude.toDouble(), longitude.toDouble())
        }
        mMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 17.0f))

        // Marks the camera as placed, which ends the polling loop on its next check.
        isUpldate = true
        updateMapPin()
    }

    /**
     * Polls from a background thread, but every read of myLocation and every map call is posted to
     * the UI thread with runOnUiThread. The loop ends when update has run or the activity is
     * finishing or destroyed.
     */
    private fun updateView() {
        val doThread = object : Thread() {
            override fun run() {
                Log.i(LOG, "run : is running.")
                while (!isUpldate && !isFinishing && !isDestroyed) {
                    runOnUiThread(Runnable {
                        if (myLocation != null) {
                            Log.i(LOG, "run : update.")

                            // update view
                            update()
                        } else {
                            Log.i(LOG, "run : myLocation = null.")
                            if (ContextCompat.checkSelfPermission(
                                            this@MapsResultActivity,
                                            Manifest.permission.ACCESS_FINE_LOCATION
                                    ) == PackageManager.PERMISSION_GRANTED
                            ) {

                                // Retries the last known location on each tick; e.g. if it is null
                                // on the first two ticks and available on the third, the camera
                                // moves about four seconds after polling starts.
                                myLocation =
                                        LocationServices.FusedLocationApi.getLastLocation(ggAPIClient)
                                Log.i(LOG, "run : get myLocation")
                            }
                        }
                    })
                    try {
                        // Sets the two-second gap between ticks; an interrupt is only logged and
                        // the loop continues.
                        Thread.sleep(2000)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }

                }
            }
        }
        doThread.start()
    }

    /**
     * Runs only with fine-location permission; getLastLocation may return null, which is why
     * updateView keeps polling instead of centring the camera here.
     */
    private fun getCurrentLocation() {
        Log.i(LOG, "getCurrentLocation")

        if (ContextCompat.checkSelfPermission(
                        this, Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
        ) {

            // get my location.
            myLocation = LocationServices.FusedLocationApi.getLastLocation(ggAPIClient)
            Log.i(LOG, "myLocation : success.$myLocation")

            // enable my location.
            mMap?.isMyLocationEnabled = true

            // view update.
            updateView()
        } else {
            Log.i(LOG, "myLocation : fail.")
        }
    }

    /**
     * Uses a separate, short-lived client only for the settings check; it is disconnected as soon
     * as the result arrives.
     */
    private fun displayLocationSettingsRequest(context: Context) {
        val googleApiClient = GoogleApiClient.Builder(context)
                .addApi(LocationServices.API).build()
        googleApiClient.connect()

        val locationRequest = LocationRequest.create()
        // A high-accuracy request with a 10 s interval and 5 s fastest interval defines which
        // device settings the check requires.
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        locationRequest.interval = (10000).toLong()
        locationRequest.fastestInterval = (5000).toLong()
        val builder = LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)

        builder.setAlwaysShow(true)

        val result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build())
        result.setResultCallback(object : ResultCallback<LocationSettingsResult> {
            override fun onResult(result: LocationSettingsResult) {
                googleApiClient.disconnect()
                val status = result.status
                // SUCCESS proceeds straight to init, RESOLUTION_REQUIRED shows the system dialog
                // whose answer comes back through onActivityResult, and
                // SETTINGS_CHANGE_UNAVAILABLE only logs, so no location is fetched.
                when (status.statusCode) {
                    LocationSettingsStatusCodes.SUCCESS -> {
                        Log.i(LOG, "All location settings are satisfied.")

                        // initialize.
                        init()
                    }

                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                        Log.i(
                                LOG,
                                "Location settings are not satisfied. Show the user a dialog to " + "upgrade location settings "
                        )

                        try {
                            // Show the dialog by calling startResolutionForResult(), and check the result
                            // in onActivityResult().
                            status.startResolutionForResult(this@MapsResultActivity, REQUEST_CHECK_SETTINGS)
                        } catch (e: IntentSender.SendIntentException) {
                            Log.i(LOG, "PendingIntent unable to execute request.")
                        }

                    }

                    LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> Log.i(
                            LOG,
                            "Location settings are inadequate, and cannot be fixed here. Dialog " + "not created."
                    )
                }
            }
        })
    }


    /**
     * Agreeing in the settings dialog continues to init, and declining leaves the screen open
     * without a location. Any request code other than REQUEST_CHECK_SETTINGS finishes the
     * activity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CHECK_SETTINGS -> when (resultCode) {
                Activity.RESULT_OK -> {
                    Log.i(LOG, "User agreed to make required location settings changes.")

                    // initialize.
                    init()
                }
                Activity.RESULT_CANCELED -> {
                    Log.i(LOG, "User choose not to make required location settings changes.")
                }
            }
            else -> finish()
        }
    }
}
