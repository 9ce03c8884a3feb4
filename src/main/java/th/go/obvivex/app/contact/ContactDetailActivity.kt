/*
 * Shows one contact's details fetched from a remote service and lets the user call the contact's
 * phone numbers. onCreate sets up the toolbar and calls init, which reads an id and a function
 * name from the launching intent, serializes a GsonObject carrying that id into json, and then
 * calls setupList. setupList runs HttpService on a background thread and passes a usable result to
 * detail, which fills the views, loads the image and wires the call buttons. The telephone and
 * mobilephone fields are written by detail and read by the click listeners, which detail or
 * onRequestPermissionsResult attach.
 */
package th.go.obvivex.app.contact

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_contact_detail.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject
import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.service.HttpService

class ContactDetailActivity: AppCompatActivity() {
    /**
     * Stays 0 until init reads it; getInt also yields 0 when the extra is absent.
     */
    private var id:Int = 0
    var fn_name = "callDetail"
    /**
     * Request code that onRequestPermissionsResult matches to recognise the CALL_PHONE request.
     */
    private val PERMISSIONS_REQUEST_CALL_PHONE = 111
    private var gsobj = GsonObject()
    /**
     * Request body for HttpService; init must fill it before setupList runs.
     */
    var json = ""

    /**
     * Listeners read these at click time, so a call dials whatever string detail last stored here,
     * including "null".
     */
    private var telephone = ""
    private var mobilephone = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_detail)

        setSupportActionBar(toolbar)
        // Show the Up button in the action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        init()

    }

    /**
     * Closes this screen rather than navigating to a parent activity; returning true marks the
     * event handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * Exactly one of the spinner and the detail container is visible at any time.
     */
    fun showProgress(isShow: Boolean) {
        if (isShow) {
            show_detail.visibility = View.GONE
            progressing.visibility = View.VISIBLE
        } else {
            show_detail.visibility = View.VISIBLE
            progressing.visibility = View.GONE
        }
    }

    private fun init() {
        // The non-null assertions throw if the activity was started without extras or without an
        // "fn_name" string.
        val extrasBundle = this.intent.extras!!
        this.id = extrasBundle.getInt("id")
        this.fn_name = extrasBundle.getString("fn_name")!!

        this.gsobj.id = id

        val g = Gson()
        this.json = g.toJson(gsobj)

        setupList()
    }

    private fun setupList() {
        showProgress(true)
        doAsync {
            // The request runs here, off the main thread, and uses whatever fn_name and json held
            // when setupList started.
            val obj = HttpService(this@ContactDetailActivity.fn_name, this@ContactDetailActivity.json)
            val result = obj.execute()
            // Views may only be changed on the UI thread, so hiding the spinner and filling views
            // happen in this block.
            uiThread {
                showProgress(false)
                // An empty body or "[]" leaves the layout unfilled with no message. JSONObject
                // throws on text that is not a JSON object.
                if (result.isNotEmpty() && result != "[]") {
                    val json_data = JSONObject(result)
                    detail(json_data)
                }
            }
        }
    }

    fun detail(jsarray: JSONObject){
        // JSONObject.get throws JSONException when a key is missing.
        subj.text = jsarray.get("subject").toString()
        pos.text = "ตำแหน่ง: " + jsarray.get("position").toString()

        // The row is hidden when tel is empty or JSON null, which stringifies as "null". For
        // example, tel "" has length 0, so block_tel is hidden.
        if(jsarray.get("tel").toString().length == 0 || jsarray.get("tel")==null || jsarray.get("tel").toString() == "null") {
            block_tel.visibility = View.GONE
        } else {
            tel.text = "โทร.: " + jsarray.get("tel").toString()
        }
        // Stored whether or not its row is shown.
        telephone = jsarray.get("tel").toString()
        mobilephone = jsarray.get("mobile").toString()

        if(jsarray.get("mobile").toString().length == 0 || jsarray.get("mobile")==null || jsarray.get("mobile").toString() == "null") {
            block_mobile.visibility = View.GONE
        } else {
            mobile.text = "มือถือ: " + jsarray.get("mobile").toString()
        }

        // Loads the display_image URL, cropped to fill img, and caches both the original and the
        // transformed image on disk.
        Glide.with(this)
                .load(jsarray.get("display_image").toString())
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(img)

        // The call listeners are attached here only if the permission is already held. Otherwise
        // onRequestPermissionsResult attaches them after a grant. When a rationale would be shown,
        // the permission is requested as well.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            // Ask user to grant permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), PERMISSIONS_REQUEST_CALL_PHONE)
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), PERMISSIONS_REQUEST_CALL_PHONE)
            }
        } else {
            img_tel.setOnClickListener {
                val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:" + telephone))
                startActivity(intent)
            }
            img_mobile.setOnClickListener {
                val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobilephone))
                startActivity(intent)
            }
        }

        // Multiplying by black zeroes every colour channel and adding green sets it to full green,
        // so both icons are drawn pure green while keeping their alpha.
        val filter = LightingColorFilter(Color.BLACK, Color.GREEN)
        img_tel.colorFilter = filter
        img_mobile.colorFilter = filter
    }

    /**
     * The annotation silences lint's check on ACTION_CALL; the listeners below are attached only
     * when the first result is a grant.
     */
    @SuppressLint("MissingPermission")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when(requestCode){
            PERMISSIONS_REQUEST_CALL_PHONE -> {
                // The results array is empty when the permission request is cancelled, so no
                // listeners are attached.
                if (grantResults.isNotEmpty()) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        img_tel.setOnClickListener {
                            val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:" + telephone))
                            startActivity(intent)
                        }
                        img_mobile.setOnClickListener {
                            val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobilephone))
                            startActivity(intent)
                        }
                    }
                }
            }
            else -> {
                // Do nothing
            }
        }
    }


}
