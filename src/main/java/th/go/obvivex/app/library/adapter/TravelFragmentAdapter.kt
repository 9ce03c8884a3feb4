/*
 * An adapter that turns JSON strings into ShowListObject rows for a RecyclerView. Each row shows
 * an image and a subject, opens DetailActivityTravel when tapped, and has a bookmark toggle kept
 * in Prefs. Rows enter through addDataArray and leave through clearDataArray, and binding reads
 * the shared slo list by position. Bookmarks are an ordered string set of row ids under the key
 * "bookmark_" plus the row's fn_name, and each bookmark method reads that set again from Prefs.
 * The love methods put a request name and body into the shared fields like_fn and json, then send
 * them off the UI thread through callGetSync.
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

import java.io.Serializable

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.Object.ShowListObject
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.travel.DetailActivityTravel

class TravelFragmentAdapter(private val parent_view: Context, private var fn_name: String = "travelDetail") : androidx.recyclerview.widget.RecyclerView.Adapter<TravelFragmentAdapter.ViewHolder>() {
    private lateinit var v: View

    /**
     * Backing list for getItemCount and onBindViewHolder; every notify call below passes indexes
     * into this list.
     */
    private var slo = mutableListOf<ShowListObject>()
    private var like_fn: String = ""
    private var gson: Gson = Gson()
    private var json: String = ""
    private var fn_detail: String = ""
    private var appTravel = arrayOf("travelDetail", "restDetail", "eatDetail")

    /**
     * Each string must be a JSON object with all nine keys read below; a missing key or a
     * non-object throws. Rows parsed before the failing one stay added. Each row is reported at
     * its new last index, so with 3 rows already present the next one is inserted at index 3.
     */
    fun addDataArray(al: ArrayList<String>) {
        var i = 0
        val size = al.size
        while (i < size) {
            val s = al[i]
            val jelement = JsonParser().parse(s)
            val jo = jelement as JsonObject
            val sl = ShowListObject()
            sl.id = jo.get("id").asInt
            sl.subject = jo.get("subject").asString
            sl.displayImage = jo.get("display_image").asString
            sl.fn_name = jo.get("fn_name").asString
            sl.link = jo.get("link").asString
            sl.table = jo.get("table").asString
            sl.love = jo.get("love").asString
            sl.comment = jo.get("comment").asString
            sl.uploadKey = jo.get("uploadKey").asString

            slo.add(sl)
            notifyItemInserted(slo.size - 1)
            i++
        }

    }

    /**
     * The size is read before clear() because it drops to 0 afterwards; with 5 rows this reports
     * notifyItemRangeRemoved(0, 5).
     */
    fun clearDataArray() {
        val size = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, size)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {

        val layoutInflater = LayoutInflater.from(viewGroup.context)
        // v only ever holds the most recently inflated row view.
        v = layoutInflater.inflate(R.layout.list_fragment_gallery, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, i: Int) {

        val sl = slo[i]
        Glide.with(parent_view)
                .load(sl.displayImage)
                .centerCrop()
                .crossFade()
                .diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.img)
        holder.subject.text = sl.subject


        // The listeners capture this bind's sl. Rebinding a recycled holder replaces them, so a
        // tap acts on the row currently shown.
        holder.list.setOnClickListener {
            val intent = Intent(parent_view, DetailActivityTravel::class.java)
            intent.putExtra("id", sl.id as Serializable)
            intent.putExtra("title", "รายละเอียดข่าว")
            intent.putExtra("fn_name", sl.fn_name)
            parent_view.startActivity(intent)
        }
        // The icon is set from stored state on every bind, because a recycled holder still shows
        // the previous row's icon.
        init_bookmark(holder, sl.id, sl.fn_name)
        holder.bookmark.setOnClickListener {
            // The stored state is checked at tap time, so each tap flips the bookmark between
            // present and absent.
            if (checkBookmark(sl.id, sl.fn_name)) {
                removeBookmark(holder, sl.id, sl.fn_name)
            } else {
                addBookmark(holder, sl.id, sl.fn_name)
            }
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
     * The key joins "bookmark_" and fn, so a null fn reads "bookmark_null" and a null id is looked
     * up as "null". An empty set gives false, which is the same answer contains would give.
     */
    private fun checkBookmark(id: Int?, fn: String?): Boolean {
        val fav = Prefs.getOrderedStringSet("bookmark_$fn", dummySet())
        val row_id = id.toString()
        return if (fav.isEmpty()) {
            false
        } else fav.contains(row_id)

    }

    /**
     * When the id is missing, it is added, the whole set is written back, and the icon is switched
     * to filled. When the id is already present, nothing is written and the icon is left as it is.
     */
    private fun addBookmark(holder: ViewHolder, id: Int?, fn: String?) {
        val fav = Prefs.getOrderedStringSet("bookmark_$fn", dummySet())
        val row_id = id.toString()
        if (fav.isEmpty()) {
            fav.add(row_id)
            Prefs.putOrderedStringSet("bookmark_$fn", fav)
            holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.round_favorite_white_24))
        } else {
            if (fav.contains(row_id)) {

            } else {
                fav.add(row_id)
                Prefs.putOrderedStringSet("bookmark_$fn", fav)
                holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.round_favorite_white_24))
            }

        }

    }

    /**
     * On an empty set nothing happens. Otherwise any entry equal to the id is removed through the
     * iterator, the set is written back, and the outline icon is shown, even if the id was not in
     * the set.
     */
    private fun removeBookmark(holder: ViewHolder, id: Int?, fn: String?) {
        val fav = Prefs.getOrderedStringSet("bookmark_$fn", dummySet())
        val row_id = id.toString()
        if (fav.isEmpty()) {

        } else {
            if (fav.contains(row_id)) {
                val el_keyValue = fav.iterator()
                while (el_keyValue.hasNext()) {
                    val key = el_keyValue.next()
                    if (key == row_id) {
                        el_keyValue.remove()
                    }
                }
            }

            Prefs.putOrderedStringSet("bookmark_$fn", fav)
            holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.round_favorite_border_white_24))

        }

    }

    /**
     * The default returned by getOrderedStringSet when no set is stored under the key.
     */
    private fun dummySet(): Set<String> {
        return HashSet()
    }

    /**
     * Flips the boolean stored under uploadKey. A stored true becomes false and sends removeLove;
     * a stored false or absent value becomes true and sends addLove. Both branches return true.
     */
    private fun initLove(holder: ViewHolder, sl: ShowListObject): Boolean {
        return if (Prefs.getBoolean(sl.uploadKey, false)) {
            Prefs.putBoolean(sl.uploadKey, false)
            removeLove(holder, sl)

        } else {
            Prefs.putBoolean(sl.uploadKey, true)
            addLove(holder, sl)
        }
    }

    /**
     * like_fn and json must be set before callGetSync, because it reads both fields when it builds
     * the request. The body is the row's id and table serialized from a GsonObject.
     */
    private fun addLove(holder: ViewHolder, sl: ShowListObject): Boolean {
        like_fn = "addLove"
        val go = GsonObject()
        val gson = Gson()
        go.id = sl.id
        go.table = sl.table
        json = gson.toJson(go)
        callGetSync(holder)
        return true
    }

    /**
     * Mirrors addLove with the request name removeLove and the same id and table body.
     */
    private fun removeLove(holder: ViewHolder, sl: ShowListObject): Boolean {
        like_fn = "removeLove"
        val go = GsonObject()
        val gson = Gson()
        go.id = sl.id
        go.table = sl.table
        json = gson.toJson(go)
        callGetSync(holder)
        return true
    }

    private fun callGetSync(holder: ViewHolder) {
        // This reads like_fn and json at call time, so callers set both first. The response is
        // parsed on the UI thread; a reply that is not a JSON object with a love key is ignored.
        val service = HttpService(like_fn, json)
        doAsync {
            val s = service.execute()
            uiThread {
                val jo = try { JSONObject(s) } catch (e: Exception) { null }
                if (jo != null && jo.has("love")) {
                    setLoveTxt(holder, jo)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return slo.size
    }

    internal fun setLoveTxt(holder: ViewHolder, jo: JSONObject) {

    }

    /**
     * All four views are looked up once, when the holder is created. The inflated layout must
     * contain the ids list, img, subject and action_bookmark.
     */
    inner class ViewHolder constructor(var view: View) : RecyclerView.ViewHolder(view) {

        var list: LinearLayout
        var img: ImageView
        var subject: TextView
        var bookmark: ImageView

        init {
            list = view.findViewById(R.id.list)
            img = view.findViewById(R.id.img)
            subject = view.findViewById(R.id.subject)
            bookmark = view.findViewById(R.id.action_bookmark)

        }
    }

}
