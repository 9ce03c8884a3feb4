/*
 * Shows one contact's details. onCreate reads the "id" extra, builds the request path and starts a
 * background request. updatePhoneDetail unpacks the JSON object it returns into the photo,
 * subject, position and the first tel and mobile numbers. The full "/"-separated lists are kept
 * for the phone and mobile icons. Tapping an icon opens the dialer when there is one number, or a
 * chooser dialog when there are several. Any parsing failure swaps the contact view for the
 * not-found view.
 */
package th.go.obvivex.app.telephone

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import kotlinx.android.synthetic.main.activity_phone_detail.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.utils.CustomTransit

class PhoneDetailActivity : AppCompatActivity() {
    private var gSon: Gson = Gson()
    private lateinit var phoneDetailFunction: String
    private val phoneDetailMaxRows: Int = 10

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_phone_detail)
        // A missing extra falls back to 0, and the request is still sent with that id.
        val id = intent.getIntExtra("id", 0)
        // The query string is part of the function path, e.g. id 7 gives "callDetail?id=7"; the
        // paging JSON goes separately as the body.
        phoneDetailFunction = "callDetail?id=$id"
        setupPhoneDetail()
    }

    private fun setupPhoneDetail() {
        // Paging parameters sent as the request body
        val objGson = GsonObject()
        objGson.start = 0
        objGson.rows = phoneDetailMaxRows
        val str: String = gSon.toJson(objGson)

        val httpService = HttpService(phoneDetailFunction, str)
        // execute() runs off the main thread, and views are touched only inside uiThread. An empty
        // or "[]" response leaves the screen as laid out, without showing not_found.
        doAsync {
            val result = httpService.execute()
            uiThread {
                if (result.isNotEmpty() && result != "[]") {
                    updatePhoneDetail(result)
                }
            }
        }
    }

    internal fun updatePhoneDetail(result: String) {
        try {
            Log.i("result",result)
            // A non-object response fails the cast. A missing key makes get() return null, so
            // asString throws. Both cases land in the catch below.
            val jo: JsonObject =  JsonParser().parse(result) as JsonObject
            val image: String =  jo.get("display_image").asString
            val subject: String =  jo.get("subject").asString
            val position: String =  jo.get("position").asString
            val tel: String =  jo.get("tel").asString
            val mobile: String =  jo.get("mobile").asString
            Glide.with(this)
                    .load(image)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .fitCenter()
                    .into(img)
            text_subject.text = subject
            text_position.text = position
            // "021/022" splits into ["021","022"]. A value with no "/" gives a one-element list,
            // so index 0 always exists.
            val arTels: List<String> = tel.split("/")
            val arMobiles: List<String> = mobile.split("/")
            text_tel.text = arTels[0]
            text_mobile.text = arMobiles[0]

            image_phone.setOnClickListener {
                // With several numbers the user picks one first; with a single number the dialer
                // opens directly.
                if(arTels.count() > 1) {
                    dialogList(arTels.toTypedArray())
                }else{
                    requestCall(arTels[0])
                }
            }
            image_mobile.setOnClickListener {
                if(arMobiles.count() > 1) {
                    dialogList(arMobiles.toTypedArray())
                }else{
                    requestCall(arMobiles[0])
                }
            }
        } catch (e: Exception) {
            contact.visibility = View.GONE
            not_found.visibility = View.VISIBLE
        }

    }

    /**
     * Each item is a number. Picking one opens the dialer with it, and the negative button only
     * dismisses the dialog.
     */
    private fun dialogList(list: Array<String>) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("เลือกเบอติดต่อ")
        builder.setItems(list){ _, i ->
            requestCall(list[i])
        }
        builder.setNegativeButton("ยกเลิก", null)
        builder.create()
        builder.show()
    }

    private fun requestCall(phoneNo: String) {
        // ACTION_DIAL only pre-fills the dialer, so the user still has to place the call.
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNo")))
    }

    override fun onBackPressed() {
        CustomTransit.finishActivity(this)
    }
}
