/*
 * Shows images full screen in a swipeable pager, either a list fetched from a server or a single
 * image passed in. onCreate reads the table, upload key, start position and single image from the
 * intent extras. When both table and key are set, it serializes them to JSON and requests the list
 * in the background. Otherwise it shows the single image. init fills the pager, jumps to the start
 * position and keeps a "n / total" counter; init_one_img fills the pager but leaves the counter
 * blank.
 */
package th.go.obvivex.app.travel

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.google.gson.Gson
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.FullScreenImageAdapter
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.JSArrayObject

class FullscreenActivity : AppCompatActivity() {
    private var start_position: Int = 0
    private var fn_name = "getImage"
    private var table = ""
    private var uploadkey = ""
    private var one_img = ""

    private var gsobj = GsonObject()
    private var gson = Gson()
    private var json = ""

    var imgList: ArrayList<String> = ArrayList()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fullscreen)

        overridePendingTransition(R.anim.slide_in_from_top, R.anim.stay)

        table = intent.extras!!.getString("table", "")
        uploadkey = intent.extras!!.getString("uploadkey", "")
        start_position = intent.extras!!.getInt("position", 0)
        one_img = intent.extras!!.getString("one_img", "")

        // The server request needs both table and key to be non-empty; one_img is only looked at
        // when either is missing.
        if (table != "" && uploadkey != "") {
            gsobj = GsonObject()
            gson = Gson()
            gsobj.table = table
            gsobj.uploadKey = uploadkey
            json = gson.toJson(gsobj)

            callSyncGet()
        } else {
            if (one_img != "") {
                imgList.add(one_img)
                if (imgList.size != 0) init_one_img()
            }
        }

        findViewById<ImageView>(R.id.action_back).setOnClickListener {
            backClick()
        }
    }

    fun init_one_img() {
        val adapter = FullScreenImageAdapter(this)
        adapter.addDataArray(imgList)
        findViewById<ViewPager>(R.id.pager).adapter = adapter

        findViewById<TextView>(R.id.page_image).text = ""
    }

    private fun backClick() {
        finish()
        overridePendingTransition(R.anim.stay, R.anim.slide_out_from_top)
    }

    override fun onBackPressed() {
        super.onBackPressed()

        backClick()
    }

    fun init() {
        val adapter = FullScreenImageAdapter(this)
        adapter.addDataArray(imgList)
        findViewById<ViewPager>(R.id.pager).adapter = adapter

        findViewById<ViewPager>(R.id.pager).setCurrentItem(start_position)
        // The counter is 1-based, so start_position 0 with 5 images shows "1 / 5".
        findViewById<TextView>(R.id.page_image).text =
            (start_position + 1).toString() + " / " + imgList.size
        findViewById<ViewPager>(R.id.pager).setOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                // Swiping to index 2 of 5 images shows "3 / 5".
                findViewById<TextView>(R.id.page_image).text =
                    (position + 1).toString() + " / " + imgList.size
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

        })

    }

    private fun callSyncGet() {
        //send request
        val service = HttpService(fn_name, json)

        // The request runs off the main thread, and only the uiThread block touches views.
        doAsync {
            val results = service.execute()
            uiThread {
                // An empty response or "[]" leaves the pager without an adapter and does not fall
                // back to one_img.
                if (results.isNotEmpty() && results != "[]") {
                    val list = JSArrayObject(results)
                    imgList = list.getJSObject() as ArrayList<String>
                    // A parsed list with no entries goes to init_one_img, which sets an empty
                    // adapter and clears the counter.
                    if (imgList.size > 0) init() else init_one_img()
                }
            }
        }

    }


}
