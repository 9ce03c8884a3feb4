/*
 * Shows a paged two-column grid of items for a category id (cid) and fetches each page from an
 * HTTP service as JSON. onCreate picks the title from the launching intent, then checks
 * connectivity. When online, init wires up the grid, scroll paging and pull-to-refresh, and
 * requests the first page. callGetSync runs the request off the main thread and passes the
 * response to updateList, which appends rows and unlocks further loading only after a full page.
 * isLoadMore blocks overlapping requests, and loadGeneration drops responses that were started
 * before a refresh.
 */
package th.go.obvivex.app.ebook

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import kotlinx.android.synthetic.main.activity_ebook.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.EbookAdapter
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.module.GridSpacingItemDecoration
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.User
import th.go.obvivex.app.main.FullscreenInternalActivity

class EbookActivity : AppCompatActivity() {
    private lateinit var lm: LinearLayoutManager
    private lateinit var wa : EbookAdapter
    private var header: View? = null
    /**
     * Request name passed to HttpService together with the JSON body.
     */
    private val functionName = "ebookList"

    /**
     * Page counter sent as gsobj.start. refreshItems resets it to 0 and updateList adds one per
     * full page, so it counts pages rather than rows.
     */
    private var start: Int = 0
    private var gsobj : GsonObject = GsonObject()
    private var gson: Gson = Gson()
    private var json = ""
    private var alist: ArrayList<String> ?= null
    private var maxRows = 10
    private var user : User? = null
    private val iService: ConnectionServices = ConnectionServices()
    /**
     * True while a request is in flight. It also stays true after a page shorter than maxRows,
     * which stops scroll-triggered loads until a refresh.
     */
    private var isLoadMore = false
    /**
     * Incremented by refreshItems. Each request captures the current value, and a result whose
     * captured value no longer matches is ignored.
     */
    private var loadGeneration = 0
    /**
     * Category id sent with every request. It defaults to "5" and is replaced by the "cid" intent
     * extra when extras are present.
     */
    private var cid = "5"
    private lateinit var bottomSheetDialog: BottomSheetDialog

    private var visibleItemCount : Int = 0
    private var totalItemCount : Int = 0
    private var pastVisiblesItems : Int = 0

    /**
     * Builds a new dialog on every item tap and replaces the field, so each listener captures that
     * item's link and image.
     */
    private fun setupBottomSheet(link: String, img: String) {
        val view = layoutInflater.inflate(R.layout.bottom_sheet, null)
        bottomSheetDialog = BottomSheetDialog(this)
        bottomSheetDialog.setContentView(view)

        val parent = view.parent as View
        val behavior = BottomSheetBehavior.from(parent)
        val menu_bottom_sheet_1 = view.findViewById<TextView>(R.id.menu_bottom_sheet_open_pdf)
        val menu_bottom_sheet_2 = view.findViewById<TextView>(R.id.menu_bottom_sheet_open_img)

        // Hands the link to any app that handles ACTION_VIEW for that Uri, then closes the sheet.
        menu_bottom_sheet_1.setOnClickListener {
            val myUrl = link
            val webIntent = Intent(Intent.ACTION_VIEW)
            webIntent.data = Uri.parse(myUrl)
            startActivity(webIntent)
            bottomSheetDialog.dismiss()
        }

        // Opens the fullscreen viewer with the image string at position 0.
        menu_bottom_sheet_2.setOnClickListener {
            val intent = Intent(this, FullscreenInternalActivity::class.java)
            intent.putExtra("images", img)
            intent.putExtra("position", 0)
            startActivity(intent)
            bottomSheetDialog.dismiss()
        }

        bottomSheetDialog.setOnShowListener {
        }

        bottomSheetDialog.setOnDismissListener {
        }
    }

    /**
     * When offline, shows the status panel with a retry button that calls checkInternet. When
     * online, it goes straight to init.
     */
    private fun checkInternetAlert() {
        if (iService != null) {
            if (!iService.isInternetConnected(this!!)) {
                val no_internet = resources.getString(R.string.no_internet)
                show_status(true, no_internet)
                retry.setOnClickListener { checkInternet() }
            } else {
                init()
            }
        } else {
            init()
        }
    }

    /**
     * Retry handler. If still offline it goes back through checkInternetAlert, which shows the
     * message again and reinstalls the same listener.
     */
    private fun checkInternet() {
        if (iService != null) {
            if (!iService.isInternetConnected(this!!)) {
                checkInternetAlert()
            } else {
                init()
            }
        } else {
            init()
        }
    }

    private fun show_status(is_show: Boolean, text: String = "") {
        if (is_show) {
            recyclerview.visibility = View.GONE
            show_status.visibility = View.VISIBLE
            text_status.text = text
        } else {
            recyclerview.visibility = View.VISIBLE
            show_status.visibility = View.GONE
        }
    }

