package th.go.obvivex.app.safety

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.location.Geocoder
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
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
import th.go.obvivex.app.library.module.CustomNavigation
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.result.MapsResultActivity
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.HttpServiceCompetition
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.User
import th.go.obvivex.app.main.ForgotPasswordOtpActivity
import th.go.obvivex.app.main.LoginActivity

/**
 * Incident report of the category picked on SafetyListActivity (extra "cid", "1".."8"): step one
 * takes the subject, place, detail, a map point and up to five pictures; step two the reporter's
 * contact. A logged-in reporter sends at once; a guest is checked against the accounts
 * (checkUserLogin) and, unless that signs them in, confirms the phone with an SMS code (setOtp,
 * checkOtp) before the report (informAdd) goes out. The requests run in the task classes of this
 * package, which hand their replies back to the members below.
 */
class SafetyActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    protected var fn_name_cate = "categoryList/?cmd=informType"
    private val functionName = "informAdd"
    private var cid = ""
    private var cid_choose = ""
    internal var gsobj = GsonObject()
    internal val gson = Gson()
    internal var json = ""

    private val iService = ConnectionServices()
    private lateinit var header: View
    private lateinit var user: User
    private lateinit var sl: AttachImageAdapter
    private var pd: ProgressDialog? = null

    internal var alist = ArrayList<String>()
    private var catelist = ArrayList<String>()
    private var cateid = ArrayList<String>()

    private val REQUEST_GELERRY = 901
    private val REQUEST_TAKE_PHOTO = 902
    private val REQUEST_MAP = 903
    private val ifo = InformObject()
    private var mCurrentPhotoPath: String = ""
    private var id_2 = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The same form as SafetyMailActivity.
        setContentView(R.layout.activity_safety_mail)

        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        user = User(this)
        // The reporter block (login button or avatar, name and logout) sits on the form itself.
        header = drawer
        setupNavigationUser()

        if (intent.extras != null) {
            cid = intent.extras!!.getString("cid", "")
            cid_choose = cid
        }

        checkInternetAlert()
    }

    override fun onResume() {
        super.onResume()
        // Back from LoginActivity the reporter block follows the new state.
        checkLogin()
    }

    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }

    private fun setupNavigationUser() {
        header.findViewById<Button>(R.id.login).setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java))
        }
        header.findViewById<TextView>(R.id.logout).setOnClickListener(SetLogOutListener(this))
        checkLogin()
    }

    private fun checkLogin() {
        user = User(this)
        if (user.logInState) {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.GONE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.VISIBLE
            Glide.with(this).load(user.userAvatar)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(header.findViewById<CircleImageView>(R.id.avatar))
            header.findViewById<TextView>(R.id.fullname).text = user.userFullname
        } else {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.VISIBLE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.GONE
        }
    }

    /**
     * Ends a Facebook session too, then clears the stored account; a form already at step two
     * asks for the password again.
     */
    fun logout() {
        if (user.logInType == "fb") {
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        checkLogin()
        if (findViewById<Button>(R.id.btn_submit).visibility == View.VISIBLE) {
            findViewById<EditText>(R.id.text_password).visibility = View.VISIBLE
        }
    }

    private fun checkInternetAlert() {
        if (!iService.isInternetConnected(this)) {
            Toast.makeText(this, R.string.no_internet, Toast.LENGTH_LONG).show()
        } else {
            init()
        }
    }

    private fun init() {
        doAsync(task = CallGetSyncCateTask(this, HttpService(fn_name_cate, "")))

        findViewById<LinearLayout>(R.id.choose_location).setOnClickListener {
            startActivityForResult(Intent(this, MapsResultActivity::class.java), REQUEST_MAP)
        }
        findViewById<Button>(R.id.next_btn).setOnClickListener { checkInput1() }
        findViewById<LinearLayout>(R.id.choose_img).setOnClickListener {
            val intent = Intent(this, AlbumSelectActivity::class.java)
            intent.putExtra("limit", 5)
            startActivityForResult(intent, REQUEST_GELERRY)
        }
        findViewById<LinearLayout>(R.id.choose_camera).setOnClickListener { setTakePicture() }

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

    /** Called by CallGetSyncCateUiTask once alist holds the categories. */
    internal fun setup_spinner() {
        catelist.clear()
        cateid.clear()
        for (s in alist) {
            val element = JsonParser().parse(s) as JsonObject
            catelist.add(element.get("subject").asString)
            cateid.add(element.get("id").asString)
        }
        val spinner = findViewById<Spinner>(R.id.spinner)
        spinner.adapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, catelist)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                cid_choose = cateid[pos]
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }
        // Preselects the tile's category; an unknown one leaves the first.
        if (cateid.indexOf(cid) >= 0) {
            spinner.setSelection(cateid.indexOf(cid))
        }
    }

    private fun checkHaveImage() {
        findViewById<LinearLayout>(R.id.show_img).visibility = if (sl.itemCount > 0) View.VISIBLE else View.GONE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK) return
        if (requestCode == REQUEST_GELERRY) {
            val images = data!!.getParcelableArrayListExtra<Image>("images")!!
            sl.addDataArray(images)
            checkHaveImage()
        } else if (requestCode == REQUEST_TAKE_PHOTO) {
            val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            mediaScanIntent.data = Uri.fromFile(File(mCurrentPhotoPath))
            sendBroadcast(mediaScanIntent)
            sl.addDataArrayPath(arrayListOf(mCurrentPhotoPath))
            checkHaveImage()
        } else if (requestCode == REQUEST_MAP) {
            ifo.latitude = data?.getStringExtra("latitude")
            ifo.longtitude = data?.getStringExtra("longitude")
            findViewById<TextView>(R.id.latlon).text = ifo.latitude + ", " + ifo.longtitude
            findViewById<TextView>(R.id.pin_address).text = geoAddress(ifo.latitude!!.toDouble(), ifo.longtitude!!.toDouble())
            findViewById<LinearLayout>(R.id.block_location).visibility = View.VISIBLE
        }
    }

    /** The first address line the geocoder knows for the point, "" when it knows none. */
    private fun geoAddress(lat: Double, lon: Double): String {
        return try {
            Geocoder(this, Locale.getDefault()).getFromLocation(lat, lon, 1)?.firstOrNull()?.getAddressLine(0) ?: ""
        } catch (e: IOException) {
            ""
        }
    }

    private fun setTakePicture() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            val photoFile: File = try {
                createImageFile()
            } catch (ex: IOException) {
                ex.printStackTrace()
                return
            }
            val photoURI = FileProvider.getUriForFile(this, "th.go.obvivex.app.fileprovider", photoFile)
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
            startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO)
        }
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val storageDir = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Safety")
        if (!storageDir.exists()) storageDir.mkdirs()
        val image = File.createTempFile("JPEG_${timeStamp}_", ".jpg", storageDir)
        mCurrentPhotoPath = image.absolutePath
        return image
    }

    private fun checkInput1() {
        ifo.subject = findViewById<EditText>(R.id.text_subject).text.toString()
        ifo.near_location = findViewById<EditText>(R.id.text_near).text.toString()
        ifo.detail = findViewById<EditText>(R.id.text_detail).text.toString()

        var focusView: View? = null
        if (ifo.latitude == null) {
            Toast.makeText(this, "กรุณาเลือกพิกัด", Toast.LENGTH_SHORT).show()
            focusView = findViewById<LinearLayout>(R.id.choose_location)
        }
        for (id in intArrayOf(R.id.text_detail, R.id.text_near, R.id.text_subject)) {
            val field = findViewById<EditText>(id)
            if (TextUtils.isEmpty(field.text.toString())) {
                field.error = getString(R.string.error_field_required)
                focusView = field
            }
        }
        if (cid_choose.isEmpty()) {
            Toast.makeText(this, R.string.pls_choose, Toast.LENGTH_SHORT).show()
            focusView = findViewById<Spinner>(R.id.spinner)
        }
        if (focusView != null) {
            focusView.requestFocus()
        } else {
            ifo.type_id = cid_choose.toInt()
            showOther()
        }
    }

    /** Step two: the report fields give way to the contact fields, filled in for a logged-in user. */
    private fun showOther() {
        for (id in intArrayOf(R.id.text_subject, R.id.text_near, R.id.text_detail, R.id.btn_next, R.id.imageView11)) {
            findViewById<View>(id).visibility = View.GONE
        }
        for (id in intArrayOf(R.id.text_input_follow, R.id.text_email, R.id.text_user, R.id.text_tel, R.id.btn_submit)) {
            findViewById<View>(id).visibility = View.VISIBLE
        }

        if (user.logInState) {
            findViewById<EditText>(R.id.text_password).visibility = View.GONE
            findViewById<EditText>(R.id.text_email).setText(user.userEmail)
            findViewById<EditText>(R.id.text_user).setText(user.userFullname)
            findViewById<EditText>(R.id.text_tel).setText(user.userPhone)
        } else {
            findViewById<EditText>(R.id.text_email).requestFocus()
            findViewById<EditText>(R.id.text_password).visibility = View.VISIBLE
        }

        findViewById<Button>(R.id.btn_submit).setOnClickListener { checkInput2() }
        findViewById<TextView>(R.id.forgot_password).setOnClickListener {
            startActivity(Intent(this, ForgotPasswordOtpActivity::class.java))
        }

        // Leaving the email or the password field asks the server about the account.
        val check = View.OnFocusChangeListener { _, hasFocus ->
            if (!hasFocus && !user.logInState) {
                callSyncCheckUser()
            }
        }
        findViewById<EditText>(R.id.text_email).onFocusChangeListener = check
        findViewById<EditText>(R.id.text_password).onFocusChangeListener = check
    }

    private fun callSyncCheckUser() {
        gsobj.username = findViewById<EditText>(R.id.text_email).text.toString()
        gsobj.password = findViewById<EditText>(R.id.text_password).text.toString()
        json = gson.toJson(gsobj)
        doAsync(task = CallSyncCheckUserTask(this, HttpServiceCompetition("checkUserLogin", json)))
    }

    /**
     * Reply of checkUserLogin: "existing" asks for the password, "success" signs the reporter in,
     * anything else is a new member who types a password twice.
     */
    internal fun updateUserLogin(result: String) {
        val status = (JsonParser().parse(result) as JsonObject).get("status").asString
        val password = findViewById<EditText>(R.id.text_password)
        when (status) {
            "existing" -> {
                if (password.text.toString().isNotEmpty()) {
                    findViewById<TextView>(R.id.pass_wrong).visibility = View.VISIBLE
                }
                findViewById<TextView>(R.id.text_input_member).visibility = View.VISIBLE
                findViewById<TextView>(R.id.forgot_password).visibility = View.VISIBLE
                password.visibility = View.VISIBLE
                findViewById<EditText>(R.id.text_password_again).visibility = View.GONE
                findViewById<TextView>(R.id.text_input_no_member).visibility = View.GONE
            }
            "success" -> {
                findViewById<TextView>(R.id.pass_wrong).visibility = View.GONE
                findViewById<TextView>(R.id.text_input_member).visibility = View.VISIBLE
                findViewById<TextView>(R.id.text_input_member).text = "(ยืนยันตัวตนเรียบร้อยแล้ว)"
                findViewById<TextView>(R.id.forgot_password).visibility = View.GONE
                findViewById<EditText>(R.id.text_password_again).visibility = View.GONE
                findViewById<TextView>(R.id.text_input_no_member).visibility = View.GONE
                password.visibility = View.GONE
                update_user("normal", result)
            }
            else -> {
                findViewById<TextView>(R.id.pass_wrong).visibility = View.GONE
                findViewById<TextView>(R.id.text_input_member).visibility = View.GONE
                findViewById<TextView>(R.id.forgot_password).visibility = View.GONE
                password.visibility = View.VISIBLE
                findViewById<EditText>(R.id.text_password_again).visibility = View.VISIBLE
                findViewById<TextView>(R.id.text_input_no_member).visibility = View.VISIBLE
            }
        }
    }

    /** Signs in the account of a user record (uid, local_id, fname, ... userclass). */
    private fun update_user(type: String, message: String) {
        val jObject = JSONObject(message)
        id_2 = jObject.get("uid").toString()
        findViewById<EditText>(R.id.text_user).setText(jObject.get("fullname").toString())
        findViewById<EditText>(R.id.text_tel).setText(jObject.get("phone").toString())
        login(type, jObject, user)
        doAsync {
            val result = setToken()
            uiThread(UpdateUserUiTask(result))
        }
        checkLogin()
    }

    /**
     * The same for a caller that only has a context (the contact-us form hands its reply here):
     * signs in the account of the record and registers the push token.
     */
    fun update_user2(type: String, message: String, context: Context) {
        Log.i("update_user2", message)
        val jObject = JSONObject(message)
        id_2 = jObject.get("uid").toString()
        login(type, jObject, User(context))
        doAsync {
            val result = setToken()
            uiThread(UpdateUser2UiTask(result))
        }
    }

    @Throws(JSONException::class)
    private fun login(type: String, jObject: JSONObject, into: User) {
        val local_id = jObject.get("local_id").toString()
        val userclass = jObject.get("userclass").toString()
        FirebaseMessaging.getInstance().subscribeToTopic("local.id.$local_id")
        FirebaseMessaging.getInstance().subscribeToTopic(userclass)
        into.login(type, jObject.get("uid").toString(), jObject.get("fullname").toString(),
                jObject.get("avatar").toString(), jObject.get("email").toString(),
                jObject.get("phone").toString(), jObject.get("fname").toString(),
                jObject.get("lname").toString(), "", jObject.get("address").toString(),
                "", "", "", "", local_id, userclass)
    }

    /** Blocking: only called inside doAsync. */
    private fun setToken(): String {
        val gsb = GsonObject()
        gsb.token = FirebaseInstanceId.getInstance().token
        gsb.uid = id_2
        gsb.platform = "android"
        gsb.key = "YOUR_API_KEY"
        return HttpService("setNotiToken", gson.toJson(gsb)).execute()
    }

    private fun checkInput2() {
        ifo.email = findViewById<EditText>(R.id.text_email).text.toString()
        ifo.password = findViewById<EditText>(R.id.text_password).text.toString()
        ifo.name = findViewById<EditText>(R.id.text_user).text.toString()
        ifo.tel = findViewById<EditText>(R.id.text_tel).text.toString()
        var focusView: View? = null

        if (!user.logInState) {
            for (id in intArrayOf(R.id.text_tel, R.id.text_user, R.id.text_password, R.id.text_email)) {
                val field = findViewById<EditText>(id)
                if (TextUtils.isEmpty(field.text.toString())) {
                    field.error = getString(R.string.error_field_required)
                    focusView = field
                }
            }
        }
        val password = findViewById<EditText>(R.id.text_password)
        val again = findViewById<EditText>(R.id.text_password_again)
        if (again.visibility == View.VISIBLE) {
            if (password.text.toString() != again.text.toString()) {
                password.error = getString(R.string.error_password_not_match)
                again.error = getString(R.string.error_password_not_match)
                focusView = again
            }
            if (password.text.toString().length < 6) {
                password.error = getString(R.string.error_invalid_password)
                focusView = password
            }
        }

        if (focusView != null) {
            focusView.requestFocus()
        } else if (user.logInState) {
            sendInform()
        } else {
            setOtp()
        }
    }

    /** Asks the server to text a code to the phone on the form; SetOtpUiTask then opens dialogOTP. */
    private fun setOtp() {
        gsobj.telephone = findViewById<EditText>(R.id.text_tel).text.toString()
        json = gson.toJson(gsobj)
        doAsync(task = SetOtpTask(this, HttpServiceCompetition("setOtp", json)))
    }

    /** The code dialog; its OK button sends the code through DialogOtpConfirmListener. */
    internal fun dialogOTP() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_otp, null)
        val edt = dialogView.findViewById<EditText>(R.id.otpEditText)
        val builder = AlertDialog.Builder(this)
        builder.setView(dialogView)
        builder.setTitle("ระบุรหัส OTP ที่ได้รับจาก SMS เพื่อยืนยันตัวตน")
        builder.setNegativeButton(android.R.string.cancel, DialogOtpNoOpListener1)
        builder.setPositiveButton(android.R.string.ok, DialogOtpNoOpListener2)
        val customDialog = builder.create()
        customDialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        customDialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        customDialog.show()
        customDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(DialogOtpConfirmListener(this, edt, customDialog))
    }

    /** Reply of checkOtp {status, msg}: a confirmed phone sends the report. */
    internal fun updateOTP(result: String) {
        val jo = JsonParser().parse(result) as JsonObject
        if (jo.get("status").asString == "success") {
            sendInform()
        } else {
            Toast.makeText(this, jo.get("msg").asString, Toast.LENGTH_LONG).show()
        }
    }

    /** Parts img0.. (the attached pictures), then the report and contact fields. */
    private fun sendInform() {
        val formBody = MultipartBody.Builder().setType(MultipartBody.FORM)
        try {
            val images = JSArrayObject(sl.getDataToString()!!).getJSObject()!!
            for (i in 0 until images.size) {
                val filePath = (JsonParser().parse(images[i]) as JsonObject).get("img").asString
                val sourceFile = File(filePath)
                val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(filePath))
                if (sourceFile.exists() && mime != null) {
                    formBody.addFormDataPart("img$i", sourceFile.name, RequestBody.create(MediaType.parse(mime), sourceFile))
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        formBody.addFormDataPart("subject", ifo.subject!!)
        formBody.addFormDataPart("near_location", ifo.near_location!!)
        formBody.addFormDataPart("detail", ifo.detail!!)
        formBody.addFormDataPart("email", ifo.email!!)
        formBody.addFormDataPart("password", ifo.password!!)
        formBody.addFormDataPart("name", ifo.name!!)
        formBody.addFormDataPart("tel", ifo.tel!!)
        formBody.addFormDataPart("uid", if (user.logInState) user.userId else "")
        formBody.addFormDataPart("type_id", ifo.type_id.toString())
        formBody.addFormDataPart("latitude", ifo.latitude!!)
        formBody.addFormDataPart("longtitude", ifo.longtitude!!)

        pd = ProgressDialog.show(this, "", "กำลังส่งข้อมูล, กรุณารอสักครู่...", true)
        doAsync(task = SendInformTask(this, HttpService(functionName, ""), formBody.build()))
    }

    /**
     * Reply of informAdd. A guest's reply is their new account, which signs them in; then the
     * report is confirmed and the home screen opens.
     */
    internal fun updateList(result: String) {
        if (!user.logInState) {
            update_user("normal", result)
        }
        pd?.dismiss()

        val alertDialog = AlertDialog.Builder(this).create()
        alertDialog.setTitle("")
        alertDialog.setCancelable(false)
        alertDialog.setMessage("ส่งข้อมูลเรียบร้อยแล้ว กรุณารอเจ้าหน้าที่ติดต่อกลับ")
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "ตกลง") { _, _ ->
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
        alertDialog.show()
    }

    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this, item.itemId)
        finish()
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }
}
