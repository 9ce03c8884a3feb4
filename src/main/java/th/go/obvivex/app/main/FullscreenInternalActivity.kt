/*
 * Shows a swipeable full-screen gallery of images, opened at a given index. The images arrive in
 * the intent extras as a JSON string, and `init` turns them into a list with JSArrayObject and
 * hands that list to FullScreenImageAdapter. A "current / total" label tracks the selected page,
 * and the back icon closes the activity.
 */
package th.go.obvivex.app.main

import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import org.json.JSONException
import th.go.obvivex.app.R
import th.go.obvivex.app.library.adapter.FullScreenImageAdapter
import th.go.obvivex.app.library.service.JSArrayObject

class FullscreenInternalActivity : FragmentActivity() {
    private var mPager: ViewPager? = null
    private var mPagerAdapter: FullScreenImageAdapter? = null
    private var start_position = 0

    private val LOG = "Fullscreen"
    private var images = ""
    private var imgList = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fullscreen)
        mPager = findViewById(R.id.pager) as ViewPager
        // Both extras are read with `!!`, so launching without an extras bundle throws.
        images = intent.extras!!.getString("images")
        start_position = intent.extras!!.getInt("position")
        Log.e(LOG, "images : $images")
        Log.e(LOG, "position : $start_position")
        // A JSONException from parsing is only printed, which leaves the pager without data.
        if (images != null) {
            try {
                init()
            } catch (e2: JSONException) {
                e2.printStackTrace()
            }

        }
        findViewById<ImageView>(R.id.action_back).setOnClickListener {
            finish()
        }
    }

    private var alist = ArrayList<String>()
    @Throws(JSONException::class)
    private fun init() {
        mPagerAdapter = FullScreenImageAdapter(this@FullscreenInternalActivity)
        mPager!!.adapter = mPagerAdapter
        alist = JSArrayObject(images).getJSObject()!!
        mPagerAdapter!!.addDataArrayShowImage(alist)
        // The start page is set after the data is added so the index refers to loaded pages. The
        // label is 1-based: with start_position 0 and five images, it reads "1 / 5".
        mPager!!.currentItem = start_position
        val pos: Int = start_position + 1
        findViewById<TextView>(R.id.page_image).text = (pos.toString()+" / "+ mPagerAdapter?.count.toString()).toString()
        // Updates the label on every page change, using the same 1-based numbering as the initial
        // text.
        mPager!!.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                findViewById<TextView>(R.id.page_image).text = (position+1).toString()+" / "+ mPagerAdapter!!.count
            }
            override fun onPageScrollStateChanged(position: Int) {}
            override fun onPageScrolled(arg0: Int, arg1: Float, arg2: Int) {}
        })
    }

}
