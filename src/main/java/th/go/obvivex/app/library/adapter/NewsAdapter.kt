/*
 * Lists news or event items parsed from JSON strings. Each row shows an image and a subject, opens
 * DetailActivity on tap and has a bookmark toggle. addDataArray and clearDataArray change the
 * backing list slo and notify RecyclerView, and onBindViewHolder reads slo by position. Bookmarks
 * are kept in Prefs as an ordered string set of item ids per fn_name, stored under "bookmark_"
 * plus fn_name. The same id can therefore be bookmarked separately under different fn_name values.
 * checkBookmark decides both the icon shown on bind and whether a tap adds or removes.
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

class NewsAdapter(private val parent_view: FragmentActivity) : RecyclerView.Adapter<NewsAdapter.ViewHolder>() {
    private var gson: Gson? = null
    private lateinit var v: View
    private var slo: MutableList<ShowListObject> = ArrayList()
    private var json: String? = null


    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var list: LinearLayout
        var img: ImageView
        var subject: TextView

        var block_like: LinearLayout
        var block_comment: LinearLayout

        var bookmark: ImageView

        init {
            list = view.findViewById(R.id.list) as LinearLayout
            img = view.findViewById(R.id.img)
            subject = view.findViewById(R.id.subject)
            block_like = view.findViewById(R.id.block_like) as LinearLayout
            block_comment = view.findViewById(R.id.block_comment) as LinearLayout

            bookmark = view.findViewById(R.id.bookmark)
        }
    }

    init {
        json = ""
    }

    /**
     * Every listed key, through cmd, is read without a null check, so each JSON object must
     * contain all of them. Rows are appended and announced one at a time at the end of slo.
     */
    fun addDataArray(al: ArrayList<String>) {
        val max = al.size
        for (i in 0 until max) {
            val gson = al[i]
            val parser = JsonParser()
            val jo = parser.parse(gson) as JsonObject
            val sl = ShowListObject()
            sl.id = jo.get("id").asInt
            sl.subject = jo.get("subject").asString
            sl.display_image = jo.get("display_image").asString
            sl.create_date = jo.get("create_date").asString
            sl.fn_name = jo.get("fn_name").asString
            sl.title_detail = jo.get("title_detail").asString
            sl.link = jo.get("link").asString
            sl.cmd = jo.get("cmd").asString

            slo.add(sl)
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray() {
        // The size is taken before clearing so that the removal notice matches the rows that were
        // shown.
        val size = slo.size
        slo.clear()
        this.notifyItemRangeRemoved(0, size)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_travel, viewGroup, false)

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

        // Like and comment blocks are hidden on every row, whatever the item holds.
        holder.block_like.visibility = View.GONE
        holder.block_comment.visibility = View.GONE


        // Event items open the detail screen with the subject as the title and a fixed fn_name.
        // Every other item forwards its own title_detail, cmd and fn_name. Here the id is sent as
        // an Int extra.
        if (sl.fn_name == "events2Detail") {
            holder.list.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val i = Intent(parent_view, DetailActivity::class.java)
                    i.putExtra("id", sl.id)
                    i.putExtra("subject", sl.subject)
                    i.putExtra("fn_name", "events2Detail")
                    i.putExtra("title", sl.subject)
                    parent_view.startActivity(i)
                }
            })
        } else {
            holder.list.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val i = Intent(parent_view, DetailActivity::class.java)
                    i.putExtra("id", sl.id)
                    i.putExtra("title", sl.title_detail)
                    i.putExtra("cmd", sl.cmd)
                    i.putExtra("fn_name", sl.fn_name)
                    parent_view.startActivity(i)
                }
            })
        }

        //bookmark
        init_bookmark(holder, sl.id, sl.fn_name)
        holder.bookmark.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // State is reread from Prefs on each tap rather than cached, so the toggle follows
                // whatever was last stored.
                if (checkBookmark(sl.id, sl.fn_name)) {
                    //==> remove bookmark
                    removeBookmark(holder, sl.id, sl.fn_name)

                } else {
                    //==> add bookmark
                    addBookmark(holder, sl.id, sl.fn_name)
                }
            }
        })
    }

    /**
     * Appends the id string to this fn_name's set, writes it back and switches to the filled icon.
     * An empty set skips the contains check. If the id is already present, neither Prefs nor the
     * icon changes.
     */
    private fun addBookmark(holder: NewsAdapter.ViewHolder, id: Int?, fn: String?) {
        val defValues = dummySet()
        val string_array = Prefs.getOrderedStringSet("bookmark_" + fn, defValues)
        val id_str = "" + id
        if (string_array.isEmpty()) {
            string_array.add(id_str)
            Prefs.putOrderedStringSet("bookmark_" + fn, string_array)
            holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.round_favorite_white_24))
        } else if (!string_array.contains(id_str)) {
            string_array.add(id_str)
            Prefs.putOrderedStringSet("bookmark_" + fn, string_array)
            holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.round_favorite_white_24))
        }
    }

    /**
     * Default for a key that has never been written, so a missing set reads as empty.
     */
    private fun dummySet(): Set<String> {
        return HashSet()
    }

    /**
     * Drops every entry equal to the id string and writes the set back. When the set is empty,
     * nothing is written and the icon is left as it is. When the set is non-empty but lacks the
     * id, it is rewritten unchanged and the icon still switches to the outline.
     */
    private fun removeBookmark(holder: NewsAdapter.ViewHolder, id: Int?, fn: String?) {
        val defValues = dummySet()
        var string_array = Prefs.getOrderedStringSet("bookmark_" + fn, defValues)
        val id_str = "" + id
        if (!string_array.isEmpty()) {
            if (string_array.contains(id_str)) {
                val it = string_array.iterator()
                while (it.hasNext()) {
                    val s = it.next()
                    if (s == id_str) {
                        it.remove()
                    }
                }
            }
            Prefs.putOrderedStringSet("bookmark_" + fn, string_array)
            holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.round_favorite_border_white_24))
        }
    }

    /**
     * Filled icon when the id is bookmarked under this fn_name, outline otherwise.
     */
    private fun init_bookmark(holder: NewsAdapter.ViewHolder, id: Int?, fn: String?) {
        // show the stored bookmark state
        if (checkBookmark(id, fn)) {
            holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.round_favorite_white_24))
        } else {
            holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.round_favorite_border_white_24))
        }
    }

    /**
     * Builds the key and id string the same way as add and remove, so all three use one entry. For
     * example, id 12 with fn_name "events2Detail" checks whether "bookmark_events2Detail" holds
     * "12". A null id becomes "null", and an empty set yields false.
     */
    private fun checkBookmark(id: Int?, fn: String?): Boolean {
        val defValues = dummySet()
        var result = false
        val string_array = Prefs.getOrderedStringSet("bookmark_" + fn, defValues)
        val id_str = "" + id
        if (string_array.isEmpty()) {
        } else {
            result = string_array.contains(id_str)
        }
        return result
    }


    override fun getItemCount(): Int {
        return slo.size
    }
}
