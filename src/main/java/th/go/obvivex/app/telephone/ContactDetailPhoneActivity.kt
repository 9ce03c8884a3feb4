/*
 * Shows the detail screen for one contact. It reads an id from the launching intent, posts it as
 * JSON through HttpService on a background thread, then parses the reply on the UI thread and
 * fills the views. Each optional field is shown only when its value is not "", "-" or the text
 * "null"; otherwise its box is hidden. The phone fields also save their dialable "call_*" values
 * into the four number properties. The dial icons and the general call button get click handlers
 * only once CALL_PHONE is granted, either at once in detail or later in
 * onRequestPermissionsResult, and every dial goes through addRecent. Recents and bookmarks live in
 * the "contact" Prefs as ordered string sets keyed with fn_name, so Prefs is built in onCreate
 * before init runs.
 */
package th.go.obvivex.app.telephone

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.Gson
import com.pixplicity.easyprefs.library.Prefs

import de.hdodenhof.circleimageview.CircleImageView

import java.text.SimpleDateFormat
import java.util.Calendar

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.service.HttpService

class ContactDetailPhoneActivity : AppCompatActivity() {

    /**
     * Contact id from the "id" extra. It is sent to the server in gsobj, passed to
     * ContactEditActivity, and used as the key for every recent and bookmark entry.
     */
    private var id = 0
    /**
     * Function name handed to HttpService and also part of every Prefs key below. Changing it
     * calls a different endpoint and leaves bookmarks and recents stored under the old keys
     * unreachable.
     */
    var fn_name = "callDetail2"
    /**
     * Request code that onRequestPermissionsResult matches to know the reply is for CALL_PHONE.
     */
    private val PERMISSIONS_REQUEST_CALL_PHONE = 111


    private var gsobj = GsonObject()
    /**
     * Request body built in init from gsobj. It must be set before setupList runs, because the
     * background call reads it.
     */
    var json = ""

    private var telephone = ""
    private var fullname = ""

