/*
 * Pages through image paths or URLs in a ViewPager, one Glide-loaded layout_topscreen_image page
 * per entry. setInit stores the table and uploadkey that a tap forwards, and addDataArray fills
 * slo. instantiateItem builds each page and attaches it to the pager, and destroyItem detaches it.
 * isViewFromObject matches a page to the key returned by instantiateItem, which is the page view
 * itself.
 */
package th.go.obvivex.app.library.adapter

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.ImageListObject
import th.go.obvivex.app.travel.FullscreenActivity

class TopDetailImageAdapter2(val _activity: Context) : PagerAdapter() {

    private var table = ""
    private var uploadkey = ""
    private var inflater: LayoutInflater? = null
    private var slo: MutableList<ImageListObject> = ArrayList()

    fun setInit(table: String, uploadkey: String) {
        this.table = table
        this.uploadkey = uploadkey
    }

    /**
     * Ids come from the index in al, so they restart at 0 on every call; a second call repeats ids
     * already present in slo.
     */
    fun addDataArray(al: ArrayList<String>) {
        Log.e("size", " " + al.size)
        for (i in al.indices) {
            val img = al[i]
            val sl = ImageListObject()
            sl.id = i
            sl.img = (img)
            slo.add(sl)
            notifyDataSetChanged()
        }
    }

    override fun getCount(): Int {
        return this.slo.size
    }

    /**
     * The key is always the inflated page, so this cast requires layout_topscreen_image to have a
     * RelativeLayout root.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object` as RelativeLayout
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        inflater = _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val viewLayout = inflater!!.inflate(R.layout.layout_topscreen_image, container, false)

        val imgDisplay = viewLayout.findViewById<ImageView>(R.id.imgDisplay)
        Glide.with(_activity).load(slo[position].img).thumbnail(0.5f).crossFade().diskCacheStrategy(DiskCacheStrategy.ALL).into(imgDisplay)

        imgDisplay.setOnClickListener {
            val i = Intent(_activity, FullscreenActivity::class.java)
            // With more than one image, FullscreenActivity gets table, uploadkey and position to
            // locate the set. With a single image, only that entry's path or URL is passed, as
            // one_img.
            if (slo.size > 1) {
                i.putExtra("table", table)
                i.putExtra("uploadkey", uploadkey)
                i.putExtra("position", position)
            } else {
                i.putExtra("one_img", slo[position].img)
            }
            _activity.startActivity(i)
        }

        (container as ViewPager).addView(viewLayout)

        return viewLayout
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        (container as ViewPager).removeView(`object` as RelativeLayout)
    }
}
