/*
 * Shows one device's details, received as intent extras, and lets the user change the device's
 * active status and manage the persons attached to it. onCreate tints the bottom bar, creates the
 * User and runs a connectivity check. If the device is offline, a retry panel appears; once
 * online, init fills the views, wires the listeners, builds the person list and requests it.
 * Server calls build an HttpService on the main thread, run execute inside doAsync and apply the
 * result in uiThread. Every request serializes the single shared gsobj. Status editing keeps two
 * values: status_choose follows the spinner, and available changes only after the confirmation
 * dialog is accepted.
 */
package th.go.obvivex.app.device

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import kotlinx.android.synthetic.main.activity_device_detail.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.PersonAdapter
import th.go.obvivex.app.library.module.CustomNavigation
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.User

class DeviceDetailActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    private val LOG = "deviceDetailActivity"

    private var header: View? = null

    /**
     * Shared by every request. Each call sets only the fields it needs before serializing, so
     * fields set by an earlier call, such as phone or person_id, stay in later payloads.
     */
    var gsobj = GsonObject()
    var gson = Gson()
    private var maxRows = 10
    private val iService = ConnectionServices()

    private lateinit var lm : LinearLayoutManager
    private lateinit var user : User
    private var start : Int = 0

    private lateinit var wa : PersonAdapter

    private var isLoadMore : Boolean = false
    private var pastVisiblesItems: Int = 0
    private var visibleItemCount: Int = 0
    private var totalItemCount : Int = 0

    /**
     * Entries parsed from the last personList response by JSArrayObject.getJSObject, one string
     * per person.
     */
    private var alist : ArrayList<String>? = null

    private var alistCate = arrayListOf<String>()
    private var catelist = arrayListOf<String>()
    private var cateid = arrayListOf<String>()

    private var alistCate2 = arrayListOf<String>()
    private var catelist2 = arrayListOf<String>()
    private var cateid2 = arrayListOf<String>()

    private var brand_id_choose : String = ""

    private var version_id_choose : String = ""

    private val REQUEST_GELERRY = 100
    private var json : String = ""

    /**
     * Taken from the "id" extra, sent in every request, and passed on as "device_id" to the test
     * and history screens.
     */
    var device_id : String = ""
    private var brand: String = ""
    private var version: String = ""
    private var code : String = ""
    private var avatar_img : String = ""
    /**
     * "1" routes the smt_end button to DeviceTestNormalActivity; any other value, including the
     * default "0", routes to DeviceTestActivity.
     */
    private var version_normal_status : String = "0"
    /**
     * The last accepted status, first taken from the "available" extra. The status_finish handler
     * compares it with status_choose to decide whether a confirmation is needed.
     */
    var available : String = ""
    private var version_description : String = ""
    private var error_status : String = ""
    /**
     * The status id currently picked, "1" or "0". The default "1" stays in effect when no
     * "available" extra is given, and it sets the spinner's first selection.
     */
    var status_choose : String = "1"

    /**
     * user is assigned before checkInternetAlert, so it exists before init registers the person
     * handlers that read user.userId.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_detail)
        setTintMenuBottom()

        user = User(this@DeviceDetailActivity)

        checkInternetAlert()

    }
    /**
     * When offline, shows the status panel with the no_internet text and points retry at
     * checkInternet; when online, goes straight to init. iService is a non-null val, so only the
     * connectivity result decides the branch.
     */
    private fun checkInternetAlert(){
        // check internet
        if(iService != null && !iService.isInternetConnected(this@DeviceDetailActivity)){
            val status_text = resources.getString(R.string.no_internet)
            show_status(true, status_text)
            retry.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View) {
                    checkInternet()
                }
            })

        }else{
            init()
        }

    }
    /**
     * The retry path. If still offline, checkInternetAlert shows the panel again and reattaches
     * the listener, so each tap repeats the check until init runs.
     */
    private fun checkInternet(){
        // check internet
        if(iService != null && !iService.isInternetConnected(this@DeviceDetailActivity)){
            checkInternetAlert()

        }else{
            init()
        }

    }
    /**
     * Inside this method, show_status refers to the layout view of the same name; the method
     * itself only toggles that view and sets text_status.
     */
    private fun show_status(is_show: Boolean, text: String = ""){
        if(is_show){
            show_status.visibility = View.VISIBLE
            text_status.text = text
        }else{
            show_status.visibility = View.GONE
        }
    }
    /**
     * Runs once per successful connectivity check. It re-points retry at checkInternet, so a later
     * tap that finds a connection runs all of init again, rereading the extras and reloading the
     * list.
     */
    private fun init(){
        // init params
        show_status(false)
        retry.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                checkInternet()
            }
        })

        // Each extra is read only when present, so an absent key leaves the field at its declared
        // default.
        if(intent.hasExtra("id")){
            device_id = intent.getStringExtra("id")
        }
        if(intent.hasExtra("code")){
            code = intent.getStringExtra("code")
        }
        if(intent.hasExtra("brand")){
            brand = intent.getStringExtra("brand")
        }
        if(intent.hasExtra("version")){
            version = intent.getStringExtra("version")
        }

        if(intent.hasExtra("version_description")){
            version_description = intent.getStringExtra("version_description")
        }
        if(intent.hasExtra("avatar")){
            avatar_img = intent.getStringExtra("avatar")
        }
        if(intent.hasExtra("version_normal_status")){
            version_normal_status = intent.getStringExtra("version_normal_status")
        }
        if(intent.hasExtra("error_status")){
            error_status = intent.getStringExtra("error_status")
            // An error_status of "0" hides the history link, which removes the only route to
            // DeviceHistoryActivity.
            if(error_status == "0"){
                tv_history.visibility = View.GONE
            }
        }
        if(intent.hasExtra("available")){
            available = intent.getStringExtra("available")
            status_choose = available;
            // "0" shows ps_text_142 and any other value shows ps_text_134, the same mapping
            // afterAcceptStatus uses after a change.
            if (status_choose == "0"){
                status_text.setText(getString(R.string.ps_text_142))
            }else{
                status_text.setText(getString(R.string.ps_text_134))
            }
        }
        tv_code.text = code
        tv_brand.text = brand
        tv_version.text = version

        // Crops the image to fill avatar_device, fades it in and keeps it in Glide's disk cache.
        Glide.with(this@DeviceDetailActivity)
            .load(avatar_img)
            .centerCrop()
            .crossFade()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(avatar_device)

        // Forwards the device's identity to one of two test screens and finishes this activity, so
        // Back does not return here.
        smt_end.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                if(version_normal_status == "1"){
                    val intent = Intent(this@DeviceDetailActivity, DeviceTestNormalActivity::class.java)
                    intent.putExtra("device_id", device_id)
                    intent.putExtra("version_description", version_description)
                    intent.putExtra("brand", brand)
                    intent.putExtra("version", version)
                    intent.putExtra("code", code)
                    intent.putExtra("from_activity", "DeviceDetail")
                    startActivity(intent)
                    finish()
                }else{
                    val intent = Intent(this@DeviceDetailActivity, DeviceTestActivity::class.java)
                    intent.putExtra("device_id", device_id)
                    intent.putExtra("version_description", version_description)
                    intent.putExtra("brand", brand)
                    intent.putExtra("version", version)
                    intent.putExtra("code", code)
                    intent.putExtra("from_activity", "DeviceDetail")
                    startActivity(intent)
                    finish()
                }

            }
        })
        // Called after the "available" extra has set status_choose, so the spinner opens on the
        // device's current status.
        setStatusSpinner()
        // set all click
        setAllClick()

        // init the person list view
        lm = LinearLayoutManager(this@DeviceDetailActivity)
        // The adapter is built with this activity, and the item animator below runs every add,
        // remove, move and change over 200 ms.
        wa = PersonAdapter(this@DeviceDetailActivity)
        person_rv.setItemAnimator(FadeInAnimator())

        (person_rv.getItemAnimator() as FadeInAnimator).setAddDuration(200)
        (person_rv.getItemAnimator() as FadeInAnimator).setRemoveDuration(200)
        (person_rv.getItemAnimator() as FadeInAnimator).setMoveDuration(200)
        (person_rv.getItemAnimator() as FadeInAnimator).setChangeDuration(200)
        person_rv.setLayoutManager(lm)
        person_rv.setAdapter(wa)
        // end init

        // remove item
        wa.setOnItemClickedListener(object : PersonAdapter.OnItemClickedListener {
            // Only the "removeItem" action is handled; the id it carries is sent to removePerson,
            // and other cid values are ignored.
            override fun onItemClicked(cid: String, id: String) {
                if(cid=="removeItem"){
                    removePerson(id)
                }
            }
        })
        // end remove item

        // load the person list
        callGetSync()

    }
    /*
     *   start refresh method
     */
    fun refreshItems() {
        // Resets the offset, empties the adapter and requests the list again, so the reload
        // replaces the list shown. The person_save handler calls it after a successful add.
        start=0;
        // clear the old list
        wa.clearDataArray();
        // get the new list
        callGetSync();
    }// refresh
    /**
     * Labels and ids are built as parallel lists, so spinner position i maps to cateid[i]:
     * position 0 gives "1" and position 1 gives "0". For example, status_choose "0" gives indexOf
     * 1, which selects the second label.
     */
    private fun setStatusSpinner(){
        catelist = arrayListOf<String>()
        cateid = arrayListOf<String>()

        catelist.add("กำลังใช้งาน")
        cateid.add("1")
        catelist.add("ยกเลิกการใช้งาน")
        cateid.add("0")

        var adapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, catelist)
        status_spinner.setAdapter(adapter)
        status_spinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, l: Long) {
                // Picking an item updates status_choose right away, but available and the server
                // change only after the dialog is accepted.
                status_choose = cateid[position]
            }
            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        })
        if(status_choose != ""){
            status_spinner.setSelection(cateid.indexOf(status_choose));
        }
    }
    /**
     * Commits the picked status: copies it to available, updates the label, returns to display
     * mode and sends changeStatusTool with device_id and status.
     */
    fun afterAcceptStatus(){
        available = status_choose
        if(status_choose == "0"){
            status_text.setText(getString(R.string.ps_text_142))
        }else{
            status_text.setText(getString(R.string.ps_text_134))
        }
        status_edit.visibility = View.VISIBLE
        status_text.visibility = View.VISIBLE
        status_spinner_block.visibility = View.GONE
        status_finish.visibility = View.GONE

        gsobj.device_id = device_id
        gsobj.status = status_choose

        json = gson.toJson(gsobj)
        val service = HttpService("changeStatusTool", json)
        doAsync {
            val value = service.execute()
            uiThread {
                if(!value.isEmpty() || value!="[]"){

                }
            }
        }
    }
    /*
     *   remove person from device
     */
    private fun removePerson(s : String){
        // Sends delPersonDeviceNormal with the person id from the adapter, the user id and the
        // device id. Any non-empty response is only logged.
        gsobj.person_id = s
        gsobj.uid = user.userId
        gsobj.device_id = device_id

        json = gson.toJson(gsobj)
        var service = HttpService("delPersonDeviceNormal", json)
        doAsync {
            var value = service.execute()
            uiThread {
                if(value.length > 0){
                    Log.e("www", value)
                }
            }
        }
    }
    /*
     *   set all button onClick event
     */
    private fun setAllClick(){
        // The history screen is started without finish, so Back returns to this detail screen.
        tv_history.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(this@DeviceDetailActivity, DeviceHistoryActivity::class.java)
                intent.putExtra("device_id", device_id)
                startActivity(intent)
            }
        })
        // Switches to edit mode, hiding the status label and edit button and showing the spinner
        // and finish button.
        status_edit.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                status_edit.visibility = View.GONE
                status_text.visibility = View.GONE
                status_spinner_block.visibility = View.VISIBLE
                status_finish.visibility = View.VISIBLE
            }
        })
        // finish edit the device status
        status_finish.setOnClickListener(object: View.OnClickListener {
            // Returns to display mode before asking. ps_text_143 is the prompt for "0" and
            // ps_text_144 for any other pick.
            override fun onClick(view: View) {
                status_edit.visibility = View.VISIBLE
                status_text.visibility = View.VISIBLE
                status_spinner_block.visibility = View.GONE
                status_finish.visibility = View.GONE

                var builder = AlertDialog.Builder(this@DeviceDetailActivity)
                if(status_choose == "0"){
                    builder.setMessage(getString(R.string.ps_text_143))
                }else{
                    builder.setMessage(getString(R.string.ps_text_144))
                }

                builder.setPositiveButton("ตกลง",DialogInterface.OnClickListener { dialog, which ->
                    afterAcceptStatus()
                })

                // Cancelling only dismisses the dialog. status_choose keeps the unaccepted pick
                // while available keeps the old value, so the label still shows the old status.
                builder.setNegativeButton("ยกเลิก",DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                })

                // The dialog appears only when the pick differs from the accepted status. For
                // example, with available "1" and a pick of "1", nothing is shown or sent.
                if(available != status_choose){
                    builder.show()
                }
            }
        })
        // set button to edit the person list
        person_edit.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                // The edit and finish buttons take turns being visible while the adapter's buttons
                // are switched on, and the finish handler switches them off again.
                wa.activateButtons(true)
                person_edit.visibility = View.GONE;
                person_finish.visibility = View.VISIBLE;
            }
        })
        // set button to finish edit the person list
        person_finish.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                wa.activateButtons(false)
                person_edit.visibility = View.VISIBLE;
                person_finish.visibility = View.GONE;

            }
        })
        // set button to add a new person in device
        person_add.setOnClickListener(object: View.OnClickListener {
            // Opens the add form; person_cancel closes it without sending anything.
            override fun onClick(view: View) {
                person_add_block.visibility = View.VISIBLE;
                person_add.visibility = View.GONE;
            }
        })
        // set button to cancel add a new person in device
        person_cancel.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                person_add_block.visibility = View.GONE;
                person_add.visibility = View.VISIBLE;
            }
        })
        // set button to save a new person in device
        person_save.setOnClickListener(object: View.OnClickListener {
            // Sends addPersonDeviceNormal with the raw text from the phone field, the user id and
            // the device id.
            override fun onClick(view: View) {

                // person phone number
                gsobj.phone = person_phone_et.text.toString();

                gsobj.uid = user.userId
                gsobj.device_id = device_id

                val json = gson.toJson(gsobj)
                var service = HttpService("addPersonDeviceNormal", json)
                doAsync {
                    var value = service.execute()
                    uiThread {
                        // Only a non-empty response other than "[]" closes the form and reloads
                        // the list from offset 0. Otherwise the form stays open with the typed
                        // number.
                        if(value.length > 0 && value != "[]"){
                            person_add_block.visibility = View.GONE;
                            person_add.visibility = View.VISIBLE;

                            refreshItems()
                        }
                    }
                }
            }
        })
    }
    /**
    Get the device's person list from the server through the web service
     */
    private fun callGetSync(){
        // The device id is set on the main thread just before serializing, so the
        // request carries whatever other fields gsobj holds at that moment.
        gsobj.device_id = device_id;
        json = gson.toJson(gsobj)
        Log.e("json", json)
        val service = HttpService("personList", json)
        doAsync {

            val value = service.execute()
            uiThread {
                // An empty or "[]" response leaves the adapter unchanged, so an empty result never
                // clears the rows already shown.
                if(!value.isEmpty() && value != "[]"){
                    updateList(value)
                }
            }
        }
    }
    /**
    update the person list when data is changed
     */
    fun updateList(result: String){
        // Parses the response into alist and passes it to the adapter. Because refreshItems clears
        // the adapter first, a reload does not show stale rows.
        alist = JSArrayObject(result).getJSObject();
        wa.addDataArray(alist!!);
    }

    /**
     * CustomNavigation receives the selected item id. This class's simple name is never
     * "MainActivity", so the activity always finishes after navigating, and the method always
     * reports the item as handled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this@DeviceDetailActivity, item.itemId)
        if (this@DeviceDetailActivity.javaClass.simpleName != "MainActivity") this@DeviceDetailActivity.finish()
        return true
    }
    /**
     * Converts density-independent pixels to pixels using the display density and rounds the
     * result. For example, 10 dp on a density of 2.0 gives 20 px.
     */
    private fun dpToPx(dp: Int): Int {
        val displayMetrics = resources.displayMetrics
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), displayMetrics)  )
    }

    /**
     * Passes the tapped view's id to CustomNavigationBottom.
     */
    fun customClickBottom(v: View){
        CustomNavigationBottom(this@DeviceDetailActivity, v.id)
    }

    /**
     * Marks the bottom bar's qa entry as current with the selected background, a multiply tint on
     * its icon and the same tint on its text.
     */
    private fun setTintMenuBottom(){
        btm_nav_qa.setBackgroundResource(R.drawable.bg_btm_select)
        img_btm_nav_qa.setColorFilter(
            ContextCompat.getColor(this, R.color.btm_tint),
            android.graphics.PorterDuff.Mode.MULTIPLY
        )
        text_btm_nav_qa.setTextColor(resources.getColor(R.color.btm_tint))
    }
}
