/*
 * Looks up a device by the code typed on screen and shows the server's verdict. onCreate tints the
 * bottom bar, loads User, then checks connectivity: offline shows a status panel with a retry
 * button, online runs init, which binds the submit button. checkInput validates the code, sendData
 * serializes gsobj to JSON and sends it through HttpService off the main thread, and updateResult
 * parses the reply on the UI thread. A "more_than_1" reply opens a place picker that sets
 * place_choose and re-runs checkInput. "success" swaps search_block for result_block, and the back
 * key swaps them back.
 */
package th.go.obvivex.app.device

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.darsh.multipleimageselect.models.Image
import com.facebook.login.LoginManager
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import de.hdodenhof.circleimageview.CircleImageView

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.AttachImageAdapter
import th.go.obvivex.app.library.adapter.FoodAdapter
import th.go.obvivex.app.library.module.CustomNavigation
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.User

/**
 * Also serves as the drawer's item listener; the fields hold state that lives across searches and
 * dialog round trips.
 */
class DeviceSearchActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    private val LOG = "deviceSearchActivity"
    private lateinit var user: User
    private lateinit var header: View
    private lateinit var alist: ArrayList<String>
    private var isLoadMore = false
    private lateinit var lm: LinearLayoutManager
    private var pastVisiblesItems = 0
    private var start = 0
    private var totalItemCount = 0
    private var visibleItemCount = 0

    /**
     * One request object is reused for every search: code and place are overwritten on each send,
     * but user_class and uid are written only while logged in, so otherwise they keep whatever
     * values they last held.
     */
    private var gsobj = th.go.obvivex.app.library.Object.GsonObject()
    private var gson = Gson()
    private lateinit var sl: AttachImageAdapter
    private var wa: FoodAdapter? = null
    /**
     * Holds the JSON of the most recent request, set in sendData just before it is sent.
     */
    private var json = ""
    private var maxRows = 10

    private val iService = ConnectionServices()

    private var alistCate = ArrayList<String>()
    private var catelist = ArrayList<String>()
    private var cateid = ArrayList<String>()
    private var alistCate2 = ArrayList<String>()
    private var catelist2 = ArrayList<String>()
    private var cateid2 = ArrayList<String>()

    private var brand_id_choose = ""
    private var version_id_choose = ""
    private val REQUEST_GELERRY = 100
    /**
     * Empty except during a re-send from the place dialog, which sets it, calls checkInput and
     * clears it again, so only that one request carries a place.
     */
    private var place_choose = ""

    /**
     * setContentView must come before setTintMenuBottom and every findViewById, and user must
     * exist before checkInternetAlert, because the online path reaches callGetSync, which reads
     * user.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_search)
        setTintMenuBottom()

        user = User(this)

        checkInternetAlert()
    }


    /**
     * Shows exactly one of the two header panels according to logInState; the logged-in branch
     * also fills in the avatar and name through setLogInNav.
     */
    private fun checkLogin(){
        if(user!!.logInState!!){
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.GONE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.VISIBLE

            setLogInNav()
        }else{
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.VISIBLE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.GONE
        }
    }

    /**
     * Glide loads the avatar URL center-cropped, with full disk caching, into the header's avatar
     * view, and the full name goes into the header's text view.
     */
    private fun setLogInNav() {
        Log.e("userAvatar",user!!.userAvatar)
        Glide
                .with(this)
                .load(user!!.userAvatar)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(header.findViewById<CircleImageView>(R.id.avatar))

        header.findViewById<TextView>(R.id.fullname).text = user!!.userFullname
    }

    /**
     * The Facebook session is closed only when logInType is "fb"; local user data is always
     * cleared, and the header is then redrawn in its logged-out state.
     */
    fun logout(){
        if(user!!.logInType.equals("fb")){
            LoginManager.getInstance().logOut()
        }
        user!!.clearUserData()
        checkLogin()
    }
    /**
     * Offline shows the no_internet message and binds retry to checkInternet; setOnClickListener
     * replaces any earlier listener, so repeated retries never stack handlers.
     */
    private fun checkInternetAlert() {
        if (!iService.isInternetConnected(this)) {
            val msg = resources.getString(R.string.no_internet)
            show_status(true, msg)
            findViewById<Button>(R.id.retry).setOnClickListener {
                checkInternet()
            }
        } else {
            init()
        }
    }

    /**
     * Retry path: if still offline it shows the alert again and waits for another tap rather than
     * looping, otherwise it proceeds to init.
     */
    private fun checkInternet() {
        if (!iService.isInternetConnected(this)) {
            checkInternetAlert()
        }else{
            init()
        }
    }

    /**
     * The text is written only when showing; hiding leaves the previous message in place for the
     * next time the panel is shown.
     */
    private fun show_status(is_show : Boolean, text : String = ""){
        if(is_show){
            findViewById<LinearLayout>(R.id.show_status).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_status).text = text
        }else{
            findViewById<LinearLayout>(R.id.show_status).visibility = View.GONE
        }
    }

    /**
     * Hides the status panel and keeps retry bound, so a later connectivity check still has a
     * working button.
     */
    private fun init() {
        show_status(false)
        findViewById<Button>(R.id.retry).setOnClickListener {
            checkInternet()
        }

        callGetSync()
    }

    /**
     * Makes no network call. When the launching intent has normal_status "0", it switches the
     * heading, hint and description to their alternate strings and shows tv_desc_chage for either
     * of two userClass values. In every case it binds submit to checkInput.
     */
    private fun callGetSync() {
        if(intent.hasExtra("normal_status")){
            if(intent.getStringExtra("normal_status") == "0") {
                if(user!!.userClass.equals("C386E721D43CA73B2FBEAF")) {
                    findViewById<TextView>(R.id.tv_desc_chage).visibility = View.VISIBLE
                }else if(user!!.userClass.equals("7463D1649EAE58382660D3")) {
                    findViewById<TextView>(R.id.tv_desc_chage).visibility = View.VISIBLE
                }

                findViewById<TextView>(R.id.tv_search_head).setText(R.string.ps_text_28_1)
                findViewById<EditText>(R.id.code).setHint(R.string.ps_text_29_1)
                findViewById<TextView>(R.id.code_description).setText(R.string.ps_text_29_1)
            }
        }

        findViewById<Button>(R.id.submit).setOnClickListener {
            checkInput()
        }
    }

    /**
     * Acts only on RESULT_OK with REQUEST_GELERRY; the "images" list is read from data, which must
     * be non-null there, and its size and contents are logged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_GELERRY) {
                val images = data!!.getParcelableArrayListExtra<Image>("images")

                Log.e("REQUEST_GELERRY", images.size.toString())
                Log.e("REQUEST_GELERRY img",images.toString())
            }
        }
    }

    private fun addImages(al: ArrayList<Image>) {
        sl!!.addDataArray(al)
        sl!!.getDataToString()
    }


    /**
     * The old error is cleared first so a stale "required" message doesn't stay. TextUtils.isEmpty
     * tests only length, so a code of "  " passes and is sent.
     */
    private fun checkInput() {
        findViewById<EditText>(R.id.code).setError(null)

        val code = findViewById<EditText>(R.id.code).text.toString()

        if (TextUtils.isEmpty(code)) {
            findViewById<EditText>(R.id.code).error = getString(R.string.error_field_required)
            findViewById<EditText>(R.id.code).requestFocus()
        }  else {
            sendData()
        }
    }

    /**
     * Logged-in users add their class and id to the payload. The request is sent under the name
     * "searchDeviceNew". execute runs on a background thread, and the result returns to the UI
     * thread. An empty result is dropped without feedback.
     */
    private fun sendData() {
        if(user!!.logInState!!){
            gsobj.user_class = user!!.userClass
            gsobj.uid = user!!.userId
        }

        gsobj.code = findViewById<EditText>(R.id.code).text.toString()
        gsobj.place = place_choose

        json = gson.toJson(gsobj)

        Log.e("dev search",json)

        // The JSON is captured now, so clearing place_choose after checkInput returns cannot
        // change this request.
        val httpService = HttpService("searchDeviceNew",json)
        doAsync {
            val result = httpService.execute()

            uiThread {
                if(result.isNotEmpty()){
                    updateResult(result)
                }
            }
        }
    }

    /**
     * JSArrayObject splits the reply into JSON strings that are parsed one at a time. status is
     * overwritten on each pass, so the last element decides the outcome. For example, [success,
     * more_than_1] ends with status "more_than_1" and place taken from the second element. Device
     * fields are filled only by "success" elements.
     */
    fun updateResult(result : String){
        var id = ""
        var brand = ""
        var version = ""
        var code = ""
        var display_image = ""
        var description = ""
        var address = ""
        var place = ""
        var phone = ""
        var latitude = ""
        var longitude = ""
        var check_tmp_date = ""
        var check_date = ""
        var check_date_next = ""
        var owner = ""
        var owner_name = ""
        var version_description = ""
        var available = ""
        var status = ""
        var error_status = ""
        var normal_status = ""
        var create_by = ""

        val aObject = JSArrayObject(result)
        val al = aObject.getJSObject()
        val numRow = al!!.size
        for (i in 0 until numRow) {
            val subtext = al[i]
            // JsonObject.get returns null for a missing key, and .asString on that throws, so
            // every key read in the chosen branch must be present in the element.
            val jo = JsonParser().parse(subtext) as JsonObject

            status = jo["status"].asString
            if(status == "success"){
                id = jo["id"].asString
                brand = jo["brand"].asString
                version = jo["version"].asString
                code = jo["code"].asString
                display_image = jo["display_image"].asString
                description = jo["description"].asString
                address = jo["address"].asString
                place = jo["place"].asString
                phone = jo["phone"].asString
                latitude = jo["latitude"].asString
                longitude = jo["longitude"].asString
                check_date = jo["check_date"].asString
                check_date_next = jo["check_date_next"].asString
                check_tmp_date = jo["check_tmp_date"].asString
                val check_tmp_date_next = jo["check_tmp_date_next"].asString
                normal_status = jo["normal_status"].asString
                error_status = jo["error_status"].asString
                owner = jo["owner"].asString
                owner_name = jo["owner_name"].asString
                create_by = jo["create_by"].asString
                version_description = jo["version_description"].asString
                available = jo["available"].asString
            }else if(status == "more_than_1"){
                place = jo["place"].asString
                val msg = jo["msg"].asString
            }
        }

        // place is a comma-separated list; "A,B" becomes two radio buttons with ids 0 and 1.
        if(status == "more_than_1"){
            var  builder = AlertDialog.Builder(this)

            var view = this!!.layoutInflater.inflate(R.layout.dialog_place, null)
            var rg_place = view!!.findViewById<RadioGroup>(R.id.rg_dg_place)

            var rparams: LinearLayout.LayoutParams = LinearLayout.LayoutParams( RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT)
            rparams.weight = 1.0f

            var place_name = place.split(",").toTypedArray()

            for (i in place_name.indices){
                var radioButton =  RadioButton(this)
                radioButton.text = place_name[i]
                // The id equals the index into place_name, so checkedRadioButtonId maps straight
                // back to the chosen name; -1 means nothing is checked.
                radioButton.id = i
                radioButton.layoutParams = rparams
                rg_place.addView(radioButton)
            }

            builder.setView(view)
            builder.setTitle(getString(R.string.text_01))

            builder.setNegativeButton(R.string.cancel) { _: DialogInterface, _: Int ->

            }

            builder.setPositiveButton(R.string.accept) { _: DialogInterface, _: Int ->

            }

            var customDialog = builder.create()
            // Clearing these flags and requesting a visible soft input lets the keyboard appear
            // over the dialog; they are set before show so they apply when the window opens.
            customDialog!!.window!!.clearFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                            WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
            customDialog!!.window!!.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            customDialog!!.show()

            // getButton only returns a button after show. Replacing the listener here keeps the
            // dialog open when nothing is checked, because the early return skips dismiss.
            customDialog!!.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(View.OnClickListener {
                if (rg_place.checkedRadioButtonId < 0) return@OnClickListener
                place_choose = place_name[rg_place.checkedRadioButtonId]

                // Re-runs validation and the search with the picked place; sendData serializes
                // synchronously, so the reset on the next line only affects later searches.
                checkInput()

                place_choose = ""

                customDialog!!.dismiss()
            })

            customDialog!!.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(View.OnClickListener {
                customDialog!!.dismiss()
            })
        }else{
            // Hides the keyboard if any view has focus, since the code field is usually still
            // focused when the result arrives.
            if(status == "success") {
                findViewById<LinearLayout>(R.id.search_block).visibility = View.GONE
                findViewById<LinearLayout>(R.id.result_block).visibility = View.VISIBLE

                if (currentFocus != null) {
                    val imm = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(currentFocus!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                }

                // Heading is brand, a fixed Thai word, and version, with spaces between.
                findViewById<TextView>(R.id.tv_subject).text = brand + " รุ่น " + version
                findViewById<TextView>(R.id.tv_code).text = code

                Log.e("dev",display_image)


                Glide.with(this)
                        .load(display_image)
                        .centerCrop()
                        .crossFade()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(findViewById<CircleImageView>(R.id.avatar))

                findViewById<TextView>(R.id.tv_check_date).text = check_date
                findViewById<TextView>(R.id.tv_check_date_next).text = check_date_next

                // desc_block is hidden for every successful result.
                findViewById<LinearLayout>(R.id.desc_block).visibility = View.GONE

                // "0" hides dates, black ps_text_41. "1" shows dates plus next date, green
                // ps_text_43. "2" and "3" behave the same: orange ps_text_42 with the description,
                // and the next-date block INVISIBLE so it still holds its space. Any other value
                // leaves these views as the previous search set them.
                if (error_status == "0") {
                    findViewById<LinearLayout>(R.id.date_block).visibility = View.GONE

                    findViewById<TextView>(R.id.tv_result).text = resources.getString(R.string.ps_text_41)
                    findViewById<TextView>(R.id.tv_result).setTextColor(resources.getColor(R.color.black))
                } else if (error_status == "1") {
                    findViewById<LinearLayout>(R.id.date_block).visibility = View.VISIBLE

                    findViewById<TextView>(R.id.tv_result).text = resources.getString(R.string.ps_text_43)
                    findViewById<TextView>(R.id.tv_result).setTextColor(resources.getColor(R.color.green_1))
                    findViewById<LinearLayout>(R.id.block_next_date).visibility = View.VISIBLE
                } else if (error_status == "2") {
                    findViewById<LinearLayout>(R.id.date_block).visibility = View.VISIBLE

                    findViewById<TextView>(R.id.tv_result).text = resources.getString(R.string.ps_text_42)
                    findViewById<TextView>(R.id.tv_result).setTextColor(resources.getColor(R.color.orange_5))
                    findViewById<TextView>(R.id.tv_description).text = description
                    findViewById<LinearLayout>(R.id.block_next_date).visibility = View.INVISIBLE
                } else if (error_status == "3") {
                    findViewById<LinearLayout>(R.id.date_block).visibility = View.VISIBLE

                    findViewById<TextView>(R.id.tv_result).text = resources.getString(R.string.ps_text_42)
                    findViewById<TextView>(R.id.tv_result).setTextColor(resources.getColor(R.color.orange_5))
                    findViewById<TextView>(R.id.tv_description).text = description
                    findViewById<LinearLayout>(R.id.block_next_date).visibility = View.INVISIBLE
                }

                // This runs after the error_status branch on purpose. For normal_status "0" it
                // replaces tv_result's text and colour and swaps the banner image; any other
                // puts back the layout's heading, subheading and banner.
                if(normal_status == "0"){
                    findViewById<TextView>(R.id.tv_head).text = resources.getString(R.string.ps_text_44)
                    findViewById<TextView>(R.id.tv_head_sub).text = resources.getString(R.string.ps_text_07)
                    findViewById<TextView>(R.id.tv_result).text = description
                    findViewById<TextView>(R.id.tv_result).setTextColor(resources.getColor(R.color.blue_7))

                    findViewById<ImageView>(R.id.result_bg_img).setImageDrawable(resources.getDrawable(R.drawable.banner_mid_4))
                }else{
                    findViewById<TextView>(R.id.tv_head).text = "ผลการตรวจสอบ"
                    findViewById<TextView>(R.id.tv_head_sub).text = ""
                    findViewById<ImageView>(R.id.result_bg_img).setImageDrawable(null)
                }

                // This runs last, so when available is not "1" it hides date_block even if the
                // error_status branch just showed it.
                if (available == "1") {
                    findViewById<LinearLayout>(R.id.available_block).visibility = View.GONE
                } else {
                    findViewById<LinearLayout>(R.id.date_block).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.available_block).visibility = View.VISIBLE
                }
            }else{
                // Reached for any final status other than the two handled ones; an empty array
                // also lands here, since numRow is 0 and status stays "".
                Toast.makeText(this, "ไม่พบข้อมูล", Toast.LENGTH_LONG).show()
            }
        }

        // Runs for every final status, including the dialog and not-found cases, and binds
        // card_goto from this call's local values. While logged out, the listener from the
        // previous search stays in place.
        if(user!!.logInState!!){
            Log.e("dev normal",normal_status)
            Log.e("dev create_by",create_by)
            Log.e("dev userId",user!!.userId)

            // normal_status "1": only the creator gets a link to DeviceDetailActivity, and
            // everyone else gets a no-op that replaces any older listener.
            if(normal_status == "1"){
                if(user!!.userId == create_by) {
                    findViewById<RelativeLayout>(R.id.card_goto).setOnClickListener {
                        // Inside the listener lambda, this is still the activity, so it serves as
                        // the Intent's context.
                        val intent = Intent(this, DeviceDetailActivity::class.java)
                        intent.putExtra("id", id)
                        intent.putExtra("brand", brand)
                        intent.putExtra("version", version)
                        intent.putExtra("version_description", version_description)
                        intent.putExtra("avatar", display_image)
                        intent.putExtra("available", available)
                        intent.putExtra("code", code)
                        startActivity(intent)
                    }
                }else{
                    findViewById<RelativeLayout>(R.id.card_goto).setOnClickListener {

                    }
                }
            }else{
                // For any normal_status other than "1", the first userClass value opens
                // DeviceReferAddActivity for every device, the second only for devices it created,
                // and all other classes get a no-op.
                if(user!!.userClass.equals("C386E721D43CA73B2FBEAF")) {

                    findViewById<RelativeLayout>(R.id.card_goto).setOnClickListener {
                        val intent = Intent(this, DeviceReferAddActivity::class.java)
                        intent.putExtra("id", id)
                        intent.putExtra("brand", brand)
                        intent.putExtra("version", version)
                        intent.putExtra("avatar", display_image)
                        intent.putExtra("address", address)
                        intent.putExtra("description", description)
                        intent.putExtra("place", place)
                        intent.putExtra("phone", phone)
                        intent.putExtra("latitude", latitude)
                        intent.putExtra("longitude", longitude)
                        intent.putExtra("owner", owner)
                        intent.putExtra("owner_name", owner_name)
                        // The "check_date" extra carries check_tmp_date, not check_date.
                        intent.putExtra("check_date", check_tmp_date)
                        intent.putExtra("available", available)
                        startActivity(intent)
                    }
                }else if(user!!.userClass.equals("7463D1649EAE58382660D3")){

                    if(user!!.userId == create_by) {
                        findViewById<RelativeLayout>(R.id.card_goto).setOnClickListener {
                            val intent = Intent(this, DeviceReferAddActivity::class.java)
                            intent.putExtra("id", id)
                            intent.putExtra("brand", brand)
                            intent.putExtra("version", version)
                            intent.putExtra("avatar", display_image)
                            intent.putExtra("address", address)
                            intent.putExtra("description", description)
                            intent.putExtra("place", place)
                            intent.putExtra("phone", phone)
                            intent.putExtra("latitude", latitude)
                            intent.putExtra("longitude", longitude)
                            intent.putExtra("owner", owner)
                            intent.putExtra("owner_name", owner_name)
                            intent.putExtra("check_date", check_tmp_date)
                            intent.putExtra("available", available)
                            startActivity(intent)
                        }
                    }else{
                        findViewById<RelativeLayout>(R.id.card_goto).setOnClickListener {

                        }
                    }
                }else{
                    findViewById<RelativeLayout>(R.id.card_goto).setOnClickListener {

                    }
                }
            }
        }
    }

    /**
     * While a result is showing, back returns to the search form; only from the form does it close
     * the activity.
     */
    override fun onBackPressed() {
        if (findViewById<LinearLayout>(R.id.result_block).visibility == View.VISIBLE) {
            findViewById<LinearLayout>(R.id.result_block).visibility = View.GONE
            findViewById<LinearLayout>(R.id.search_block).visibility = View.VISIBLE
        } else {
            finish()
        }
    }

    /**
     * CustomNavigation handles the chosen item. simpleName here is "DeviceSearchActivity", so this
     * activity always finishes. Returning true marks the item as handled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this, item.itemId)

        if(javaClass.simpleName != "MainActivity") {
            finish()
        }

        return true
    }

    /**
     * Converts dp to pixels with the screen density and rounds; 16 dp at density 2.0 gives 32.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }

    /**
     * Passes the tapped view's id to CustomNavigationBottom, which decides where to go.
     */
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }

    /**
     * Marks the btm_nav_qa entry as current: selected background, icon tinted with MULTIPLY, and
     * label set to the same btm_tint colour.
     */
    private fun setTintMenuBottom(){
        findViewById<LinearLayout>(R.id.btm_nav_qa).setBackgroundResource(R.drawable.bg_btm_select)
        findViewById<ImageView>(R.id.img_btm_nav_qa).setColorFilter(ContextCompat.getColor(this, R.color.btm_tint), PorterDuff.Mode.MULTIPLY)
        findViewById<TextView>(R.id.text_btm_nav_qa).setTextColor(resources.getColor(R.color.btm_tint))
    }
}
