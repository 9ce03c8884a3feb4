/*
 * Shows a screen of eight category tiles, each of which opens SafetyActivity for one category, and
 * passes drawer and bottom-bar taps to shared navigation helpers. onCreate inflates the layout,
 * locks the drawer shut and attaches one click listener per tile. Each listener builds an Intent
 * whose "cid" extra is that tile's number as a string, "1" through "8". Back presses do nothing,
 * so the screen is left through a tile, the bottom bar or a drawer item.
 */
package th.go.obvivex.app.safety

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson

import java.util.ArrayList

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.Object.InformObject
import th.go.obvivex.app.library.adapter.AttachImageAdapter
import th.go.obvivex.app.library.adapter.NewsAdapter
import th.go.obvivex.app.library.module.CustomNavigation
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.utils.User

class SafetyListActivity : AppCompatActivity(),NavigationView.OnNavigationItemSelectedListener {

    private var alist: ArrayList<String>? = null
    private var header: View? = null
    private var isLoadMore: Boolean = false
    private var start: Int = 0
    private var pastVisiblesItems: Int = 0
    private var totalItemCount: Int = 0
    private var visibleItemCount: Int = 0
    private var lm: LinearLayoutManager? = null
    protected var fn_name_cate: String = "categoryList/?cmd=complain"
    protected var fn_name_division: String = "divisionList"
    private val functionName: String = "complainAdd"
    private var gsobj: GsonObject = GsonObject()
    private var gson: Gson = Gson()
    private var json: String = ""
    private var maxRows: Int = 10


    private var wa: NewsAdapter? = null
    private var sl: AttachImageAdapter? = null

    private var pd: ProgressDialog? = null
    private var user: User? = null

    private val iService = ConnectionServices()

    private val REQUEST_GELERRY = 901
    private val REQUEST_TAKE_PHOTO = 902
    private val REQUEST_MAP = 903
    private val ifo = InformObject()
    private var mCurrentPhotoPath: String = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_safety_list)

        var drawer_layout = findViewById<DrawerLayout>(R.id.drawer_layout)
        // Locking the drawer closed stops the edge swipe from opening it. The layout must hold a
        // DrawerLayout with this id, or findViewById returns null and this call throws.
        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        // The eight blocks below differ only in the view id and the cid value: tile ic_inform_N
        // sends cid "N". For example, tapping ic_inform_3 starts SafetyActivity with cid "3". The
        // value is put as a String, so the receiving screen has to read it as a String extra, not
        // as an Int.
        this.findViewById<LinearLayout>(R.id.ic_inform_1).also {
            it.setOnClickListener {
                var intent: Intent? = null
                // Inside the listener lambda, `this` still refers to the activity, which serves as
                // the Context for the Intent.
                intent = Intent(this, SafetyActivity::class.java)
                intent.putExtra("cid","1")
                // This activity is not finished here, so it stays beneath the screen that is
                // started.
                startActivity(intent!!)
            }
        }

        this.findViewById<LinearLayout>(R.id.ic_inform_2).also {
            it.setOnClickListener {
                var intent: Intent? = null
                intent = Intent(this, SafetyActivity::class.java)
                intent!!.putExtra("cid","2")
                startActivity(intent!!)
            }
        }

        this.findViewById<LinearLayout>(R.id.ic_inform_3).also {
            it.setOnClickListener {
                var intent: Intent? = null
                intent = Intent(this, SafetyActivity::class.java)
                intent!!.putExtra("cid","3")
                startActivity(intent!!)
            }
        }

        this.findViewById<LinearLayout>(R.id.ic_inform_4).also {
            it.setOnClickListener {
                var intent: Intent? = null
                intent = Intent(this, SafetyActivity::class.java)
                intent!!.putExtra("cid","4")
                startActivity(intent!!)
            }
        }

        this.findViewById<LinearLayout>(R.id.ic_inform_5).also {
            it.setOnClickListener {
                var intent: Intent? = null
                intent = Intent(this, SafetyActivity::class.java)
                intent!!.putExtra("cid","5")
                startActivity(intent!!)
            }
        }

        this.findViewById<LinearLayout>(R.id.ic_inform_6).also {
            it.setOnClickListener {
                var intent: Intent? = null
                intent = Intent(this, SafetyActivity::class.java)
                intent!!.putExtra("cid","6")
                startActivity(intent!!)
            }
        }

        this.findViewById<LinearLayout>(R.id.ic_inform_7).also {
            it.setOnClickListener {
                var intent: Intent? = null
                intent = Intent(this, SafetyActivity::class.java)
                intent!!.putExtra("cid","7")
                startActivity(intent!!)
            }
        }

        this.findViewById<LinearLayout>(R.id.ic_inform_8).also {
            it.setOnClickListener {
                var intent: Intent? = null
                intent = Intent(this, SafetyActivity::class.java)
                intent!!.putExtra("cid","8")
                startActivity(intent!!)
            }
        }

        setTintMenuBottom()
    }

    /**
     * Because super is not called, the default back handling never runs, and that handling would
     * otherwise close this screen.
     */
    override fun onBackPressed() {
        // Back presses are ignored on this screen.
    }


    /**
     * Its public signature with a single View parameter is the one an android:onClick layout
     * attribute requires. CustomNavigationBottom receives only this activity and the id of the
     * tapped view.
     */
    fun customClickBottom(v: View) {

        CustomNavigationBottom(this, v.id)
    }


    /**
     * Hands the chosen item's id to CustomNavigation, then finishes this screen and closes the
     * drawer. Returning true tells NavigationView that the item was handled and should be shown as
     * selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val id: Int = item.getItemId()
        CustomNavigation(this, id)
        // javaClass.simpleName is "SafetyListActivity" here, because a Kotlin class is final
        // unless marked open. The check therefore never matches, and finish() always runs after
        // CustomNavigation.
        if (javaClass.simpleName != "MainActivity") {
            finish()
        }
        // The cast throws ClassCastException if the view with this id is not a DrawerLayout.
        val drawer = findViewById<View>(R.id.drawer_layout) as DrawerLayout
        drawer.closeDrawer(GravityCompat.START)

        return true
    }


    private fun setTintMenuBottom() {
    }

    /**
     * Converts density-independent pixels to physical pixels for the current screen.
     * applyDimension multiplies dp by displayMetrics.density, and Math.round rounds to the nearest
     * int. For example, 3 dp at density 1.5 gives 4.5, which rounds to 5, and 16 dp at density 2.0
     * gives 32.
     */
    private fun dpToPx(dp: Int): Int {
        val displayMetrics = resources.displayMetrics
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), displayMetrics))
    }


}
