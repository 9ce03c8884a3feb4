package th.go.obvivex.app.ceo.fragment

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.Spinner

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import kotlinx.android.synthetic.main.tab_fragment_safety_map.*
import kotlinx.android.synthetic.main.tab_fragment_safety_map.view.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.obvivex.app.R
import th.go.obvivex.app.ceo.MapDetailActivity
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.Object.MapControlObject
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.CustomInterface
import th.go.obvivex.app.library.utils.User

class MapFragment : Fragment(), OnMapReadyCallback, CustomInterface.OnItemSelectedListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraMoveCanceledListener, GoogleMap.OnCameraIdleListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private var v:View? = null

    internal var ggAPIClient: GoogleApiClient? = null

    internal var isUpldate = false
    internal var myLocation: Location? = null
    protected var LOG = "MapFragmentCEO"
    protected val REQUEST_CHECK_SETTINGS = 1
    protected val LOCATION_REQUEST_CODE = 200

    private var mapView: MapView? = null
    private var googleMap: GoogleMap? = null

    private var isLoadMore = false
    private var startPage: Int = 0
    protected var maxRows = 10

    private var type_choose = ""
    private var status_choose = ""

    private var gsobj = GsonObject()
    private var gson = Gson()
    private var json = ""
    private var alistCate:ArrayList<String> = ArrayList()
    private var catelist:ArrayList<String> = ArrayList()
    private var cateid: ArrayList<String> = ArrayList()
    private var cateid2: ArrayList<String> = ArrayList()

    private var pastVisiblesItems: Int = 0
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0

    private var fusedLocationClient: FusedLocationProviderClient? = null
    private var txt_location: String? = null

    private var user: User? = null
    private var iServ = ConnectionServices()

    private val funcName = "mangerMapMarker"
    private val mcl = mutableListOf<MapControlObject>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.tab_fragment_safety_map, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // global context
        val gc = requireContext()

        user = User(gc)
        view.progressBar.visibility = View.GONE

        iServ = ConnectionServices()
        txt_location = ""
        checkInternetAlert()

        // The map view needs its lifecycle calls forwarded: onCreate here, the rest in onResume,
        // onPause and onDestroyView.
        map.onCreate(savedInstanceState)

        // The settings check runs before getMapAsync, so its SUCCESS may arrive while googleMap is
        // still null. That is why getCurrentLocation uses a safe call on it.
        displayLocationSettingsRequest(gc)
        map.getMapAsync(this)

        // We need to create an instance of GoogleAPIClient
        ggAPIClient = GoogleApiClient.Builder(gc)
            .addApi(LocationServices.API)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .build()
    }


    override fun onMapReady(map: GoogleMap) {
        googleMap = map

        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.isMyLocationEnabled = true
        }

        googleMap!!.setOnCameraIdleListener(this)
        googleMap!!.setOnCameraMoveStartedListener(this)
        googleMap!!.setOnCameraMoveListener(this)
        googleMap!!.setOnCameraMoveCanceledListener(this)

        // Ask for location permission if it is not granted yet
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && !ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_REQUEST_CODE)
        }

        // Load pins with the default filters
        getPins(googleMap!!)
    }

    // To check status Enable/Disable position yet or not ?
    private fun displayLocationSettingsRequest(context: Context) {
        // This client is separate and serves only the settings check. ggAPIClient is built later
        // in onViewCreated and connected in onStart.
        val googleApiClient = GoogleApiClient.Builder(context)
            .addApi(LocationServices.API).build()
        googleApiClient.connect()

        val locationRequest = LocationRequest.create()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        // The desired interval is 10000 ms and the fastest is half of it, 5000 ms. These values
        // only describe the request for the settings check; no updates are requested here.
        locationRequest.interval = (10000).toLong()
        locationRequest.fastestInterval = (10000 / 2).toLong()

        val builder = LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)
        builder.setAlwaysShow(true)

        val result = LocationServices.SettingsApi
            .checkLocationSettings(googleApiClient, builder.build())
        result.setResultCallback(object : ResultCallback<LocationSettingsResult> {
            override fun onResult(result: LocationSettingsResult) {
                googleApiClient.disconnect()
                val status = result.status
                // SUCCESS reads the location straight away. RESOLUTION_REQUIRED shows a system
                // dialog whose answer is handled by onActivityResult under REQUEST_CHECK_SETTINGS.
                // Any other status code leaves the location unread.
                when (status.statusCode) {
                    // All location settings are satisfied.
                    LocationSettingsStatusCodes.SUCCESS -> initMap()

                    // Location settings are not satisfied, but can be fixed by showing the user a dialog.
                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> try {
                        startIntentSenderForResult(status.resolution!!.intentSender, REQUEST_CHECK_SETTINGS, null, 0, 0, 0, null)
                    } catch (e: IntentSender.SendIntentException) {
                    }
                }
            }
        })
    }

    override fun onStart() {
        // ggAPIClient is built in onViewCreated, which runs before onStart, so it is set by this
        // point.
        ggAPIClient!!.connect()
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        map.onResume()
    }

    override fun onPause() {
        map.onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        map.onDestroy()
        super.onDestroyView()
    }

    override fun onStop() {
        // Disconnects only a connected client.
        if (ggAPIClient!!.isConnected) {
            ggAPIClient!!.disconnect()
        }
        super.onStop()
    }

    private fun initMap() {
        getCurrentLocation()
    }

    private fun getCurrentLocation() {
        Log.i(LOG, "getCurrentLocation")
        // global context
        val gc = requireContext()

        if (ContextCompat.checkSelfPermission(gc, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // getLastLocation can return null when no fix is available. updateView() then keeps
            // retrying every 2 seconds.
            myLocation = LocationServices.FusedLocationApi.getLastLocation(ggAPIClient)
            Log.i(LOG, "myLocation : success." + myLocation)
            googleMap?.setMyLocationEnabled(true)
            updateView()

        } else {
            Log.i(LOG, "myLocation : fail.")
        }
    }

    internal fun update() {
        if (googleMap == null) return
        val latitude = myLocation!!.latitude
        val longitude = myLocation!!.longitude
        val curPos = LatLng(latitude, longitude)
        Log.e("curPoscurPos", curPos.toString())

        // Setting this flag ends the polling loop started in updateView(). Nothing here resets it,
        // so after the first location is used the poll never restarts.
        isUpldate = true

        updateMapPin()

    }

    private fun updateView() {
        // Polls on a background thread every 2 seconds, doing the location read and update() on
        // the UI thread. The loop ends when update() sets isUpldate or the fragment is detached, so
        // it keeps retrying for as long as getLastLocation returns null or the map is not ready.
        object : Thread() {
            override fun run() {
                // Poll every 2 seconds on the UI thread until a location has been used
                while (!isUpldate && isAdded) {
                    activity?.runOnUiThread {
                        if (!isAdded) return@runOnUiThread
                        if (myLocation != null) {
                            update()
                        } else {
                            if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                myLocation = LocationServices.FusedLocationApi.getLastLocation(
                                    ggAPIClient
                                )
                            }
                        }
                    }

                    try {
                        Thread.sleep(2000)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }

                }
            }
        }.start()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.e("resultCode", resultCode.toString())
        // RESULT_OK means the user turned location on, so reading the location is retried. Any
        // other result leaves it unread.
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            if (resultCode == Activity.RESULT_OK) {
                // All required changes were successfully made
                initMap()
            } else {
                // The user was asked to change settings, but chose not to
            }
        }
    }

    override fun onCameraIdle() {
        updateMapPin()
    }

    override fun onCameraMove() {
        updateMapPin()
    }

    override fun onCameraMoveCanceled() {
    }

    override fun onCameraMoveStarted(reason: Int) {
        updateMapPin()
    }

    override fun onConnected(connectionHint: Bundle?) {
    }

    override fun onConnectionSuspended(i: Int) {
    }

    override fun onItemSelected(position: Int) {
        // Reload pins for the selected category, with the status kept from its spinner
        getPins(googleMap ?: return, cateid[position], status_choose)
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
    }

    // Handle the location permission result
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            LOCATION_REQUEST_CODE -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getCurrentLocation()
                }
                return
            }
        }
    }

    // Store the camera target as "lat,lng"
    private fun updateMapPin() {
        // Runs on every camera callback, including onCameraMove, which fires repeatedly during a
        // gesture, so it only builds a string.
        val cc = googleMap!!
        val cloc = cc.cameraPosition.target

        var lat = cloc.latitude.toString()
        var long = cloc.longitude.toString()

        // For example, a target at latitude 13.75 and longitude 100.5 gives "13.75,100.5".
        txt_location = ""
        txt_location += lat+","
        txt_location += long

    }

    /**
     * An empty cid or status sends no filter for that field. The user id is always sent, and the
     * body goes to the "mangerMapMarker" service.
     */
    private fun getPins(googleMap: GoogleMap, cid: String="", status: String="") {
        // Gson send & receive context
        val gsonObject = GsonObject()
        gsonObject.cid = cid
        gsonObject.uid = user!!.userId
        gsonObject.status = status

        // context to send by json format
        val requestJson :String  = Gson().toJson(gsonObject)
        val service = HttpService(funcName, requestJson)

        doAsync {
            // send data to server via service
            val res = service.execute()

            uiThread {
                // An empty body and an empty JSON array "[]" are both treated as no pins. The map
                // is cleared and centred on the user.
                if (!res.isEmpty() && res!="[]") {
                    // decode json to get data
                    if (cid == "") addMapMarker(googleMap, res)
                    else addMapMarker(googleMap, res)
                }else{
                    addMapMarkerNoData(googleMap)
                }
            }
        }

    }

    internal fun addMapMarkerNoData(googleMap: GoogleMap){
        // Clears old pins so that an empty result leaves no stale markers behind.
        googleMap.clear()
        // add default position
        if (myLocation != null) {
            val latitude = myLocation!!.latitude
            val longitude = myLocation!!.longitude
            // Zoom 10 is used because there are no pins to fit bounds to; without a location the
            // camera stays where it is.
            googleMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), 10.0F))
        }

        googleMap.setOnInfoWindowClickListener(this)
    }

    internal fun addMapMarker(googleMap: GoogleMap, str: String){
        googleMap.clear()
        // Each element is one JSON object string. Every key read below must be present, because a
        // missing key gives null and the as* call then throws.
        val ajs = JSArrayObject(str).getJSObject()!!

        // At least one point must be included before build(), or it throws. getPins only calls
        // here when the response is neither empty nor "[]", so there is at least one pin.
        val latLng2 = LatLngBounds.Builder()

        for (i in 0..(ajs.size-1)){
            val jso = JsonParser().parse(ajs[i]) as JsonObject

            // create model pojo
            val data = MapControlObject()
            data.id = jso["id"].asInt
            data.cid = jso["cid"].asInt
            data.subject = jso["subject"].asString
            data.fn = jso["fn"].asString
            data.display_image = jso["display_image"].asString
            data.lat = jso["lat"].asDouble
            data.lng = jso["lng"].asDouble
            data.location = jso["location"].asString
            data.distance = jso["distance"].asString
            data.province = jso["province"].asString
            data.description = jso["description"].asString
            data.num_pass = jso["num_pass"].asString
            data.num_not_pass = jso["num_not_pass"].asString

            mcl.add(data)

            // Custom picture for map pins
            val customMarkerId = getPinFromId(data.cid!!)
            val icon = BitmapDescriptorFactory.fromResource(customMarkerId)
            val lat :Double = data.lat as Double
            val lng :Double = data.lng as Double
            val latLng = LatLng(lat, lng)

            // create marker
            latLng2.include(latLng)

            // set data custom marker
            val title = data.subject
            googleMap.addMarker(MarkerOptions()
                .position(latLng)
                .title(title)
                .icon(icon))
        }

        // Adding the user's position to the bounds makes the fitted camera show both the pins and
        // the user.
        if (myLocation != null) {
            val lat = myLocation!!.latitude
            val lng = myLocation!!.longitude
            latLng2.include(LatLng(lat, lng))
        }

        // move camera to fit all pins
        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLng2.build(), 30))
        // The listener is set again on every load because clear() runs first and this keeps the
        // click handling in place.
        googleMap.setOnInfoWindowClickListener(this)
    }

    /**
     * Markers are matched back to mcl entries by exact LatLng equality. The first entry at that
     * position wins, so two pins with identical coordinates open the same detail screen.
     */
    override fun onInfoWindowClick(marker: Marker?) {
        val ml = marker?.position

        for (i in 0..(mcl.size-1)){
            val lat :Double = mcl[i].lat as Double
            val lng :Double = mcl[i].lng as Double
            if (ml == LatLng(lat, lng)){
                val gc = context
                val intent = Intent(gc, MapDetailActivity::class.java)
                // Every extra is sent as a string built by a template, so a null field arrives as
                // the text "null".
                intent.putExtra("id", "${mcl[i].id}")
                intent.putExtra("subject", "${mcl[i].subject}")
                intent.putExtra("location", "${mcl[i].location}")
                intent.putExtra("latitude", "${mcl[i].lat}")
                intent.putExtra("longitude", "${mcl[i].lng}")
                intent.putExtra("num_pass", "${mcl[i].num_pass}")
                intent.putExtra("num_not_pass", "${mcl[i].num_not_pass}")
                startActivity(intent)
                return
            }
        }
    }

    // Called before init()
    private fun checkInternetAlert() {
        // context
        val gc = requireContext()

        // While offline, accepting the dialog rechecks and shows the dialog again. init() runs
        // only once a connection is found.
        if (!iServ.isInternetConnected(gc)) {
            val builder = AlertDialog.Builder(gc)
            builder.setMessage(R.string.no_internet)
            builder.setPositiveButton(R.string.accept) { _, _ ->
                checkInternet()
            }
            builder.show()
        } else {
            // Page loaded
            init()
        }
    }

    // Refresh page loaded
    private fun checkInternet() {
        // global context
        val gc = requireContext()

        if (!iServ.isInternetConnected(gc)) {
            checkInternetAlert()
        } else {
            init()
        }
    }

    private fun toggleProcessing(status: String){
        if (status == "show"){
            // Show progress bar
            if (requireView().findViewById<ProgressBar>(R.id.progressBar) != null){
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            }
        }else{
            // Hide progress bar
            if (requireView().findViewById<ProgressBar>(R.id.progressBar) != null){
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }
        }
    }

    /*****************************************************************************
     * Load Category List of Type
    ******************************************************************************/
    // Called after the internet check
    private fun init() {
        // Both requests run at the same time. Each one shows the progress bar and each response
        // hides it, so the bar can hide when the first reply arrives.
        callGetSyncType()
        callGetSyncStatus()
    }

    // Called in init()
    private fun callGetSyncType() {
        toggleProcessing("show")

        // gsobj and json are shared fields. cmd is set and serialized synchronously, before
        // callGetSyncStatus overwrites it, so each request carries its own cmd.
        gsobj.cmd = "informType"

        json = gson.toJson(gsobj)

        // context to send by json format
        val service = HttpService("categoryList", json)

        doAsync {
            // send data to server via service
            val res = service.execute()

            uiThread {
                // decode json to get data
                if (!res.isEmpty() ) {
                    updateCateType(res)
                }
            }
        }
    }

    // Called in callGetSyncType after send to server
    internal fun updateCateType(str: String) {
        // Hide processing
        toggleProcessing("hide")

        // Re-array
        catelist = ArrayList()
        cateid = ArrayList()
        // Index 0 is a placeholder with id "". This keeps cateid[i] aligned with spinner position
        // i, and position 0 means no filter.
        catelist.add("เลือกประเภท") // Add select category or null for default
        cateid.add("")

        val ajs = JSArrayObject(str).getJSObject()!!
        alistCate = ajs
        if (alistCate.size > 0) {
            // The spinner is shown only when the server returns at least one type; otherwise it is
            // hidden.
            requireView().findViewById<Spinner>(R.id.spinnerType).visibility = View.VISIBLE
            for (i in 0..(alistCate.size - 1)) {
                val jso = JsonParser().parse(alistCate[i]) as JsonObject
                catelist.add(jso["subject"].asString)//Category name
                cateid.add(jso["id"].asString)//Category ID
            }

            //create an adapter to describe how the items are displayed, adapters are used in several places in android.
            //There are multiple variations of this, but this is the basic variant.
            val aa = ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line, catelist)
            //set the spinners adapter to the previously created one.
            requireView().findViewById<Spinner>(R.id.spinnerType).adapter = aa
            // Doing choose the category
            requireView().findViewById<Spinner>(R.id.spinnerType).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

                // Spinner also reports the initial selection once the adapter is set, so
                // type_choose starts as "".
                override fun onItemSelected(adapterView: AdapterView<*>, view: View, i: Int, l: Long) {

                    // Get the selected category ID
                    type_choose = cateid[i]
                    Log.e("type_choose", type_choose)
                    onItemSelected(i)
                }

                override fun onNothingSelected(adapterView: AdapterView<*>) {

                }
            }
        }else{
            requireView().findViewById<Spinner>(R.id.spinnerType).visibility = View.GONE
        }
    }

    /*****************************************************************************
     * Load Category List of Status
     ******************************************************************************/
    // Called in init()
    private fun callGetSyncStatus() {
        // Show processing
        toggleProcessing("show")

        gsobj.cmd = "informStatus"

        json = gson.toJson(gsobj)

        // context to send by json format
        val service = HttpService("categoryList", json)

        doAsync {
            // send data to server via service
            val res = service.execute()

            uiThread {
                // decode json to get data
                if (!res.isEmpty() ) {
                    updateCateStatus(res)
                }
            }
        }
    }

    // Called in callGetSyncStatus() after send to server
    internal fun updateCateStatus(str: String) {
        // Hide processing
        toggleProcessing("hide")

        // Re-array
        catelist = ArrayList()
        cateid2 = ArrayList()
        // Same alignment rule as the type list: position 0 maps to "" in cateid2.
        catelist.add("เลือกสถานะ") // Add select status or null for default
        cateid2.add("")

        val ajs = JSArrayObject(str).getJSObject()!!
        alistCate = ajs
        if (alistCate.size > 0) {
            requireView().findViewById<Spinner>(R.id.spinnerStatus).visibility = View.VISIBLE
            for (i in 0..(alistCate.size - 1)) {
                val jso = JsonParser().parse(alistCate[i]) as JsonObject
                catelist.add(jso["subject"].asString)//Status name
                cateid2.add(jso["id"].asString)//Status ID
            }

            //create an adapter to describe how the items are displayed, adapters are used in several places in android.
            //There are multiple variations of this, but this is the basic variant.
            val aa = ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line, catelist)
            //set the spinners adapter to the previously created one.
            requireView().findViewById<Spinner>(R.id.spinnerStatus).adapter = aa
            // Doing choose the status
            requireView().findViewById<Spinner>(R.id.spinnerStatus).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

                override fun onItemSelected(adapterView: AdapterView<*>, view: View, i: Int, l: Long) {

                    // Get the selected status ID
                    status_choose = cateid2[i]
                    Log.e("status_choose", status_choose)
                    getPins(googleMap ?: return, type_choose, status_choose)
                }

                override fun onNothingSelected(adapterView: AdapterView<*>) {

                }
            }
        }else{
            requireView().findViewById<Spinner>(R.id.spinnerStatus).visibility = View.GONE
        }
    }


    // Find pin from serverId
    private fun getPinFromId(cid: Int) : Int{
        // Category ids 1, 3 and 4 each have their own drawable; every other id falls back to
        // pin_id11_s.
        when (cid){
            1 ->return R.drawable.pin_map_2
            3 ->return R.drawable.pin_map_1
            4 ->return R.drawable.pin_map_3
            else ->return R.drawable.pin_id11_s
        }
    }

}
