/*
 * Shows a hotline list loaded from a remote service, lets the user search it, and can open the
 * dialer with a fixed number. On create, the search field gets a tinted icon and the connection is
 * checked. With no connection, a status panel with a retry button replaces the list. Otherwise
 * init wires the call button and the search watcher and loads the list. A shared AtomicInteger
 * counter lets only the newest response reach the adapter, and searchTimer lets onDestroy cancel a
 * pending search.
 */
package th.go.obvivex.app.telephone

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson

import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicInteger

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.HotlineAdapter
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.JSArrayObject

class PhoneActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    private var start: Int = 0
    private var maxRows: Int = 10
    private val iService = ConnectionServices()
    private var mContext: Context? = null
    private var gSon = Gson()
    private var json: String = ""
    private var alist: ArrayList<String>? = null

    /**
     * Service name passed to HttpService for every hotline request.
     */
    private var hotlineFunction: String = "callPhone"
    private var hotlineList: ArrayList<String>? = ArrayList()
    /**
     * Sent as rows in every request, and start is always 0, so each request asks for the first 20
     * rows.
     */
    private val hotlineMaxRows: Int = 20
    private lateinit var hotlineAdapter: HotlineAdapter
    /**
     * Incremented once per request, and a response is applied only if its number still equals the
     * current value. For example, if requests 1 and 2 are in flight and 1 returns last, 1 != 2 and
     * it is dropped.
     */
    private val hotlineRequest = AtomicInteger()
    /**
     * Holds the watcher's current Timer and is replaced on every text change.
     */
    private var searchTimer: Timer? = null

    private var isLoadMore = false
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisiblesItems: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_telephone)

        hotlineAdapter = HotlineAdapter(this)

        // Wraps the stock search icon so the tint applies to the wrapper. SRC_IN keeps the icon's
        // shape and fills it with colorPrimaryDark.
        var drawable = DrawableCompat.wrap(resources.getDrawable(android.R.drawable.ic_search_category_default))
        DrawableCompat.setTint(drawable, resources.getColor(R.color.colorPrimaryDark))
        DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN)

        val hotline_search = findViewById(R.id.hotline_search) as EditText

        hotline_search.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null)

        (findViewById(R.id.retry) as Button).setOnClickListener { checkInternet() }
        // The retry listener is set before the first check, so the button already works if the
        // no-connection panel appears.
        checkInternetAlert()

    }

    /**
     * When offline, it passes the no-internet string to show_status, which matches that string and
     * so also reveals the retry button. Otherwise it goes straight to init.
     */
    private fun checkInternetAlert() {
        val internet = iService.isInternetConnected(this)
        if (iService != null && !internet) {
            val ad = resources.getString(R.string.no_internet)
            show_status(true, ad)
        } else
            init()
    }

    /**
     * Retry handler that repeats the alert while still offline. Otherwise it hides the status
     * panel before init, so the list is visible again.
     */
    private fun checkInternet() {
        val internet = iService.isInternetConnected(this)
        if (iService != null && !internet) {
            checkInternetAlert()
        } else {
            show_status(false)
            init()
        }
    }

    /**
     * When show is true, it hides the list and shows the panel with message, and false reverses
     * this. Retry is visible only when message equals the no-internet string, so the default empty
     * message hides it.
     */
    private fun show_status(show: Boolean, message: String = "") {
        if (show) {
            val rv_hotline = findViewById(R.id.rv_hotline) as RecyclerView
            rv_hotline.visibility = View.GONE
            val show_status = findViewById(R.id.show_status) as LinearLayout
            show_status.visibility = View.VISIBLE
            val text_status = findViewById(R.id.text_status) as TextView
            text_status.setText(message)
        } else {
            val rv_hotline = findViewById(R.id.rv_hotline) as RecyclerView
            rv_hotline.visibility = View.VISIBLE
            val show_status = findViewById(R.id.show_status) as LinearLayout
            show_status.visibility = View.GONE
        }
        if (message == resources.getString(R.string.no_internet)) {
            val retry = findViewById(R.id.retry) as Button
            retry.visibility = View.VISIBLE

        } else {
            val retry = findViewById(R.id.retry) as Button
            retry.visibility = View.GONE

        }
    }

    /**
     * Loads the unfiltered list first, then attaches the call button and the search watcher.
     */
    private fun init() {
        //Hotline
        setupHotline()
        (findViewById(R.id.hotline_call) as LinearLayout).setOnClickListener {
            // ACTION_DIAL only opens the dialer with this number filled in and does not place the
            // call.
            requestCall("000000000")
        }

        (findViewById(R.id.hotline_search) as EditText).addTextChangedListener(
                object : TextWatcher {
                    // The first Timer is published to searchTimer when the watcher is created, so
                    // onDestroy can cancel it even before any typing.
                    private var timer = Timer().also { searchTimer = it }
                    // Delay in milliseconds. Typing "ab" quickly cancels the task for "a", and
                    // only "ab" is searched 1000 ms after the last key.
                    private val DELAY: Long = 1000
                    override fun afterTextChanged(s: Editable) {}
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        // Restart the delay so the search only runs once typing pauses
                        timer!!.cancel()
                        val keyword = s.toString()
                        // A cancelled Timer cannot schedule new tasks, so a new one is created for
                        // every change.
                        timer = Timer()
                        searchTimer = timer
                        timer!!.schedule(
                                object : TimerTask() {
                                    // This runs on the Timer's background thread, not the UI
                                    // thread, so it uses the text captured in onTextChanged.
                                    // setupHotline sends its request in doAsync and applies the
                                    // result in uiThread.
                                    override fun run() {
                                        setupHotline(keyword)
                                    }
                                },
                                DELAY
                        )

                    }
                })

    }

    /**
     * Builds a request with start 0 and rows 20, and keyword is set only when it is non-empty.
     */
    fun setupHotline(keyword: String = "") {
        val gson = GsonObject()
        gson.start = 0
        gson.rows = hotlineMaxRows
        if (keyword.length > 0) {
            gson.keyword = keyword
        }

        var json = this.gSon.toJson(gson)
        Log.i("hotlineFunction", hotlineFunction)
        Log.i("json", json)
        val service = HttpService(hotlineFunction, json)
        // The number is taken before the background work starts, so it follows call order even
        // when called from the Timer thread.
        val request = hotlineRequest.incrementAndGet()
        doAsync {
            // Runs the blocking HTTP call on Anko's background executor.
            val result = service.execute()

            uiThread {
                // Only the latest request is applied. An empty body leaves the adapter as it is;
                // "[]" clears it, so a search with no matches shows no rows.
                if (request == hotlineRequest.get()) {
                    if (result.length > 0 && result != "[]") {
                        updateHotline(result)
                    } else if (result == "[]") {
                        hotlineAdapter.clearDataArray()
                        hotlineAdapter.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    /**
     * Replaces the adapter's contents with rows parsed by JSArrayObject. It then sets a vertical
     * LinearLayoutManager and the adapter on the RecyclerView on every call.
     */
    fun updateHotline(result: String) {
        Log.i("result", result)

        hotlineAdapter.clearDataArray()
        hotlineList = JSArrayObject(result).getJSObject()
        hotlineAdapter.addDataArray(hotlineList!!)
        (findViewById(R.id.rv_hotline) as RecyclerView).setLayoutManager(LinearLayoutManager(this@PhoneActivity, LinearLayoutManager.VERTICAL, false))
        (findViewById(R.id.rv_hotline) as RecyclerView).setAdapter(hotlineAdapter)

    }

    private fun requestCall(phoneNo: String) {
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNo")))
    }

    /**
     * Shows the progress bar for "show" and hides it for any other value. It does nothing if the
     * layout has no progressBar.
     */
    private fun toggleProcessing(params: String) {
        if (params == "show") {
            val fl_loading = findViewById(R.id.progressBar) as ProgressBar?
            if (fl_loading != null) {
                fl_loading.visibility = View.VISIBLE
            }
        } else {
            val fl_loading = findViewById(R.id.progressBar) as ProgressBar?
            if (fl_loading != null) {
                fl_loading.visibility = View.GONE
            }
        }
    }

    /**
     * Click handler for the bottom bar views, which hands this activity and the clicked view's id
     * to CustomNavigationBottom.
     */
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }

    override fun onDestroy() {
        // Cancels the pending search, so its TimerTask does not call setupHotline after the
        // activity is destroyed.
        searchTimer?.cancel()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back navigation is disabled on this screen
    }

    /**
     * Returns true for every drawer item without acting on it.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        return true
    }

    private fun onItemsLoadComplete() {

    }


}
