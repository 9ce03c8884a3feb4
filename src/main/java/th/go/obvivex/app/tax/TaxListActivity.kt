/*
 * Shows a tax screen: when the activity is created it locks the navigation drawer, keeps its
 * header view, loads the stored user and checks connectivity. Offline, only a status banner is
 * shown; online, init fills in the user's name, fetches the latest tax year on a background thread
 * and sets up the list. The header view and the User object are shared across methods, and User is
 * rebuilt whenever fresh login data is needed. header must be assigned before checkLogin or
 * setLogInNav run, because both look up views inside it.
 */
package th.go.obvivex.app.tax

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import de.hdodenhof.circleimageview.CircleImageView

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import kotlinx.android.synthetic.main.activity_tax_list.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.TaxListAdapter
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.module.GridSpacingItemDecoration
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpServiceCompetition
import th.go.obvivex.app.library.utils.User

class TaxListActivity : AppCompatActivity() {

    private lateinit var user: User
    private lateinit var header: View
    private val iService = ConnectionServices()

    private var maxRows = 10
    private var start: Int = 0
    private var isLoadMore: Boolean = false
    private lateinit var lm: LinearLayoutManager
    private lateinit var wa: TaxListAdapter
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisiblesItems: Int = 0
    /**
     * Holds the serialized request body, which is written on the background thread in
     * callGetSyncYear.
     */
    var json : String = ""
    private lateinit var alist: ArrayList<String>
    /**
     * Request object; uid and cid are filled in just before it is serialized.
     */
    var gsobj: GsonObject = GsonObject()
    var gson: Gson = Gson()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tax_list)
        // Locked closed, the drawer cannot be swiped open, but onBackPressed still closes it if it
        // is open.
        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        header = nav_view.getHeaderView(0)
        user = User(this)

        // The connectivity result decides whether init runs at all.
        checkInternetAlert()
        setTintMenuBottom()
        setupButton()

    }

    private fun setupButton() {

        // The text and the image both open the same web page through an ACTION_VIEW intent.
        TextViewFP.setOnClickListener {

            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse("http://dolwms.dol.go.th/tvwebp/")
            startActivity(i)
        }

        ImageViewFP.setOnClickListener {

            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse("http://dolwms.dol.go.th/tvwebp/")
            startActivity(i)
        }

    }

    /**
     * Passes this activity and only the clicked view's id to CustomNavigationBottom.
     */
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this@TaxListActivity, v.id)
    }

    private fun checkLogin() {
        // Rebuilt so that login state changed elsewhere, such as by logout, is read fresh.
        user = User(this)
        if (user.logInState) {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.GONE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.VISIBLE
            setLogInNav()

        } else {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.VISIBLE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.GONE
        }

    }

    private fun setLogInNav() {

        Log.e("userAvatar", user.userAvatar)
        // DiskCacheStrategy.ALL keeps both the downloaded and the center-cropped avatar on disk.
        Glide.with(this).load(user.userAvatar).centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(header.findViewById<CircleImageView>(R.id.avatar))

        header.findViewById<TextView>(R.id.fullname).text = user.userFullname

    }

    fun logout() {

        // Facebook logins are also signed out of the Facebook SDK before the stored user data is
        // cleared.
        if (user.logInType == "fb")
            LoginManager.getInstance().logOut()

        user.clearUserData()
        // Refreshes the header so that it switches to the logged-out block.
        checkLogin()
    }

    private fun checkInternetAlert() {
        // When offline, the banner shows the no_internet text and init is not called.
        if (iService != null && !iService.isInternetConnected(this)) {
            show_status(true, resources.getString(R.string.no_internet))
        } else
            init()
    }

    private fun checkInternet() {
        if (iService != null && !iService.isInternetConnected(this)) {
            checkInternetAlert()
        } else
            init()
    }

    /**
     * text defaults to empty and is ignored when hiding.
     */
    private fun show_status(is_show: Boolean, text: String = "") {
        if (is_show) {
            show_status.visibility = View.VISIBLE
            text_status.text = text
        } else
            show_status.visibility = View.GONE
    }

    private fun init() {
        // Hides any earlier offline banner before loading.
        show_status(false)
        user = User(this)
        textViewFN.text = user.userFullname

        callGetSyncYear()
        callGetSync()
    }

    private fun callGetSyncYear() {
        isLoadMore = true

        toggleProcessing("show")

        gsobj.uid = user.userId
        // The request always sends cid "3" together with the user's id.
        gsobj.cid = "3"

        // Serialization and the HTTP call run off the main thread; only the uiThread block touches
        // views.
        doAsync {
            json = gson.toJson(gsobj)
            val hp = HttpServiceCompetition("getTaxYearLast", json)
            val result = hp.execute()
            Log.e("result", result)
            uiThread {
                if (result.length > 0) {
                    toggleProcessing("hide")
                }
                // An empty reply (a failed request) has nothing to read.
                if (result.isEmpty()) return@uiThread
                // Assumes the reply is a JSON object; for example,
                // {"status":"success","textYear":"X"} sets textViewY to X, and any other status
                // leaves it unchanged.
                var jsonObj = JsonParser().parse(result) as JsonObject
                val message = jsonObj["textYear"]


                if (jsonObj["status"].asString == "success") {

                    textViewY.text = message.asString

                }

            }
        }
    }

    fun toggleProcessing(state: String) {
    }

    private fun callGetSync() {

        // A GridLayoutManager with one span lays items out as a single vertical column; it fits lm
        // because it extends LinearLayoutManager.
        lm = GridLayoutManager(this, 1)

        wa = TaxListAdapter(this)
        // Passes 1, the pixel size of 5 dp, and false.
        recyclerview.addItemDecoration(GridSpacingItemDecoration(1, dpToPx(5), false))

        // Additions, removals, moves and changes each fade over 200 ms.
        recyclerview.itemAnimator = FadeInAnimator()
        (recyclerview.itemAnimator as FadeInAnimator).addDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).removeDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).moveDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).changeDuration = 200

        recyclerview.layoutManager = lm
        recyclerview.adapter = wa

    }

    override fun onBackPressed() {
        // Back first closes an open drawer; only when it is closed does the activity handle back
        // normally.
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    private fun setTintMenuBottom() {
    }

    private fun dpToPx(dp: Int): Int {
        val r = getResources()
        // Converts using the screen density and rounds: 5 dp is 10 px at density 2.0, and 7.5
        // rounds to 8 px at density 1.5.
        val px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
        return px
    }

}
