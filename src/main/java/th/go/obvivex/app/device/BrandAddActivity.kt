/*
 * Lets a user register a device brand and version, with at most one picked image and, in one mode,
 * a province, and posts them as a multipart form to the "addTool" service. Start-up runs onCreate,
 * then the connectivity check, then init, then callGetSync, which loads the province list and
 * wires the submit and image buttons. Picked images are kept in the AttachAvatarAdapter `sl`,
 * which addImages (preview) and sendData (upload) both read back as a JSON array of objects with
 * an "img" path. The "normal_status" extra picks the flow: "1" asks for a province and shows an
 * in-place confirmation with a notification toggle after the add, while any other value hands off
 * to DeviceReferAddActivity. Network calls run in doAsync, and their results are handled in
 * uiThread.
 */
package th.go.obvivex.app.device

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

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

import kotlinx.android.synthetic.main.activity_brand_add.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.find
import org.jetbrains.anko.uiThread
import org.json.JSONException

import th.go.obvivex.app.MainActivity
import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.AttachAvatarAdapter
import th.go.obvivex.app.library.adapter.FoodAdapter
import th.go.obvivex.app.library.module.CustomNavigation
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.User

class BrandAddActivity : AppCompatActivity(),
    NavigationView.OnNavigationItemSelectedListener {
    private val functionName = "foodList"
    private var alist: ArrayList<String>? = null
    private lateinit var sl: AttachAvatarAdapter
    private var isLoadMore = false
    private lateinit var pd: ProgressDialog
    private var wa: FoodAdapter? = null
    private var pastVisiblesItems: Int = 0
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var lm: LinearLayoutManager? = null
    lateinit var user: User
    private var start: Int = 0
    private var maxRows: Int = 10
    /**
     * Used only for the connectivity check; the request methods create their own local HttpService
     * under the same name.
     */
    private val iService = ConnectionServices()
    private lateinit var header: View
    /**
     * Shared request object: sendData fills brand, version, detail and the user fields, and the
     * later notification requests serialize this same object, so those values go out again with
     * them.
     */
    var gsobj: GsonObject = GsonObject()
    var gson = Gson()
    var json = ""

    private var alistCate = ArrayList<String>()
    private var catelist = ArrayList<String>()
    private var cateid = ArrayList<String>()
    private var alistCate2 = ArrayList<String>()
    private var catelist2 = ArrayList<String>()
    private var cateid2 = ArrayList<String>()
    private var brand_id_choose = ""
    private var version_id_choose = ""
    /**
     * Request code for the image picker, matched in onActivityResult.
     */
    private val REQUEST_GELERRY: Int = 100
    /**
     * Set in sendData to the path of the last entry in `sl`, even when that file is missing; stays
     * empty with no image, and is forwarded as "avatar" to DeviceReferAddActivity.
     */
    private var avatar_file_path = ""
    /**
     * These five are copied from the add response in gotoAfterAdd when normal_status is "1";
     * device_id, code and version_description are later passed on by gotoTestDeviceNormal.
     */
    private var device_id = ""
    private var code = ""
    private var brand = ""
    private var version = ""
    private var version_description = ""

    /**
     * Overwritten by the intent extra in init; only the exact value "1" selects the
     * province/confirmation flow.
     */
    private var normal_status = "0"

    /**
     * Province spinner data: catelist3 holds labels and cateid3 the matching ids, index for index,
     * with a placeholder at index 0 whose id is empty.
     */
    private var alistCate3 = ArrayList<String>()
    private var catelist3 = ArrayList<String>()
    private var cateid3 = ArrayList<String>()
    /**
     * Id of the selected province; an empty value means none, which checkInput rejects while the
     * province block is visible.
     */
    private var province_choose = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_brand_add)
        // Created before the connectivity check because init, sendData and updateSpinnerProvince
        // all read it.
        user = User(this)
        checkInternetAlert()
    }

    private fun checkLogin() {
        // Exactly one of the two header sections is shown; only the logged-in branch fills in the
        // avatar and name through setLogInNav.
        if (user.logInState) {//logged in
            header.find<LinearLayout>(R.id.not_login).visibility = View.GONE
            header.find<LinearLayout>(R.id.loged_in).visibility = View.VISIBLE
            setLogInNav()
        } else {//not logged in
            header.find<LinearLayout>(R.id.not_login).visibility = View.VISIBLE
            header.find<LinearLayout>(R.id.loged_in).visibility = View.GONE
        }
    }

    private fun setLogInNav() {
        Log.e("userAvatar", user.userAvatar)
        // Loads the stored avatar URL into the round header image, caching it on disk.
        Glide.with(this).load(user.userAvatar)
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(header.find<CircleImageView>(R.id.avatar))
        header.find<TextView>(R.id.fullname).text = user.userFullname
    }

    fun logout() {
        // The Facebook session is closed only for "fb" logins; stored user data is cleared for
        // every login type, and then the header is refreshed.
        if (user.logInType == "fb") {
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        checkLogin()

    }

    private fun checkInternetAlert() {
        // While offline, the status panel is shown and retry calls checkInternet, which comes back
        // here if still offline; so the panel stays up until a check succeeds and init runs.
        if (!iService.isInternetConnected(this)) { //not connected
            val ms = resources.getString(R.string.no_internet)
            show_status(true, ms)
            retry.setOnClickListener {
                checkInternet()
            }
        } else { //connected
            init()
        }
    }

    private fun checkInternet() {
        if (!iService.isInternetConnected(this)) { //not connected
            checkInternetAlert()
        } else { //connected
            init()
        }
    }

    /**
     * The text argument is used only when showing; hiding leaves the previous text in place.
     */
    private fun show_status(is_show: Boolean, text: String = "") {
        if (is_show) {
            show_status.visibility = View.VISIBLE
            text_status.text = text
        } else {
            show_status.visibility = View.GONE
        }
    }

    private fun init() {

        // The extra must be a String when present, because getStringExtra returns null for other
        // types and the !! would then throw.
        if (intent.hasExtra("normal_status")) {
            normal_status = intent.getStringExtra("normal_status")!!
        }

        // Must exist before submit or the image button can be used, since both read it; each run
        // of init creates a new adapter, so images picked earlier are dropped.
        sl = AttachAvatarAdapter(this)

        // Hiding block_province also turns off the province check in checkInput, because that
        // check tests the block's visibility.
        if (normal_status == "1") {
            detail_et.visibility = View.GONE
        } else {
            block_province.visibility = View.GONE
        }

        show_status(false)
        retry.setOnClickListener {
            checkInternet()
        }

        callGetSync()
    }

    private fun callGetSync() {

        // Starts the province load asynchronously; submit can be pressed before it arrives, and in
        // province mode province_choose is still empty then, so validation fails.
        setSpinnerProvince()

        submit.setOnClickListener {
            checkInput()
        }

        addImage.setOnClickListener {
            val intent = Intent(this, AlbumSelectActivity::class.java)
            // Limits the picker to a single image; the result comes back through onActivityResult
            // with REQUEST_GELERRY.
            intent.putExtra("limit", 1)
            startActivityForResult(intent, REQUEST_GELERRY)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled picks and other request codes are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_GELERRY) {
            val images = data!!.getParcelableArrayListExtra<Image>("images")!!
            addImages(images)
        }
    }

    /**
     * Each call re-reads every entry in `sl`, not just the new ones, and loads each existing file
     * into both avatar_img and avatar, so the previews end on the last existing file in the list;
     * missing files are only logged.
     */
    private fun addImages(al: ArrayList<Image>) {
        sl.addDataArray(al)
        sl.getDataToString()
        val json = sl.getDataToString()
        val ja = JSArrayObject(json!!).getJSObject()!!
        for (i in 0..ja.size - 1) {
            val mobj = ja.get(i)
            var item = JsonParser().parse(mobj) as JsonObject
            val file_path = item.get("img").asString
            val file = File(file_path)
            Log.e("img $i", file_path)
            if (file.exists()) {
                Glide.with(this)
                    .load(file_path)
                    .centerCrop()
                    .crossFade()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(avatar_img)
                Glide.with(this)
                    .load(file_path)
                    .centerCrop()
                    .crossFade()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(avatar)
                Log.e("file_path", file_path)
            } else {
                Log.e("upload", "file not exist ")
            }
        }
    }

    private fun checkInput() {
        // Clears errors from an earlier attempt so that only the current problems are marked.
        brand_et.error = null
        version_et.error = null

        var cancel = false
        var focusView: View? = null

        val brand = brand_et.text.toString()
        val version = version_et.text.toString()

        // Checks run in the order province, version, brand, and each failure overwrites focusView,
        // so focus lands on the last one that failed; e.g. with brand and version both empty,
        // brand_et gets focus.
        if (block_province.visibility == View.VISIBLE && TextUtils.isEmpty(province_choose)) {
            // The spinner's selected view may not be a TextView, in which case the marking is
            // skipped; replacing its label changes only the displayed view, not catelist3.
            val errorText: TextView? = spinner_province.selectedView as? TextView
            errorText?.error = ""
            errorText?.setTextColor(Color.RED)//just to highlight that this is an error

            errorText?.text = " ------ เลือกจังหวัด ------ "


            focusView = spinner_province
            cancel = true
        }


        if (TextUtils.isEmpty(version)) {
            version_et.error = getString(R.string.error_field_required)
            focusView = version_et
            cancel = true
        }

        if (TextUtils.isEmpty(brand)) {
            brand_et.error = getString(R.string.error_field_required)
            focusView = brand_et
            cancel = true
        }

        if (cancel) {
            // There was an error; don't attempt add and focus the first
            // form field with an error.
            focusView?.requestFocus()
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user add attempt.
            sendData()
        }
    }

    private fun sendData() {
        // Builds one "img<i>" part per entry whose file exists (two images give img0 and img1),
        // then the text fields from the inputs and the stored user.
        val formBody = MultipartBody.Builder().setType(MultipartBody.FORM)
        try {
            val json = sl.getDataToString()
            val ja = JSArrayObject(json!!).getJSObject()!!
            for (i in 0..ja.size - 1) {
                val mobj = ja.get(i)
                var item = JsonParser().parse(mobj) as JsonObject
                val file_path = item.get("img").asString
                avatar_file_path = file_path
                val file = File(file_path)
                Log.d("img $i", file_path)
                if (file.exists()) {
                    Log.e("mediaType", getMimeType(file_path))
                    val mediaType = getMimeType(file_path)
                    // getMimeType never returns null, so this !! cannot fail.
                    val FILE = MediaType.parse(mediaType!!)
                    formBody.addFormDataPart("img$i", file.name, RequestBody.create(FILE, file))
                } else {
                    Log.d("upload", "file not exist ")
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        gsobj.brand = brand_et.text.toString()
        gsobj.version = version_et.text.toString()
        gsobj.detail = detail_et.text.toString()
        gsobj.uid = user.userId
        gsobj.user_class = user.userClass
        gsobj.normal_status = normal_status

        formBody.addFormDataPart("brand", gsobj.brand)
        formBody.addFormDataPart("version", gsobj.version)
        formBody.addFormDataPart("detail", gsobj.detail)
        formBody.addFormDataPart("uid", gsobj.uid)
        formBody.addFormDataPart("user_class", gsobj.user_class)
        formBody.addFormDataPart("normal_status", gsobj.normal_status)

        // Sent in both modes; it holds whatever the spinner or the stored user province last set,
        // or an empty string.
        formBody.addFormDataPart("province_id", province_choose)

        val fb = formBody.build()
        val iService = HttpService("addTool", "")
        // The dialog is dismissed in gotoAfterAdd for a non-empty response other than "[]", and
        // directly otherwise.
        pd = ProgressDialog.show(this, "", "กำลังส่งข้อมูล, กรุณารอสักครู่...", true)

        // Anko holds the activity weakly and skips the uiThread block if the activity is gone or
        // finishing; on an empty or "[]" reply the form stays filled, so the user can submit
        // again.
        doAsync {
            val result = iService.executeMultiType(fb)
            uiThread {
                if (result.length > 0 && result != "[]") {
                    it.gotoAfterAdd(result)
                } else {
                    it.pd.dismiss()
                }
            }
        }
    }

    /**
     * Falls back to "image/jpeg": "/a/b.png" gives "image/png", while "/a/b" has an empty
     * extension and keeps the default, as does any extension MimeTypeMap does not know.
     */
    private fun getMimeType(url: String): String? {
        var type = "image/jpeg"
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        if (extension != null && extension != "") {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: type
        }
        return type
    }


    private fun setSpinnerProvince() {
        // A local GsonObject, so the shared gsobj does not pick up the cmd field.
        val gsobj = GsonObject()
        gsobj.cmd = "province"
        val json = gson.toJson(gsobj)
        val iService = HttpService("categoryList", json)
        doAsync {
            val result = iService.execute()
            uiThread {
                if (result.length > 0) {
                    it.updateSpinnerProvince(result)
                }
            }

        }
    }

    internal fun updateSpinnerProvince(result: String) {

        // Both lists are rebuilt with the placeholder first so that spinner positions map straight
        // to ids: a reply [{id:"10",subject:"A"}] gives labels [placeholder,"A"] and ids
        // ["","10"], and picking position 1 sets province_choose to "10".
        catelist3 = ArrayList()
        cateid3 = ArrayList()
        catelist3.add(" ------ จังหวัด ------ ")
        cateid3.add("")

        alistCate3 = JSArrayObject(result).getJSObject()!!
        // An empty array leaves the spinner without an adapter, so no province can be chosen.
        if (alistCate3.size > 0) {
            spinner_province.visibility = View.VISIBLE
            Log.e("wit wit wit", "" + alistCate3.size)
            for (i in 0..alistCate3.size - 1) {
                val objData = alistCate3.get(i)
                var item = JsonParser().parse(objData) as JsonObject
                catelist3.add(item.get("subject").asString)
                cateid3.add(item.get("id").asString)
            }

            var madapter1 = ArrayAdapter(
                this,
                android.R.layout.simple_dropdown_item_1line,
                catelist3
            )
            spinner_province.adapter = madapter1
            spinner_province.onItemSelectedListener = object :
                AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Picking the placeholder at position 0 sets an empty id, which validation
                    // rejects.
                    province_choose = cateid3[position]
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            }

            // Preselects the user's stored province and sets province_choose directly, so the
            // value is there without waiting for the listener callback.
            if (user.userProvince != "") {
                spinner_province.setSelection(cateid3.indexOf(user.userProvince))
                province_choose = user.userProvince
            }


        }
    }

    internal fun gotoAfterAdd(result: String) {

        // Dismissed first, because every path below either replaces the form or leaves this
        // screen.
        pd.dismiss();
        if (normal_status == "1") {
            Log.e("wit result string", result)
            // The reply must be a JSON object holding each of the keys read below; a missing key
            // makes get return null, and asString then throws.
            var item = JsonParser().parse(result) as JsonObject
            val dId = item.get("dId").asString
            device_id = item.get("device_id").asString
            code = item.get("code").asString
            brand = item.get("brand").asString
            version = item.get("version").asString
            version_description = item.get("version_description").asString

            block_add.visibility = View.GONE
            avatar.visibility = View.VISIBLE
            block_after_add.visibility = View.VISIBLE
            // The confirmation shows the values typed into the form, not those returned by the
            // server.
            tv_brand_end.text = brand_et.text.toString()
            tv_version_end.text = version_et.text.toString()

            // Captured by the click listeners below; it starts at 1 and each tap on notiMe flips
            // it between 1 and 0 and swaps the icon to match.
            var check_noti = 1

            notiMe.setOnClickListener {
                if (check_noti == 1) {
                    check_noti = 0
                    select.setImageDrawable(resources.getDrawable(R.drawable.ps_normal2))
                } else {
                    check_noti = 1
                    select.setImageDrawable(resources.getDrawable(R.drawable.ps_selected))
                }
            }


            // Both buttons send the same setNotiRequestDevice request with the current flag and
            // dId, and differ only in where they go next; they navigate only on a non-empty reply
            // other than "[]", otherwise nothing happens and the user can tap again.
            gotoDeviceTestNormal.setOnClickListener {
                gsobj.noti = check_noti
                gsobj.request_device_id = dId
                gsobj.uid = user.userId
                json = gson.toJson(gsobj)
                val iService = HttpService("setNotiRequestDevice", json)
                doAsync {
                    val result = iService.execute()
                    uiThread {
                        if (result.length > 0 && result != "[]") {
                            it.gotoTestDeviceNormal()
                        }
                    }
                }

            }

            smt_end.setOnClickListener {
                gsobj.noti = check_noti
                gsobj.request_device_id = dId
                gsobj.uid = user.userId
                json = gson.toJson(gsobj)
                val iService = HttpService("setNotiRequestDevice", json)
                doAsync {
                    val result = iService.execute()
                    uiThread {
                        if (result.length > 0 && result != "[]") {
                            it.gotoMain()
                        }
                    }
                }
            }

        } else {
            // Forwards the typed values and the image path with owner "2", then closes this screen
            // so Back does not return to the submitted form.
            val intent = Intent(this, DeviceReferAddActivity::class.java)
            intent.putExtra("brand", brand_et.text.toString())
            intent.putExtra("version", version_et.text.toString())
            intent.putExtra("avatar", avatar_file_path)
            intent.putExtra("owner", "2")
            startActivity(intent)
            finish()
        }

    }

    fun gotoMain() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    fun gotoTestDeviceNormal() {
        // Brand and version come from the form fields, while device_id, code and
        // version_description come from the add response.
        val intent = Intent(this, DeviceTestNormalActivity::class.java)
        intent.putExtra("device_id", device_id)
        intent.putExtra("version_description", version_description)
        intent.putExtra("brand", brand_et.text.toString())
        intent.putExtra("version", version_et.text.toString())
        intent.putExtra("code", code)
        startActivity(intent)
        finish()
    }

    override fun onBackPressed() {
        super.onBackPressed()

        finish()
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // This class's simple name is never "MainActivity", so the screen always finishes after
        // CustomNavigation handles the item.
        CustomNavigation(this, item.itemId)
        if (javaClass.simpleName != "MainActivity") finish()
        return true
    }

    /**
     * Converts dp to pixels with the screen density and rounds the result; e.g. 16 dp at density
     * 2.0 gives 32 px.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources

        return Math.round(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(),
                r.displayMetrics
            )
        )
    }

    fun customClickBottom(v: View) {
        // Passes the clicked view's id to CustomNavigationBottom.
        CustomNavigationBottom(this, v.id)
    }

}
