/*
 * Shows gallery items in a RecyclerView and keeps a bookmark toggle for each row in shared
 * preferences. Callers pass JSON strings to addDataArray, which parses them into ShowListObject
 * entries and announces each insertion, and clearDataArray empties the list. Binding loads the row
 * image with Glide, opens DetailActivity on tap, and draws the bookmark icon from the stored set.
 * Bookmarks are item ids kept as strings in an ordered string set under "bookmark_" plus the
 * item's fn_name, and every check, add or remove reads that set again instead of trusting the
 * icon.
 */
package th.go.obvivex.app.library.adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pixplicity.easyprefs.library.Prefs

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.ShowListObject
import th.go.obvivex.app.main.DetailActivity

/**
 * parent_view serves as Glide's lifecycle owner, the Intent context and the source of the bookmark
 * drawables.
 */
class GalleryAdapter(private val parent_view: FragmentActivity): RecyclerView.Adapter<GalleryAdapter.ViewHolder>() {

    /**
     * Backing list in display order; the positions given to the notify calls index into it.
     */
    private var slo: MutableList<ShowListObject> = ArrayList()
    private lateinit var v: View

    private var gson: Gson? = null
    private var appTravel: Array<String> = arrayOf("travelDetail", "foodDetail")

    private var json = ""
    private var like_fn: String = ""

    inner class ViewHolder(var view: View): RecyclerView.ViewHolder(view) {
        var list: LinearLayout = view.findViewById(R.id.list)
        var img: ImageView = view.findViewById(R.id.img)
        var subject: TextView = view.findViewById(R.id.subject)
        var bookmark: ImageView = view.findViewById(R.id.action_bookmark)
        var playIcon: ImageView = view.findViewById(R.id.playIcon)
    }

    /**
     * Each string must parse to a JSON object with all eight keys; a non-object or a missing key
     * throws, and entries added before the bad one stay in the list and on screen.
     */
    fun addDataArray(al: ArrayList<String>) {
        for (i in 0 until al.size) {
            val json = al[i]
            val jo = JsonParser().parse(json) as JsonObject

            val sl = ShowListObject()
            sl.id = jo.get("id").asInt
            sl.subject = jo.get("subject").asString
            sl.table = jo.get("table").asString
            sl.display_image = jo.get("display_image").asString
            sl.fn_name = jo.get("fn_name").asString
            sl.love = jo.get("love").asString
            sl.link = jo.get("link").asString
            sl.uploadKey = jo.get("uploadKey").asString
            slo.add(sl)
            // The notification is sent per entry, so a batch of three added to a list of five
            // reports positions 5, 6 and 7.
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray() {
        // The count is taken before clearing because the list is empty afterwards and the removed
        // range would be zero.
        val size = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, size)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, p1: Int): ViewHolder {
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_fragment_gallery, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl = slo[position]
        Glide.with(parent_view)
                .load(sl.display_image)
                .centerCrop()
                .crossFade()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.img)

        holder.subject.text = sl.subject

        // The listener captures this row's item, and binding replaces it whenever the recycled row
        // shows another item.
        holder.list.setOnClickListener {
            val intent = Intent(parent_view, DetailActivity::class.java)
            intent.putExtra("id", sl.id)
            // The detail screen gets a fixed title here, not one from the item.
            intent.putExtra("title", "ภาพ & วิดีโอ")
            intent.putExtra("fn_name", sl.fn_name)
            parent_view.startActivity(intent)
        }
        // The icon is set on every bind because a recycled row would otherwise keep the previous
        // item's state.
        init_bookmark(holder, sl.id, sl.fn_name)
        holder.bookmark.setOnClickListener {
            // Stored state decides the toggle, so a tap adds when the id is absent and removes
            // when it is present.
            if (checkBookmark(sl.id, sl.fn_name)) {
                removeBookmark(holder, sl.id, sl.fn_name)
            } else {
                addBookmark(holder, sl.id, sl.fn_name)
            }
        }
    }

    /**
     * For id 42 and fn "travelDetail" this adds "42" under "bookmark_travelDetail"; a null id or
     * fn becomes the text "null". If the id is already stored, nothing is written and the icon
     * stays as it is.
     */
    private fun addBookmark(holder: ViewHolder, id: Int?, fn: String?) {
        var item: MutableSet<String> = Prefs.getOrderedStringSet("bookmark_"+fn, dummySet())
        val bookmark_id: String = id.toString()
        if (item.isEmpty()) {
            item.add(bookmark_id)
            Prefs.putOrderedStringSet("bookmark_"+fn, item)
            holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.round_favorite_white_24))
        } else {
            if (!item.contains(bookmark_id)) {
                item.add(bookmark_id)
                Prefs.putOrderedStringSet("bookmark_"+fn, item)
                holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.round_favorite_white_24))
            }
        }
    }

    private fun dummySet(): MutableSet<String> {
        return HashSet()
    }

    /**
     * An empty stored set leaves both storage and icon untouched; otherwise the set is written
     * back and the outline icon shown, even when the id was not in it.
     */
    private fun removeBookmark(holder: ViewHolder, id: Int?, fn: String?) {
        var item: MutableSet<String> = Prefs.getOrderedStringSet("bookmark_"+fn, dummySet())
        val bookmark_id: String = id.toString()
        if (!item.isEmpty()) {
            if (item.contains(bookmark_id)) {
                val ite: MutableIterator<String> = item.iterator()
                while (ite.hasNext()) {
                    val xx = ite.next()
                    if (xx == bookmark_id) {
                        ite.remove()
                    }
                }
            }
            Prefs.putOrderedStringSet("bookmark_"+fn, item)
            holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.round_favorite_border_white_24))
        }
    }

    private fun init_bookmark(holder: ViewHolder, id: Int?, fn: String?) {
        if (checkBookmark(id, fn)) {
            holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.round_favorite_white_24))
        } else {
            holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.round_favorite_border_white_24))
        }
    }

    /**
     * Reports whether the id string is in the set for this fn; an empty or absent set gives false.
     */
    private fun checkBookmark(id: Int?, fn: String?): Boolean {
        var item: MutableSet<String> = Prefs.getOrderedStringSet("bookmark_"+fn, dummySet())
        val bookmark_id: String = id.toString()
        if (item.isEmpty()) {
            return false
        } else {
            return item.contains(bookmark_id)
        }
    }

    override fun getItemCount(): Int {
        return slo.size
    }

}
