/*
 * Shows one complaint's details, all taken from the launching intent's extras, and tints the
 * status text by its exact wording. It reveals the admin-reply and contact sections only when
 * those extras are non-empty. When both coordinates are non-empty, onCreate stores them and
 * requests the map, and onMapReady later parses them to place a marker; otherwise the map block is
 * hidden and onMapReady is never triggered. onCreate also sends a "followUpdateRead" request in
 * the background, carrying the complaint id and fn_name.
 */
package th.go.obvivex.app.complain

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import th.go.obvivex.app.FullscreenActivity
import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.helper.MapWrapperLayout
import th.go.obvivex.app.library.service.HttpService

class FollowComplainDetail : AppCompatActivity(), OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener {

    private var mMap: GoogleMap? = null
    private var ggAPIClient: GoogleApiClient? = null

    private var mapFragment: SupportMapFragment? = null
    private var mapWrapperLayout: MapWrapperLayout? = null

    /**
     * Starting camera target; onMapReady moves the camera here first and then replaces it with the
     * complaint's own coordinates.
     */
    private var googlemap = LatLng(7.166754, 100.609072)
    /**
     * Both coordinates keep the raw extra strings; an empty string in either one disables the map,
     * and any other value must parse as a Double in onMapReady.
     */
    private var latitude: String = ""
    private var longitude: String = ""

    private var rs_reply_by_admin: String = ""
    private var rs_tocontact: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true) /* back button on action bar */

        setContentView(R.layout.activity_follow_complain_detail)
        // The !! makes a launch without extras fail at once with a NullPointerException.
        title = intent.extras!!.getString("title_detail")

        var is_has_img: Boolean = intent.extras!!.getString("desc") != ""
        // An "id" extra that is missing falls back to 0, and that 0 is sent in the read-update
        // request below.
        val id: Int = intent.extras!!.getInt("id", 0)
        val fn_name: String? = intent.extras!!.getString("fn_name")

        val subject__ = findViewById<TextView>(R.id.subject)
        subject__.text = intent.extras!!.getString("subject")

        val fullname_ = findViewById<TextView>(R.id.fullname)
        fullname_.text = intent.extras!!.getString("fullname")

        val address_ = findViewById<TextView>(R.id.address)
        address_.text = intent.extras!!.getString("address")

        val tel_ = findViewById<TextView>(R.id.tel)
        tel_.text = intent.extras!!.getString("tel")

        val email_ = findViewById<TextView>(R.id.email)
        email_.text = intent.extras!!.getString("email")

        val description_ = findViewById<TextView>(R.id.description)
        description_.text = intent.extras!!.getString("description")

        val status_ = findViewById<TextView>(R.id.status)
        status_.text = intent.extras!!.getString("status")

        // These four extras are required, because !! throws if any of them is absent; an empty
        // string is allowed and means "not provided".
        latitude = intent.extras!!.getString("latitude")!!
        longitude = intent.extras!!.getString("longitude")!!

        rs_reply_by_admin = intent.extras!!.getString("reply_by_admin")!!
        rs_tocontact = intent.extras!!.getString("tocontact")!!

        // An empty reply leaves ln_reply_by_admin at the visibility set in the layout, so this
        // block only ever shows the section and never hides it.
        if(rs_reply_by_admin !=""){
            val listView3 = findViewById<LinearLayout>(R.id.ln_reply_by_admin)
            listView3.visibility = View.VISIBLE
            val result__3 = findViewById<TextView>(R.id.reply_by_admin)
            result__3.text = rs_reply_by_admin
        }
        if(rs_tocontact !=""){
            val listView4 = findViewById<LinearLayout>(R.id.ln_tocontact)
            listView4.visibility = View.VISIBLE
            val result__4 = findViewById<TextView>(R.id.tocontact)
            result__4.text = rs_tocontact
        }

            // Matching is on the exact displayed status text. The two pending states are orange,
            // done is green, not possible is red, and the received or forwarded states are blue.
            when (val rs_status = status_.text) {
                "อยู่ระหว่างการอนุมัติเรื่อง" -> {
                    status_.setTextColor(Color.rgb(255, 165, 0))
                }
                "กำลังดำเนินการ" -> {
                    status_.setTextColor(Color.rgb(255, 165, 0))
                }
                "ดำเนินการเรียบร้อยแล้ว" -> {
                    status_.setTextColor(Color.GREEN)
                }
                "ไม่สามารถดำเนินการได้" -> {
                    status_.setTextColor(Color.RED)
                }
                "รับเรื่องแล้ว" -> {
                    status_.setTextColor(Color.BLUE)
                }
                "แจ้งหน่วยงานที่เกี่ยวข้องแล้ว" -> {
                    status_.setTextColor(Color.BLUE)
                }
                else -> {
                    // Any text not matched above, including an empty status, uses the app's
                    // default text color.
                    status_.setTextColor(resources.getColor(R.color.defaultText))
                }
            }

        // The map is set up only when both strings are non-empty; if either is missing,
        // getMapAsync is never called, so onMapReady cannot run on empty coordinates.
        if(latitude !="" && longitude !="") {
            val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
            this.mapFragment = mapFragment
            val map = findViewById<MapWrapperLayout>(R.id.map_relative_layout)
            this.mapWrapperLayout = map

            mapFragment.getMapAsync(this)
            ggAPIClient = GoogleApiClient.Builder(this).addApi(LocationServices.API).build()
        }else{
            val listView5 = findViewById<LinearLayout>(R.id.map_block)
            listView5.visibility = View.GONE
        }

        // set read
        val gsonObject = GsonObject()
        gsonObject.fn_name = fn_name
        gsonObject.id = id
        val gson = Gson()
        val jsonE = gson.toJson(gsonObject)

        val followUpdateRead = HttpService("followUpdateRead", jsonE)
        // execute runs on a background thread; the uiThread block is empty, so the activity does
        // nothing with the result.
        doAsync {
            followUpdateRead.execute()
            uiThread {}
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        mMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(googlemap, 17f))
        googlemap = LatLng(latitude.toDouble(), longitude.toDouble())
        mMap?.addMarker(MarkerOptions().position(googlemap).title("สถานที่ร้องทุกข์โดยสังเขป"))
        // Zoom 17 is applied again so the camera ends centred on the marker rather than on the
        // starting point.
        mMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(googlemap, 17f))
        mMap?.setOnInfoWindowClickListener(this)
    }

    override fun onInfoWindowClick(p0: Marker?) {

    }

    private fun showImage(img_url: String) {
        val intent = Intent(this, FullscreenActivity::class.java)
        intent.putExtra("one_img", img_url)
        startActivity(intent);
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The action-bar up arrow enabled in onCreate arrives as android.R.id.home and simply
            // closes this screen.
            android.R.id.home -> {
                finish() // back
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
