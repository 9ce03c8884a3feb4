/*
 * Shows a paged list of personal board entries that can be filtered by category, fetching each
 * page in the background from a remote service. onCreate checks the connection. Once online, init
 * sets up the list, scroll paging, pull-to-refresh and the category spinner. Each fetch sends
 * start, maxRows and cid as JSON, and updateList appends the reply to the adapter. The scroll
 * listener, spinner, refresh and fetch callback share isLoadMore and fetchGeneration so that
 * overlapping scroll fetches are blocked and stale replies are ignored.
 */
package th.go.obvivex.app.personal_board

import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.google.gson.Gson

import de.hdodenhof.circleimageview.CircleImageView

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import kotlinx.android.synthetic.main.activity_personal_board.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.PersonalBoardAdapter
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.module.GridSpacingItemDecoration
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpServiceCompetition
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.User

class PersonalBoardActivity: AppCompatActivity() {

    /**
     * These three values are refreshed from the layout manager on each downward scroll and used
     * only for the end-of-list test.
     */
    private var  visibleItemCount: Int = 0
    private var  totalItemCount: Int = 0
    private var  pastVisiblesItems: Int = 0
    private var isLoadMore: Boolean = false
    /**
     * Page size. A reply with exactly this many rows means more pages may follow.
     */
    private var maxRows: Int = 10
    /**
     * This is a page index, not an item offset. updateList raises it by one per full page, so
     * after two full pages the next request asks for start 2.
     */
    private var start: Int = 0

    private val iService: ConnectionServices = ConnectionServices()
    private lateinit var lm: LinearLayoutManager
    private lateinit var user: User

    private lateinit var header: View
    /**
     * Holds the category id as text. It is empty until the first spinner selection, which sets it
     * to "0" for the placeholder entry.
     */
    private var  cid = ""
    private lateinit var wa: PersonalBoardAdapter

    private val functionName: String = "personalBoardList"
    /**
     * Raised on every list reset. Each fetch captures it so its reply can tell whether the list
     * was reset while it ran.
     */
    private var fetchGeneration = 0
    private var json = ""

    private var alist: ArrayList<String>? = null

    private val gsobj = GsonObject()
    private val gson = Gson()

    /**
     * The labels checked in onItemSelected must match these strings exactly. Index 0 is a
     * placeholder that maps to category 0.
     */
    var list_of_items = arrayOf(
            "เลือกส่วนราชการ",
            "คณะผู้บริหาร",
            "หัวหน้าส่วนราชการ",
            "ฝ่ายตุลาการ",
            "ฝ่ายสภานิติบัญญัติ",
            "สว./สส."
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_personal_board)
        // Locking the drawer closed stops the user from swiping it open. It can still be opened
        // from code.
        findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        header = nav_view.getHeaderView(0)

        user = User(this)

