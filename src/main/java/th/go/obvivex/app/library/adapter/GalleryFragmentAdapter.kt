/*
 * Lists gallery items in a RecyclerView with a play marker for video entries and a bookmark toggle
 * saved in shared preferences. addDataArray turns JSON strings into ShowListObject entries,
 * including a video link and a detail title, and clearDataArray removes them all. Binding loads
 * the image with Glide, sets the play icon from the video link, and opens DetailActivity with the
 * item's own title on tap. Bookmark state is an ordered string set of ids under "bookmark_" plus
 * the item's fn_name, read again from preferences on each check, add and remove.
 */
package th.go.obvivex.app.library.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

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
 * parent_view is a plain Context used for Glide, for building and starting the detail Intent and
 * for loading drawables.
 */
class GalleryFragmentAdapter constructor(private val parent_view: Context, private var fn_name: String = "newsDetail") : RecyclerView.Adapter<GalleryFragmentAdapter.ViewHolder>() {

    /**
     * Rows are drawn from this list in order; it starts empty and only the two data methods change
     * it.
     */
    private var slo: MutableList<ShowListObject> = ArrayList()
    private lateinit var v: View

    private var gson: Gson = Gson()
    private var json = ""
    private var fn_detail = ""

    inner class ViewHolder(var view: View): RecyclerView.ViewHolder(view) {
        var list: LinearLayout = view.findViewById(R.id.list)
        var img: ImageView = view.findViewById(R.id.img)
        var subject: TextView = view.findViewById(R.id.subject)
        var bookmark: ImageView = view.findViewById(R.id.action_bookmark)
        var playIcon: ImageView = view.findViewById(R.id.playIcon)
    }

    /**
     * Every string needs a JSON object with nine keys; a missing key or non-object input throws
     * partway, leaving earlier entries of the batch added and announced.
     */
    fun addDataArray(al: ArrayList<String>) {
        for (i in 0 until al.size) {
            val json = al[i]
            val jo = JsonParser().parse(json) as JsonObject

            val sl = ShowListObject()
            sl.id = jo.get("id").asInt
            sl.subject = jo.get("subject").asString
            sl.display_image = jo.get("display_image").asString
            sl.fn_name = jo.get("fn_name").asString
            sl.link = jo.get("link").asString
            sl.link_video = jo.get("link_video").asString
            sl.table = jo.get("table").asString
            sl.uploadKey = jo.get("uploadKey").asString
            sl.title_detail = jo.get("title_detail").asString

            slo.add(sl)
            // Inserting one at a time means adding two items to a list of four notifies positions
            // 4 and 5.
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray() {
        // Size is read before clear so the removal notice covers every row that was shown.
        val size = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, size)
    }

    override fun getItemCount(): Int {
        return slo.size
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

        // The item captured here is the one bound last, so taps always open the row's current
        // entry.
        holder.list.setOnClickListener {
            val intent = Intent(parent_view, DetailActivity::class.java)
            intent.putExtra("id", sl.id)
            // The title passed to the detail screen comes from the item's title_detail field.
            intent.putExtra("title", sl.title_detail)
            intent.putExtra("fn_name", sl.fn_name)
            parent_view.startActivity(intent)
        }

        // Refreshing the icon on each bind stops a reused row from showing another item's bookmark
        // state.
        init_bookmark(holder, sl.id, sl.fn_name)
        holder.bookmark.setOnClickListener {
            // Each tap consults the stored set, so the icon follows storage even if it was changed
            // elsewhere.
            if (checkBookmark(sl.id, sl.fn_name)) {
                removeBookmark(holder, sl.id, sl.fn_name)
            } else {
                addBookmark(holder, sl.id, sl.fn_name)
            }
        }

        // Both branches are needed because rows are recycled; only an empty video link hides the
        // marker.
        if (sl.link_video == "") {
            holder.playIcon.visibility = View.GONE
        } else {
            holder.playIcon.visibility = View.VISIBLE
        }
    }

    /**
     * With id 7 and fn "newsDetail", "7" joins the set under "bookmark_newsDetail" and the filled
     * icon appears; an id already present causes no write and no icon change.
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
     * If the stored set is empty, nothing happens; otherwise every entry equal to the id is
     * removed, the set is saved back and the outline icon set.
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
     * Returns true only when the set under this fn's key holds the id as text; an empty set
     * returns false.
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

}