    /**
     * Dialable numbers copied from the "call_*" fields in detail. Each stays "" when its display
     * field fails the filter. The click lambdas read these properties when clicked, not when
     * wired.
     */
    private var mobilephone = ""
    private var workphone = ""
    private var homephone = ""
    private var faxphone = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_phone_detail)

        val title_text: TextView = findViewById(R.id.title_text)
        title_text.text = "รายชื่อ"

        // Prefs must be configured here, before init, because detail and its click handlers read
        // and write bookmarks and recents through it.
        Prefs.Builder().setContext(this).setMode(Context.MODE_PRIVATE).setPrefsName("contact").setUseDefaultSharedPreference(true).build()

        init()
    }

    /**
     * true hides show_detail and shows the spinner; false does the reverse.
     */
    fun showProgress(isShow: Boolean) {
        if (!isShow) {
            val show_detail: LinearLayout = findViewById(R.id.show_detail)
            show_detail.visibility = View.VISIBLE

            val progressing: ProgressBar = findViewById(R.id.progressing)
            progressing.visibility = View.GONE

        } else {
            val show_detail: LinearLayout = findViewById(R.id.show_detail)
            show_detail.visibility = View.GONE

            val progressing: ProgressBar = findViewById(R.id.progressing)
            progressing.visibility = View.VISIBLE
        }
    }

    private fun init() {
        val intent = intent
        val bundle = intent.extras

        // The !! throws if the activity was started without extras, and getInt gives 0 when "id"
        // is absent.
        id = bundle!!.getInt("id")

        gsobj.id = id

        val btn_back: LinearLayout = findViewById(R.id.back)
        btn_back.setOnClickListener {
            finish()
        }

        val gson = Gson()
        // Serializes gsobj only after its id is set, so the request carries this contact's id.
        json = gson.toJson(gsobj)

        setupList()
    }

    private fun setupList() {
        showProgress(true)
        // The HTTP call runs off the main thread, and the uiThread block switches back before any
        // view is touched.
        doAsync {
            val service = HttpService(fn_name, json)
            val result: String = service.execute()
            uiThread {
                // The spinner is hidden whatever the reply is. An empty or "[]" reply leaves
                // show_detail visible but unfilled, and a reply that is not a JSON object makes
                // the JSONObject constructor throw.
                showProgress(false)

                if(result.length > 0 && result != "[]") {
                    Log.e("result", result)
                    detail( JSONObject(result) )
                }
            }
        }
    }

    /**
     * Every key read here must exist, since JSONObject.get throws JSONException for a missing key.
     * A JSON null value prints as "null" through toString, which is why most filters test that
     * text besides "" and "-". For example, a "position" of "-" hides box_position.
     */
    fun detail(jsarray: JSONObject ) {

        // Loads display_image into the round image view and keeps both the source and the cropped
        // result in Glide's disk cache.
        Glide.with(this)
                .load( jsarray.get("display_image").toString() )
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(findViewById<CircleImageView>(R.id.img))

        val edit_form: TextView = findViewById(R.id.edit)
        // The edit screen gets the same id plus the subject as "fullname".
        edit_form.setOnClickListener {
            val intent = Intent(this@ContactDetailPhoneActivity , ContactEditActivity::class.java)
            intent.putExtra("id", id)
            intent.putExtra("fullname", jsarray.get("subject").toString())

            startActivity(intent)
        }

        val subj: TextView = findViewById(R.id.subj)
        subj.text = jsarray.get("subject").toString()

        if(jsarray.get("position") != "" && jsarray.get("position") != "-" && jsarray.get("position").toString() != "null") {
            val position: TextView = findViewById(R.id.position)
            position.text = jsarray.get("position").toString()
        }else {
            val box_position: LinearLayout = findViewById(R.id.box_position)
            box_position.visibility  = View.GONE
        }

        if( jsarray.get("solution") != "" && jsarray.get("solution") != "-" && jsarray.get("solution").toString() != "null" ) {
            val agency: TextView = findViewById(R.id.agency)
            agency.text = jsarray.get("solution").toString()
        }else {
            val box_agency: LinearLayout = findViewById(R.id.box_agency)
            box_agency.visibility  = View.GONE
        }

        if(jsarray.get("address") != "" && jsarray.get("address") != "-" && jsarray.get("address").toString() != "null" ) {
            val place: TextView = findViewById(R.id.location)
            place.text = jsarray.get("address").toString()
        }else {
            val box_location: LinearLayout = findViewById(R.id.box_location)
            box_location.visibility  = View.GONE
        }

        // The label shows "mobile", but the number dialed comes from "call_mobile". If "mobile" is
        // "-", box_mobile is hidden and mobilephone stays "" even when "call_mobile" has a value.
        if(jsarray.get("mobile") != "" && jsarray.get("mobile") != "-" && jsarray.get("mobile").toString() != "null") {
            mobilephone = jsarray.get("call_mobile").toString()
            val sd_mobile: TextView = findViewById(R.id.call_mobile)
            sd_mobile.text = jsarray.get("mobile").toString()
        }else {
            val box_mobile: LinearLayout = findViewById(R.id.box_mobile)
            box_mobile.visibility  = View.GONE
        }

        if( jsarray.get("tel") != "" && jsarray.get("tel") != "-" && jsarray.get("tel").toString() != "null" ) {
            workphone = jsarray.get("call_tel").toString()
            val sd_call_work: TextView = findViewById(R.id.call_work)
            sd_call_work.text = jsarray.get("tel").toString()
        } else {
            val box_work: LinearLayout = findViewById(R.id.box_work)
            box_work.visibility  = View.GONE
        }

        if( jsarray.get("home") != "" && jsarray.get("home") != "-" && jsarray.get("home").toString() != "null" ) {
            homephone = jsarray.get("call_home").toString()
            val call_home: TextView = findViewById(R.id.call_home)
            call_home.text = jsarray.get("home").toString()
        }else {
            val box_home: LinearLayout = findViewById(R.id.box_home)
            box_home.visibility  = View.GONE
        }

        if( jsarray.get("fax") != "" && jsarray.get("fax") != "-" && jsarray.get("fax").toString() != "null" ) {
            faxphone = jsarray.get("call_fax").toString()
            val call_fax: TextView = findViewById(R.id.call_fax)
            call_fax.text = jsarray.get("fax").toString()
        }else {
            val box_fax: LinearLayout = findViewById(R.id.box_fax)
            box_fax.visibility  = View.GONE
        }

        // The fb value is opened as a full URL through ACTION_VIEW, so it must be a parseable
        // link.
        if(jsarray.get("fb") != "" && jsarray.get("fb") != "-" && jsarray.get("fb").toString() != "null") {

            val facebook: LinearLayout = findViewById(R.id.facebook)
            facebook.setOnClickListener {
                val url = jsarray.get("fb").toString()
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(url)
                startActivity(i)
            }
        }else {
            val facebook: LinearLayout = findViewById(R.id.facebook)
            facebook.visibility = View.GONE

        }

        if(jsarray.get("line") != "" && jsarray.get("line") != "-" && jsarray.get("line").toString() != "null") {

            val line: LinearLayout = findViewById(R.id.line)
            line.setOnClickListener {
                // The LINE id is appended to a fixed profile URL prefix before the link is opened.
                val url = "http://line.me/ti/p/~" + jsarray.get("line").toString()
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(url)
                startActivity(i)
            }
        }else {
            val line: LinearLayout = findViewById(R.id.line)
            line.visibility = View.GONE

        }

        // When permission is missing, only the request is made here. The dial handlers are then
        // attached in onRequestPermissionsResult, and on denial the icons and the call button get
        // no click listener.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

            // Ask every time, also after an earlier denial
            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.CALL_PHONE),
                    PERMISSIONS_REQUEST_CALL_PHONE)
        }else {
            val call_mobile: ImageView = findViewById(R.id.mobile)
            call_mobile.setOnClickListener {
                addRecent(id)
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$mobilephone"))
                startActivity(intent)
            }

            val call_work: ImageView = findViewById(R.id.work)
            call_work.setOnClickListener {
                addRecent(id)
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$workphone"))
                startActivity(intent)
            }

            val call_home: ImageView = findViewById(R.id.home)
            call_home.setOnClickListener {
                addRecent(id)
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$homephone"))
                startActivity(intent)
            }

            val call_fax: ImageView = findViewById(R.id.fax)
            call_fax.setOnClickListener {
                addRecent(id)
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$faxphone"))
                startActivity(intent)
            }

            wireCallButton()
        }

        // Email, affiliation and local are checked only for "" and "null", so a "-" value is shown
        // as is.
        if(jsarray.get("email") != "" && jsarray.get("email").toString() != "null") {
            val mail: LinearLayout = findViewById(R.id.mail)
            mail.setOnClickListener {
                val intent = Intent(Intent.ACTION_SEND)
                // The message/rfc822 type together with the chooser limits the choice to
                // mail-capable apps.
                intent.type = "message/rfc822"
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(jsarray.get("email").toString()))
                startActivity(Intent.createChooser(intent, "Send mail..."))
            }
        }else {
            val mail: LinearLayout = findViewById(R.id.mail)
            mail.visibility = View.GONE
        }

        if(jsarray.get("affiliation") != "" && jsarray.get("affiliation").toString() != "null") {
            val affiliation: TextView = findViewById(R.id.affiliation_text)
            affiliation.text = jsarray.get("affiliation").toString()
        }else {
            val box_affiliation: LinearLayout = findViewById(R.id.affiliation)
            box_affiliation.visibility = View.GONE
        }

        if(jsarray.get("local") != "" && jsarray.get("local").toString() != "null") {
            val local: TextView = findViewById(R.id.local_text)
            local.text = jsarray.get("local").toString()
        }else {
            val box_local: LinearLayout = findViewById(R.id.local)
            box_local.visibility = View.GONE
        }

        // -- init bookmark
        init_bookmark(id)

        // Each click reads the stored state again and toggles it. addBookmark and removeBookmark
        // each update the icon themselves.
        val bookmark_detail: ImageView = findViewById(R.id.action_bookmark_detail)
        bookmark_detail.setOnClickListener {
            if( checkBookmark(id) ) {
                removeBookmark(id)
            }else {
                addBookmark(id)
            }
        }

    }

    /**
     * Keeps the ordered set "recent_"+fn_name of dialed ids with the latest at the end, plus
     * per-id date, time, weekday and a dial count. For example, the first dial of id 7 adds "7"
     * with count 1; the second moves "7" to the end and raises its count to 2.
     */
    private fun addRecent(i: Int ) {
        val key = "recent_" + fn_name
        var orderedStringSet = Prefs.getOrderedStringSet(key, dummySet())
        val new_key = i.toString()

        // -- curdate
        val dateFormatForMonth = SimpleDateFormat("dd-MM-yyyy")
        val timeFormatForMonth = SimpleDateFormat("HH:mm")
        // "EEEE" gives the full weekday name in the device's default locale, so the stored text
        // follows the system language.
        val dayFormatForMonth = SimpleDateFormat("EEEE")
        val calendarForMonth = Calendar.getInstance()
        val curdate = dateFormatForMonth.format(calendarForMonth.getTime())

        // -- curtime
        val calendarForMonth2 = Calendar.getInstance()
        val curtime = timeFormatForMonth.format(calendarForMonth2.getTime())

        // -- day of week
        val calendarForMonth3 = Calendar.getInstance()
        val curDay = dayFormatForMonth.format(calendarForMonth3.getTime())

        // These three values are overwritten on every dial, so only the latest call's moment is
        // kept per id.
        Prefs.putString("curdate_" + fn_name + new_key, curdate)
        Prefs.putString("curtime_" + fn_name + new_key, curtime)
        Prefs.putString("curDayOfWeek_" + fn_name + new_key, curDay)

        // The empty-set branch and the not-yet-present branch do the same thing: append the id and
        // start its count at 1.
        if (orderedStringSet.isEmpty() ) {
            orderedStringSet.add(new_key)
            Prefs.putOrderedStringSet(key, orderedStringSet)
            Prefs.putInt("recent_" + fn_name + new_key, 1)
        } else {
            if( ! orderedStringSet.contains(new_key) ) {
                orderedStringSet.add(new_key)
                Prefs.putOrderedStringSet(key, orderedStringSet)
                Prefs.putInt("recent_" + fn_name + new_key, 1)
            }else {
                // Removing and re-adding moves the id to the end of the insertion order, which
                // marks it as the most recent.
                orderedStringSet.remove(new_key)
                orderedStringSet.add(new_key)
                Prefs.putOrderedStringSet(key, orderedStringSet)

                // The key built with i matches the one written with new_key, since new_key is
                // i.toString().
                var get_counter = Prefs.getInt("recent_" + fn_name + i, 0 )
                get_counter+=1
                Prefs.putInt("recent_" + fn_name + new_key, get_counter)

            }

        }
    }

    /**
     * Lint cannot link these handlers to the runtime check, so the missing-permission warning is
     * suppressed.
     */
    @SuppressLint("MissingPermission")
    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            PERMISSIONS_REQUEST_CALL_PHONE -> {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // The four per-number icons and the general call button are wired here.
                    val call_mobile: ImageView = findViewById(R.id.mobile)
                    call_mobile.setOnClickListener {
                        addRecent(id)
                        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$mobilephone"))
                        startActivity(intent)
                    }

                    val call_work: ImageView = findViewById(R.id.work)
                    call_work.setOnClickListener {
                        addRecent(id)
                        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$workphone"))
                        startActivity(intent)
                    }

                    val call_home: ImageView = findViewById(R.id.home)
                    call_home.setOnClickListener {
                        addRecent(id)
                        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$homephone"))
                        startActivity(intent)
                    }

                    val call_fax: ImageView = findViewById(R.id.fax)
                    call_fax.setOnClickListener {
                        addRecent(id)
                        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$faxphone"))
                        startActivity(intent)
                    }
                    wireCallButton()
                }
                return
            }

            else -> {
                // Ignore all other requests.
            }
        }
    }

    /**
     * Sets the bookmark icon to fav_sel or fav_nor from the stored state when the detail loads.
     */
    private fun init_bookmark(i: Int) {

        val isBooked: Boolean = checkBookmark(i)
        Log.e("isBooked", isBooked.toString())

        if( isBooked ) {
            val bookmark_detail: ImageView = findViewById(R.id.action_bookmark_detail)
            bookmark_detail.setImageDrawable(resources.getDrawable(R.drawable.fav_sel))
        }else {
            val bookmark_detail: ImageView = findViewById(R.id.action_bookmark_detail)
            bookmark_detail.setImageDrawable(resources.getDrawable(R.drawable.fav_nor))
        }
    }

    /**
     * Returns true only when the id's string form is in the bookmark set; an empty or absent set
     * gives false.
     */
    private fun checkBookmark(i: Int): Boolean {
        val key = "bookmark_" + fn_name
        val orderedStringSet = Prefs.getOrderedStringSet(key, dummySet())
        var result = false
        val new_i = i.toString()

        if ( orderedStringSet.isEmpty() ) {
            result = false
        } else {
            if( orderedStringSet.contains(new_i) ) {
                result = true
            }
        }

        return result
    }

    /**
     * Appends the id and shows fav_sel. If the id is already present, nothing is written and the
     * icon is left as is.
     */
    private fun addBookmark(i: Int ) {
        val key = "bookmark_" + fn_name
        val orderedStringSet = Prefs.getOrderedStringSet(key, dummySet())
        val new_key = i.toString()

        if (orderedStringSet.isEmpty() ) {
            orderedStringSet.add(new_key)
            Prefs.putOrderedStringSet(key, orderedStringSet)

            val bookmark_detail: ImageView = findViewById(R.id.action_bookmark_detail)
            bookmark_detail.setImageDrawable(resources.getDrawable(R.drawable.fav_sel))
        } else {
            if( ! orderedStringSet.contains(new_key) ) {
                orderedStringSet.add(new_key)
                Prefs.putOrderedStringSet(key, orderedStringSet)
                val bookmark_detail: ImageView = findViewById(R.id.action_bookmark_detail)
                bookmark_detail.setImageDrawable(resources.getDrawable(R.drawable.fav_sel))
            }
        }
    }

    /**
     * Strips the id through the iterator. Whenever the set is non-empty, the set is written back
     * and the icon reset to fav_nor, even if the id was not in it; on an empty set nothing
     * happens.
     */
    private fun removeBookmark(i: Int ) {
        val key = "bookmark_" + fn_name
        val orderedStringSet = Prefs.getOrderedStringSet(key, dummySet())
        val remove_key = i.toString()

        if( ! orderedStringSet.isEmpty() ) {
            if(orderedStringSet.contains(remove_key)) {
                val iterator = orderedStringSet.iterator()
                while (iterator.hasNext()) {
                    val temp = iterator.next()
                    if (temp == remove_key) {
                        iterator.remove()
                    }
                }

            }

            Prefs.putOrderedStringSet(key, orderedStringSet)
            val bookmark_detail: ImageView = findViewById(R.id.action_bookmark_detail)
            bookmark_detail.setImageDrawable(resources.getDrawable(R.drawable.fav_nor))
        }
    }

    /**
     * A fresh empty set, used as the default for Prefs reads when no set is stored yet.
     */
    private fun dummySet(): Set<String> {
        return HashSet<String>()
    }

    private fun wireCallButton() {
        // The general call button dials the first non-empty number in the order mobile, work,
        // home, fax. Each number holds the matching "call_*" field only when its display field
        // passed detail's filter; otherwise it stays "".
        if((mobilephone != "" && mobilephone != "-") || (workphone != "" && workphone != "-") || (homephone != "" && homephone != "-") || (faxphone != "" && faxphone != "-")) {
            // The target is picked once, when the button is wired. For example, with mobilephone
            // "" and workphone holding a number, call becomes workphone.
            var call = ""

            if(mobilephone != "") {
                call = mobilephone
            } else if(workphone != "") {
                call = workphone
            } else if(homephone != "") {
                call = homephone
            } else if(faxphone != "") {
                call = faxphone
            }

            val call_num: LinearLayout = findViewById(R.id.call)
            // The lambda captures the local call value, so later changes to the four properties do
            // not affect this button.
            call_num.setOnClickListener {
                addRecent(id)
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$call"))
                startActivity(intent)
            }
        } else {
            // The button is hidden when all four numbers are "" or "-".
            val call_num: LinearLayout = findViewById(R.id.call)
            call_num.visibility = View.GONE
        }
    }
}