        // While offline, init does not run, so the list, refresh and spinner stay unset until a
        // retry finds a connection.
        checkInternetAlert()
    }



    fun customClickBottom(v: View){
        CustomNavigationBottom(this, v.id)
    }

    private fun checkLogin() {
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
        Glide.with(this)
                .load(user.userAvatar)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(header.findViewById<CircleImageView>(R.id.avatar))
        header.findViewById<TextView>(R.id.fullname).text = user.userFullname
    }

    /**
     * A Facebook login is also signed out of the Facebook SDK before the local user data is
     * cleared. checkLogin then switches the header to its logged-out section.
     */
    fun logout() {
        if (user.logInType == "fb") {
            LoginManager.getInstance().logOut()
        }

        user.clearUserData()
        checkLogin()
    }

    /**
     * The retry button calls checkInternet, which comes back here while still offline and shows
     * the message again.
     */
    private fun checkInternetAlert() {
        if (!iService.isInternetConnected(this)) {
            show_status(true, resources.getString(R.string.no_internet))
            retry.setOnClickListener { checkInternet() }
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


    /**
     * Swaps between the list and the status panel. The text is ignored when hiding the panel.
     */
    private fun show_status(is_show: Boolean, text: String = "") {
        if (is_show) {
            swipeRefreshLayout.visibility = View.GONE
            show_status.visibility = View.VISIBLE
            text_status.text = text
        } else {
            swipeRefreshLayout.visibility = View.VISIBLE
            show_status.visibility = View.GONE
        }
    }

    /**
     * init can run again after each successful retry. The decoration count check and
     * clearOnScrollListeners stop spacing and scroll listeners from piling up, while the layout
     * manager and adapter are simply replaced.
     */
    private fun init() {
        show_status(false)

        retry.setOnClickListener {
            checkInternet()
        }

        // A grid with one span acts as a single column. GridLayoutManager extends
        // LinearLayoutManager, so lm still gives findFirstVisibleItemPosition.
        lm = GridLayoutManager(this, 1)
        wa = PersonalBoardAdapter(this)

        if (recyclerview.itemDecorationCount == 0) {
            recyclerview.addItemDecoration(GridSpacingItemDecoration(1, dpToPx(5), false))
        }
        recyclerview.setItemAnimator(FadeInAnimator())
        (recyclerview.itemAnimator as FadeInAnimator).addDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).removeDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).moveDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).changeDuration = 200

        recyclerview.layoutManager = lm
        recyclerview.adapter = wa

        recyclerview.clearOnScrollListeners()
        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolling can trigger paging.
                if(dy > 0) {
                    visibleItemCount = lm.childCount
                    totalItemCount = lm.itemCount
                    pastVisiblesItems = lm.findFirstVisibleItemPosition()

                    // isLoadMore stays true from callGetSync until updateList gets back a full
                    // page or the fetch returns nothing, so a fetch cannot start while another
                    // is running, and nothing more
                    // loads after a short page.
                    if (!isLoadMore) {
                        // For example, with 10 items, 4 on screen and the first visible at 6, 4 +
                        // 6 >= 10 and 10 >= maxRows, so the next page is fetched. A list shorter
                        // than maxRows never pages.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount && totalItemCount >= maxRows) {
                            callGetSync()
                        }
                    }
                }

            }
        })

        swipeRefreshLayout.setOnRefreshListener({
            refreshItems()
        })


        val spinner: Spinner = findViewById(R.id.cate_list)
        spinner.setOnItemSelectedListener(this)
        // Create ArrayAdapter using the string array and default spinner layout
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, list_of_items)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)


        val spinner2: Spinner = findViewById(R.id.cate_list)
        spinner2.adapter = adapter
        // Setting the adapter makes the spinner report its first selection, position 0. That calls
        // reSendJson() and starts the first load.
        spinner2.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val choose_item: String = parent!!.getItemAtPosition(position).toString()
                // Labels map to category ids 2 to 6. The placeholder and any other label fall back
                // to 0.
                if (choose_item.equals("คณะผู้บริหาร")) {
                    reSendJson(2)

                }else if (choose_item.equals("หัวหน้าส่วนราชการ")) {
                    reSendJson(3)

                }else if (choose_item.equals("ฝ่ายตุลาการ")) {
                    reSendJson(4)

                }else if (choose_item.equals("ฝ่ายสภานิติบัญญัติ")) {
                    reSendJson(5)

                }else if (choose_item.equals("สว./สส.")) {
                    reSendJson(6)
                }
                else {
                    reSendJson()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
    }
    /**
     * Resets paging and raises fetchGeneration, so a reply still in flight for the old category is
     * dropped. It then clears the list and fetches page 0.
     */
    private fun reSendJson(categoryId : Int = 0 ) {
        cid = categoryId.toString()
        start = 0
        fetchGeneration++

        wa.clearDataArray()

        callGetSync()
    }
    /**
     * Works like reSendJson but keeps the current cid. onItemsLoadComplete runs at once, so the
     * refresh spinner stops before data arrives, and the progress bar shows the wait instead.
     */
    private fun refreshItems() {
        start = 0
        fetchGeneration++
        wa.clearDataArray()

        callGetSync()
        onItemsLoadComplete()
    }
    private fun onItemsLoadComplete() {
        swipeRefreshLayout?.isRefreshing = false
    }

    private fun toggleProcessing(s: String) {
        if (s == "show") {
            progressBar?.visibility = View.VISIBLE
        } else {
            progressBar?.visibility = View.GONE
        }
    }


    /**
     * isLoadMore is set and the generation captured on the UI thread before the request starts. A
     * reset made during the request therefore changes fetchGeneration and fails the check below.
     */
    private fun callGetSync() {
        isLoadMore = true
        toggleProcessing("show")
        val generation = fetchGeneration
        doAsync {
            val result = runLongTask()
            Log.e("result", result.toString())

            uiThread {
                // A response from a fetch that a newer one has replaced is dropped.
                if (generation == fetchGeneration) {
                    // An empty response leaves the list as it is and ends the wait.
                    if (result.length > 0) {
                        updateList(result)
                    } else {
                        toggleProcessing("hide")
                        isLoadMore = false
                        if (wa.itemCount == 0) {
                            show_status(true, "ไม่พบข้อมูล")
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends the parsed rows to the adapter. start advances and isLoadMore clears only when
     * exactly maxRows rows came back. After a shorter page, isLoadMore stays true and scrolling
     * requests nothing more.
     */
    fun updateList(result: String) {
        Log.e("updateList", "updateList")

        toggleProcessing("hide")

        alist = JSArrayObject(result).getJSObject()
        wa.addDataArray(alist!!)
        if (alist != null) {
            if (alist!!.size == maxRows) {
                start++
                isLoadMore = false
            }
        }

        // If the first page was short, start stays 0. For example, 3 rows leave the adapter at 3
        // and the list is shown, while 0 rows show the empty status.
        if (start == 0) {
            if (wa.itemCount == 0) {
                Log.e("nodata", "nodata")

                show_status(true, "ไม่พบข้อมูล")
            } else {
                show_status(false, "")
            }
        } else {
            show_status(false, "")
        }
    }


    /**
     * Runs on the background thread from callGetSync. It builds the request from the current
     * paging state and returns the response body.
     */
    fun runLongTask(): String {
        json = this.initSync()
        return HttpServiceCompetition(functionName, json).execute()
    }

    /**
     * Copies start, maxRows and cid into the shared gsobj at the moment the request is built, then
     * serialises it.
     */
    private fun initSync(): String {
        gsobj.start = start
        gsobj.rows = maxRows
        gsobj.cid = cid


        return gson.toJson(gsobj)
    }

    /**
     * Back closes an open drawer first and only leaves the screen when the drawer is shut.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(Gravity.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)
        } else {
            super.onBackPressed()
        }
    }
    /**
     * Converts dp to whole pixels for the screen density. For example, 5 dp at density 2.0 gives
     * 10 px.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.getDisplayMetrics()))
    }

    // Does nothing; the real listener is set on the spinner in init()
    private fun Spinner.setOnItemSelectedListener(personalBoardActivity: PersonalBoardActivity) {
    }
}
