package th.go.obvivex.app.library.adapter

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import th.go.obvivex.app.R
import th.go.obvivex.app.travel.FullscreenActivity

/**
 * The image pager at the top of a detail screen: one page per image address. Tapping a page opens
 * it full screen, the whole set (by table and uploadKey) when there is more than one image.
 */
class TopDetailImageAdapter(private val activity: Activity, private val images: ArrayList<String>) : PagerAdapter() {

    private var table = ""
    private var uploadKey = ""

    /**
     * The table and uploadKey the full-screen view asks the server for; set them before the pager
     * is shown.
     */
    fun setInit(table: String, uploadKey: String) {
        this.table = table
        this.uploadKey = uploadKey
    }

    override fun getCount(): Int {
        return images.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = LayoutInflater.from(activity).inflate(R.layout.layout_topscreen_image, container, false)
        val imgDisplay = page.findViewById<ImageView>(R.id.imgDisplay)
        Glide.with(activity).load(images[position]).thumbnail(0.5f).crossFade().diskCacheStrategy(DiskCacheStrategy.ALL).into(imgDisplay)

        imgDisplay.setOnClickListener {
            val intent = Intent(activity, FullscreenActivity::class.java)
            if (images.size > 1) {
                intent.putExtra("table", table)
                intent.putExtra("uploadkey", uploadKey)
                intent.putExtra("position", position)
            } else {
                intent.putExtra("one_img", images[position])
            }
            activity.startActivity(intent)
        }

        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
