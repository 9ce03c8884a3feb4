/*
 * Shows one contact location on a Google map inside a screen with a navigation drawer. onCreate
 * sets up the toolbar and drawer, asks for the map asynchronously, fills the drawer header
 * according to login state and checks connectivity. When the map is ready, the camera moves to a
 * default point and callGetSync posts a request built from gsobj through HttpService on a
 * background thread. The JSON reply is turned into a marker, a header image and an imageList entry
 * for the fullscreen viewer. mMap, googlemap, imageList and the shared gson and json fields carry
 * state between these steps.
 */
package th.go.obvivex.app.map

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson

import de.hdodenhof.circleimageview.CircleImageView

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONException
import org.json.JSONObject

import th.go.obvivex.app.R
import th.go.obvivex.app.aboutus.InfoActivity
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.Object.ImageListObject
import th.go.obvivex.app.library.adapter.NewsAdapter
import th.go.obvivex.app.library.helper.MapWrapperLayout
import th.go.obvivex.app.library.module.CustomNavigation
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.User
import th.go.obvivex.app.main.FullscreenInternalActivity
import th.go.obvivex.app.main.LoginActivity

/**
 * Both the map and the marker info windows call back into this activity, which is registered as
 * the drawer's item listener and the map-ready callback.
 */
@Suppress("NAME_SHADOWING")
class MapsContactActivity : AppCompatActivity(),
        NavigationView.OnNavigationItemSelectedListener,
        OnMapReadyCallback
        ,GoogleMap.OnInfoWindowClickListener
{
    // Read by refreshItems and updateList; as a lateinit property it must be assigned before
    // either runs, or Kotlin throws UninitializedPropertyAccessException.
    private lateinit var newsAdapter: NewsAdapter
    private var layoutManager: LinearLayoutManager? = null

    // Paging state for list loading; updateList clears isLoadMore only after it receives a full
    // page.
    private var isLoadMore = false
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisiblesItems: Int = 0
    private var alist: ArrayList<String>? = null

    protected var LOG: String = "MapsActivity"
    // Passed as the first argument to HttpService in runLongTask, next to the serialized request
    // body.
    protected var fn_name = "contactusLocation"

    private var ggAPIClient: GoogleApiClient? = null
    private var mMap: GoogleMap? = null
    // Used as the camera target in onMapReady before any reply arrives; setupMapMarker replaces it
    // with the coordinates from the server.
    private var googlemap: LatLng = LatLng(7.166754.toDouble(), 100.609072.toDouble())
    private var mapFragment: SupportMapFragment? = null
    private lateinit var user: User


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maps_contact)

        setSupportActionBar(findViewById(R.id.toolbar))

        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        val toggle = ActionBarDrawerToggle(
                this, drawerLayout, findViewById<Toolbar>(R.id.toolbar), R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawerLayout.addDrawerListener(toggle)
        toggle.syncState()

        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener(this)

        // The layout must hold a SupportMapFragment with this id; otherwise the non-null cast
        // throws during onCreate.
        mapFragment = this
                .supportFragmentManager
                .findFragmentById(R.id.map) as SupportMapFragment
        mapWrapperLayout = this.findViewById(R.id.map_relative_layout)

        // onMapReady is called later, and it is what starts the network fetch, so the fetch waits
        // for the map and does not depend on checkInternetAlert.
        mapFragment!!.getMapAsync(this)
        // The client is built only when none exists yet.
        if (ggAPIClient == null) {
            ggAPIClient = GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .build()
        }

        // This must run before anything reads header, because the lateinit header field is first
        // assigned inside this call.
        setupNavigationUser()
        checkInternetAlert()
    }

    private fun setupNavigationUser() {
        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener(this)
        val m = findViewById<NavigationView>(R.id.nav_view) //nav_view is Id of Nav
        m.itemIconTintList = null
        // The header is the drawer's first header view; the login, logout, avatar and name views
        // are all looked up inside it.
        header = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        setLoginButton()
        setLogOut()
        checkLogin()
    }

    private fun checkLogin(){
        // A new User is made on every call, so the header shows the stored state again after
        // logout clears it.
        user = User(this)
        var logInState = user.logInState
        if(logInState){
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.GONE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.VISIBLE
            setLogInNav()
        }else{
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.VISIBLE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.GONE
        }
    }

    private fun setLogInNav(){
        Log.e("userAvatar",user.userAvatar)
        Glide.with(this).load(user.userAvatar).centerCrop()
                .diskCacheStrategy( DiskCacheStrategy.ALL)
                .into(header.findViewById<CircleImageView>(R.id.avatar))
        header.findViewById<TextView>(R.id.fullname).text = user.userFullname
    }

    private fun setLogOut(){
        // Asks for confirmation first; only the positive button calls logout and shows the toast,
        // and the negative button just dismisses the dialog.
        header.findViewById<TextView>(R.id.logout).setOnClickListener(View.OnClickListener {
            val builder =  AlertDialog.Builder(this)
            builder.setMessage("ยืนยันการออกจากระบบ?")
            builder.setPositiveButton("ยืนยัน", DialogInterface.OnClickListener { dialog, which ->
                logout()
                Toast.makeText(applicationContext,"ออกจากระบบแล้ว",Toast.LENGTH_SHORT).show()
            })
            builder.setNegativeButton("ยกเลิก", DialogInterface.OnClickListener { dialog, which ->
                dialog.dismiss()
            })
            builder.show()
        })
    }

    private fun setLoginButton(){
        header.findViewById<Button>(R.id.login).setOnClickListener(View.OnClickListener {
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
        })
    }

    // A "fb" login type also signs out of the Facebook SDK; the stored user data is then cleared
    // and checkLogin switches the header back to its logged-out views.
    fun logout(){
        if(user.logInType == "fb"){
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        checkLogin()
    }

    // When offline, only the not_found panel is shown. When online, init hides both panels until a
    // reply chooses one.
    private fun checkInternetAlert() {
        val isConnect = iService.isInternetConnected(this)
        val title = resources.getString(R.string.no_internet)
        if (!isConnect) { // no internet
            show_status(true, title)
        } else { //have internet
            init()
        }
    }

    // Only the visibility of not_found changes; the title argument does not affect the view.
    private fun show_status(isShow: Boolean, title: String = "") {
        if (isShow) {
            findViewById<LinearLayout>(R.id.not_found).visibility = View.VISIBLE
        } else findViewById<LinearLayout>(R.id.not_found).visibility = View.GONE
    }



    private fun init() {
        // "both" matches neither named case in showMap, so it falls to the branch that hides both
        // panels.
        showMap("both")
    }

    // "map" shows the map panel and "not_found" shows the not-found panel. Any other string hides
    // both.
    internal fun showMap(state: String) {
        when (state) {
            "map" -> {
                findViewById<LinearLayout>(R.id.show_map).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.not_found).visibility = View.GONE
            }
            "not_found" -> {
                findViewById<LinearLayout>(R.id.show_map).visibility = View.GONE
                findViewById<LinearLayout>(R.id.not_found).visibility = View.VISIBLE
            }
            else -> {
                findViewById<LinearLayout>(R.id.show_map).visibility = View.GONE
                findViewById<LinearLayout>(R.id.not_found).visibility = View.GONE
            }
        }
    }

    // "show" makes the progress bar visible and any other value hides it; the safe call skips the
    // step if the layout has no progressBar.
    private fun toggleProcessing(state: String) {
        val toVisibility: Int
        if (state == "show") {
            toVisibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = toVisibility
        } else {
            toVisibility = View.GONE
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = toVisibility
        }
    }

    private fun onItemsLoadComplete() {
    }

    // Centres on the default googlemap point at zoom 17, then fetches the real location, which
    // moves the camera again.
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(googlemap, 17.0f))
        callGetSync()
    }

    // Any marker's info window opens InfoActivity, whatever the marker; setupMapMarker registers
    // this listener.
    override fun onInfoWindowClick(marker: Marker?) {
        val intent = Intent(this, InfoActivity::class.java)
        startActivity(intent)
    }



    // Resets paging to the first page and empties the adapter before fetching again.
    private fun refreshItems() {
        start = 0
        newsAdapter.clearDataArray()
        callGetSync()
        onItemsLoadComplete()
    }

    private fun callGetSync() {
        toggleProcessing("show")
        doAsync{
            // Blocks on the background thread; the views are touched only inside uiThread.
            val httpStr = runLongTask()
            uiThread {
                toggleProcessing("hide")
                if(httpStr.count() > 0){
                    showMap("map")
                }
                // Runs even when the response is empty. Only a non-empty response switches the
                // panel to the map; a body that is not a JSON object switches it to not_found.
                try {
                    // The parsed reply is kept in jo. A missing key makes JSONObject.get throw
                    // JSONException, which is also caught and shows not_found.
                    jo =  JSONObject(httpStr)
                    setupMapMarker(jo!!)
                } catch (e: JSONException) {
                    showMap("not_found")
                }
            }
        }
    }

    internal fun setupMapMarker(info :JSONObject){
        googlemap = LatLng(info.get("lat").toString().toDouble(),info.get("lng").toString().toDouble()
        )
        mMap!!.addMarker(MarkerOptions().position(googlemap).title(info.get("subject").toString()))
        mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(googlemap, 17.0f))
        mMap!!.setOnInfoWindowClickListener(this)
        Glide.with(this)
                .load(info.get("img").toString())
                .crossFade()
                .diskCacheStrategy( DiskCacheStrategy.ALL)
                .into(findViewById<ImageView>(R.id.map_image))

        // imageList keeps growing with every reply, while openImage always opens position 0, so
        // the viewer starts at the first image stored.
        val image = ImageListObject()
        image.setImg(info.get("img").toString())
        imageList.add(image)
        findViewById<ImageView>(R.id.map_image).setOnClickListener {
            openImage()
        }

    }

    private fun openImage(){
        val intent = Intent(this, FullscreenInternalActivity::class.java)
        // The fullscreen activity receives the whole imageList as a Gson JSON string under
        // "images".
        intent.putExtra("images",getDataToString())
        intent.putExtra("position",0)
        startActivity(intent)
    }

    private val imageList = ArrayList<ImageListObject>()
    // This call overwrites the shared gson and json fields; runLongTask later overwrites json
    // again with the request body.
    fun getDataToString(): String {
        gson = Gson()
        json =  gson.toJson(imageList)
        Log.e("getDataToString",json)
        return json
    }

    private val iService = ConnectionServices()
    private var start: Int = 0
    private var maxRows: Int = 10
    var jo :JSONObject? = null

    // Builds the request body with initSync, stores it in json and returns HttpService's response
    // string for fn_name.
    private fun runLongTask(): String {
        json = initSync()
        return HttpService(fn_name,json).execute()
    }

    private var gsobj = GsonObject()
    private var gson = Gson()
    private var json = ""

    // Copies the paging fields into gsobj before serializing it; on the first call that is start 0
    // and rows 10.
    private fun initSync(): String {
        gsobj.start = start
        gsobj.rows = maxRows
        return gson.toJson(gsobj)
    }

    // Parses result into alist and appends it to the adapter. A full page (size equal to maxRows,
    // for example 10) moves start up by one page index, not by a row offset. A shorter page leaves
    // start unchanged, and if start is still 0 with an empty adapter the not-found status is
    // shown.
    private fun updateList(result: String) {
        Log.e("updateList", "updateList")
        toggleProcessing("hide")
        alist = JSArrayObject(result).getJSObject()
        newsAdapter.addDataArray(alist!!)
        if (alist!!.size == maxRows) {
            start += 1
            isLoadMore = false
        }
        if (start == 0) {
            if (newsAdapter.itemCount == 0) {
                val title = "ไม่พบข้อมูล"
                show_status(true, title)
            }
        }

    }

    // An open drawer takes the back press first; only a closed drawer lets the activity handle
    // back normally.
    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    private lateinit var header: View

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        CustomNavigation(this,item.itemId)
        if(this@MapsContactActivity.javaClass.simpleName != "MainActivity" ){
            finish()
        }
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.closeDrawer(GravityCompat.START)
        return true
    }

    private var mapWrapperLayout: MapWrapperLayout? = null

    // Passes the clicked view's id to CustomNavigationBottom, which handles the bottom-bar
    // navigation.
    fun customClickBottom(view: View) {
        CustomNavigationBottom(this,view.id)
    }

}
