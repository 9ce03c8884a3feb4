/*
 * Runs a two-step incident report form with login handling. The first step collects a category, a
 * map point, a subject, a nearby landmark, details and attached photos. The second step collects
 * contact details, and for a guest an email and password that are checked with the server whenever
 * either field loses focus. On submit, photos and fields are packed into a multipart form and
 * posted on a background thread. For a guest, the reply is then stored as the signed-in user. The
 * object ifo carries values from both steps into sendInform, cid_choose carries the chosen
 * category, mCurrentPhotoPath links camera launch to its result, and id_2 links a parsed user
 * record to the notification-token request.
 */
package th.go.obvivex.app.safetyMail

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.darsh.multipleimageselect.activities.AlbumSelectActivity
import com.darsh.multipleimageselect.models.Image
import com.facebook.login.LoginManager
import com.google.android.material.navigation.NavigationView
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONException
import org.json.JSONObject

import th.go.obvivex.app.MainActivity
import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.Object.InformObject
import th.go.obvivex.app.library.adapter.AttachImageAdapter
import th.go.obvivex.app.library.adapter.NewsAdapter
import th.go.obvivex.app.library.module.CustomNavigation
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.result.MapsResultActivity
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.HttpServiceCompetition
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.User
import th.go.obvivex.app.main.ForgotPasswordWebActivity
import th.go.obvivex.app.main.LoginActivity

/**
 * Declared open and implements the drawer's item listener; subclasses can replace the category
 * endpoint (fn_name_cate) and the submit step (sendInform).
 */
