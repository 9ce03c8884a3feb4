/*
 * Displays one emergency report whose fields arrive as intent extras, with a map marker, its
 * stored images and, for admin or superadmin users, spinners to change type, level, damage and
 * status and a picker to attach images. Setup is a chain of calls: onCreate hides the form and
 * starts getInformCategory, which loads the type list, then the level list, then the damage list,
 * and only then runs setupSpinner, which binds the spinners and calls initData and then initImage.
 * The map loads on its own, so initData and onMapReady share pendingLatLng to place the marker
 * whichever runs first. Pressing update runs updateList, which sends the attached files and the
 * JSON update as two separate background requests; only the JSON reply reaches completeUpdate,
 * which closes the screen with RESULT_OK.
 */
package th.go.obvivex.app.emergency

import android.Manifest
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.webkit.MimeTypeMap
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.darsh.multipleimageselect.activities.AlbumSelectActivity
import com.darsh.multipleimageselect.models.Image
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.io.File

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONException

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.CategoryObject
import th.go.obvivex.app.library.Object.InformObject
import th.go.obvivex.app.library.adapter.AttachImageAdapter
import th.go.obvivex.app.library.adapter.ShowImageAdapter
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.User

/**
 * Of all the map and GoogleApiClient callbacks implemented here, only onMapReady does any work;
 * the camera and connection callbacks have empty bodies.
 */
class EmergencyDetailActivity : AppCompatActivity(), OnMapReadyCallback,GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraMoveListener,GoogleMap.OnCameraMoveCanceledListener, GoogleMap.OnCameraIdleListener,GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener{
    override fun onCameraIdle() {

    }

    override fun onCameraMove() {

    }

    override fun onCameraMoveCanceled() {

    }

    override fun onCameraMoveStarted(p0: Int) {
    }

    override fun onConnected(p0: Bundle?) {
    }

    override fun onConnectionSuspended(p0: Int) {
    }

    override fun onConnectionFailed(p0: ConnectionResult) {
    }

    /**
     * Built in onCreate, connected in onStart and disconnected in onStop, so the `!!` in those
     * callbacks depends on onCreate having run first, which the activity lifecycle ensures.
     */
    private var ggAPIClient: GoogleApiClient? = null
    private lateinit var mMap: GoogleMap
    /**
     * Set by initData when coordinates parse before the map is ready; onMapReady reads it to add
     * the marker.
     */
    private var pendingLatLng: LatLng? = null
    private var mapFragment: SupportMapFragment? = null
    private var pd: ProgressDialog? = null


    private lateinit var  user:User

    /**
     * Request codes that onActivityResult uses to tell the gallery result apart from the photo
     * result.
     */
    private val REQUEST_GELERRY = 901
    private val REQUEST_TAKE_PHOTO = 902
    private var mCurrentPhotoPath = ""
    private val LOCATION_REQUEST_CODE = 200

    /**
     * Replaced by a fresh adapter in initImage; the replacement is the one bound to
     * recycler_image2 and read by updateList and checkHaveImage.
     */
    private var sl = AttachImageAdapter(this@EmergencyDetailActivity)

    private val ifo = InformObject()
    private var inform_id = ""
    /**
     * Service name for the JSON update request sent in updateList.
     */
    private var functionName = "informUpdate"

    /**
     * Each id list runs parallel to its subject list, so subject[i] is the label for id[i] and a
     * spinner position maps straight back to an id. Index 0 holds id 0 with a placeholder label.
     * If the server returns ids 5 and 7, typeId is [0, 5, 7], and choosing spinner position 2
     * gives 7.
     */
    var typeId :ArrayList<Int> = ArrayList<Int>()
    var typeSubject :ArrayList<String> = ArrayList<String>()
    var levelId :ArrayList<Int> = ArrayList<Int>()
    var levelSubject :ArrayList<String> = ArrayList<String>()
    var damageId :ArrayList<Int> = ArrayList<Int>()
    var damageSubject :ArrayList<String> = ArrayList<String>()
    /**
     * Filled with fixed ids in setupSpinner rather than from the server; the ids are 0, 1 and 3,
     * so spinner position 2 maps to status 3.
     */
    private var statusId :ArrayList<Int> = ArrayList<Int>()
    private var statusSubject :ArrayList<String> = ArrayList<String>()

