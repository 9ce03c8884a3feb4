/*
 * Shows a scrolling list of travel entries, each with an image, a subject, a share button and a
 * bookmark toggle. Callers pass rows as JSON strings to addDataArray, which parses each one into a
 * ShowListObject and reports each insert to the list; clearDataArray empties it. onBindViewHolder
 * loads the image with Glide, makes a tap open DetailActivityTravel, makes the share button open a
 * chooser for the link, and sets the bookmark icon. Bookmark state is kept in preferences under
 * "bookmark_" plus the adapter's fn_name, so adapters built with the same fn_name share one set.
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
import th.go.obvivex.app.travel.DetailActivityTravel

/**
 * fn_name defaults to travelDetail and only chooses the bookmark preference key; the detail screen
 * gets each row's own fn_name from its JSON instead.
 */
class TravelOneFragmentAdapter(private val parent_view: Context, private var fn_name: String = "travelDetail") : RecyclerView.Adapter<TravelOneFragmentAdapter.ViewHolder>() {
    private lateinit var v: View
    private var slo: MutableList<ShowListObject> = java.util.ArrayList<ShowListObject>()
    private var like_fn: String = ""
    private var gson: Gson = Gson()
    private var json: String = ""
    private var fn_detail: String = ""

    fun addDataArray(al: java.util.ArrayList<String>) {
        for (i in al.indices) {
            val data: String = al[i]
            // Each string must be a JSON object with every key read below. A missing key makes get
            // return null and the next asInt or asString call fails, and a non-object fails the
            // cast, so one bad row stops the loop and the earlier rows stay added.
            val jobj: JsonObject = JsonParser().parse(data) as JsonObject
            val sl = ShowListObject()
            sl.id = jobj.get("id").asInt
            sl.subject = jobj.get("subject").asString
            sl.displayImage = jobj.get("display_image").asString
            sl.fn_name = jobj.get("fn_name").asString
            sl.link = jobj.get("link").asString
            sl.table = jobj.get("table").asString
            sl.love = jobj.get("love").asString
            sl.comment = jobj.get("comment").asString
            sl.uploadKey = jobj.get("uploadKey").asString
            slo.add(sl)
            // Each row is announced as it is added, so three rows added to an empty list are
            // inserted at positions 0, 1 and 2.
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray() {
        // The count is read before clearing so the removal covers the old range; with 5 rows,
        // positions 0 to 4 are reported removed.
        var cnt: Int = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, cnt)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val c: Context = parent.context
        val inflater: LayoutInflater = LayoutInflater.from(c)
        v = inflater.inflate(R.layout.list_normal_fragment, parent, false)
        return ViewHolder(v)
    }

    /**
     * Runs on every bind because recycled holders still show the previous row's icon.
     */
    private fun init_bookmark(holder: ViewHolder, id: Int) {
        when (checkBookmark(id)) {
            true -> holder.bookmark.setImageDrawable(parent_view.getResources().getDrawable(R.drawable.ic_bookmark_active))
            false -> holder.bookmark.setImageDrawable(parent_view.getResources().getDrawable(R.drawable.ic_bookmark))
        }
    }

    // Bookmarked ids are kept per fn_name in an ordered string set
    private fun checkBookmark(id: Int): Boolean {
        // Ids are stored as decimal strings, so id 42 is looked up as "42"; a missing key gives
        // the empty default, so the answer is false.
        val default: MutableSet<String> = dummySet()
        var arr: MutableSet<String> = Prefs.getOrderedStringSet(("bookmark_" + fn_name), default)
        var id: String = id.toString()
        when (arr.isEmpty()) {
            true -> return false
            false -> {
                when (arr.contains(id)) {
                    true -> return true
                    false -> return false
                }
            }
        }
    }

    /**
     * Adds the id, saves the set and switches the icon to active; if the id is already present,
     * neither the set nor the icon changes.
     */
    private fun addBookmark(holder: ViewHolder, id: Int) {
        val default: MutableSet<String> = dummySet()
        var arr: MutableSet<String> = Prefs.getOrderedStringSet(("bookmark_" + fn_name), default)
        var id: String = id.toString()
        when (arr.isEmpty()) {
            true -> {
                arr.add(id)
                Prefs.putOrderedStringSet(("bookmark_" + fn_name), arr)
                holder.bookmark.setImageDrawable(parent_view.getResources().getDrawable(R.drawable.ic_bookmark_active))
            }
            false -> {
                when (arr.contains(id)) {
                    true -> {
                    }
                    false -> {
                        arr.add(id)
                        Prefs.putOrderedStringSet(("bookmark_" + fn_name), arr)
                        holder.bookmark.setImageDrawable(parent_view.getResources().getDrawable(R.drawable.ic_bookmark_active))
                    }
                }
            }
        }
    }

    /**
     * Removes every entry equal to the id. If the stored set is non-empty, it then saves the set
     * and shows the inactive icon, even when the id was not in it; an empty set changes nothing,
     * icon included.
     */
    private fun removeBookmark(holder: ViewHolder, id: Int) {
        val default: MutableSet<String> = dummySet()
        var arr: MutableSet<String> = Prefs.getOrderedStringSet(("bookmark_" + fn_name), default)
        var id: String = id.toString()
        when (arr.isEmpty()) {
            true -> {
            }
            false -> {
                when (arr.contains(id)) {
                    true -> {
                        val iterator = arr.iterator()
                        while (iterator.hasNext()) {
                            when (iterator.next().equals(id)) {
                                true -> iterator.remove()
                                false -> {}
                            }
                        }

                    }
                    false -> {
                    }
                }
                Prefs.putOrderedStringSet(("bookmark_" + fn_name), arr)
                holder.bookmark.setImageDrawable(parent_view.getResources().getDrawable(R.drawable.ic_bookmark))
            }
        }
    }

    /**
     * A new empty set for each lookup, so an absent key reads as no bookmarks.
     */
    private fun dummySet(): MutableSet<String> {
        return HashSet<String>()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl: ShowListObject = slo[position]
        Glide.with(parent_view)
                .load(sl.displayImage)
                .centerCrop()
                .crossFade()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.img)
        holder.subject.text = sl.subject

        holder.list.setOnClickListener(View.OnClickListener() {

            // Passes the row's id, its own fn_name and a fixed title to the detail screen.
            val intent = Intent(parent_view, DetailActivityTravel::class.java)
            intent.putExtra("id", sl.id)
            intent.putExtra("title", "รายละเอียดข่าว")
            intent.putExtra("fn_name", sl.fn_name)
            parent_view.startActivity(intent)
        })

        holder.act_share.setOnClickListener(View.OnClickListener() {
            // Sends the subject and link as plain text through the system chooser.
            val intent = Intent(android.content.Intent.ACTION_SEND)
            intent.setType("text/plain")
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, sl.subject)
            intent.putExtra(android.content.Intent.EXTRA_TEXT, sl.link)
            parent_view.startActivity(Intent.createChooser(intent, "Share URL"))
        })

        // Throws if the row has no id; the click listener below captures this id and this holder
        // for the row bound now.
        val id: Int = sl.id!!
        init_bookmark(holder, id)

        holder.bookmark.setOnClickListener(View.OnClickListener() {
            // Reads the stored state at click time rather than at bind time, so each tap toggles
            // based on the current preferences.
            when (checkBookmark(id)) {
                true -> removeBookmark(holder, id)
                false -> addBookmark(holder, id)
            }
        })

    }

    override fun getItemCount(): Int {
        return slo.size
    }

    /**
     * Looks up the views from list_normal_fragment once per holder; the layout must contain all
     * five ids.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var view: View = view
        var list: LinearLayout = view.findViewById<LinearLayout>(R.id.list)
        var img: ImageView = view.findViewById<ImageView>(R.id.img)
        var subject: TextView = view.findViewById<TextView>(R.id.subject)
        var act_share: ImageView = view.findViewById<ImageView>(R.id.action_share)
        var bookmark: ImageView = view.findViewById<ImageView>(R.id.bookmark)
    }


}
