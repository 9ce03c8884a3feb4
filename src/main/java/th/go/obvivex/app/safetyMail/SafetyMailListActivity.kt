/*
 * Presents eight category tiles, each of which launches SafetyMailActivity with its own category
 * number, and forwards bottom-bar and drawer selections to shared navigation helpers. All wiring
 * happens in onCreate: it inflates the layout, locks the drawer closed and gives each tile a click
 * listener that puts a "cid" string from "1" to "8" into the Intent. The back button is swallowed,
 * so leaving the screen depends on a tile, the bottom bar or a drawer item. Apart from the target
 * activity, the behaviour matches SafetyListActivity step for step.
 */
package th.go.obvivex.app.safetyMail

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

class SafetyMailListActivity : AppCompatActivity(),NavigationView.OnNavigationItemSelectedListener {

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

        // Inflates the same layout as SafetyListActivity. The drawer_layout and ic_inform_1 to
        // ic_inform_8 ids used below must exist in activity_safety_list, or findViewById returns
        // null and the calls on the result throw.
        setContentView(R.layout.activity_safety_list)

        var drawer_layout = findViewById<DrawerLayout>(R.id.drawer_layout)
        // With the lock mode LOCKED_CLOSED, a swipe from the screen edge cannot pull the drawer
        // open.
        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        // Every tile block repeats this pattern with its own id and number. For example, tapping
        // ic_inform_6 starts SafetyMailActivity with cid "6". Because the extra is a String, the
        // target must read it as a String.
        this.findViewById<LinearLayout>(R.id.ic_inform_1).also {
            it.setOnClickListener {
                var intent: Intent? = null
                // `this` inside the click lambda is the activity, which is the Context the Intent
                // needs.
                intent = Intent(this, SafetyMailActivity::class.java)
                intent.putExtra("cid","1")
                // The list screen is not finished, so it remains below SafetyMailActivity.
                startActivity(intent!!)
            }
        }

        this.findViewById<LinearLayout>(R.id.ic_inform_2).also {
            it.setOnClickListener {
                var intent: Intent? = null
                intent = Intent(this, SafetyMailActivity::class.java)
                intent!!.putExtra("cid","2")
                startActivity(intent!!)
            }
        }

        this.findViewById<LinearLayout>(R.id.ic_inform_3).also {
            it.setOnClickListener {
                var intent: Intent? = null
                intent = Intent(this, SafetyMailActivity::class.java)
                intent!!.putExtra("cid","3")
                startActivity(intent!!)
            }
        }

        this.findViewById<LinearLayout>(R.id.ic_inform_4).also {
            it.setOnClickListener {
                var intent: Intent? = null
                intent = Intent(this, SafetyMailActivity::class.java)
                intent!!.putExtra("cid","4")
                startActivity(intent!!)
            }
        }

        this.findViewById<LinearLayout>(R.id.ic_inform_5).also {
            it.setOnClickListener {
                var intent: Intent? = null
                intent = Intent(this, SafetyMailActivity::class.java)
                intent!!.putExtra("cid","5")
                startActivity(intent!!)
            }
        }

        this.findViewById<LinearLayout>(R.id.ic_inform_6).also {
            it.setOnClickListener {
                var intent: Intent? = null
                intent = Intent(this, SafetyMailActivity::class.java)
                intent!!.putExtra("cid","6")
                startActivity(intent!!)
            }
        }

        this.findViewById<LinearLayout>(R.id.ic_inform_7).also {
            it.setOnClickListener {
                var intent: Intent? = null
                intent = Intent(this, SafetyMailActivity::class.java)
                intent!!.putExtra("cid","7")
                startActivity(intent!!)
            }
        }

        this.findViewById<LinearLayout>(R.id.ic_inform_8).also {
            it.setOnClickListener {
                var intent: Intent? = null
                intent = Intent(this, SafetyMailActivity::class.java)
                intent!!.putExtra("cid","8")
                startActivity(intent!!)
            }
        }

        setTintMenuBottom()
    }

    /**
     * super is not called, so the default back handling, which would close this activity, does not
     * run.
     */
    override fun onBackPressed() {
        // Back presses are ignored on this screen.
    }


    /**
     * A public method with a single View parameter matches the signature an android:onClick layout
     * attribute needs. Only this activity and the clicked view's id are passed to
     * CustomNavigationBottom.
     */
    fun customClickBottom(v: View) {

        CustomNavigationBottom(this, v.id)
    }


    /**
     * Forwards the selected item's id to CustomNavigation, finishes this activity and closes the
     * drawer. The true result marks the item as handled and selected in NavigationView.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val id: Int = item.getItemId()
        CustomNavigation(this, id)
        // Here simpleName is always "SafetyMailListActivity", since this Kotlin class is not open
        // and cannot be subclassed. The comparison never matches, so finish() always runs.
        if (javaClass.simpleName != "MainActivity") {
            finish()
        }
        // If the view with this id is not a DrawerLayout, the cast throws ClassCastException.
        val drawer = findViewById<View>(R.id.drawer_layout) as DrawerLayout
        drawer.closeDrawer(GravityCompat.START)

        return true
    }


    private fun setTintMenuBottom() {
    }

    /**
     * Turns a dp value into whole pixels. The dp value is scaled by the screen density from
     * displayMetrics, and the float result is rounded to the nearest int. For example, 10 dp at
     * density 1.5 gives 15.0, so 15, and 3 dp at the same density gives 4.5, which rounds to 5.
     */
    private fun dpToPx(dp: Int): Int {
        val displayMetrics = resources.displayMetrics
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), displayMetrics))
    }


}
