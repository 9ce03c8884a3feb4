/*
 * Shows events, parsed from JSON strings, in a RecyclerView where each row opens a detail screen
 * and has a bookmark toggle. Callers append rows with addDataArray and empty the list with
 * clearDataArray, and rows are bound by position from slo. Bookmarks are kept in preferences as an
 * ordered string set of item ids under the key "bookmark_" plus the item's fn_name. Every check,
 * add or remove reads that set again, so the icon follows what is stored.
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

import java.io.Serializable

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.ShowListObject
import th.go.obvivex.app.travel.DetailActivityTravel

class Events2ListAdapter
(
    private val parent_view: FragmentActivity
) : RecyclerView.Adapter<Events2ListAdapter.ViewHolder>() {
    private lateinit var v: View
    private var json: String = ""
    // Backing list for the rows: its index is the adapter position and its size is the item count.
    private var slo:MutableList<ShowListObject> = mutableListOf<ShowListObject>()
    private var gson: Gson? = null
    // method to access in activity after updating selection
    fun addDataArray(al: ArrayList<String>) {
        // Each string must be one JSON object with id, subject, description, event_date,
        // display_image and fn_name. A missing field makes the Gson read fail partway, and rows
        // parsed before that stay added.
        for(i in 0..al.size - 1){
            val s = al[i]
            val obj = JsonParser().parse(s) as JsonObject
            var sl = ShowListObject()
            sl.id = obj.get("id").asInt
            sl.subject = obj.get("subject").asString
            sl.description = obj.get("description").asString
            sl.event_date = obj.get("event_date").asString
            sl.display_image = obj.get("display_image").asString
            sl.fn_name = obj.get("fn_name").asString

            slo.add(sl)
            // Rows are appended at the end, one notification each: with 3 rows present, adding 2
            // notifies positions 3 and then 4.
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray() {
        // The size is read before clearing because afterwards it is 0, and the removal notice
        // would then cover no rows.
        val size: Int = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, size);
    }

    // Looks up the row's child views once per inflated row, so binding only sets their content.
    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var list: LinearLayout
        var subject: TextView
        var date: TextView
        var img: ImageView
        var bookmark: ImageView

        init {
            list = view.findViewById(R.id.list)
            subject = view.findViewById(R.id.text_subject)
            date = view.findViewById(R.id.text_date)
            img = view.findViewById(R.id.img)
            bookmark = view.findViewById(R.id.bookmark)
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_events2, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The item found at bind time is captured by both click listeners below.
        var sl: ShowListObject = slo.get(position)
        holder.subject.setText(sl.subject)
        holder.date.setText(sl.event_date)
        Glide.with(parent_view)
            .load(sl.display_image)
            .centerCrop()
            .crossFade()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(holder.img)

        holder.list.setOnClickListener {
            var intent = Intent(parent_view, DetailActivityTravel::class.java)
            intent.putExtra("id", sl.id as Serializable?)
            intent.putExtra("subject", sl.subject);
            // A fixed value is sent here rather than the item's fn_name, which is only used for
            // bookmark keys.
            intent.putExtra("fn_name", "events2Detail");
            intent.putExtra("title", sl.subject);

            parent_view.startActivity(intent)
        }

        // The icon is set on every bind because a recycled holder still shows the previous item's
        // state.
        init_bookmark(holder, sl.id, sl.fn_name)
        holder.bookmark.setOnClickListener {
            // Toggles based on the stored set at click time, not the icon, so a stale icon cannot
            // cause a double add.
            if (checkBookmark(sl.id, sl.fn_name)) {
                removeBookmark(holder, sl.id, sl.fn_name)
            } else {
                addBookmark(holder, sl.id, sl.fn_name)
            }
        }
    }

    /**BOOKMARKS FUNCTION**/
    private fun init_bookmark(holder: ViewHolder, integer: Int?, fn:String?) {
        if (checkBookmark(integer, fn)) {
            holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_bookmark_2))
        } else {
            holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_bookmark_1))
        }
    }

    private fun checkBookmark(integer: Int?, fn:String?): Boolean {
        // An empty set is used when nothing is stored yet under this key.
        var orderedfnset: Set<String> = Prefs.getOrderedStringSet("bookmark_"+fn, dummySet())
        // A null id becomes the string "null", which is then matched like any other id.
        val string: String = integer.toString()
        if (orderedfnset.isEmpty()) {
            return false
        }
        return orderedfnset.contains(string)
    }

    private fun addBookmark(holder: ViewHolder, integer: Int?, fn:String?) {
        val orderedfnset = Prefs.getOrderedStringSet("bookmark_"+fn, dummySet())
        val string: String = integer.toString()
        // Both branches store the id and switch to the filled icon; an id already present is left
        // as it is.
        if (orderedfnset.isEmpty()) {
            orderedfnset.add(string)
            Prefs.putOrderedStringSet("bookmark_"+fn, orderedfnset)
            holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_bookmark_2))
        } else if (!orderedfnset.contains(string)) {
            orderedfnset.add(string)
            Prefs.putOrderedStringSet("bookmark_"+fn, orderedfnset)
            holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_bookmark_2))
        }
    }

    private fun removeBookmark(holder: ViewHolder, integer: Int?, fn:String?) {
        val orderedfnset = Prefs.getOrderedStringSet("bookmark_"+fn, dummySet())
        val string: String = integer.toString()
        if (orderedfnset.isEmpty()) {
            return
        }
        if (orderedfnset.contains(string)) {
            val itr = orderedfnset.iterator()
            while (itr.hasNext()) {
                val ref = itr.next()
                if (ref == string) itr.remove()
            }
        }
        // The set is written back and the icon reset even when the id was not present.
        Prefs.putOrderedStringSet("bookmark_"+fn, orderedfnset)
        holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_bookmark_1))
    }

    private fun dummySet(): Set<String> {
        return HashSet()
    }

    override fun getItemCount(): Int {
        return slo.size
    }

}
