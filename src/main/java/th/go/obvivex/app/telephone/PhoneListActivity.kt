/*
 * Lists the contacts of one category. onCreate wires the hotline button, reads the "cid" extra and
 * requests "callList?cid=…" in the background. When the response is non-empty, updatePhoneDetail
 * turns the JSON array into strings with JSArrayObject and loads them into a new StickyContactVolx
 * adapter. It then attaches a Volx fast-scroll bar to the RecyclerView inside frameLayout. Back
 * finishes through CustomTransit.finishActivityStay.
 */
package th.go.obvivex.app.telephone

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.volcaniccoder.volxfastscroll.Volx

import kotlinx.android.synthetic.main.activity_phone_list.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.StickyContactVolx
import th.go.obvivex.app.library.helper.LinearLayoutManagerWithSmoothScroller
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.CustomTransit

class PhoneListActivity : AppCompatActivity() {
    private var gSon: Gson = Gson()
    private lateinit var phoneDetailFunction: String
    /**
     * Starts empty and is replaced by the parsed response in updatePhoneDetail.
     */
    private var phoneDetailList : ArrayList<String>? = arrayListOf()
    private val phoneDetailMaxRows: Int = 10
    private lateinit var lm: LinearLayoutManager
    private lateinit var adapter: StickyContactVolx
    private lateinit var volx: Volx


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_phone_list)
        // Call
        this.hotline_call.setOnClickListener { requestCall("025550100") }

        // Get parameters
        val cid = intent.getIntExtra("cid", 0)
        // A missing "cid" extra becomes 0, which still produces a request, e.g. "callList?cid=0".
        phoneDetailFunction = "callList?cid=$cid"
        setupPhoneDetail()
    }

    private fun setupPhoneDetail() {
        // Paging parameters sent as the request body
        val objGson = GsonObject()
        objGson.start = 0
        objGson.rows = phoneDetailMaxRows
        val str: String = gSon.toJson(objGson)

        val httpService = HttpService(phoneDetailFunction, str)
        // The network call runs in the background. The list is built on the UI thread only when
        // the result is neither empty nor "[]".
        doAsync {
            val result = httpService.execute()
            uiThread {
                if (result.isNotEmpty() && result != "[]") {
                    updatePhoneDetail(result)
                }
            }
        }
    }

    internal fun updatePhoneDetail(result: String) {
        // Each call creates a new layout manager and adapter, so old rows are never carried over.
        lm = LinearLayoutManagerWithSmoothScroller(applicationContext, RecyclerView.VERTICAL)
        adapter = StickyContactVolx(applicationContext)
        adapter.clearDataArray()

        // Whatever JSArrayObject yields is passed to the adapter with !!, which throws if it is
        // null.
        phoneDetailList = JSArrayObject(result).getJSObject()

        // Set adapter and Layout Manager
        adapter.addDataArray(phoneDetailList!!)
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        rv_phone_detail.layoutManager = lm
        rv_phone_detail.adapter = adapter
        // With nested scrolling off, the RecyclerView handles its own scrolling.
        rv_phone_detail.isNestedScrollingEnabled = false
        // The fast-scroll bar is built after the RecyclerView has its layout manager and adapter.
        // It is placed in frameLayout, with a 24-wide bar at full height and a 70-sized middle
        // bubble.
        volx = Volx.Builder()
                .setUserRecyclerView(rv_phone_detail)
                .setParentLayout(frameLayout)
                .setActiveColor(Color.LTGRAY)
                .setBackgroundColor(Color.WHITE)
                .setTextColor(Color.BLACK)
                .setBarWidth(24)
                .setBarHeightRatio(1f)
                .setTextSize(0)
                .setMiddleTextSize(24)
                .setMiddleLayoutSize(70)
                .setMiddleBackgroundColor(Color.WHITE)
                .setMiddleTextColor(Color.BLACK)
                .setMiddleStrokeWidth(1)
                .setMiddleStrokeColor(Color.LTGRAY)
                .setRightStrokeWidth(1)
                .setRightStrokeColor(Color.LTGRAY)
                .setMinItem(0)
                .setDelayMillis(-1)
                .build()
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and does not place the call itself.
     */
    private fun requestCall(phoneNo: String) {
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNo")))
    }

    override fun onBackPressed() {
        CustomTransit.finishActivityStay(this)
    }
}
