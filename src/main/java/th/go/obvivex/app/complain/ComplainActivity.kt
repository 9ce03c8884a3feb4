/*
 * Runs the first step of filing a complaint. It shows a drawer with the login state, loads
 * complaint categories from the server into a spinner, and lets the user attach photos from an
 * album or the camera and pick a location on a map. It then checks the category and description
 * and passes everything as JSON to ComplainActivity2. Control runs onCreate → setupNavigationUser
 * → checkInternetAlert → init → callGetSyncCate, which ends in setup_spinner on the UI thread. The
 * form state lives in cid_choose, latitude, longitude and the sl adapter until sendDataToNext
 * copies it into gsobj.
 */
package th.go.obvivex.app.complain

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.view.GravityCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.darsh.multipleimageselect.activities.AlbumSelectActivity
import com.darsh.multipleimageselect.models.Image
import com.facebook.login.LoginManager
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.android.synthetic.main.activity_complain_1.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.ImageComplainList
import th.go.obvivex.app.library.module.CustomNavigation
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.DialogCondition
import th.go.obvivex.app.library.utils.User
import th.go.obvivex.app.main.LoginActivity
import th.go.obvivex.app.map.MapsActivity

/**
 * Implements the drawer listener so that drawer item taps reach onNavigationItemSelected.
 */
class ComplainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    private lateinit var user: User
    private lateinit var header: View
    /**
     * Endpoint passed to HttpService in callGetSyncCate to fetch the category list.
     */
    private val functionName = "categoryList/?cmd=complain"
    private val gsobj = GsonObject()
    private val gson = Gson()
    /**
     * Id of the chosen category. It stays an empty string while the prompt row is selected, and
     * checkInputed treats that as missing.
     */
    private var cid_choose = ""
    /**
     * Latitude and longitude stay empty strings unless the map screen returns RESULT_OK.
     */
    private var latitude = ""
    private var longitude = ""
    private var json = ""
    private val iService = ConnectionServices()
    private var pd: ProgressDialog? = null
    /**
     * Raw JSON text of each category. callGetSyncCate replaces it and setup_spinner parses each
     * entry.
     */
    var alist = ArrayList<String>()
    /**
     * catelist and cateid are parallel lists, so a spinner position maps to the category id at the
     * same index. Index 0 holds the prompt paired with "".
     */
    private var catelist = ArrayList<String>()
    private var cateid = ArrayList<String>()
    private lateinit var dc: DialogCondition
    /**
     * Set by createImageFile before the camera starts, then read again when the camera result
     * arrives.
     */
    private var mCurrentPhotoPath: String? = null
    private val REQUEST_IMAGE_CAPTURE = 123
    private val REQUEST_TAKE_PHOTO = 111
    private val REQUEST_MAP = 100

    /**
     * initImage replaces this with the instance bound to recycler_image. Later image results and
     * sendDataToNext use whatever instance this field holds.
     */
    private var sl = ImageComplainList(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complain_1)
        setSupportActionBar(toolbar)

        val toggle = ActionBarDrawerToggle(
                this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()

        nav_view.setNavigationItemSelectedListener(this)

        setupNavigationUser()
        checkInternetAlert()
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate. Without a login, checkLogin has already started
        // LoginActivity, so this screen finishes and only the login screen remains.
        recheckLogin()
    }

    private fun recheckLogin(): Unit {
        this.user = User(this)
        if (!this.user.logInState) {
            finish()
        }
    }

    private fun setupNavigationUser() {
        nav_view.setNavigationItemSelectedListener(this)
        nav_view.itemIconTintList = null
        // Header view 0 holds the login button, logout link and fullname field used below.
        header = nav_view.getHeaderView(0)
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
        header.findViewById<TextView>(R.id.logout).setOnClickListener {
            val builder = AlertDialog.Builder(this)

            builder.setMessage("ยืนยันการออกจากระบบ?")

            // Confirming runs logout, which clears the user and refreshes the header through
            // checkLogin.
            builder.setPositiveButton("ยืนยัน") { dialog, which ->
                logout()
                Toast.makeText(applicationContext, "ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show()
            }

            builder.setNegativeButton("ยกเลิก") { dialog, which ->
                dialog.dismiss()
            }
            builder.show()
        }
    }

    private fun checkLogin() {
        this.user = User(this)
        if (this.user.logInState) {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.GONE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.VISIBLE
            setLogInNav()
        } else {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.VISIBLE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.GONE
            // The redirect extra tells LoginActivity which screen asked for the login.
            val intent = Intent(this, LoginActivity::class.java)
            intent.putExtra("redirect", "ComplainActivity")
            startActivity(intent)
        }
    }

    private fun setLogInNav() {
        Log.e("userFullname", this.user.userFullname)
        header.findViewById<TextView>(R.id.fullname).text = this.user.userFullname
    }

    fun logout() {
        // The Facebook session is closed only for "fb" logins. Local user data is cleared for
        // every login type.
        if (this.user.logInType == "fb") {
            LoginManager.getInstance().logOut()
        }

        user.clearUserData()
        // After clearing, checkLogin sees a logged-out user and opens LoginActivity again.
        checkLogin()
    }

    private fun checkInternetAlert() {
        // Offline, init never runs, so no spinner, image or next-button listeners are attached and
        // only the status text shows.
        if (!iService.isInternetConnected(this)) {
            show_status(true, resources.getString(R.string.no_internet))
        } else {
            init()
        }
    }

    private fun show_status(is_show: Boolean, message: String = "") {
        if (is_show) {
            scrollView.visibility = View.GONE
            show_status.visibility = View.VISIBLE
            text_status.text = message
        } else {
            scrollView.visibility = View.VISIBLE
            show_status.visibility = View.GONE
        }
    }

    private fun init() {
        // The category request starts first and runs in the background while the condition dialog
        // and option listeners are set up.
        callGetSyncCate()
        initConditionDialog()
        initOption()
        next_btn!!.setOnClickListener({
            checkInputed()
        })
    }

    private fun initConditionDialog() {
        dc = DialogCondition(this)
        dc.show()
    }

    private fun initOption() {
        choose_img.setOnClickListener({
            setChooseImage()
        })

        choose_camera.setOnClickListener({
            setOpenCamera()
        })

        choose_location.setOnClickListener({
            setOpenMap()
        })

        initImage()
    }

    private fun setOpenMap() {
        val intent = Intent(this, MapsActivity::class.java)
        startActivityForResult(intent, REQUEST_MAP)
    }

    private fun setOpenCamera() {
        dispatchTakePictureIntent()
    }

    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            // The target file must exist before the camera starts, because the camera writes into
            // it through EXTRA_OUTPUT. If creating it fails, the camera is not launched.
            var photoFile: File? = null
            try {
                photoFile = createImageFile()
            } catch (ex: IOException) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // FileProvider.getUriForFile needs this authority to match a provider the app
                // declares, otherwise it throws.
                val photoURI = FileProvider.getUriForFile(this, "th.go.obvivex.app.fileprovider", photoFile)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO)
            }
        }

    }

    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"

        // Photos go into a CitizenGuide folder under the app's external pictures directory,
        // created on first use.
        var storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        storageDir = File(storageDir, "CitizenGuide")
        if (!storageDir.exists()) {
            storageDir.mkdirs()
        }

        val image = File.createTempFile(
                imageFileName, /* prefix */
                ".jpg", /* suffix */
                storageDir     /* directory */
        )

        // Stored so onActivityResult can add this path once the camera returns.
        mCurrentPhotoPath = image.absolutePath
        return image
    }

    private fun setChooseImage() {
        val intent = Intent(this, AlbumSelectActivity::class.java)
        // The album picker is capped at 5 images. Request code 2000 is matched as a literal in
        // onActivityResult.
        intent.putExtra("limit", 5)
        startActivityForResult(intent, 2000)
    }

    private fun initImage() {

        sl = ImageComplainList(this)

        recycler_image.adapter = sl
        recycler_image.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

        // The adapter reports "removeItem" after a deletion so the preview area can be hidden when
        // it becomes empty.
        sl.setOnItemClickedListener {
            if (it == "removeItem") {
                checkHaveImage()
            }
        }
    }

    /**
     * show_img is visible only while the adapter holds at least one image.
     */
    private fun checkHaveImage() {
        Log.e("getItemCount", sl.itemCount.toString())
        if (sl.itemCount > 0) {
            show_img.visibility = View.VISIBLE
        } else {
            show_img.visibility = View.GONE
        }
    }

    /**
     * Builds the spinner from alist. For example, alist ["{\"id\":\"7\",\"subject\":\"Road\"}"]
     * gives catelist [prompt, Road] and cateid ["", "7"], so choosing position 1 sets cid_choose
     * to "7".
     */
    internal fun setup_spinner() {
        catelist.add(resources.getString(R.string.complain_select_subject))
        cateid.add("")
        var i = 0
        val size = alist.size
        while (i < size) {
            val s = alist[i]
            val element = JsonParser().parse(s)
            // Each entry must be a JSON object with id and subject fields. A missing field or a
            // non-object throws here.
            val obj = element as JsonObject
            val subject = obj.get("subject").asString

            catelist.add(subject)
            cateid.add(obj.get("id").asString)
            ++i
        }
        val adapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, catelist)

        spinner.adapter = adapter

        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) {}

            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, l: Long) {
                cid_choose = cateid[position]
            }
        }
        // The progress bar shown in callGetSyncCate is hidden only here, after the spinner is
        // filled.
        toggleProcessing("hide")
    }

    /**
     * Both fields are checked before returning. When both are empty, focus goes to the description
     * because it is checked last.
     */
    private fun checkInputed() {
        desc.setError(null)

        gsobj.cid = cid_choose
        gsobj.description = desc.text.toString()
        // userId comes from the User loaded in onResume or checkLogin.
        gsobj.uid = user.userId

        var cancel = false
        var focusView: View? = null

        // An empty cid means the prompt row at index 0 is still selected.
        if (TextUtils.isEmpty(gsobj.cid)) {
            (spinner.getSelectedView() as? TextView)?.setError(getString(R.string.error_field_required))
            focusView = spinner
            cancel = true
        }

        if (TextUtils.isEmpty(gsobj.description)) {
            this.desc.setError(getString(R.string.error_field_required))
            focusView = this.desc
            cancel = true
        }
        if (cancel) {
            focusView!!.requestFocus()
        } else {
            sendDataToNext()
        }
    }

    /**
     * Copies the remaining form state into gsobj and hands it to ComplainActivity2 as the
     * "json_data" extra. Latitude and longitude are empty strings if no location was picked.
     */
    private fun sendDataToNext() {

        gsobj.cid = cid_choose
        gsobj.img_path = sl.getDataToString()
        gsobj.sendName = subject.text.toString()
        gsobj.sendText = desc.text.toString()
        gsobj.latitude = latitude
        gsobj.longtitude = longitude

        json = Gson().toJson(this.gsobj)

        val intent = Intent(this, ComplainActivity2::class.java)
        intent.putExtra("json_data", json)

        startActivity(intent)

    }

    /**
     * Any value other than "show" hides the bar.
     */
    private fun toggleProcessing(s: String) {
        if (s == "show") {
            progressBar?.setVisibility(View.VISIBLE)
        } else {
            progressBar?.setVisibility(View.GONE)
        }
    }

    private fun callGetSyncCate() {
        toggleProcessing("show")
        val service = HttpService(functionName, "")
        doAsync {
            // execute runs on the background thread, and its result is cast to String.
            val result = service.execute() as String
            uiThread {
                // An empty body or an empty JSON array leaves only the prompt row in the spinner.
                if (result.length > 0 && result != "[]") {
                    val js = JSArrayObject(result)
                    alist = js.getJSObject()!!
                }
                // setup_spinner runs even with no categories, so the prompt row is always present
                // and the progress bar always gets hidden.
                setup_spinner()
            }
        }
    }

    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val navigation = CustomNavigation(this, item.itemId)

        // javaClass here is always ComplainActivity, so this screen finishes after every drawer
        // selection.
        if (javaClass.simpleName != "MainActivity") {
            finish()
        }

        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 2000 && resultCode == Activity.RESULT_OK && data != null) {
            // The album picker returns its selections under the "images" extra.
            val images: ArrayList<Image> = data.getParcelableArrayListExtra("images")

            addImages(images)
        }

        // The camera returns no path, so the one recorded by createImageFile is wrapped into a
        // one-element list.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {

            var arrlist = ArrayList<String>()
            arrlist.add(mCurrentPhotoPath.toString())

            // The media scan broadcast lets the new photo show up in gallery apps.
            galleryAddPic()
            addImagesPath(arrlist)
        }

        if (requestCode == REQUEST_MAP && resultCode == Activity.RESULT_OK) {
            // The map result must carry an intent with both extras. A missing intent throws here.
            var lat = data!!.getStringExtra("latitude")
            var lon = data.getStringExtra("longitude")
            Log.i("lat", lat)
            Log.i("lon", lon)

            latitude = lat
            longitude = lon

            // Shows the coordinates as "lat, lon" and reveals the location block.
            latlon.text = "$lat, $lon"
            block_location.visibility = View.VISIBLE
        }
    }

    private fun galleryAddPic() {
        val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        val f = File(mCurrentPhotoPath)
        mediaScanIntent.data = Uri.fromFile(f)
        sendBroadcast(mediaScanIntent)
    }

    private fun addImages(al: ArrayList<Image>) {
        sl.addDataArray(al)
        checkHaveImage()

        sl.getDataToString()
    }

    private fun addImagesPath(al: ArrayList<String>) {
        sl.addDataArrayPath(al)
        checkHaveImage()
        sl.getDataToString()
    }

    /**
     * Converts dp to pixels using the screen density and rounds. For example, 8 dp at density 2.0
     * gives 16 px.
     */
    private fun dpToPx(dp: Int): Int {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics))
    }
}
