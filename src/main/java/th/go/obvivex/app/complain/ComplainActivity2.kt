/*
 * Runs the step of a complaint where the sender's personal and contact details are gathered and
 * sent, together with complaint data passed in the launching Intent as JSON. onCreate parses that
 * JSON into the shared GsonObject gsobj and fills the form from the stored User. Only when the
 * device is online does it run init, which wires the send button and the spinners. The province
 * list is fetched first, choosing a province fetches its amphur list, and the chosen ids are kept
 * in province_id and amphur_id. Pressing send runs checkRequired, which copies the form into gsobj
 * and calls upload only when every check passes; a successful upload updates the stored profile
 * and shows a dialog leading to FollowComplainActivity.
 */
package th.go.obvivex.app.complain

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File
import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_complain_2.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import org.jetbrains.anko.doAsync
import org.json.JSONException
import org.json.JSONObject

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.module.CustomNavigation
import th.go.obvivex.app.library.service.BaseURL
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.User
import th.go.obvivex.app.main.LoginActivity

class ComplainActivity2 : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Appended to BaseURL's appURL to build the address that upload posts to.
     */
    private val functionName: String = "complainAdd"
    private lateinit var ad: AlertDialog
    private lateinit var user: User
    private lateinit var header: View
    /**
     * Shared buffer for the whole screen: filled from the incoming JSON, the spinner listeners and
     * checkRequired, and read field by field by upload.
     */
    private var gsobj: GsonObject = GsonObject()
    private var gson = Gson()
    private val iService: ConnectionServices = ConnectionServices()
    /**
     * Each entry is a JSON object string whose "img" field holds a local file path; it stays empty
     * when the incoming img_path is "[]".
     */
    private var images_path = ArrayList<String>()
    private lateinit var dialog: ProgressDialog
    private var json_data: String = ""

    /**
     * An empty id means nothing is chosen; selecting a spinner's placeholder row sets the name and
     * id back to empty, and checkRequired rejects an empty id.
     */
    private var province_name: String = ""
    private var province_id: String = ""
    private var amphur_name: String = ""
    private var amphur_id: String = ""

    //arraylist

    var alist = ArrayList<String>()
    /**
     * provinceList and provinceId are parallel lists, so the same index gives a province's label
     * and its id; index 0 is the placeholder with an empty id.
     */
    private var provinceList = ArrayList<String>()
    private var provinceId = ArrayList<String>()
    private var amphurList = ArrayList<String>()
    private var amphurId = ArrayList<String>()

    private var titleList = ArrayList<String>()
    private var wantCallList = ArrayList<String>()
    private var contact2List = ArrayList<String>()
    /**
     * Index in titleList of the user's stored prefix; stays 0 when none matches.
     */
    private var spinnerPosition = 0
    private var provincePosition = 0
    private var amphurPosition = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complain_2)
        // The !! throws if the activity is started without extras.
        var b: Bundle = intent.extras!!
        json_data = b.getString("json_data")
        Log.d("json_data", json_data)


        images_path = ArrayList()

        // The form is prefilled before the JSON is read; when not logged in, LoginActivity is
        // started but the rest of onCreate still runs.
        checkLogin()

        initJson()
        checkInternetAlert()
    }

    private fun initJson() {
        try {

            var obj = JSONObject(json_data)

            // JSONObject.get throws JSONException on a missing key; it is caught below, so fields
            // assigned before the missing key keep their values and later ones, img_path included,
            // stay unset.
            gsobj.cid = obj.get("cid").toString()
            gsobj.sendName = obj.get("sendName").toString()
            gsobj.sendText = obj.get("sendText").toString()
            gsobj.latitude = obj.get("latitude").toString()
            gsobj.longtitude = obj.get("longtitude").toString()

            gsobj.img_path = obj.get("img_path").toString()

            Log.d("img_path", gsobj.img_path)

            // "[]" is the text of an empty JSON array, so nothing is parsed when no images were
            // attached; any other text goes to setImagesPath.
            if (gsobj.img_path != "[]") {
                setImagesPath()
            }

        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    private fun setImagesPath() {
        try {
            var ja = JSArrayObject(gsobj.img_path!!)
            // Replaces the list; if parsing throws, the empty list set in onCreate is kept.
            images_path = ja.getJSObject()!!
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so coming back to this screen while logged out closes it.
        recheckLogin()
    }

    private fun recheckLogin() {
        user = User(this@ComplainActivity2)

        if (!user.logInState) {

            finish()
        }
    }

    private fun checkLogin() {

        user = User(this@ComplainActivity2)

        if (user.logInState) {
            fname.setText(user.userFname)
            lname.setText(user.userLname)
            tel.setText(user.userPhone)
            address.setText(user.userAddress)
            tambon.setText(user.userTambon)
            numberpost.setText(user.userPostcode)
            Log.e("post", user.userPostcode)
        } else {
            var intent = Intent(this@ComplainActivity2, LoginActivity::class.java)
            startActivity(intent)
        }
    }

    private fun setLogInNav() {
        Log.e("userFullname", user.userFullname)
        // header is lateinit and must be assigned before this is called; Glide loads the avatar
        // URL centre-cropped and caches it on disk.
        Glide.with(this).load(user.userAvatar).centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL).into(header.findViewById<CircleImageView>(R.id.avatar))
        header.findViewById<TextView>(R.id.fullname).text = user.userFullname
    }

    private fun checkInternetAlert() {

        // When offline, the form is hidden and init never runs, so the send button and spinners
        // are never wired.
        if (!iService.isInternetConnected(this)) {

            val no_internet = resources.getString(R.string.no_internet)

            show_status(true, no_internet)

        } else {

            init()
        }

    }

    /**
     * Visibility depends on is_show alone: true hides the whole scroll view holding the form.
     */
    private fun show_status(is_show: Boolean, message: String = "") {

        if (is_show) {

            scrollView.visibility = View.GONE

        } else {

            scrollView.visibility = View.VISIBLE
        }
    }

    private fun init() {

        // Set to empty strings so the facebook_id and login_type form parts in upload have values.
        gsobj.login_type = ""
        gsobj.facebook_id = ""

        // Built once here and shown by the upload callback; it cannot be cancelled, so its only
        // button is the way out, which opens the follow screen and finishes this one.
        val builder = AlertDialog.Builder(this@ComplainActivity2)
        builder.setCancelable(false)

        builder.setMessage(resources.getString(R.string.message_success))

        builder.setNegativeButton("ตกลง") { dialog, which ->

            goFollowComplain()

        }

        ad = builder.create()

        setupSendBtn()

        // toggle progress visibility

        toggleProcessing("gone")
        toggleProcessing2("gone")

        init_spinner()
    }

    /**
     * Any status other than "show" hides the indicator; progressing is used for province loading
     * and progressing2 for amphur loading.
     */
    fun toggleProcessing(status: String) {
        if (status == "show") {
            progressing.visibility = View.VISIBLE
        } else {
            progressing.visibility = View.GONE
        }
    }

    fun toggleProcessing2(status: String) {
        if (status == "show") {
            progressing2.visibility = View.VISIBLE
        } else {
            progressing2.visibility = View.GONE
        }
    }

    private fun init_spinner() {

        setTitleList()
        setWantCall()
        setContact2()
        // The amphur spinner holds only its placeholder until a province is chosen.
        clearAmphur()
        callGetSync("provinceList", "province")
    }

    /**
     * fn is the service path and type chooses which indicator to show; the request runs off the UI
     * thread through Anko's doAsync with CallGetSync1.
     */
    private fun callGetSync(fn: String, type: String) {

        if (type == "province") {
            toggleProcessing("show")
        } else if (type == "amphur") {
            toggleProcessing2("show")
        }
        var service: HttpService = HttpService(fn, "")
        var callSync: CallGetSync1 = CallGetSync1(this@ComplainActivity2, service, type)
        doAsync(task = callSync)
    }

    private fun setTitleList() {
        user = User(this@ComplainActivity2)
        titleList = ArrayList()
        var arr = arrayOf("นาย", "นาง", "นางสาว")

        for (i in 0 until arr.size) {

            titleList.add(arr[i])

            // When several prefixes could match, the last matching index wins; with no match the
            // first prefix stays selected.
            if (arr[i] == user.userPrefix) {
                spinnerPosition = i
            }
        }

        var spinnerArrayAdapter = ArrayAdapter<String>(this@ComplainActivity2, android.R.layout.simple_dropdown_item_1line, titleList)

        spin_title.adapter = spinnerArrayAdapter
        spin_title.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {

                // gsobj.title is set only from this listener, so it holds whatever the spinner
                // last reported.
                gsobj.title = titleList[position]

            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }

        // Passing false selects without animation.
        spin_title.setSelection(spinnerPosition, false)
    }

    private fun setWantCall() {


        wantCallList = ArrayList()
        var arr = arrayOf("ต้องการ", "ไม่ต้องการ")

        for (i in 0 until arr.size) {

            wantCallList.add(arr[i])
        }

        var spinnerArrayAdapter = ArrayAdapter<String>(this@ComplainActivity2, android.R.layout.simple_dropdown_item_1line, wantCallList)
        wantCall.adapter = spinnerArrayAdapter
        wantCall.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {

                gsobj.wantCall = wantCallList[position]

            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }

        // Defaults to the first entry.
        wantCall.setSelection(0, false)


    }

    private fun setContact2() {


        contact2List = ArrayList()
        var arr = arrayOf("เบอร์โทรศัพท์", "อีเมล์")

        for (i in 0 until arr.size) {

            contact2List.add(arr[i])
        }

        var spinnerArrayAdapter = ArrayAdapter<String>(this@ComplainActivity2, android.R.layout.simple_dropdown_item_1line, contact2List)
        contact2.adapter = spinnerArrayAdapter
        contact2.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {

                gsobj.contact2 = contact2List[position]

            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }

        contact2.setSelection(0, false)


    }

    private fun setupSendBtn() {

        send_btn.setOnClickListener(View.OnClickListener {

            checkRequired()
        })

    }

    /**
     * Every check runs, and each failing one overwrites focusView, so the last failure in check
     * order gets focus: with both tel and email empty, email is focused.
     */
    private fun checkRequired() {

        user = User(this@ComplainActivity2)

        var cancel: Boolean = false
        var focusView: View? = null

        // Clears errors left from the previous attempt so only current failures are marked.
        this.fname.setError(null)
        this.lname.setError(null)
        this.address.setError(null)
        this.tambon.setError(null)
        this.numberpost.setError(null)
        this.tel.setError(null)

        this.gsobj.fname = this.fname.text.toString()
        this.gsobj.lname = this.lname.text.toString()
        this.gsobj.address = this.address.text.toString()
        this.gsobj.province_id = province_id
        this.gsobj.amphur_id = amphur_id
        this.gsobj.tambon = this.tambon.text.toString()
        this.gsobj.numberpost = this.numberpost.text.toString()
        this.gsobj.tel = this.tel.text.toString()
        this.gsobj.email = this.email.text.toString()


        // Spinners have no error field of their own, so the error goes on the selected row's
        // TextView; if that row is not a TextView, as? yields null and no mark is shown, but
        // cancel is still set.
        if (TextUtils.isEmpty(this.gsobj.province_id)) {

            (this.province!!.selectedView as? TextView)?.error = getString(R.string.error_field_required)
            focusView = this.province
            cancel = true
        }

        if (TextUtils.isEmpty(this.gsobj.amphur_id)) {

            (this.amphur!!.selectedView as? TextView)?.error = getString(R.string.error_field_required)
            focusView = this.province
            cancel = true
        }

        if (TextUtils.isEmpty(this.gsobj.numberpost)) {

            numberpost.error = getString(R.string.error_field_required)
            focusView = this.fname
            cancel = true
        }

        if (TextUtils.isEmpty(this.gsobj.tambon)) {

            tambon.error = getString(R.string.error_field_required)
            focusView = this.fname
            cancel = true
        }

        if (TextUtils.isEmpty(this.gsobj.fname)) {

            fname.error = getString(R.string.error_field_required)
            focusView = this.fname
            cancel = true
        }

        if (TextUtils.isEmpty(this.gsobj.lname)) {

            lname.error = getString(R.string.error_invalid_description)
            focusView = this.lname
            cancel = true
        }

        if (TextUtils.isEmpty(this.gsobj.address)) {

            address.error = getString(R.string.error_field_required)
            focusView = this.address
            cancel = true
        }

        if (TextUtils.isEmpty(this.gsobj.tel)) {


            this.tel.error = getString(R.string.error_field_required)
            focusView = this.tel
            cancel = true

        } else if (this.tel.length() < 8) {

            this.tel.error = getString(R.string.error_tel)
            focusView = this.tel
            cancel = true
        }


        if (TextUtils.isEmpty(this.gsobj.email)) {

            this.email.error = getString(R.string.error_field_required)
            focusView = this.email
            cancel = true

        } else if (!this.gsobj.email!!.contains("@") || !this.gsobj.email!!.contains(".")) {
            this.email.error = getString(R.string.error_invalid_email)
            focusView = this.email
            cancel = true
        }

        if (cancel) {
            // There was an error; focus a field with an error.
            focusView?.requestFocus()
        } else {
            // All fields are valid; send the complaint.

            upload()
        }


    }

    private fun upload() {


        // The progress dialog is indeterminate and is dismissed when the reply arrives (see Upload1).
        dialog = ProgressDialog.show(this, "", "กำลังส่งข้อมูล, กรุณารอสักครู่...", true)

        // FORM sends the body as multipart/form-data.
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)

        Log.d("images_path", " " + images_path.size)

        // Part names follow list indexes, so if the second of three files is missing the parts are
        // img0 and img2.
        for (i in 0 until images_path.size) {

            val img_str = images_path[i]
            // Each entry must parse as a JSON object; anything else makes the cast throw a
            // ClassCastException.
            val je = JsonParser().parse(img_str)
            val jobj = je as JsonObject
            val path = jobj["img"].asString

            val file = File(path)

            Log.d("img $i", path)

            if (file.exists()) {

                val mimeType = getMimeType(path)
                // getMimeType returns null unless the path ends in an extension MimeTypeMap knows;
                // the part is then sent without a content type.
                val MEDIA_TYPE = if (mimeType != null) MediaType.parse(mimeType) else null

                // The part's filename is the file's own name, without its directory.
                builder.addFormDataPart("img$i", file.name, RequestBody.create(MEDIA_TYPE, file))

            } else {
                Log.d("upload", "file not exist ")
            }
        }

        // Text parts follow the files; platform is always "android" and uid comes from the User
        // read in checkRequired.
        builder.addFormDataPart("cid", gsobj.cid)
        builder.addFormDataPart("title", gsobj.title)
        builder.addFormDataPart("fname", gsobj.fname)
        builder.addFormDataPart("lname", gsobj.lname)
        builder.addFormDataPart("address", gsobj.address)
        builder.addFormDataPart("tambon", gsobj.tambon)
        builder.addFormDataPart("numberpost", gsobj.numberpost)
        builder.addFormDataPart("province", gsobj.province_id)
        builder.addFormDataPart("amphur", gsobj.amphur_id)
        builder.addFormDataPart("tel", gsobj.tel)
        builder.addFormDataPart("email", gsobj.email)
        builder.addFormDataPart("wantCall", gsobj.wantCall)
        builder.addFormDataPart("contact2", gsobj.contact2)
        builder.addFormDataPart("platform", "android")
        builder.addFormDataPart("sendName", gsobj.sendName)
        builder.addFormDataPart("sendText", gsobj.sendText)
        builder.addFormDataPart("latitude", gsobj.latitude)
        builder.addFormDataPart("longtitude", gsobj.longtitude)
        builder.addFormDataPart("facebook_id", gsobj.facebook_id)
        builder.addFormDataPart("login_type", gsobj.login_type)
        builder.addFormDataPart("uid", user.userId)

        val requestBody = builder.build()


        val base_url = BaseURL()
        val appURL = base_url.appURL

        val request = Request.Builder()
                .url(appURL + functionName)
                .post(requestBody)
                .build()

        // A new client is built for each upload.
        val client = OkHttpClient.Builder()
                .build()

        val response = client.newCall(request)
        // Upload1 runs this block on the UI thread once the server has accepted the complaint;
        // otherwise it dismisses the progress dialog and says the complaint was not sent.
        response.enqueue(Upload1(this, dialog) {

            // The stored profile is updated only in the logged-in branch; in both branches the
            // progress dialog is dismissed and the success dialog shown.
            if (!user.logInState) {
                finish()
            } else {

                updateProfile()
            }
            dialog.dismiss()
            ad.show()
        })
    }

    /**
     * Facebook logins update only email and phone; normal logins also update the names, with the
     * full name built as fname, a space, then lname, e.g. "A" and "B" give "A B". Other login
     * types change nothing. The !! holds because checkRequired filled these fields before upload.
     */
    private fun updateProfile() {

        if (user.logInType == "fb") {

            user.userEmail = this.gsobj.email!!
            user.userPhone = this.gsobj.tel!!

        } else if (user.logInType == "normal") {
            user.userFullname = this.gsobj.fname + " " + this.gsobj.lname
            user.userFname = this.gsobj.fname!!
            user.userLname = this.gsobj.lname!!
            user.userEmail = this.gsobj.email!!
            user.userPhone = this.gsobj.tel!!
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        // CustomNavigation is built with the item id; since this class's simpleName is
        // "ComplainActivity2", never "MainActivity", the screen finishes for every item.
        val customNav = CustomNavigation(this@ComplainActivity2, item.itemId)

        if (this.javaClass.simpleName != "MainActivity") {

            finish()
        }

        drawer_layout.closeDrawer(Gravity.START)

        return true
    }

    /**
     * Multiplies dp by the display density and rounds, e.g. 10 dp at density 1.5 gives 15 px.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        val px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
        return px
    }

    private fun goFollowComplain() {

        val i = Intent(this, FollowComplainActivity::class.java)
        startActivity(i)
        finish()
    }

    /**
     * A path ending in ".jpg" gives extension "jpg" and type "image/jpeg"; an extension
     * MimeTypeMap does not know gives null.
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
     * Each entry of al is a JSON object string with "id" and "subject"; the placeholder takes
     * index 0, so each province sits one index after its position in al.
     */
    fun setProvince(al: ArrayList<String>) {
        this.provinceList.add(resources.getString(R.string.complain_province))
        this.provinceId.add("")
        // Starting at -1 makes the increment below land on 0, the placeholder, when the user's
        // province is not found.
        provincePosition = -1

        for (i in 0 until al.size) {

            val je = JsonParser().parse(al[i])
            val jobj = je as JsonObject

            this.provinceId.add(jobj["id"].asString)
            this.provinceList.add(jobj["subject"].asString)

            if (jobj["id"].asString == user.userProvince) {
                // A match at i = 2 selects spinner index 3 after the increment.
                provincePosition = i
            }
        }

        // skip the placeholder entry at index 0
        provincePosition += 1

        var spinnerArrayAdapter = ArrayAdapter<String>(this@ComplainActivity2, android.R.layout.simple_dropdown_item_1line, provinceList)
        province.adapter = spinnerArrayAdapter

        province.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {

                // The placeholder clears the selection and resets the amphur spinner; a real
                // province requests that province's amphur list.
                if (provinceId[position] != "") {
                    province_name = provinceList[position]
                    province_id = provinceId[position]

                    callGetSync("amphurList/?province_id=$province_id", "amphur")

                } else {

                    province_name = ""
                    province_id = ""

                    clearAmphur()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }

        }

        // Preselects the user's stored province; once the listener reports it, a real province
        // triggers the amphur request.
        province.setSelection(provincePosition, false)
    }

    fun setAmphur(al: ArrayList<String>) {

        // Cleared first so that choosing a different province replaces the previous amphur list.
        amphurList.clear()
        amphurId.clear()

        amphurList.add(resources.getString(R.string.complain_amphur))
        amphurId.add("")
        // Starting at 0 means both a match at i = 0 and no match end up at index 1 after the
        // increment.
        amphurPosition = 0

        for (i in 0 until al.size) {

            val je = JsonParser().parse(al[i])
            val jobj = je as JsonObject

            this.amphurId.add(jobj["id"].asString)
            this.amphurList.add(jobj["subject"].asString)
            if (jobj["id"].asString == user.userAmphur) {
                amphurPosition = i
            }
        }

        // skip the placeholder entry at index 0
        amphurPosition += 1

        var spinnerArrayAdapter = ArrayAdapter<String>(this@ComplainActivity2, android.R.layout.simple_dropdown_item_1line, amphurList)
        amphur.adapter = spinnerArrayAdapter

        amphur.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {


            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {

                // The placeholder's empty id clears amphur_id, so checkRequired rejects it.
                if (amphurId[position] != "") {

                    amphur_name = amphurList[position]
                    amphur_id = amphurId[position]
                } else {
                    amphur_name = ""
                    amphur_id = ""
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }

        }

        amphur.setSelection(amphurPosition, false)
    }

    /**
     * Resets the amphur spinner to its placeholder row alone; the existing listener is left in
     * place.
     */
    private fun clearAmphur() {
        amphurList.clear()
        amphurId.clear()

        amphurList.add(resources.getString(R.string.complain_amphur))
        amphurId.add("")

        var spinnerArrayAdapter = ArrayAdapter<String>(this@ComplainActivity2, android.R.layout.simple_dropdown_item_1line, amphurList)
        amphur.adapter = spinnerArrayAdapter
    }
}
