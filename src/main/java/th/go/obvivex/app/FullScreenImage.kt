/*
 * Shows a swipeable full-screen image pager built from a JSON string passed in the launching
 * intent, and keeps a "current / total" label in step with the visible page. onCreate reads the
 * "images" string and the "position" int from the extras, then init creates the adapter, fills it
 * with the parsed entries, jumps to the start page and attaches a page listener. A JSONException
 * during init is only printed, so the screen stays open with whatever init had set up before the
 * failure, and the back button still closes it.
 */
package th.go.obvivex.app

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager

import java.util.ArrayList

import org.json.JSONException

import th.go.obvivex.app.library.adapter.FullScreenImageAdapter
import th.go.obvivex.app.library.service.JSArrayObject

class FullScreenImage : FragmentActivity() {

    private var mPagerAdapter: FullScreenImageAdapter? = null
    private var images : String? = null
    private var imgList: ArrayList<String>? = null
    private var alis: ArrayList<String>? = null
    private var startPosition = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fullscreen)

        // The !! requires the launching intent to carry extras; a missing "position" key reads as
        // 0, the first page.
        images = intent.extras!!.getString("images")
        startPosition = intent.extras!!.getInt("position")

        // init runs only when an "images" string was passed; without it the pager never gets an
        // adapter.
        if (images != null) {
            imgList = ArrayList()
            try {
                init()
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }

        findViewById<View>(R.id.action_back).setOnClickListener { finish() }
    }

    @Throws(JSONException::class)
    private fun init() {

        mPagerAdapter = FullScreenImageAdapter(this)
        val mPager = findViewById<View>(R.id.pager) as ViewPager
        mPager.adapter = mPagerAdapter

        alis = JSArrayObject(this@FullScreenImage.images!!).getJSObject()

        mPagerAdapter!!.addDataArrayShowImage(alis!!)

        //open the image at this position
        mPager.currentItem = startPosition

        // The label is 1-based while the pager is 0-based: startPosition 0 with five entries shows
        // "1 / 5". The count is read after the data is added.
        val page_image_str = (startPosition+1).toString()+" / "+mPagerAdapter!!.count
        val tvn = findViewById<View>(R.id.page_image) as TextView
        tvn.text = page_image_str

        (findViewById<View>(R.id.pager) as ViewPager).setOnPageChangeListener(object: ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Recomputed on every page change: selecting index 2 of five shows "3 / 5".
            override fun onPageSelected(position: Int) {
                val page_image_str = (position+1).toString()+" / "+mPagerAdapter!!.count
                val tvn = findViewById<View>(R.id.page_image) as TextView
                tvn.text = page_image_str
            }

        })
    }
}