    /**
     * requestFeature has to run before any content is added, so it comes before super.onCreate and
     * setContentView. getInformCategory starts the category chain that ends with initData, while
     * the map loads on its own through getMapAsync.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        window.requestFeature(Window.FEATURE_ACTION_BAR)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_emergency_detail)

        user = User(this@EmergencyDetailActivity)
        Log.i("userClass",user.userClass)
        getInformCategory()

        mapFragment = supportFragmentManager.findFragmentById(R.id.mapEmerg) as SupportMapFragment
        mapFragment!!.getMapAsync(this)

        ggAPIClient = GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build()



        val choose_img = findViewById<LinearLayout>(R.id.choose_img)
        choose_img.setOnClickListener({ view ->
            setChooseImage()
        })


    }

    /**
     * Passes 5 under the "limit" extra to the picker; the chosen images come back in
     * onActivityResult under REQUEST_GELERRY.
     */
    private fun setChooseImage() {
        val intent = Intent(this, AlbumSelectActivity::class.java)
        intent.putExtra("limit", 5)
        startActivityForResult(intent, REQUEST_GELERRY)
    }

    /**
     * Appends the picked images to the current attachment adapter, then shows or hides the
     * attachment strip to match the new count.
     */
    private fun addImages(al: ArrayList<Image>) {
        sl.addDataArray(al)
        checkHaveImage()
        sl.getDataToString()
    }

    /**
     * Same as addImages, but takes plain file paths, such as the camera photo path.
     */
    private fun addImagesPath(al: ArrayList<String>) {
        sl.addDataArrayPath(al)
        checkHaveImage()
        sl.getDataToString()
    }

    /**
     * Broadcasts a media-scan request for the file at mCurrentPhotoPath so the new photo shows up
     * in the device gallery.
     */
    private fun galleryAddPic() {
        val mediaScanIntent = Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE")
        val f = File(mCurrentPhotoPath)
        val contentUri = Uri.fromFile(f)
        mediaScanIntent.data = contentUri
        this.sendBroadcast(mediaScanIntent)
    }

    /**
     * The attachment section show_img2 is visible only while the adapter holds at least one item.
     * Adding images and removing an item both call this so the section follows the count.
     */
    private fun checkHaveImage() {
        Log.e("sssss", sl.itemCount.toString() + "")
        if ( sl.itemCount > 0) {
            val show_img = findViewById<LinearLayout>(R.id.show_img2)
            show_img.visibility = View.VISIBLE
        } else {
            val show_img = findViewById<LinearLayout>(R.id.show_img2)
            show_img.visibility = View.GONE
        }
    }


    /**
     * Results other than RESULT_OK are ignored. A gallery result needs a non-null data intent with
     * an "images" list, because `data!!` throws otherwise.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_GELERRY ) {
                val images = data!!.getParcelableArrayListExtra<Image>("images")
                addImages(images)

                Log.i("REQUEST_GELERRY", images.size.toString() + "")
            } else if (requestCode == REQUEST_TAKE_PHOTO ) {
                val img  = ArrayList<String>()
                img.add(mCurrentPhotoPath)

                galleryAddPic()

                addImagesPath(img)
            }
        }
    }

    /**
     * The client connects each time the activity starts and is paired with the disconnect in
     * onStop.
     */
    override fun onStart() {
        ggAPIClient!!.connect()
        super.onStart()
    }

