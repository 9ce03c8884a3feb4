/*
 * Shows a form for sending a service request with a category, a text detail, optional photos and a
 * map location. Once the device is online, the form loads categories from the server into a
 * spinner in the background, and the user attaches photos from the gallery (up to 5 per pick) or
 * the camera. Pressing next checks that the detail is filled in, then posts detail, uid, cid and
 * the image files as one multipart form off the main thread. A non-empty reply leads to a
 * confirmation dialog that returns to MainActivity. The navigation header switches between login
 * and logged-in views from the stored User state.
 */
package th.go.obvivex.app.service

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.darsh.multipleimageselect.activities.AlbumSelectActivity
import com.darsh.multipleimageselect.models.Image
import com.facebook.login.LoginManager
import com.google.android.material.navigation.NavigationView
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

import th.go.obvivex.app.MainActivity
import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.Object.InformObject
import th.go.obvivex.app.library.adapter.AttachImageAdapter
import th.go.obvivex.app.library.adapter.NewsAdapter
import th.go.obvivex.app.library.module.CustomNavigation
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.HttpServiceCompetition
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.User
import th.go.obvivex.app.main.LoginActivity
import java.util.ArrayList

/**
 * The drawer is locked closed in onCreate, so users cannot swipe it open; drawer item selection
 * still goes through onNavigationItemSelected.
 */
class ServiceFormActivity :  AppCompatActivity() , NavigationView.OnNavigationItemSelectedListener{

    private lateinit var wa: NewsAdapter
    private lateinit var sl: AttachImageAdapter
    private var lm: LinearLayoutManager? = null
    private lateinit var user: User
    private lateinit var header: View

    /**
     * start and maxRows are only read by initSync, which writes them into the paging payload used
     * by runLongTask.
     */
    private var start = 0
    private var maxRows = 10
    /**
     * Endpoint for the category list read by callGetSyncCate; its reply fills the spinner.
     */
    protected var fn_name_cate = "categoryList/?cmd=service_form"
    /**
     * Endpoint name shared by the form upload in sendInform and by runLongTask.
     */
    private val functionName = "serviceFormAdd"
    /**
     * cid comes from the launching intent and picks the initial spinner entry; cid_choose is the
     * value actually sent, starting equal to cid and replaced on each spinner selection.
     */
    private var cid = ""
    private var cid_choose = ""
    private val iService = ConnectionServices()

    private var totalItemCount: Int = 0
    private var visibleItemCount: Int = 0
    private var pastVisiblesItems: Int = 0
    private var isLoadMore = false
    private lateinit var pd: ProgressDialog


    /**
     * alist holds one raw JSON object string per category; catelist and cateid are filled in the
     * same loop, so index i of both comes from the same object and a spinner position maps
     * straight to an id.
     */
    var alist = ArrayList<String>()
    private var catelist = ArrayList<String>()
    private var cateid = ArrayList<String>()


    /**
     * Request codes that onActivityResult uses to tell gallery, camera and map results apart.
     */
    private val REQUEST_GELERRY = 901
    private val REQUEST_TAKE_PHOTO = 902
    private val REQUEST_MAP = 903

