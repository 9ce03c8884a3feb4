/*
 * Drives a ViewPager of banners, each page loading its image with Glide and opening
 * FullscreenInternalActivity on tap. Banners arrive as JSON strings; each becomes a ShowListObject
 * in slo, while its image address is also appended to alist. On a tap, alist is turned into a JSON
 * list of image entries that goes to the full-screen screen with the tapped index.
 */
package th.go.obvivex.app.library.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.ImageListObject
import th.go.obvivex.app.library.Object.ShowListObject
import th.go.obvivex.app.main.FullscreenInternalActivity

class BannerAdapter(private var context: Context) : PagerAdapter() {
    var slo: MutableList<ShowListObject> = ArrayList()
    /**
     * Holds the same display_image values as slo, one per banner in the same order, because both
     * lists are appended together and cleared together.
     */
    private var alist: ArrayList<String> = ArrayList()
    private lateinit var inflater: LayoutInflater
    private var gson: com.google.gson.Gson = com.google.gson.Gson()
    private var json:String=""

    fun addDataArray(al: ArrayList<String>) {
        val size = al.size
        for (i in 0 until size) {
            val datas = al[i]
            // Each string must be a JSON object with "id", "subject", "display_image" and "url"; a
            // missing key makes get return null, so reading it throws.
            var jsonObject = JsonParser().parse(datas) as JsonObject

            val mon = ShowListObject()

            mon.id = jsonObject.get("id").asInt
            mon.subject = jsonObject.get("subject").asString
            mon.display_image = jsonObject.get("display_image").asString
            mon.link = jsonObject.get("url").asString

            alist.add(jsonObject.get("display_image").asString)
            this.slo.add(mon)
            this.notifyDataSetChanged()
        }
    }

    fun clearDataArray() {
        slo.clear()
        alist.clear()
        notifyDataSetChanged()
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // The root view of list_banner must be a ConstraintLayout, or this cast, and the one in
        // destroyItem, throws.
        return view == obj as ConstraintLayout
    }

    override fun getCount(): Int {
        return slo.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {

        val data = slo[position]

        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.list_banner, container, false)

        Glide.with(context).load(data.display_image)
                .diskCacheStrategy(DiskCacheStrategy.ALL).into(view.findViewById<ImageView>(R.id.img))

        // The tapped page index becomes the starting position on the full-screen screen.
        view.findViewById<ImageView>(R.id.img).setOnClickListener { openImage(position) }
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as ConstraintLayout)
    }

    fun openImage(pos: Int) {
        val intent = Intent(context, FullscreenInternalActivity::class.java)
        intent.putExtra("images", getDataToString())
        intent.putExtra("position", pos)
        context.startActivity(intent)
    }

    fun getDataToString(): String {
        // This local list shadows the slo field; ids are plain indexes, so 3 banners give ids 0, 1
        // and 2 matching their pages.
        var slo: MutableList<ImageListObject> = ArrayList()
        val size = alist.size
        for (i in 0 until size) {
            val imgs = alist[i]
            val mon = ImageListObject()
            mon.id = i
            mon.img = imgs
            slo.add(mon)
        }
        gson = com.google.gson.Gson()
         // The result is stored in the json field and also returned.
         json = gson.toJson(slo)
        return json
    }
}