    /**
     * Can run more than once through the retry button. Each run creates a new adapter and layout
     * manager, so the guards below keep decorations and scroll listeners from piling up.
     */
    private fun init() {
        show_status(false)

        retry.setOnClickListener { checkInternet() }

        lm = GridLayoutManager(this, 2)
        wa = EbookAdapter(this, object : EbookAdapter.OnItemClickListener {
            override fun onItemClicked(link: String, img: String) {
                setupBottomSheet(link, img)
                bottomSheetDialog.show()
            }
        })
        // Adds the spacing decoration only once. For example, on a 2.0-density screen dpToPx(5)
        // gives 10 px between cells.
        if (recyclerview.itemDecorationCount == 0) recyclerview.addItemDecoration(GridSpacingItemDecoration(2, dpToPx(5),false))

        recyclerview.itemAnimator = FadeInAnimator()
        (recyclerview.itemAnimator as FadeInAnimator).addDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).removeDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).moveDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).changeDuration = 200

        recyclerview!!.layoutManager = lm
        recyclerview!!.adapter = wa

        recyclerview!!.clearOnScrollListeners()
        // Only downward scrolls are checked. With maxRows 10, 10 items loaded, 4 on screen and the
        // first visible at 6, 4+6 >= 10 and 10 >= 10, so the next page loads. The totalItemCount
        // >= maxRows test skips loading when the first page was short.
        recyclerview!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) {
                    visibleItemCount = lm!!.getChildCount()
                    totalItemCount = lm!!.getItemCount()
                    pastVisiblesItems = lm!!.findFirstVisibleItemPosition()
                    if (!isLoadMore) {
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount && totalItemCount >= maxRows) {
                            callGetSync()
                        }
                    }
                }
            }
        })
        swipeRefreshLayout.setOnRefreshListener { refreshItems() }

        callGetSync()
    }

    private fun toggleProcessing(command: String?) {
        if (command == "show") {
            if (progressBar != null)
                progressBar.visibility = View.VISIBLE
        } else {
            if (progressBar != null)
                progressBar.visibility = View.GONE
        }
    }

    private fun callGetSync() {
        isLoadMore = true
        toggleProcessing("show")
        // Captures the generation before the background work starts, so a refresh during the
        // request makes its result stale.
        val gen = loadGeneration
        doAsync{
            val response: String = runLongTask()

            uiThread{
                if (gen != loadGeneration) return@uiThread
                // An empty response hides the spinner and releases the lock without changing
                // start, so the same page is asked for again on the next scroll.
                if (response.length > 0){
                    updateList(response)
                } else {
                    toggleProcessing("hide")
                    isLoadMore = false
                }
            }
        }
    }

    /**
     * Runs on the background thread. It serialises the current cid, start and maxRows and blocks
     * until HttpService returns the body.
     */
    fun runLongTask(): String {
        json = initSync()
        return HttpService(functionName, json).execute()
    }

    private fun initSync(): String {
        gsobj.cid = cid
        gsobj.start = start
        gsobj.rows = maxRows;
        val json = gson.toJson(gsobj)
        return json
    }

    /**
     * Runs on the UI thread for a non-empty response. It appends the parsed rows to the adapter
     * and decides whether more pages may load.
     */
    fun updateList(result: String) {
        Log.e("updateList", "updateList")
        toggleProcessing("hide")

        alist = JSArrayObject(result).getJSObject()
        wa.addDataArray(alist!!)
        if (wa.itemCount > 0) {
            show_status(false)
        }
        if (alist != null) {
            // A full page (10 of 10) moves start from 0 to 1 and releases the lock. A short page
            // (for example 7) leaves isLoadMore true, which ends paging.
            if (alist!!.size == maxRows) {
                start++;
                isLoadMore = false;
            }
        }
        // The "no data" panel appears only when the very first page leaves the adapter empty.
        if (start == 0) {
            if (wa.itemCount == 0) {
                show_status(true, applicationContext.resources.getString(R.string.nodata))
            }
        }
    }

    /**
     * The order matters. Bumping the generation before clearing the list means an in-flight page
     * cannot be appended to the fresh list.
     */
    private fun refreshItems() {
        start = 0
        loadGeneration++
        wa.clearDataArray();
        callGetSync();
        // Stops the pull-to-refresh spinner right away. From here the progress bar shows the
        // pending load.
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.isRefreshing = false;
        }
    }

    /**
     * An open drawer is closed first instead of leaving the screen.
     */
    override fun onBackPressed() {
        if(drawer_layout.isDrawerOpen(Gravity.START)){
            drawer_layout.closeDrawer(Gravity.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Converts dp to pixels using the display density and rounds to the nearest whole pixel.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        val px = Math.round(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(), r.displayMetrics
            )
        )
        return px
    }

    /**
     * Creates a CustomNavigationBottom from the tapped view's id. The instance is not kept, so
     * anything it does must happen in its constructor.
     */
    fun customClickBottom(v: View) {
        val customNav: CustomNavigationBottom  = CustomNavigationBottom(this, v.id)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ebook)
        // Locks the drawer closed, so it cannot be opened by swiping.
        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        var intent = intent
        if (intent.extras != null) {
            val extras = intent.extras
            // Sets the title for cid "5", "6" or "7". Any other value keeps the layout's default
            // title.
            cid = extras!!.getString("cid")
            if(cid.equals("5")) {
                val title = findViewById(R.id.title_ebook) as TextView
                title.setText(getString(R.string.title_ebook))
            } else if(cid.equals("6")) {
                val title = findViewById(R.id.title_ebook) as TextView
                title.setText(getString(R.string.title_ebook_report))
            } else if(cid.equals("7")) {
                val title = findViewById(R.id.title_ebook) as TextView
                title.setText(getString(R.string.title_ebook_3))
            }
        }

        // The connectivity check is the only path to init, so nothing loads until it passes.
        checkInternetAlert()
    }
}