    /**
     * Collects the form values (detail, cid, latitude, longitude) before sending.
     */
    private val ifo: InformObject = InformObject()
    /**
     * Set by createImageFile before the camera starts and read when the camera result returns,
     * because the photo is written to this file rather than returned in the result intent.
     */
    private var mCurrentPhotoPath: String = ""
    private var id_2 = ""

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service_form)

        findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        header = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        user = User(this)

        // Only when online does init attach the form listeners and load categories; offline, the
        // status panel replaces the form and nothing else is set up.
        checkInternetAlert()

        if (intent.extras != null) {
            // If extras exist but hold no "cid" string, the double-bang throws and onCreate fails.
            cid = intent.extras!!.getString("cid")!!
            cid_choose = cid
        }

    }

    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }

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

        header.findViewById<TextView>(R.id.logout)
                .setOnClickListener {

                    val builder = AlertDialog.Builder(this)
                    builder.setMessage("ยืนยันการออกจากระบบ?")
                    builder.setPositiveButton("ยืนยัน") { _, _ ->
                        logout()
                        Toast.makeText(applicationContext, "ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show()
                    }
                    builder.setNegativeButton("ยกเลิก") { dialog, which ->
                        dialog.dismiss()
                    }
                    builder.show()

                }
    }

    /**
     * A fresh User is built so that the stored login state is read again, for example after
     * clearUserData during logout.
     */
    private fun checkLogin() {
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
        //start load Images
        Glide.with(this)
                .load(user.userAvatar)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(header.findViewById<CircleImageView>(R.id.avatar))
        header.findViewById<TextView>(R.id.fullname).text = user.userFullname
    }

    fun logout() {
        //account logout
        if (user.logInType == "fb") {
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        checkLogin()
    }

    private fun checkInternetAlert() {

        if (iService.isInternetConnected(this)) {
            init()
        } else {
            val ns = resources.getString(R.string.no_internet)
            show_status(true, ns)
        }

    }

    /**
     * Runs init when connected; otherwise it falls back to checkInternetAlert, which shows the
     * offline message once rather than retrying.
     */
    private fun checkInternet() {
        if (iService.isInternetConnected(this)) {
            init()
        }  else {
            checkInternetAlert()
        }
    }

    /**
     * Swaps the swipe-refresh content and the status panel; the message text is only updated when
     * showing the panel.
     */
    private fun show_status(is_show: Boolean, str: String="") {
        if (is_show) {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.show_status).visibility =  View.VISIBLE
            findViewById<TextView>(R.id.text_status).text = str
        } else {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.show_status).visibility =  View.GONE
        }
    }

    private fun init() {

        // The category load is asynchronous, so the listeners below are live before the spinner is
        // filled; sending before then uses the cid from the intent.
        callGetSyncCate()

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

    private fun initImage() {

        sl = AttachImageAdapter(this)
        findViewById<RecyclerView>(R.id.recycler_image).adapter = sl
        findViewById<RecyclerView>(R.id.recycler_image).layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

        // The adapter reports removals with the "removeItem" action, and the preview block is then
        // re-evaluated in case the last image was removed.
        sl.setOnItemClickedListener(object: AttachImageAdapter.OnItemClickedListener {
            override fun onItemClicked(cid: String, s: String) {

                if (cid == "removeItem") {
                    checkHaveImage()
                }

            }

        })
    }

    private fun checkHaveImage() {

        // The preview block is shown only while at least one attachment remains.
        if (sl.itemCount >0) {
            findViewById<LinearLayout>(R.id.show_img).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.show_img).visibility = View.GONE
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or failed results from any of the three requests are ignored.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == REQUEST_GELERRY) {
                // The album picker returns its choices as Image objects under "images"; a missing
                // extra makes the double-bang throw.
                val images = data!!.getParcelableArrayListExtra<Image>("images")!!
                addImages(images)
                Log.i("REQUEST_GELERRY", images.size.toString())
            } else if (requestCode == REQUEST_TAKE_PHOTO) {

                // The camera wrote to the file prepared in setTakePicture, so its path is taken
                // from mCurrentPhotoPath and wrapped in a one-item list for the adapter.
                val alCam: ArrayList<String> = arrayListOf()
                alCam.add(mCurrentPhotoPath)
                galleryAddPic()
                addImagesPath(alCam)


            } else if (requestCode == REQUEST_MAP) {


                // The map result returns both coordinates as strings. They are kept as strings in
                // ifo and parsed to Double below, so a missing value throws at the double-bang and
                // a non-numeric one throws NumberFormatException.
                this.ifo.latitude = data?.getStringExtra("latitude")
                this.ifo.longtitude = data?.getStringExtra("longitude")

                Log.i("request latitude", this.ifo.latitude)
                Log.i("request longitude", this.ifo.longtitude)


                val lat1: Double = this.ifo.latitude!!.toDouble()
                val lon1: Double = this.ifo.longtitude!!.toDouble()
                geoAddress(lat1, lon1)

                // Label text is the two raw strings joined by a comma, for example "1.5, 2.25".
                val s_latlon = "${this.ifo.latitude}, ${this.ifo.longtitude}"
                // geoAddress gives the first address line, or an empty string when the lookup
                // fails or finds nothing.
                val s_address = geoAddress(this.ifo.latitude!!.toDouble(), this.ifo.longtitude!!.toDouble())

                findViewById<TextView>(R.id.latlon).text = s_latlon
                findViewById<TextView>(R.id.pin_address).text = s_address

                findViewById<LinearLayout>(R.id.block_location).visibility = View.VISIBLE




            }
        }


    }

    private fun geoAddress(latitude: Double, longitude: Double): String {

        val geocoder = Geocoder(this, Locale.getDefault())
        val lstAdd = try {
            geocoder.getFromLocation(latitude, longitude, 1)
        } catch (e: IOException) {
            null
        }
        if (lstAdd.isNullOrEmpty()) {
            return ""
        }

        val address:String = lstAdd[0].getAddressLine(0)
        val city = lstAdd[0].locality // city
        val region = lstAdd[0].adminArea // region
        val country = lstAdd[0].countryName // country
        val zip = lstAdd[0].postalCode // postal code

        return address

    }



    /**
     * Camera photos enter the adapter as plain paths, while gallery picks enter as Image objects
     * through addImages; both then refresh the preview visibility.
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
        val mediaScanIntent = Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE")
        val contentUri = Uri.fromFile(File(mCurrentPhotoPath))
        mediaScanIntent.data = contentUri
        sendBroadcast(mediaScanIntent)
    }


    private fun addImages(al: ArrayList<Image>) {

        sl.addDataArray(al)
        checkHaveImage()
        sl.getDataToString()
    }

    private fun setChooseImage() {
        val intent = Intent(this, AlbumSelectActivity::class.java)
        //set limit on number of images that can be selected
        intent.putExtra("limit", 5)
        startActivityForResult(intent, REQUEST_GELERRY)
    }

    private fun setTakePicture() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The camera is launched only if some app can handle the capture intent and the target
        // file was created; otherwise nothing happens apart from the logged exception.
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            var photoFile: File? = null
            try {
                photoFile = createImageFile()
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
            if (photoFile != null) {
                // The authority string must match the FileProvider declared for the app, or
                // getUriForFile throws IllegalArgumentException.
                val photoUri = FileProvider.getUriForFile(this, "th.go.obvivex.app.fileprovider", photoFile)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO)
            }
        }
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        // The prefix is "JPEG_", the timestamp and an underscore; createTempFile then adds a
        // unique number and ".jpg", so two shots in the same second still get distinct files.
        val imageFileName = "JPEG_" + timeStamp + "_"
        val sdcard = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // Photos go into a subfolder of the app's own external Pictures directory, which is
        // created on first use.
        val dir = File(sdcard, "SaftyKrabi")
        if (!dir.exists()) {
            dir.mkdirs()
        }

        val image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",  /* suffix */
                dir      /* directory */
        )

        // Remember the path for the gallery scan and the attached image list
        mCurrentPhotoPath = image.absolutePath
        return image
    }

    /**
     * Only the detail text is required; images and location are optional. An empty detail marks
     * the field with an error and focuses it instead of sending.
     */
    private fun checkInput1() {



        ifo.detail = findViewById<EditText>(R.id.text_detail).text.toString()
        ifo.cid = cid_choose

        var cancel:Boolean = false
        var focusView: View? =null

        if (TextUtils.isEmpty(ifo.detail)) {
            findViewById<EditText>(R.id.text_detail).error = getString(R.string.error_field_required)
            focusView = findViewById<EditText>(R.id.text_detail)

            cancel = true
        }

        if (cancel) {
            focusView!!.requestFocus()
        } else {
            sendInform()
        }

    }

    /**
     * Builds a multipart form with one part per existing image file named img0, img1 and so on,
     * plus detail, uid and cid, then uploads it in the background while a progress dialog blocks
     * the screen.
     */
    private fun sendInform()
    {

        val body: MultipartBody

        val reqBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)

        try {

            // The adapter serialises its attachments as a JSON array string in which each element
            // is an object whose "img" member holds a file path.
            val arrString = sl.getDataToString()
            val arrayObject = JSArrayObject(arrString!!)

            val jArr = arrayObject.getJSObject()

            for (i in 0 until jArr!!.size) {

                val sObj = jArr!![i]

                val parser = JsonParser()
                val jsonObject = parser.parse(sObj) as JsonObject

                val img = jsonObject.get("img")

                val path = img.asString
                val file = File(path)


                Log.d("img $i", path)
                // Missing files are skipped, but the loop index still advances, so part names can
                // have gaps: if the second path is gone, the parts are img0 and img2.
                if (file.exists()) {

                    val mimeType = getMimeType(path)
                    // An unknown extension gives a null mime type, so the file part is created
                    // with no media type.
                    val MEDIA_TYPE = mimeType?.let { MediaType.parse(it) } // e.g. mimeType of jpeg is "image/jpeg"

                    reqBody.addFormDataPart("img$i", file.getName(), RequestBody.create(MEDIA_TYPE, file))
                } else {
                    Log.d("upload",  "file not exist ")
                }
            }

        } catch (e: JSONException) {
            e.printStackTrace()
        }

        reqBody.addFormDataPart("detail", ifo.detail!!)


        if (user.logInState) {
            reqBody.addFormDataPart("uid", user.userId)
        } else {
            // Guests are sent an empty uid rather than having the part left out.
            reqBody.addFormDataPart("uid", "")
        }

        reqBody.addFormDataPart("cid", ifo.cid)

        body = reqBody.build()

        // This local HttpService hides the ConnectionServices field of the same name within this
        // method.
        val iService = HttpService(functionName, "")

        // The dialog is kept in pd so that either reply branch, or updateList, can dismiss it.
        pd = ProgressDialog.show(this@ServiceFormActivity, "", "กำลังส่งข้อมูล, กรุณารอสักครู่...", true)

        doAsync() {

            val result = iService.executeMultiType(body)

            uiThread {

                // An empty body or the literal "[]" only dismisses the progress dialog, with no
                // message; any other body counts as success.
                if (result.isNotEmpty()) {
                    if (result!= "[]") {

                        updateList(result)
                    } else {
                        pd.dismiss()
                    }
                } else {
                    pd.dismiss()
                }

            }

        }

    }

    /**
     * Ignores the content of result. It dismisses the progress dialog and shows a dialog that
     * cannot be cancelled; its button opens MainActivity and finishes this form so Back does not
     * return to it.
     */
    internal fun updateList(result: String)
    {

        pd.dismiss()

        val builder = AlertDialog.Builder(this)
        builder.setTitle("")
        builder.setCancelable(false)
        builder.setMessage("ส่งเรื่องไปยังเจ้าหน้าที่ของเทศบาลเรียบร้อยแล้ว กรุณารอการติดต่อกลับจากเจ้าหน้าที่")
        builder.setPositiveButton("ตกลง") { dialog, which ->
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            this@ServiceFormActivity.finish()
        }
        val dialog = builder.create()
        dialog.show()

    }

    /**
     * Derives the extension from the path and maps it, for example "photo.jpg" to "jpg" to
     * "image/jpeg"; an extension the platform does not know gives null.
     */
    private fun getMimeType(url: String): String? {
        var type: String? = null
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        if (extension != null) {
            val mime = MimeTypeMap.getSingleton()
            type = mime.getMimeTypeFromExtension(extension)
        }
        return type
    }

    /**
     * Sends the paging JSON from initSync to functionName and returns the raw reply; it blocks, so
     * it must run off the main thread.
     */
    private fun runLongTask(): String {

        json = initSync()

        return  HttpServiceCompetition(functionName, json).execute()

    }

    private var json: String = ""
    private var gsobj = GsonObject()
    private var gson = Gson()
    /**
     * Writes the current offset and page size into the shared gsobj and serialises it with Gson,
     * for example start 0 and rows 10 on the first page.
     */
    private fun initSync(): String {
        gsobj.start = start
        gsobj.rows = maxRows
        return gson.toJson(gsobj)
    }

    /**
     * Resets paging to the first page, empties the news adapter and stops the swipe-refresh
     * indicator.
     */
    private fun refreshItems() {
        start = 0
        wa.clearDataArray()
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
    }

    /**
     * Back closes an open drawer first and only leaves the activity when the drawer is already
     * closed.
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
     * CustomNavigation starts the chosen screen. This class's simple name is never "MainActivity",
     * so the form always finishes after navigating.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this, item.itemId)
        if (this.javaClass.simpleName!="MainActivity") finish()
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    private fun setTintMenuBottom() {

    }

    /**
     * Converts density-independent pixels with the display metrics and rounds, for example 16 dp
     * at density 2.0 gives 32 px.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }

    /**
     * Loads categories in the background; an empty reply or "[]" leaves the spinner empty, and
     * cid_choose keeps the value from the intent.
     */
    private fun callGetSyncCate()
    {

        val iService = HttpService(fn_name_cate, "")

        doAsync() {

            val result = iService.execute()

            uiThread {

                if (result.isNotEmpty()) {
                    if (result!= "[]") {

                        val arrayObject = JSArrayObject(result)
                        alist = arrayObject.getJSObject()!!

                        setup_spinner()
                    }
                }

            }

        }
    }

    /**
     * Reads "subject" as the label and "id" as the value from each category object. Entries are
     * appended, so a second call would list every category twice.
     */
    internal fun setup_spinner()
    {

        for (i in 0 until alist!!.size) {

            val sObj = alist!![i]

            val parser = JsonParser()
            val jsonObject = parser.parse(sObj) as JsonObject

            val subject = jsonObject.get("subject")
            catelist.add(subject.asString)

            val id = jsonObject.get("id")
            cateid.add(id.asString)



        }


        val adapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, catelist)

        findViewById<Spinner>(R.id.spinner).adapter = adapter

        findViewById<Spinner>(R.id.spinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, l: Long) {

                // The position indexes cateid directly because it runs parallel to the spinner's
                // label list.
                cid_choose = cateid[position]
            }
            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }

        // Preselects the entry whose id matches the cid the screen was opened with.
        findViewById<Spinner>(R.id.spinner).setSelection(cateid.indexOf(cid))

    }

}
