/*
 * Shows a paged list of water records fetched from a remote service, once a network connection is
 * found. onCreate calls checkInternetAlert, which either shows a status panel with a retry button
 * or calls init. init wires up the RecyclerView, the scroll listener and pull-to-refresh, then
 * calls callGetSync. callGetSync builds a JSON request from start, maxRows and cid on a background
 * thread and passes the response to updateList on the UI thread. The fields start and isLoadMore
 * are shared between the scroll listener and the response handling, and they decide when the next
 * page is requested.
 */
package th.go.obvivex.app.water

import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson

import de.hdodenhof.circleimageview.CircleImageView

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.WaterAdapter
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.module.GridSpacingItemDecoration
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpServiceCompetition
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.User

@Suppress("NAME_SHADOWING", "DEPRECATION")
class WaterActivity : AppCompatActivity() {

    private val iService: ConnectionServices = ConnectionServices()
    private lateinit var header: View
    /**
     * Page index sent to the server. It goes up by one after each full page and is reset to 0 by
     * refreshItems.
     */
    private var start: Int = 0
    /**
     * Page size sent with each request. A response with exactly this many items is taken to mean
     * more pages may follow.
     */
    private var maxRows: Int = 10
    /**
     * Sent as cid in every request. reSendJson sets it from an Int, so 3 becomes "3".
     */
    private var cid: String = ""
    private val functionName: String = "waterList"
    private lateinit var wa: WaterAdapter
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisiblesItems: Int = 0
    /**
     * True while a request is in flight. It also stays true after a short page, so the scroll
     * listener stops asking for more.
     */
    private var isLoadMore: Boolean = false
    private lateinit var lm: LinearLayoutManager
    private var json: String = ""
    private var alist: ArrayList<String>? = null
    private var gsobj: GsonObject = GsonObject()
    private var gson: Gson = Gson()
    private lateinit var user: User
    var list_of_items = arrayOf("เลือกส่วนราชการ", "คณะผู้บริหาร", "หัวหน้าส่วนราชการ", "ฝ่ายตุลาการ", "ฝ่ายสภานิติบัญญัติ", "สว./สส.")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_water)
        // Locking the drawer closed means a swipe cannot open it.
        findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        header = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        user = User(this)
        checkInternetAlert()
    }

    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }

    /**
     * Reloads User so the header reflects the current stored log-in state, then shows one of the
     * two header sections.
     */
    private fun checkLogin() {
        // Evaluate the log-in state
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
        Log.e("userAvatar", user.userAvatar);
        Glide.with(this)
                .load(user.userAvatar)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(header.findViewById<CircleImageView>(R.id.avatar))
        header.findViewById<TextView>(R.id.fullname).setText(user.userFullname)
    }


    /**
     * The Facebook session is ended only when logInType is "fb". Stored user data is always
     * cleared, and checkLogin then redraws the header.
     */
    fun logout() {
        if (user.logInType.equals("fb")) {
            val loginManager: LoginManager
            loginManager = LoginManager.getInstance()
            loginManager.logOut()
        }
        user.clearUserData()
        checkLogin()
    }

    /**
     * While offline, the retry button calls checkInternet. That method comes back here as long as
     * the device is still offline.
     */
    private fun checkInternetAlert() {
        if (!iService.isInternetConnected(this)) {
            show_status(true, resources.getString(R.string.no_internet))
            findViewById<Button>(R.id.retry).setOnClickListener { checkInternet() }
        } else {
            init()
        }
    }

    private fun checkInternet() {
        if (!iService.isInternetConnected(this)) {
            checkInternetAlert()
        } else {
            init()
        }
    }

    private fun show_status(is_show: Boolean, message: String = "") {
        if (is_show) {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.show_status).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_status).text = message
        } else {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.show_status).visibility = View.GONE
        }
    }

    /**
     * This can run more than once, once per successful retry. That is why old decorations and
     * scroll listeners are removed before new ones are added, so spacing and paging are not
     * doubled.
     */
    private fun init() {
        show_status(false)
        findViewById<Button>(R.id.retry).setOnClickListener { checkInternet() }
        // A grid with one span behaves as a single-column list. It is held as its
        // LinearLayoutManager supertype for the scroll maths below.
        lm = GridLayoutManager(this, 1)
        wa = WaterAdapter(this)
        while (findViewById<RecyclerView>(R.id.recyclerview).itemDecorationCount > 0) {
            findViewById<RecyclerView>(R.id.recyclerview).removeItemDecorationAt(0)
        }
        findViewById<RecyclerView>(R.id.recyclerview).clearOnScrollListeners()
        findViewById<RecyclerView>(R.id.recyclerview).addItemDecoration(GridSpacingItemDecoration(1, dpToPx(5), false))
        findViewById<RecyclerView>(R.id.recyclerview).setItemAnimator(FadeInAnimator())
        (findViewById<RecyclerView>(R.id.recyclerview).getItemAnimator() as FadeInAnimator).setAddDuration(200)
        (findViewById<RecyclerView>(R.id.recyclerview).getItemAnimator() as FadeInAnimator).setRemoveDuration(200)
        (findViewById<RecyclerView>(R.id.recyclerview).getItemAnimator() as FadeInAnimator).setMoveDuration(200)
        (findViewById<RecyclerView>(R.id.recyclerview).getItemAnimator() as FadeInAnimator).setChangeDuration(200)
        findViewById<RecyclerView>(R.id.recyclerview).setLayoutManager(lm)
        findViewById<RecyclerView>(R.id.recyclerview).setAdapter(wa)
        findViewById<RecyclerView>(R.id.recyclerview).addOnScrollListener(
                object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        // Only downward scrolls are checked for loading more items.
                        if (dy > 0) {
                            visibleItemCount = lm.childCount
                            totalItemCount = lm.itemCount
                            pastVisiblesItems = lm.findFirstVisibleItemPosition()
                            if (!isLoadMore) {
                                // This fires when the last item is visible. For example, with 10
                                // items and 4 visible starting at position 6, 4 + 6 = 10, which is
                                // at least 10, so it triggers.
                                if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                                    // This keeps a first page shorter than maxRows from starting a
                                    // load-more request.
                                    if (totalItemCount >= maxRows) {
                                        callGetSync()
                                    }
                                }
                            }
                        }
                    }
                })
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener { refreshItems() }
        callGetSync();

    }

    /**
     * Clears the list and requests data again for the new cid.
     */
    private fun reSendJson(types: Int = 0) {
        cid = types.toString()
        wa.clearDataArray()
        callGetSync()
    }

    /**
     * callGetSync returns at once, so onItemsLoadComplete stops the refresh spinner before the
     * response arrives. The progress bar then shows the wait instead.
     */
    private fun refreshItems() {
        start = 0
        wa.clearDataArray()
        callGetSync()
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        if (findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout) != null) {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setRefreshing(false);
        }
    }

    /**
     * Any state other than "show" hides the progress bar.
     */
    private fun toggleProcessing(state: String) {
        if (state == "show") {
            if (findViewById<ProgressBar>(R.id.progressBar) != null) {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            }
        } else {
            if (findViewById<ProgressBar>(R.id.progressBar) != null) {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }
        }
    }

    /**
     * Any exception from runLongTask becomes an empty string and is handled like an empty
     * response.
     */
    private fun callGetSync() {
        isLoadMore = true
        toggleProcessing("show")
        doAsync {
            var result: String = try { runLongTask() } catch (e: Exception) { "" }
            Log.e("result", result.toString());
            uiThread {
                // An empty response skips updateList, hides the progress bar and allows another
                // request.
                if (result.length > 0) {
                    updateList(result)
                } else {
                    toggleProcessing("hide")
                    isLoadMore = false
                    if (wa.itemCount == 0) {
                        // The offline message replaces the list only when nothing has been loaded
                        // yet. Items already shown stay visible.
                        show_status(true, resources.getString(R.string.no_internet))
                    }
                }
            }
        }
    }

    /**
     * Runs on the UI thread. It parses the response into strings and appends them to the adapter.
     */
    fun updateList(result: String) {
        Log.e("updateList", "updateList");
        toggleProcessing("hide")
        alist = JSArrayObject(result).getJSObject()
        wa.addDataArray(alist!!)
        // With maxRows 10, a reply of 10 items sets start to 1 and unlocks loading. A reply of 7
        // items leaves start and isLoadMore unchanged, which ends paging.
        if (alist!!.size == maxRows) {
            this.start++
            isLoadMore = false
        }
        // The no-data message appears only when the first page came back empty. After a full page,
        // start is no longer 0 and this check is skipped.
        if (start == 0) {
            if (wa.itemCount == 0) {
                Log.e("nodata", "nodata");
                show_status(true, "ไม่พบข้อมูล")
                return
            }
        }
        show_status(false)
    }

    /**
     * This blocks while the request runs, so it is only called from callGetSync's background
     * block.
     */
    fun runLongTask(): String {
        json = initSync()
        return HttpServiceCompetition(functionName, json).execute()
    }

    /**
     * The same GsonObject is reused, and its fields are overwritten before each serialization.
     */
    private fun initSync(): String {
        gsobj.start = start
        gsobj.rows = maxRows
        gsobj.cid = cid
        return gson.toJson(gsobj)
    }

    /**
     * If the drawer is open, back closes it instead of leaving the activity.
     */
    override fun onBackPressed() {
        if ((findViewById<DrawerLayout>(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START)) {
            (findViewById<DrawerLayout>(R.id.drawer_layout)).closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Converts using the screen density. For example, 5 dp at density 2.0 gives 10 px.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }

    private fun Spinner.setOnItemSelectedListener(personalBoardActivity: WaterActivity) {}
}