    override fun onStop() {
        // disconnect runs only when the client is connected, so stopping before a connection
        // completes skips it.
        if (ggAPIClient!!.isConnected) {
            ggAPIClient!!.disconnect()
        }
        super.onStop()
    }

    /**
     * Stores the map, then adds any marker that initData deferred, because initData may have
     * parsed the coordinates before this callback ran.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        pendingLatLng?.let { addMarker(it.latitude, it.longitude) }
        mMap.setOnCameraIdleListener(this)
        mMap.setOnCameraMoveStartedListener(this)
        mMap.setOnCameraMoveListener(this)
        mMap.setOnCameraMoveCanceledListener(this)
        val activity = this
        // Asks for fine location only when it is not granted and no rationale is due; if a
        // rationale should be shown, no request is made and nothing is displayed.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
                            Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(activity,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        LOCATION_REQUEST_CODE)
            }
        }
    }



    /**
     * Needs mMap to be set, so callers check ::mMap.isInitialized or go through pendingLatLng.
     * Moves the camera straight to the point at zoom 14 without animation.
     */
    private fun addMarker(lat: Double, lng: Double) {
        Log.e("LatLng", lat.toString() + "///" + lng)
        val currentLatLng = LatLng(lat, lng)
        mMap.addMarker(MarkerOptions().position(currentLatLng))
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 14f))
    }

    /**
     * Sends two requests that do not wait for each other. The first is a multipart upload of the
     * attached files plus uploadKey to "informAdminReply", and its result is ignored. The second
     * is the InformObject as JSON to functionName, and its result goes to completeUpdate. The
     * status is sent as a string, so status 3 becomes "3".
     */
    private fun updateList(id: Int,uid:String?,type_id:Int,level_id:Int,damage_id:Int,status:Int) {
        val ifo = InformObject()
        ifo.id = id
        ifo.uid = uid
        ifo.type_id = type_id
        ifo.level_id = level_id
        ifo.damage_id = damage_id
        ifo.status = status.toString()

        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        try {
            // The adapter's data is a JSON array of items with an "img" file path. Files missing
            // on disk are skipped, but i still advances, so the part names follow array positions:
            // if item 1 is missing, the parts are img0 and img2.
            val js = sl.getDataToString()
            val array = JSArrayObject(js!!).getJSObject()
            array!!
            for (i in array.indices) {
                val json = array[i]
                val jsonObject = JsonParser().parse(json) as JsonObject
                val source = jsonObject.get("img").asString
                val sourceFile = File(source)
                if (sourceFile.exists()) {
                    val mimeType = getMimeType(source)
                    // getMimeType returns null for an unknown extension, and the part then falls
                    // back to application/octet-stream; "photo.jpg" gives image/jpeg.
                    val MEDIA_TYPE = MediaType.parse(mimeType ?: "application/octet-stream")
                    builder.addFormDataPart("img$i", sourceFile.name, RequestBody.create(MEDIA_TYPE, sourceFile))
                }
            }

        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // Uses the same upload_key extra that initImage sends to fetch the report's images.
        val uploadKey = intent.getStringExtra("upload_key")
        builder.addFormDataPart("uploadKey", uploadKey)


        val requestBody = builder.build()
        if (requestBody.toString() != "") {
            val httpService = HttpService("informAdminReply","")

            doAsync {
                httpService.executeMultiType(requestBody)
                uiThread {
                }
            }

        }

        // The local ifo built above shadows the field of the same name, so only the values passed
        // in are serialized.
        val gson = Gson()
        val u = gson.toJson(ifo)

        val service = HttpService(functionName, u)
        doAsync {
            val result = service.execute()
            uiThread {
                completeUpdate(result)
            }
        }
    }

    /**
     * The extension is taken URL-style from the path and looked up in the platform MIME table; the
     * result is null when there is no extension or no match.
     */
    private fun getMimeType(url: String): String? {
        var type: String? = null
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        }
        return type
    }

    /**
     * Expects a JSON object with string "status" and "msg" members, shown as the dialog title and
     * message; a reply that is not an object fails the cast and throws. The dialog cannot be
     * cancelled, so the only way out is the button, which sets RESULT_OK and finishes.
     */
    fun completeUpdate(result: String) {

        Log.i("completeUpdate", result)
        val jsonObject = JsonParser().parse(result) as JsonObject
        val status = jsonObject!!.get("status").asString
        val msg = jsonObject!!.get("msg").asString
        val builder = AlertDialog.Builder(this@EmergencyDetailActivity)
        builder.setTitle(status)
        builder.setCancelable(false)
        builder.setMessage(msg)
        builder.setPositiveButton("ปิด") { dialog, which ->
            dialog.dismiss()
            setResult(RESULT_OK)
            finish()
        }

        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Hides the form and shows the progress view until setupSpinner reverses this. The
     * placeholders are added before any server data, so index 0 of every list is id 0.
     */
    private fun getInformCategory() {
        val inform_layout = findViewById<ScrollView>(R.id.inform_layout)
        inform_layout.visibility = View.INVISIBLE
        val progress_layout = findViewById<RelativeLayout>(R.id.progress_layout)
        progress_layout.visibility = View.VISIBLE

        typeId.add(0)
        typeSubject.add("ประเภทของภัย")
        levelId.add(0)
        levelSubject.add("ระดับเหตุการณ์")
        damageId.add(0)
        damageSubject.add("ระดับความเสียหาย")

        val cat  = CategoryObject()
        cat.cmd = "informType"
        val gson = Gson()
        val u = gson.toJson(cat)
        val httpService = HttpService("categoryList",u)
        doAsync {
            val result = httpService.execute()
            uiThread {
                // An empty or "[]" reply ends the chain here: later lists are not loaded,
                // setupSpinner never runs and the progress view stays on screen.
                if (result.length <= 0 || result == "[]") {
                } else {
                    val array = JSArrayObject(result).getJSObject()
                    array!!
                    for (i in array.indices) {
                        val json = array[i]
                        val jsonObject = JsonParser().parse(json) as JsonObject
                        val id = jsonObject!!.get("id").asInt
                        typeId.add(id)
                        typeSubject.add(jsonObject!!.get("subject").asString)

                    }
                    // The next list is requested only after this one is fully added, so
                    // setupSpinner always sees all three lists complete.
                    getInformCategory2()
                }

            }
        }
    }

    /**
     * Second step of the chain; it fills the level lists the same way and stops on an empty or
     * "[]" reply.
     */
    fun getInformCategory2() {
        val cat  = CategoryObject()
        cat.cmd = "informLevel"
        val gson = Gson()
        val u = gson.toJson(cat)
        val httpService = HttpService("categoryList",u)
        doAsync {
            val result = httpService.execute()
            uiThread {
                if (result.length <= 0 || result == "[]") {
                } else {
                    val array = JSArrayObject(result).getJSObject()
                    array!!
                    for (i in array.indices) {
                        val json = array[i]
                        val jsonObject = JsonParser().parse(json) as JsonObject
                        val id = jsonObject!!.get("id").asInt
                        levelId.add(id)
                        levelSubject.add(jsonObject!!.get("subject").asString)

                    }
                    getInformCategory3()
                }

            }
        }
    }

    /**
     * Last step of the chain; it fills the damage lists and then calls setupSpinner.
     */
    fun getInformCategory3() {
        val cat  = CategoryObject()
        cat.cmd = "informDamage"
        val gson = Gson()
        val u = gson.toJson(cat)
        val httpService = HttpService("categoryList",u)
        doAsync {
            val result = httpService.execute()
            uiThread {
                if (result.length <= 0 || result == "[]") {
                } else {
                    val array = JSArrayObject(result).getJSObject()
                    array!!
                    for (i in array.indices) {
                        val json = array[i]
                        val jsonObject = JsonParser().parse(json) as JsonObject
                        val id = jsonObject!!.get("id").asInt
                        damageId.add(id)
                        damageSubject.add(jsonObject!!.get("subject").asString)

                    }
                    setupSpinner()
                }

            }
        }
    }
    /**
     * Runs once all three category lists are loaded. The adapters must be bound before initData,
     * because initData sets spinner selections by position.
     */
    fun setupSpinner() {
        val inform_layout = findViewById<ScrollView>(R.id.inform_layout)
        inform_layout.visibility = View.VISIBLE
        val progress_layout = findViewById<RelativeLayout>(R.id.progress_layout)
        progress_layout.visibility = View.INVISIBLE


        val adapterType = ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, typeSubject)
        val spinnerType = findViewById<Spinner>(R.id.spinner_emerg_type)
        spinnerType.adapter = adapterType

        val adapterLevel = ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, levelSubject)
        val spinnerLevel = findViewById<Spinner>(R.id.spinner_emerg_level)
        spinnerLevel.adapter = adapterLevel

        val adapterDamage = ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, damageSubject)
        val spinnerDamage = findViewById<Spinner>(R.id.spinner_damage_level)
        spinnerDamage.adapter = adapterDamage

        statusId.add(0)
        statusSubject.add("รอการตรวจสอบ")
        statusId.add(1)
        statusSubject.add("กำลังดำเนินการ")
        statusId.add(3)
        statusSubject.add("ดำเนินการเรียบร้อยแล้ว")
        val adapterStatus = ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, statusSubject)
        val spinnerStatus = findViewById<Spinner>(R.id.spinner_status)
        spinnerStatus.adapter = adapterStatus

        // initData comes before initImage, so the report fields and the update button are ready
        // before the image request goes out.
        initData()
        initImage()

    }

    /**
     * Non-admins see only layout_4member. Admin and superadmin users see both layouts, with the
     * user1 to user4 rows hidden.
     */
    private fun  initData() {
        user = User(this@EmergencyDetailActivity)
        val userClass = user.userClass

        val layout_4admin = findViewById<LinearLayout>(R.id.layout_4admin)
        val layout_4member = findViewById<LinearLayout>(R.id.layout_4member)
        layout_4member.visibility = View.GONE
        layout_4admin.visibility = View.GONE
        if (userClass != "admin" && userClass != "superadmin"){
            layout_4member.visibility = View.VISIBLE
        }else{
            layout_4admin.visibility = View.VISIBLE

            intent.getIntExtra("type_id", 0)
            layout_4member.visibility = View.VISIBLE

            val user1 = findViewById<LinearLayout>(R.id.user1)as LinearLayout
            val user2 = findViewById<LinearLayout>(R.id.user2)as LinearLayout
            val user3 = findViewById<LinearLayout>(R.id.user3)as LinearLayout
            val user4 = findViewById<LinearLayout>(R.id.user4)as LinearLayout

            user1.visibility = View.GONE
            user2.visibility = View.GONE
            user3.visibility = View.GONE
            user4.visibility = View.GONE
        }

        val intent = intent
        // extras must be present, or `!!` throws; inform_id defaults to "0".
        inform_id = intent.extras!!.getString("inform_id","0")
        val itemId = intent.getIntExtra("id",0)
        val uid = user.userId
        var type_id = intent.getIntExtra("type_id",0)
        var level_id = intent.getIntExtra("level_id",0)
        var damage_id = intent.getIntExtra("damage_id",0)
        var status_int = intent.getIntExtra("status_int",0)

        // The coordinates arrive as strings under "latitude" and "longtitude" and are parsed near
        // the end of this method.
        var latitude = intent.getStringExtra("latitude")
        var longitude = intent.getStringExtra("longtitude")

        var text_subject = findViewById<TextView>(R.id.text_subject)
        text_subject.setText(intent.getStringExtra("subject"))
        var text_name = findViewById<TextView>(R.id.text_full_name)
        text_name.setText(intent.getStringExtra("name"))

        var text_tel = findViewById<TextView>(R.id.text_tel)
        text_tel.setText(intent.getStringExtra("tel"))

        var text_email = findViewById<TextView>(R.id.text_email)
        text_email.setText(intent.getStringExtra("email"))

        var text_date = findViewById<TextView>(R.id.text_date)
        text_date.setText(intent.getStringExtra("create_date"))

        var text_near = findViewById<TextView>(R.id.text_near)
        text_near.setText(intent.getStringExtra("near_location"))

        var text_com = findViewById<TextView>(R.id.text_com)
        text_com.setText(intent.getStringExtra("emergency"))

        var text_detail = findViewById<TextView>(R.id.text_detail)
        text_detail.setText(intent.getStringExtra("description"))

        var text_status = findViewById<TextView>(R.id.text_status)
        text_status.setText(intent.getStringExtra("status"))

        var text_map = findViewById<TextView>(R.id.text_map)
        text_map.setText(latitude+", "+longitude)

        var spinnerType = findViewById<Spinner>(R.id.spinner_emerg_type)
        // indexOf returns -1 for an id not in the list, and coerceAtLeast(0) then selects the
        // placeholder; a type_id of 9 missing from [0, 5, 7] gives -1, so position 0 is shown.
        spinnerType.setSelection(typeId.indexOf(type_id).coerceAtLeast(0))

        var spinnerLevel = findViewById<Spinner>(R.id.spinner_emerg_level)
        spinnerLevel.setSelection(levelId.indexOf(level_id).coerceAtLeast(0))

        var spinnerDamage = findViewById<Spinner>(R.id.spinner_damage_level)
        spinnerDamage.setSelection(damageId.indexOf(damage_id).coerceAtLeast(0))

        val spinnerStatus = findViewById<Spinner>(R.id.spinner_status)
        spinnerStatus.setSelection(statusId.indexOf(status_int).coerceAtLeast(0))

        val btn_update = findViewById<Button>(R.id.btn_update)

        // Checking > 0 skips both a missing id (-1) and the placeholder (0), so those text views
        // keep their layout text.
        if (typeId.indexOf(type_id) > 0) {
            var text_type = findViewById<TextView>(R.id.text_type)
            text_type.setText(typeSubject[typeId.indexOf(type_id)])
        }
        if (levelId.indexOf(level_id) > 0) {
            var text_level = findViewById<TextView>(R.id.text_level)
            text_level.setText(levelSubject[levelId.indexOf(level_id)])
        }
        if (damageId.indexOf(damage_id) > 0) {
            var text_damage = findViewById<TextView>(R.id.text_damage)
            text_damage.setText(damageSubject[damageId.indexOf(damage_id)])
        }

        // Reads each spinner's current position and maps it through the parallel id lists.
        // Position 0 sends id 0, and status position 2 sends 3.
        btn_update.setOnClickListener({ view->
            val spinnerType = findViewById<Spinner>(R.id.spinner_emerg_type)
            type_id = typeId[spinnerType.selectedItemPosition]

            val spinnerLevel = findViewById<Spinner>(R.id.spinner_emerg_level)
            level_id = levelId[spinnerLevel.selectedItemPosition]

            val spinnerDamage = findViewById<Spinner>(R.id.spinner_damage_level)
            damage_id = damageId[spinnerDamage.selectedItemPosition]

            val spinnerStatus = findViewById<Spinner>(R.id.spinner_status)
            status_int = statusId[spinnerStatus.selectedItemPosition]

            updateList(itemId,uid,type_id,level_id,damage_id,status_int)
        })


        // Any failure here shows text_not_found instead of a marker. That covers a missing extra
        // (the !! throws) and a non-numeric string. If onMapReady has not run yet, the marker is
        // added there.
        try {
            // Any failure here shows text_not_found instead of a marker. That covers a missing
            // extra (the !! throws) and a non-numeric string. If onMapReady has not run yet, the
            // marker is added there.
            val lat:Double = latitude!!.toDouble()
            val lng:Double = longitude!!.toDouble()
            if (::mMap.isInitialized) addMarker(lat,lng) else pendingLatLng = LatLng(lat,lng)
        }catch (e:Exception){
            val text_not_found = findViewById<TextView>(R.id.text_not_found)
            text_not_found.visibility = View.VISIBLE
        }



    }

    /**
     * Asks the "informImage" service for the report's existing images by upload_key; an empty or
     * "[]" reply leaves those sections as they are.
     */
    private fun initImage() {
        val f = InformObject()

        val uploadKey = intent.getStringExtra("upload_key")
        f.upload_key = uploadKey
        val gson = Gson()
        val u = gson.toJson(f)

        val service = HttpService("informImage", u)
        doAsync {
            val result = service.execute()
            Log.i("result",result)
            uiThread {
                if (result.length <= 0 || result == "[]") {
                } else {
                    showImage(result)
                }
            }
        }

        // This replaces the attachment adapter made at field init, so updateList and
        // checkHaveImage use the one bound here.
        sl = AttachImageAdapter(this@EmergencyDetailActivity)
        val recycler_image2 = findViewById<RecyclerView>(R.id.recycler_image2)
        recycler_image2.adapter = sl
        recycler_image2.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

        sl.setOnItemClickedListener(object : AttachImageAdapter.OnItemClickedListener{
            override fun onItemClicked(cid: String, id: String) {
                // Only the "removeItem" event rechecks the item count, so the section hides when
                // the last attachment is removed.
                if (cid == "removeItem")
                    checkHaveImage()
            }
        })


    }

    /**
     * Splits the reply by attact_type: "i" entries go to the report strip and "i_reply" entries to
     * the reply strip, and any other type is dropped. Each id is the item's position in its own
     * list. Both sections are made visible even when one list is empty, and this local sl shadows
     * the attachment adapter field.
     */
    fun showImage(result: String) {
        val sl = ShowImageAdapter(this@EmergencyDetailActivity)
        val sl_reply = ShowImageAdapter(this@EmergencyDetailActivity)
        val imageList = ArrayList<ShowImageAdapter.ImageListObject>()
        val replyList = ArrayList<ShowImageAdapter.ImageListObject>()

        val array = JSArrayObject(result).getJSObject()
        array!!
        for (i in array.indices) {
            val json = array[i]
            val jsonObject = JsonParser().parse(json) as JsonObject
            val attact_type = jsonObject!!.get("attact_type").asString

            when(attact_type){
                "i" -> {
                    val ifo = ShowImageAdapter.ImageListObject()
                    ifo.id = imageList.size
                    ifo.img = jsonObject.get("filepath").asString
                    imageList.add(ifo)
                }
                "i_reply" -> {
                    val ifo = ShowImageAdapter.ImageListObject()
                    ifo.id = replyList.size
                    ifo.img = jsonObject.get("filepath").asString
                    replyList.add(ifo)
                }
            }


        }

        sl.clearDataArray()
        sl.addUrlImage(imageList)
        val recycler_image = findViewById<RecyclerView>(R.id.recycler_image)
        recycler_image.adapter = sl
        recycler_image.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        val show_img = findViewById<LinearLayout>(R.id.show_img)
        show_img.visibility = View.VISIBLE

        sl_reply.clearDataArray()
        sl_reply.addUrlImage(replyList)
        val recycler_reply = findViewById<RecyclerView>(R.id.recycler_reply)
        recycler_reply.adapter = sl_reply
        recycler_reply.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        val reply_img = findViewById<LinearLayout>(R.id.reply_img)
        reply_img.visibility = View.VISIBLE

    }


}