open class SafetyMailActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    private var visibleItemCount = 0
    private var totalItemCount = 0
    private var pastVisiblesItems = 0
    /**
     * Paging offset written into the request by initSync and reset to 0 by refreshItems.
     */
    private var start = 0
    private var isLoadMore = false
    /**
     * Endpoint path handed to HttpService by callGetSyncCate; a subclass can assign another list
     * before init runs.
     */
    protected var fn_name_cate = "categoryList/?cmd=informType"
    /**
     * Server function used both for the multipart submit in sendInform and for the paged request
     * in runLongTask.
     */
    private val functionName = "informAdd"
    /**
     * Category id from the launching intent; setup_spinner uses it to preselect the matching
     * spinner row.
     */
    private var cid = ""
    /**
     * Category id the form submits: it starts as cid and is replaced by every spinner selection,
     * then parsed to ifo.type_id by checkInput1.
     */
    private var cid_choose = ""
    /**
     * Reused request object: callSyncCheckUser sets username/password and initSync sets start/rows
     * before each serialization.
     */
    internal var gsobj = GsonObject()
    internal val gson = Gson()
    /**
     * Holds the last serialized request; callSyncCheckUser, setToken and runLongTask each
     * overwrite it.
     */
    internal var json = ""

    /**
     * Row count sent as "rows" by initSync.
     */
    private var maxRows = 10
    private val iService = ConnectionServices()
    private lateinit var header: View
    private lateinit var user: User
    private lateinit var wa: NewsAdapter
    private lateinit var sl: AttachImageAdapter
    private lateinit var pd: ProgressDialog
    private var lm: LinearLayoutManager? = null

    /**
     * Raw JSON strings of category objects, filled from the category reply and parsed one by one
     * in setup_spinner.
     */
    internal var alist = ArrayList<String>()
    /**
     * catelist and cateid are parallel: spinner position i shows catelist[i] and submits
     * cateid[i]; setup_spinner appends to both.
     */
    private var catelist = ArrayList<String>()
    private var cateid = ArrayList<String>()

    /**
     * The three request codes let onActivityResult tell gallery, camera and map results apart.
     */
    private val REQUEST_GELERRY = 901
    private val REQUEST_TAKE_PHOTO = 902
    private val REQUEST_MAP = 903
    /**
     * Collects form values across both steps; sendInform reads every field it sends from here.
     */
    private val ifo = InformObject()
    /**
     * Set by createImageFile before the camera starts and read when REQUEST_TAKE_PHOTO returns,
     * because a camera given EXTRA_OUTPUT writes to that file.
     */
    private var mCurrentPhotoPath: String = ""
    /**
     * uid of the most recently parsed user record; setToken sends it with the device token.
     */
    private var id_2 = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_safety_mail)

        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        // The drawer cannot be swiped open here; onBackPressed and onNavigationItemSelected still
        // close it if it is open.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        // Header view kept for the login, logout, avatar and name wiring that reads from it later.
        header = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)



        user = User(this)

        // When online this starts the category request; its result is posted to the UI thread and
        // can only run after onCreate returns, so cid read below is already set when setup_spinner
        // uses it.
        checkInternetAlert()

        val intent = intent

        if (intent.extras != null) {
            val extras = intent!!.extras
            cid = extras!!.getString("cid")
            cid_choose = cid
        }

    }


    /**
     * Takes the clicked View so it fits an android:onClick handler; CustomNavigationBottom
     * receives the view id to choose the destination.
     */
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }

    /**
     * Wires the header's login and logout controls, then shows the header block that matches the
     * stored login state.
     */
    private fun setupNavigationUser() {
        setLoginButton()
        setLogOut()
        checkLogin()
    }

    private fun setLoginButton() {
        header.findViewById<Button>(R.id.login).setOnClickListener {
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
        }
    }

    private fun setLogOut() {
        // Logout runs only after the user confirms in the dialog; cancel just dismisses it.
        header.findViewById<TextView>(R.id.logout).setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setMessage("ยืนยันการออกจากระบบ?")
            builder.setPositiveButton("ยืนยัน") { _, _ ->
                logout()
                Toast.makeText(applicationContext, "ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show()
            }
            builder.setNegativeButton("ยกเลิก") { dialog, _ ->
                dialog.dismiss()
            }
            builder.show()

        }
    }


    private fun checkLogin() {
        // Rebuilt so the login state is read again after a login or logout elsewhere.
        user = User(this)

        if (user.logInState) {

            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.GONE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.VISIBLE
            setLogInNav()
        } else {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.VISIBLE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.GONE
        }
    }

    private fun setLogInNav() {
        // Avatar is loaded with full disk caching into the header's circular image.
        Glide.with(this).load(user.userAvatar)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(header.findViewById<CircleImageView>(R.id.avatar))
        val ffull = header.findViewById<TextView>(R.id.fullname)
        ffull.text = user.userFullname
    }

    fun logout() {
        // The Facebook SDK session is cleared only for the "fb" login type; every type then has
        // its stored data cleared and the header switched back to the logged-out block.
        if (user.logInType == "fb") {
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        checkLogin()
    }

    /**
     * Offline, this passes the no_internet text to show_status and skips init, so no categories
     * are fetched and none of the form buttons get listeners.
     */
    private fun checkInternetAlert() {
        if (iService != null && !iService.isInternetConnected(this)) {
            val msg = resources.getString(R.string.no_internet)
            show_status(true, msg)
        } else {
            init()
        }
    }

    /**
     * Offline, it defers to checkInternetAlert, which checks the connection again.
     */
    private fun checkInternet() {
        if (iService != null && !iService.isInternetConnected(this)) {
            checkInternetAlert()
        } else {
            init()
        }
    }


    private fun init() {

        // Category fetch is started first because it runs in the background; the listeners below
        // only act on later taps, by which time initImage has created sl.
        callGetSyncCate()

        findViewById<LinearLayout>(R.id.choose_location).setOnClickListener {
            // Map picker is expected to return "latitude" and "longitude" string extras, handled
            // under REQUEST_MAP.
            val intent = Intent(this, MapsResultActivity::class.java)
            startActivityForResult(intent, REQUEST_MAP)
        }

        findViewById<Button>(R.id.next_btn).setOnClickListener {

            checkInput1()


        }

        findViewById<LinearLayout>(R.id.choose_img).setOnClickListener {
            setChooseImage()
        }

        findViewById<LinearLayout>(R.id.choose_camera).setOnClickListener {
            setTakePicture()
        }



        initImage()
    }

    /**
     * Attached photos appear in a horizontal list; removing one from the adapter fires
     * "removeItem", which rechecks whether the photo block should stay visible.
     */
    private fun initImage() {
        sl = AttachImageAdapter(this)
        findViewById<RecyclerView>(R.id.recycler_image).adapter = sl
        findViewById<RecyclerView>(R.id.recycler_image).layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

        sl.setOnItemClickedListener(object : AttachImageAdapter.OnItemClickedListener {
            override fun onItemClicked(action: String, itemClicked: String) {
                if (action == "removeItem") {
                    checkHaveImage()
                }
            }
        })
    }

    /**
     * The photo block is visible only while the adapter holds at least one item.
     */
    private fun checkHaveImage() {

        if (sl.itemCount > 0) {
            findViewById<LinearLayout>(R.id.show_img).visibility = View.VISIBLE

        } else {
            findViewById<LinearLayout>(R.id.show_img).visibility = View.GONE

        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results other than RESULT_OK are ignored for all three requests, so a cancelled picker
        // leaves the form unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_GELERRY) {
                // The gallery picker returns its selection as Image objects under "images".
                val images = data!!.getParcelableArrayListExtra<Image>("images")

                addImages(images)

                Log.i("REQUEST_GELERRY", images.size.toString() + "")
            } else if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {

                // The camera result carries no image itself; the photo is the file created in
                // createImageFile, so the stored path is used.
                var images = arrayListOf<String>()

                images.add(mCurrentPhotoPath)
                galleryAddPic()
                addImagesPath(images)

            } else if (requestCode == REQUEST_MAP) {


                ifo.latitude = data?.getStringExtra("latitude")
                ifo.longtitude = data?.getStringExtra("longitude")

                Log.i("request latitude", ifo.latitude)
                Log.i("request longitude", ifo.longtitude)

                val lat = ifo.latitude!!.toDouble()
                val lon = ifo.longtitude!!.toDouble()


                geoAddress(lat, lon)

                // Displayed as "lat, lon", for example "8.05, 98.91"; replacing the initial text
                // of latlon is what checkInput1 relies on to accept the location.
                val latlon = ifo.latitude + ", " + ifo.longtitude


                var myLocationAddress = geoAddress(ifo.latitude!!.toDouble(), ifo.longtitude!!.toDouble())

                findViewById<TextView>(R.id.latlon).setText(latlon)
                findViewById<TextView>(R.id.pin_address).setText(myLocationAddress)

                // Location block, with coordinates and address, is shown once a point is picked.
                findViewById<LinearLayout>(R.id.block_location).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Geocoder runs on the calling thread, here the UI thread. At most one result is asked for,
     * and its first address line is returned, or "" on IOException.
     */
    private fun geoAddress(lat: Double, lon: Double): String {
        val geocoder: Geocoder = Geocoder(this, Locale.getDefault())

        val addresses: List<Address> = try {
            geocoder.getFromLocation(lat, lon, 1)
        } catch (e: IOException) {
            return ""
        }
        // Without a geocoder answer the point stays without an address.
        if (addresses.isEmpty()) return ""

        val address: String = addresses[0].getAddressLine(0)
        addresses[0].getLocality()
        addresses[0].getAdminArea()
        addresses[0].getCountryName()
        addresses[0].getPostalCode()

        return address

    }

    /**
     * Appends camera file paths, refreshes the photo block, then asks the adapter for its JSON
     * summary.
     */
    private fun addImagesPath(al: ArrayList<String>) {
        sl.addDataArrayPath(al)
        checkHaveImage()
        sl.getDataToString()
    }

    /**
     * Broadcasts the new photo's file URI so the media scanner indexes it.
     */
    private fun galleryAddPic() {
        val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        val f = File(mCurrentPhotoPath)
        val contentUri = Uri.fromFile(f)
        mediaScanIntent.data = contentUri
        this.sendBroadcast(mediaScanIntent)
    }

    /**
     * Same as addImagesPath but for Image objects returned by the gallery picker.
     */
    private fun addImages(al: ArrayList<Image>) {
        sl.addDataArray(al)
        checkHaveImage()
        sl.getDataToString()
    }

    private fun setChooseImage() {
        val intent = Intent(this, AlbumSelectActivity::class.java)
        // Caps a single gallery pick at 5 images; each pick is added to what the adapter already
        // holds.
        intent.putExtra("limit", 5)
        startActivityForResult(intent, REQUEST_GELERRY)
    }

    private fun setTakePicture() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Nothing happens when no app handles ACTION_IMAGE_CAPTURE, or when the target file cannot
        // be created.
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            var photoFile: File? = null
            try {
                photoFile = createImageFile()

            } catch (ex: IOException) {
                ex.printStackTrace()
            }

            if (photoFile != null) {
                // FileProvider turns the file into a content URI the camera app can write to; the
                // authority string must match the provider declared for the app.
                val photoURI = FileProvider.getUriForFile(this,
                        "th.go.obvivex.app.fileprovider",
                        photoFile)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)

                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO)
            }
        }

    }

    /**
     * Name is "JPEG_" plus a yyyyMMdd_HHmmss timestamp and "_"; createTempFile adds generated
     * characters and ".jpg", so two photos in the same second get different files. The folder sits
     * under the app's external Pictures directory and is created if missing. The absolute path is
     * stored for onActivityResult.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val imageFileName = "JPEG_$timeStamp" + "_"

        val storageDir = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "SaftyKrabi")

        if (!storageDir.exists()) storageDir.mkdirs()

        val image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",  /* suffix */
                storageDir      /* directory */
        )

        mCurrentPhotoPath = image.absolutePath
        return image
    }


    /**
     * Reads the first step into ifo. An unusable category stops at once with a toast. Otherwise
     * every failing check marks its field and overwrites focusView, so the last failure in the
     * order location, subject, landmark, detail gets focus. For example, an empty subject and
     * empty detail both show errors and focus moves to detail.
     */
    private fun checkInput1() {
        ifo.subject = findViewById<EditText>(R.id.text_subject).text.toString()
        ifo.near_location = findViewById<EditText>(R.id.text_near).text.toString()
        ifo.detail = findViewById<EditText>(R.id.text_detail).text.toString()
        ifo.latitude1 = findViewById<TextView>(R.id.latlon).text.toString()
        // cid_choose is empty or not numeric when no "cid" extra arrived and the spinner has not
        // yet reported a selection; the form then stops here.
        val typeId = cid_choose.toIntOrNull()
        if (typeId == null) {
            Toast.makeText(this@SafetyMailActivity, getString(R.string.error_field_required), Toast.LENGTH_SHORT).show()
            return
        }
        ifo.type_id = typeId

        var focusView: View? = null
        var cancel = false

        // latlon still showing "Location" means no map result has arrived yet.
        if (ifo.latitude1 == "Location") {
            Toast.makeText(this@SafetyMailActivity, "กรุณาเลือกพิกัด", Toast.LENGTH_SHORT).show()
            focusView = findViewById<LinearLayout>(R.id.choose_location)
            cancel = true
        }

        if (TextUtils.isEmpty(ifo.subject)) {
            findViewById<EditText>(R.id.text_subject).error = getString(R.string.error_field_required)
            focusView = findViewById<EditText>(R.id.text_subject)
            cancel = true
        }
        if (TextUtils.isEmpty(ifo.near_location)) {
            findViewById<EditText>(R.id.text_near).error = getString(R.string.error_field_required)
            focusView = findViewById<EditText>(R.id.text_near)
            cancel = true
        }
        if (TextUtils.isEmpty(ifo.detail)) {
            findViewById<EditText>(R.id.text_detail).error = getString(R.string.error_field_required)
            focusView = findViewById<EditText>(R.id.text_detail)
            cancel = true
        }
        if (cancel) {
            focusView!!.requestFocus()
        } else {
            // Only a fully valid first step opens the contact step.
            showOther()

        }

    }

    /**
     * Hides the first step and shows the contact step. A logged-in user gets email, name and phone
     * prefilled and no password field; a guest gets the password field and focus on email.
     */
    private fun showOther() {


        findViewById<EditText>(R.id.text_subject).visibility = View.GONE
        findViewById<EditText>(R.id.text_near).visibility = View.GONE
        findViewById<EditText>(R.id.text_detail).visibility = View.GONE
        findViewById<LinearLayout>(R.id.btn_next).visibility = View.GONE
        findViewById<ImageView>(R.id.imageView11).visibility = View.GONE

        findViewById<TextView>(R.id.text_input_follow).visibility = View.VISIBLE
        findViewById<EditText>(R.id.text_email).visibility = View.VISIBLE
        findViewById<EditText>(R.id.text_user).visibility = View.VISIBLE
        findViewById<EditText>(R.id.text_tel).visibility = View.VISIBLE
        findViewById<Button>(R.id.btn_submit).visibility = View.VISIBLE



        if (user.logInState) {

            findViewById<EditText>(R.id.text_password).visibility = View.GONE
            findViewById<EditText>(R.id.text_email).setText(user.userEmail)
            findViewById<EditText>(R.id.text_user).setText(user.userFullname)
            findViewById<EditText>(R.id.text_tel).setText(user.userPhone)
        } else {

            findViewById<EditText>(R.id.text_email).requestFocus()
            findViewById<EditText>(R.id.text_password).visibility = View.VISIBLE

        }


        // Listeners are attached here, so submit and the credential checks exist only after the
        // first step has passed.
        findViewById<Button>(R.id.btn_submit).setOnClickListener {

            checkInput2()


        }


        findViewById<TextView>(R.id.forgot_password).setOnClickListener {
            val intent = Intent(this@SafetyMailActivity, ForgotPasswordWebActivity::class.java)
            startActivity(intent)
        }


        // Leaving the email or the password field sends a credential check, so tabbing between
        // them sends two requests.
        findViewById<EditText>(R.id.text_email).onFocusChangeListener = View.OnFocusChangeListener { view, hasfocus ->
            if (hasfocus) {
            } else {
                callSyncCheckUser()
            }
        }

        findViewById<EditText>(R.id.text_password).onFocusChangeListener = View.OnFocusChangeListener { view, hasfocus ->
            if (hasfocus) {
            } else {
                callSyncCheckUser()
            }
        }


    }

    /**
     * Posts the current email and password as "checkUserLogin" on a background thread; an empty
     * reply is ignored and the UI stays as it is.
     */
    private fun callSyncCheckUser() {
        isLoadMore = true

        gsobj.username = findViewById<EditText>(R.id.text_email).text.toString()
        gsobj.password = findViewById<EditText>(R.id.text_password).text.toString()

        val json1: String = gson.toJson(gsobj)
        json = json1


        val service = HttpServiceCompetition("checkUserLogin", json)
        doAsync {
            var result = service.execute()
            Log.e("result", result.toString())
            uiThread {
                if (result.length > 0) {
                    updateUserLogin(result)
                } else {

                }
            }
        }
    }

    /**
     * The reply must be a JSON object with a string "status", or the cast or asString throws.
     * Which password fields this leaves visible decides whether checkInput2 runs its password
     * checks.
     */
    internal fun updateUserLogin(rssult: String) {

        val parser = JsonParser()
        val element = parser.parse(rssult) as JsonObject

        val status = element.get("status").asString

        Log.e("witwitwit", status)

        when (status) {
            "existing" -> {

                if (findViewById<EditText>(R.id.text_password).text.toString().isNotEmpty()) {
                    findViewById<TextView>(R.id.pass_wrong).visibility = View.VISIBLE
                }
                findViewById<TextView>(R.id.text_input_member).visibility = View.VISIBLE
                findViewById<TextView>(R.id.forgot_password).visibility = View.VISIBLE
                findViewById<EditText>(R.id.text_password).visibility = View.VISIBLE
                findViewById<EditText>(R.id.text_password_again).visibility = View.GONE
                findViewById<TextView>(R.id.text_input_no_member).visibility = View.GONE


            }
            "success" -> {


                findViewById<TextView>(R.id.pass_wrong).visibility = View.GONE
                findViewById<TextView>(R.id.text_input_member).visibility = View.VISIBLE
                findViewById<TextView>(R.id.text_input_member).setText("(ยืนยันตัวตนเรียบร้อยแล้ว)")
                findViewById<TextView>(R.id.forgot_password).visibility = View.GONE
                findViewById<EditText>(R.id.text_password_again).visibility = View.GONE
                findViewById<TextView>(R.id.text_input_no_member).visibility = View.GONE
                findViewById<EditText>(R.id.text_password).visibility = View.GONE

                update_user("normal", rssult)

            }
            else -> {

                findViewById<TextView>(R.id.pass_wrong).visibility = View.GONE
                findViewById<TextView>(R.id.text_input_member).visibility = View.GONE
                findViewById<TextView>(R.id.forgot_password).visibility = View.GONE

                findViewById<EditText>(R.id.text_password).visibility = View.VISIBLE
                findViewById<EditText>(R.id.text_password_again).visibility = View.VISIBLE
                findViewById<TextView>(R.id.text_input_no_member).visibility = View.VISIBLE


            }
        }


    }

    /**
     * Needs every key read below; JSONObject.get throws JSONException for a missing one. Name and
     * phone fields are filled, and the device subscribes to the topics "local.id.<local_id>" and
     * the userclass value. The token is registered in the background, then the record is stored
     * through User.login.
     */
    private fun update_user(type: String, message: String) {


        val jObject = JSONObject(message)
        val uid = jObject.get("uid").toString()
        // Set before setToken runs, because setToken sends id_2 as the uid.
        id_2 = uid
        val local_id = jObject.get("local_id").toString()
        val fname = jObject.get("fname").toString()
        val lname = jObject.get("lname").toString()
        val fullname = jObject.get("fullname").toString()
        val avatar = jObject.get("avatar").toString()
        val email = jObject.get("email").toString()
        val phone = jObject.get("phone").toString()
        val address = jObject.get("address").toString()
        val userclass = jObject.get("userclass").toString()


        findViewById<EditText>(R.id.text_user).setText(fullname)
        findViewById<EditText>(R.id.text_tel).setText(phone)


        Log.i("wit local_id", "local.id." + local_id)
        FirebaseMessaging.getInstance().subscribeToTopic("local.id." + local_id)
        FirebaseMessaging.getInstance().subscribeToTopic(userclass)

        doAsync {
            val result = setToken()
            Log.i("result", result)
            uiThread {
                if (result.length > 0) {

                } else {

                }
            }
        }

        user?.login(type, uid, fullname, avatar, email, phone, fname, lname, "", address, "", "", "", "", local_id, userclass)

    }

    /**
     * This works like update_user but stores into a User built from the given context. It touches
     * no views. Java callers (the contact-us form) call it without a catch.
     */
    fun update_user2(type: String, message: String, context: Context) {

        val user2 = User(context)

        Log.e("witwitwit", message)

        val jObject = JSONObject(message)
        val uid = jObject.get("uid").toString()
        id_2 = uid
        val local_id = jObject.get("local_id").toString()
        val fname = jObject.get("fname").toString()
        val lname = jObject.get("lname").toString()
        val fullname = jObject.get("fullname").toString()
        val avatar = jObject.get("avatar").toString()
        val email = jObject.get("email").toString()
        val phone = jObject.get("phone").toString()
        val address = jObject.get("address").toString()
        val userclass = jObject.get("userclass").toString()


        FirebaseMessaging.getInstance().subscribeToTopic("local.id." + local_id)
        FirebaseMessaging.getInstance().subscribeToTopic(userclass)

        doAsync {
            var result = setToken()
            Log.i("result", result)
            uiThread {
                if (result.length > 0) {

                } else {

                }
            }
        }



        user2?.login(type, uid, fullname, avatar, email, phone, fname, lname, "", address, "", "", "", "", local_id, userclass)

    }

    /**
     * Blocking network call, so callers run it inside doAsync. It sends the current Firebase token
     * with the uid from id_2 and platform "android", and overwrites json.
     */
    private fun setToken(): String {
        val token = FirebaseInstanceId.getInstance().token
        val gsb = GsonObject()
        gsb.token = token
        gsb.uid = id_2
        gsb.platform = "android"
        gsb.key = "YOUR_API_KEY"
        json = gson.toJson(gsb).toString()

        val service = HttpService("setNotiToken", json)
        return service.execute()

    }


    /**
     * The required checks for email, password, name and phone apply only to guests; a logged-in
     * user passes with any values. As in checkInput1, the last failing check gets focus.
     */
    private fun checkInput2() {


        ifo.email = findViewById<EditText>(R.id.text_email).text.toString()
        ifo.password = findViewById<EditText>(R.id.text_password).text.toString()
        ifo.name = findViewById<EditText>(R.id.text_user).text.toString()
        ifo.tel = findViewById<EditText>(R.id.text_tel).text.toString()
        var focusView: View? = null
        var cancel = false
        if (!user.logInState) {


            if (TextUtils.isEmpty(ifo.email)) {
                findViewById<EditText>(R.id.text_email).error = getString(R.string.error_field_required)
                focusView = findViewById<EditText>(R.id.text_email)
                cancel = true
            }
            if (TextUtils.isEmpty(ifo.password)) {
                findViewById<EditText>(R.id.text_password).error = getString(R.string.error_field_required)
                focusView = findViewById<EditText>(R.id.text_password)
                cancel = true
            }

            if (TextUtils.isEmpty(ifo.name)) {
                findViewById<EditText>(R.id.text_user).error = getString(R.string.error_field_required)
                focusView = findViewById<EditText>(R.id.text_user)
                cancel = true
            }
            if (TextUtils.isEmpty(ifo.tel)) {
                findViewById<EditText>(R.id.text_tel).error = getString(R.string.error_field_required)
                focusView = findViewById<EditText>(R.id.text_tel)
                cancel = true
            }
        }

        // A visible password must be at least 6 characters and match a shown text_password_again. The
        // length check runs last, so "abc"/"abc" focuses text_password, while "abcdef"/"abcdeg"
        // focuses text_password_again.
        if (findViewById<EditText>(R.id.text_password).visibility == View.VISIBLE) {


            if (findViewById<EditText>(R.id.text_password_again).visibility == View.VISIBLE &&
                    findViewById<EditText>(R.id.text_password).text.toString() != findViewById<EditText>(R.id.text_password_again).text.toString()) {
                findViewById<EditText>(R.id.text_password).error = getString(R.string.error_password_not_match)
                findViewById<EditText>(R.id.text_password_again).error = getString(R.string.error_password_not_match)
                focusView = findViewById<EditText>(R.id.text_password_again)
                cancel = true
            }

            if (findViewById<EditText>(R.id.text_password).text.toString().length < 6) {
                findViewById<EditText>(R.id.text_password).error = getString(R.string.error_invalid_password)
                findViewById<EditText>(R.id.text_password_again).error = getString(R.string.error_invalid_password)
                focusView = findViewById<EditText>(R.id.text_password)
                cancel = true
            }

        }

        if (cancel) {
            focusView!!.requestFocus()

        } else {

            // Reached only when nothing failed.
            sendInform()


        }

    }

    /**
     * Reads the adapter's JSON array; each element's "img" path becomes part img0, img1 and so on.
     * A missing file is skipped but its index is still used: with three paths and the second
     * missing, parts img0 and img2 are sent.
     */
    internal open fun sendInform() {

        val formBody = MultipartBody.Builder().setType(MultipartBody.FORM)
        try {
            val jArray = JSArrayObject(sl.getDataToString()!!)

            val myObject = jArray.getJSObject()!!
            val size = myObject.size


            for (i in 0 until size) {

                val json = myObject[i]
                val parser = JsonParser()
                val element = parser.parse(json) as JsonObject
                val filePath = element.get("img").asString
                val sourceFile = File(filePath)

                Log.d("img $i", filePath)

                if (sourceFile.exists()) {
                    // A path whose extension has no known MIME type makes getMimeType return null,
                    // and the part is then sent without a media type.
                    val mime = getMimeType(filePath)
                    formBody.addFormDataPart("img$i", sourceFile.name,
                            RequestBody.create(mime?.let { MediaType.parse(it) }, sourceFile))
                } else {
                    Log.d("upload", "file not exist ")
                }

            }


        } catch (e: JSONException) {
            e.printStackTrace()
        }


        // The !! calls require checkInput1 and checkInput2 to have filled ifo, and a map result to
        // have set latitude and longtitude.
        formBody.addFormDataPart("subject", ifo.subject!!)
        formBody.addFormDataPart("near_location", ifo.near_location!!)
        formBody.addFormDataPart("detail", ifo.detail!!)
        formBody.addFormDataPart("email", ifo.email!!)
        formBody.addFormDataPart("password", ifo.password!!)
        formBody.addFormDataPart("name", ifo.name!!)
        formBody.addFormDataPart("tel", ifo.tel!!)

        // Guests send an empty uid.
        if (user.logInState) {
            formBody.addFormDataPart("uid", user.userId)
        } else {
            formBody.addFormDataPart("uid", "")
        }

        formBody.addFormDataPart("type_id", ifo.type_id.toString())
        formBody.addFormDataPart("level_id", ifo.level_id.toString())
        formBody.addFormDataPart("damage_id", ifo.damage_id.toString())
        formBody.addFormDataPart("latitude", ifo.latitude!!)
        formBody.addFormDataPart("longtitude", ifo.longtitude!!)

        val body = formBody.build()


        Log.e("user_id", user.userId)
        Log.e("ifo.subject", ifo.subject)
        Log.e("ifo.near_location", ifo.near_location)
        Log.e("ifo.detail", ifo.detail)
        Log.e("ifo.email", ifo.email)
        Log.e("ifo.name", ifo.name)
        Log.e("ifo.tel", ifo.tel)
        Log.e("ifo.type_id", ifo.type_id.toString())
        Log.e("ifo.level_id", ifo.level_id.toString())
        Log.e("ifo.damage_id", ifo.damage_id.toString())
        Log.e("ifo.latitude", ifo.latitude)
        Log.e("ifo.longtitude", ifo.longtitude)



        val service = HttpService(functionName, "")

        // Progress dialog is closed on every path: below for an empty or "[]" reply, otherwise
        // inside updateList.
        pd = ProgressDialog.show(this, "", "กำลังส่งข้อมูล, กรุณารอสักครู่...", true)


        doAsync {
            val result = service.executeMultiType(body)

            uiThread {
                if (result.length > 0 && result != "[]") {
                    updateList(result)

                } else {
                    pd.dismiss()
                }

            }
        }

    }

    /**
     * For a guest the reply is a JSON object. A "failed" status closes the progress dialog and
     * shows the server's "msg". Any other reply is stored as the user record. The success dialog
     * cannot be cancelled; its button opens MainActivity and finishes this screen so Back does not
     * return to the form.
     */
    internal fun updateList(result: String) {


        if (!user.logInState) {
            val reply = JSONObject(result)
            if (reply.optString("status") == "failed") {
                pd.dismiss()
                Toast.makeText(this, reply.optString("msg"), Toast.LENGTH_LONG).show()
                return
            }
            update_user("normal", result)

        }
        pd.dismiss()



        val alertDialog = AlertDialog.Builder(this).create()
        alertDialog.setTitle("")
        alertDialog.setCancelable(false)
        alertDialog.setMessage("ส่งข้อมูลเรียบร้อยแล้ว กรุณารอเจ้าหน้าที่ติดต่อกลับ")
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "ตกลง") { dialog, which ->

            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
        }

        alertDialog.show()
    }

    /**
     * Looks up the MIME type from the path's extension, for example "…_123.jpg" gives "jpg", which
     * maps to "image/jpeg"; an unknown extension yields null.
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
     * Blocking call: builds the paging body and posts it to functionName.
     */
    private fun runLongTask(): String {
        json = initSync()
        val service = HttpServiceCompetition(functionName, json)

        return service.execute()


    }


    //-------------------------- Init SyncServices
    private fun initSync(): String {

        gsobj.start = start
        gsobj.rows = maxRows


        val json1: String = gson.toJson(gsobj)

        return json1
    }



    private fun onItemsLoadComplete() {
    }

    /**
     * Resets paging to the first row and empties the list adapter wa.
     */
    private fun refreshItems() {
        start = 0
        wa!!.clearDataArray()
        onItemsLoadComplete()
    }



    private fun show_status(is_show: Boolean, message: String = "") {
    }

    /**
     * Back closes an open drawer first; only a closed drawer lets Back leave the activity.
     */
    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * CustomNavigation opens the chosen destination. This activity then finishes unless its
     * runtime class is named "MainActivity", so subclasses with other names finish as well.
     * Returning true marks the item as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this, item.itemId)
        if (javaClass.simpleName != "MainActivity")
            finish()
        var drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.closeDrawer(GravityCompat.START)

        return true
    }

    /**
     * Converts dp to pixels with the display density and rounds, for example 8dp at density 2.0
     * gives 16px.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        val px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat()
                , r.getDisplayMetrics()))
        return px
    }

    /**
     * Fetches the category list in the background; an empty reply or "[]" leaves the spinner
     * unfilled, which keeps checkInput1 failing unless a "cid" extra was given.
     */
    private fun callGetSyncCate() {

        val service = HttpService(fn_name_cate, "")
        doAsync {
            var result = service.execute()
            uiThread {
                if (result.length > 0 && result != "[]") {
                    val jArray = JSArrayObject(result)
                    alist = jArray.getJSObject()!!
                    setup_spinner()

                }
            }
        }
    }

    /**
     * Every category object needs string "subject" and "id" fields. Each spinner selection copies
     * the matching id into cid_choose. The spinner also reports its initial selection, so
     * cid_choose gets a value once the list is shown. For example, with ids ["3","7"] and cid "7",
     * row 1 is selected and cid_choose becomes "7".
     */
    internal fun setup_spinner() {

        for (i in 0 until alist.size) {
            val json = alist.get(i)
            val parser = JsonParser()
            val element = parser.parse(json) as JsonObject
            catelist.add(element.get("subject").asString)
            cateid.add(element.get("id").asString)


        }

        var adapter: ArrayAdapter<String>? = null
        adapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, catelist)
        findViewById<Spinner>(R.id.spinner).setAdapter(adapter)

        findViewById<Spinner>(R.id.spinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {

                cid_choose = cateid[pos]


            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }
        findViewById<Spinner>(R.id.spinner).setSelection(cateid.indexOf(cid))


    }

    private fun setTintMenuBottom() {
    }
}
