/*
 * Shows the same full-screen image pager, but it takes either a JSON "images" string or a single
 * "one_img" value. A single value is wrapped into a one-element JSON array, so both inputs go
 * through the same parsing in init. onCreate logs the inputs and calls init, which sets the
 * adapter, loads the parsed list, jumps to the start page and keeps the "current / total" label
 * updated.
 */
package th.go.obvivex.app

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import java.util.ArrayList

import org.json.JSONException

import th.go.obvivex.app.library.adapter.FullScreenImageAdapter
import th.go.obvivex.app.library.service.JSArrayObject

@Suppress("DEPRECATION")
class FullscreenActivity : Activity() {

    private val LOG = "Fullscreen"
    private var mPager: ViewPager? = null
    private var mPagerAdapter: FullScreenImageAdapter? = null
    private var images = ""
    private var start_position = 0
    private var imgList = ArrayList<String>()
    private var alist = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fullscreen)
        // The pager is looked up once here so that init and its listener share this reference.
        mPager = findViewById<View>(R.id.pager) as ViewPager

        // With only "one_img" given, e.g. "a.jpg", images becomes [{"id":0,"img":"a.jpg"}] and the
        // pager shows a single page.
        images = intent.extras!!.getString("images") ?: org.json.JSONArray().put(org.json.JSONObject().put("id", 0).put("img", intent.extras!!.getString("one_img"))).toString()
        // A missing "position" reads as 0, so the first page opens.
        start_position = intent.extras!!.getInt("position")

        Log.e(LOG, "images : $images")
        Log.e(LOG, "position : $start_position")

        if (images != null) {
            try {
                init()
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        findViewById<View>(R.id.action_back).setOnClickListener { finish() }
    }

    @SuppressLint("SetTextI18n")
    @Throws(JSONException::class)
    private fun init() {
        mPagerAdapter = FullScreenImageAdapter(this)
        mPager!!.adapter = mPagerAdapter
        // The !! turns a null result into a NullPointerException, which the JSONException catch in
        // onCreate does not handle.
        alist = JSArrayObject(images).getJSObject()!!
        mPagerAdapter!!.addDataArrayShowImage(alist)
        //open the image at this position
        mPager!!.currentItem = start_position

        val tvn = findViewById<View>(R.id.page_image) as TextView
        // The label is 1-based: start_position 2 with four entries shows "3 / 4".
        tvn.text = "${(start_position + 1)} / ${mPagerAdapter?.count}"
        mPager!!.setOnPageChangeListener(object: ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(p0: Int) {
            }
            override fun onPageScrolled(p0: Int, p1: Float, p2: Int) {
            }
            @SuppressLint("SetTextI18n")
            override fun onPageSelected(position: Int) {
                // The listener rewrites the label on each page selection with position + 1 against
                // the adapter's count.
                val tvn = findViewById<View>(R.id.page_image) as TextView
                tvn.text = "${(position + 1)} / ${mPagerAdapter!!.count}"
            }
        })
    }
}
