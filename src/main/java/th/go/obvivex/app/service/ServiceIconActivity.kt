/*
 * Shows a searchable list of service icons loaded from the remote "iconList" function. On start it
 * checks connectivity: with no connection a status panel with a retry button replaces the list,
 * otherwise init loads the unfiltered list and attaches a debounced search watcher to the text
 * field. Each load turns a GsonObject into JSON, runs HttpService off the main thread, then
 * refills the adapter on the UI thread. A shared AtomicInteger tags requests so that late
 * responses are ignored, and the shared searchTimer is cancelled in onDestroy.
 */
package th.go.obvivex.app.service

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
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.android.synthetic.main.activity_service_icon.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.IconServiceAdapter
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.JSArrayObject

class ServiceIconActivity : AppCompatActivity() ,NavigationView.OnNavigationItemSelectedListener   {

    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisiblesItems: Int = 0
    private var mContext: Context? = null
    private var alist: ArrayList<String>? = null
    private var isLoadMore: Boolean = false
    private var start: Int = 0
    private lateinit var serviceIconAdapter: IconServiceAdapter
    private var gSon = Gson()
    private var json = ""
    private var maxRows = 10
    private val iService = ConnectionServices()
    private var serviceIconFunction = "iconList"
    private var serviceIconList = ArrayList<String>()
    /**
     * Sent as the row count in every request; start is always 0, so at most this many rows are
     * ever asked for.
     */
    private val serviceIconMaxRows = 20
    /**
     * Holds the most recently created debounce timer so onDestroy can cancel whichever one may
     * still fire.
     */
    private var searchTimer: Timer? = null
    /**
     * Incremented once per request; if requests 1 and 2 are in flight, response 1 finds the
     * counter at 2 and is discarded.
     */
    private val searchRequest = AtomicInteger()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service_icon)
        serviceIconAdapter = IconServiceAdapter(this@ServiceIconActivity)
        serviceIconAdapter.changeMenu("serviceIconActivity")
        val editText = findViewById<EditText>(R.id.serviceIcon_search)
        // SRC_IN keeps the icon's shape but fills it with the tint colour; the icon is placed at
        // the end of the field.
        val imgIcon = resources.getDrawable(android.R.drawable.ic_search_category_default)
        val img = DrawableCompat.wrap(imgIcon)
        DrawableCompat.setTint(img, resources.getColor(R.color.colorPrimaryDark))
        DrawableCompat.setTintMode(img, PorterDuff.Mode.SRC_IN)
        editText.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null)
        // Retry goes through checkInternet, which hides the status panel before loading when the
        // connection is back.
        retry.setOnClickListener { checkInternet() }
        checkInternetAlert()

    }
    /**
     * Used on first entry: init runs only when connected, otherwise the no-internet status is
     * shown.
     */
    private fun checkInternetAlert() {
        if (!iService.isInternetConnected(this)) {
            val status = resources.getString(R.string.no_internet)
            show_status(true,status)
        } else  {
            init()
        }
    }

    private fun checkInternet() {
        if (!iService.isInternetConnected(this)) {
            checkInternetAlert()
        } else  {
            show_status(false)
            init()
        }
    }

    private fun show_status(is_show: Boolean,status: String=""){
        if(is_show) {
            rv_serviceIcon.visibility = View.GONE
            show_status.visibility = View.VISIBLE
            text_status.text =status;
        }else{
            rv_serviceIcon.visibility = View.VISIBLE
            show_status.visibility = View.GONE
        }
        // The retry button shows only for the no-internet text, so a call with is_show false and
        // the default empty status hides it.
        if(status==resources.getString(R.string.no_internet)){
            retry.visibility = View.VISIBLE

        }else{
            retry.visibility = View.GONE
        }
    }

    /**
     * The unfiltered list loads first; the watcher only triggers keyword searches afterwards.
     */
    private fun init(){
        setupserviceIcon()

        val editText = findViewById<EditText>(R.id.serviceIcon_search)
        editText.addTextChangedListener(object : TextWatcher {
            // The first timer is created with the watcher and also stored in searchTimer.
            private var timer: Timer = Timer().also { searchTimer = it }
            private val DELAY: Long = 1000
            // Debounce: search only after the user stops typing for DELAY ms
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // With keystrokes 300 ms apart, each one cancels the pending task, so one search
                // runs 1000 ms after the last key.
                timer.cancel()
                val keyword = s.toString()
                timer = Timer()
                // Keeps searchTimer on the live timer so onDestroy cancels the one that can still
                // fire.
                searchTimer = timer
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        // Runs on the timer thread one second after the last change, so it uses
                        // the text captured in onTextChanged; only the final text is searched.
                        setupserviceIcon(keyword)
                    }}, DELAY)
            }

            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        })
    }

    /**
     * Called from the main thread and from the timer thread; an empty keyword leaves keyword
     * unset, so the request is unfiltered.
     */
    internal fun setupserviceIcon(keyword: String = "") {
        val gsonObject = GsonObject()
        gsonObject.start = 0
        gsonObject.rows = serviceIconMaxRows
        if (keyword.length > 0) {
            gsonObject.keyword = keyword
        }
        val json = gSon.toJson(gsonObject)
        Log.i("serviceIconFunction", serviceIconFunction)
        Log.i("json", json)

        val aTask = HttpService(serviceIconFunction, json)

        // The number is captured before the async work so the callback can compare its own request
        // with the latest one.
        val request = searchRequest.incrementAndGet()
        doAsync {
            val result = aTask.execute()
            uiThread {
                // Only the latest request is applied.
                if (request != searchRequest.get()) return@uiThread
                // An empty body leaves the current list on screen; "[]" clears it.
                if (result.length > 0 && result != "[]") {
                    updateserviceIcon(result)
                } else if (result == "[]") {
                    serviceIconAdapter.clearDataArray()
                    serviceIconAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Replaces the adapter contents with the parsed array; the !! throws if JSArrayObject yields
     * null. The layout manager and adapter are set again on each update.
     */
    internal fun updateserviceIcon(result: String) {
        Log.i("result", result)
        serviceIconAdapter.clearDataArray()
        val jsonObject = JSArrayObject(result)
        serviceIconList = jsonObject.getJSObject()!!
        serviceIconAdapter.addDataArray(serviceIconList)
        rv_serviceIcon.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rv_serviceIcon.adapter = serviceIconAdapter
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and places no call itself.
     */
    private fun requestCall(phoneNo: String) {
        val callIntent = Intent(Intent.ACTION_DIAL)
        callIntent.data = Uri.parse("tel:$phoneNo")
        startActivity(callIntent)
    }

    /**
     * Any mode other than "show" hides the bar; the safe call skips a missing progressBar.
     */
    private fun toggleProcessing(mode: String) {
        if (mode == "show") {
            progressBar?.visibility = View.VISIBLE
        } else {
            progressBar?.visibility = View.GONE
        }
    }

    /**
     * Cancelling here stops a pending search from running after the activity is destroyed.
     */
    override fun onDestroy() {
        searchTimer?.cancel()
        super.onDestroy()
    }

    /**
     * Closes this activity directly with finish.
     */
    override fun onBackPressed() {
        finish()
    }

    private fun onItemsLoadComplete() {

    }

    /**
     * Returns true without acting, so every selection is reported as handled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        return true
    }

    /**
     * Creates a CustomNavigationBottom with this activity and the clicked view's id.
     */
    fun customClickBottom(v: View){
        val next = CustomNavigationBottom(this,v.id)
    }
}
