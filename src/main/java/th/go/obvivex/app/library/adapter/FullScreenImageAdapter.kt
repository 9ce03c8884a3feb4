/*
 * A ViewPager adapter that pages through full-screen, zoomable PhotoView images loaded by Glide
 * from each item's img in slo. Items arrive in one of two ways. addDataArray takes plain image
 * paths or URLs and is also used by the two-argument constructor. addDataArrayShowImage takes JSON
 * objects that carry "id" and "img". Each page view is inflated and attached in instantiateItem
 * and detached in destroyItem, and that view is also the key object the pager tracks.
 */
package th.go.obvivex.app.library.adapter

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.github.chrisbanes.photoview.PhotoView
import com.google.gson.JsonParser

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.ImageListObject

class FullScreenImageAdapter(activity: Activity) : PagerAdapter() {
    private lateinit var _activity: Activity
    /**
     * Internal, so other code in the module can read or change the items directly.
     */
    internal var slo: MutableList<ImageListObject> = ArrayList()
    private var inflater: LayoutInflater? = null

    init {
        this._activity = activity
    }

    constructor(activity: Activity, imagePaths: ArrayList<String>) : this(activity) {
        addDataArray(imagePaths)
    }

    /**
     * Every object must carry "id" and "img". A missing key gives null from get, and the call on
     * it throws, which stops the loop with earlier items kept.
     */
    fun addDataArrayShowImage(al: ArrayList<String>) {
        var lSize = al.size
        for (i in 0 until lSize) {
            val json = al[i]
            val jsonObject = JsonParser().parse(json).asJsonObject
            val info = ImageListObject()
            info.id = jsonObject.get("id").asInt
            info.img = jsonObject.get("img").asString

            slo.add(info)
            notifyDataSetChanged()
        }
    }

    /**
     * id is the index within this call only, so adding ["a","b"] and then ["c"] gives ids 0, 1, 0.
     */
    fun addDataArray(al: ArrayList<String>) {
        Log.e("size", " "+al.size)
        var lSize = al.size
        for (i in 0 until lSize) {
            val json = al[i]
            val info = ImageListObject()
            info.id = i
            info.img = json

            slo.add(info)
            notifyDataSetChanged()
        }
    }

    override fun getCount(): Int {
        return this.slo.size
    }

    /**
     * The cast requires the page layout's root to be a RelativeLayout, and destroyItem relies on
     * that too.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object` as RelativeLayout
    }

    /**
     * Inflates without attaching, then adds the view to the container once by hand, and returns
     * that same view as the page key. DiskCacheStrategy.ALL keeps both the source image and the
     * resized result on disk.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val context = _activity
        inflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val viewLayout = inflater!!.inflate(R.layout.layout_fullscreen_image, container, false) as View
        val imgDisplay = viewLayout.findViewById<PhotoView>(R.id.imgDisplay)
        Glide.with(_activity).load(slo[position].img).crossFade().diskCacheStrategy(
            DiskCacheStrategy.ALL).into(imgDisplay)

        (container as ViewPager).addView(viewLayout)
        return viewLayout
    }

    /**
     * Detaches only the page view and leaves slo untouched, so the page can be built again when
     * the user scrolls back.
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        (container as ViewPager).removeView(`object` as RelativeLayout)
    }
}
