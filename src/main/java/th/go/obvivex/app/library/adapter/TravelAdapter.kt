/*
 * Shows a list of travel or food entries built from JSON strings as RecyclerView rows, each with
 * an image, a subject, share and bookmark actions and, for some entries, like and comment counts.
 * addDataArray and clearDataArray fill and empty the slo list, and onBindViewHolder turns one
 * entry into one row, wiring the click handlers to the helpers below. Bookmarks and the liked
 * state are kept only in Prefs on the device. A like tap flips the stored state, sets the like_fn
 * and json fields, then calls callGetSync, which posts them and writes the returned count back to
 * the entry.
 */
package th.go.obvivex.app.library.adapter

import android.content.Intent
import android.graphics.Color
import android.graphics.LightingColorFilter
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

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.Object.ShowListObject
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.main.CommentActivity
import th.go.obvivex.app.main.DetailTravelActivity

/**
 * parent_view is the activity that starts the detail, comment and share screens and that Glide
 * loads images for.
 */
class TravelAdapter(private val parent_view: FragmentActivity) : RecyclerView.Adapter<TravelAdapter.ViewHolder>() {
    /**
     * Holds only the last view inflated by onCreateViewHolder; each holder keeps its own view.
     */
    private lateinit var v: View
    /**
     * Backing list in adapter order; positions from RecyclerView index straight into it.
     */
    private var slo: MutableList<ShowListObject> = ArrayList()
    /**
     * Names the request that callGetSync sends; addLove and removeLove set it just before each
     * call.
     */
    private var like_fn = ""
    /**
     * Only entries whose fn_name is in this array show the like and comment blocks.
     */
    private val appTravel: Array<String> = arrayOf("travelDetail", "foodDetail")


    /**
     * Request body built by addLove or removeLove; callGetSync reads it at once, so a later tap
     * can overwrite it without changing a request already built.
     */
    private var json: String = ""
    private var gson: Gson? = null

    /**
     * Each string must be a JSON object holding all nine keys read below; a missing key or a value
     * of another kind throws and stops the loop partway, leaving the entries added so far.
     */
    fun addDataArray(al: ArrayList<String>) {
        for (s in al) {
            val jo = JsonParser().parse(s) as JsonObject
            val item = ShowListObject()
            item.id = jo.get("id").asInt
            item.subject = jo.get("subject").asString
            item.display_image = jo.get("display_image").asString
            item.fn_name = jo.get("fn_name").asString
            item.link = jo.get("link").asString
            item.table = jo.get("table").asString
            item.love = jo.get("love").asString
            item.comment = jo.get("comment").asString
            item.uploadKey = jo.get("uploadKey").asString
            slo.add(item)
            // One insert notice per entry, at the index it just took, so rows already on screen
            // keep their positions.
            notifyItemInserted(slo.size - 1)
        }

    }

    /**
     * The size is read before clear, so the removed range covers every old row; on an empty list
     * the range has length 0.
     */
    fun clearDataArray() {
        val size = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, size)
    }

    /**
     * Looks up every child view once per inflated row so binds reuse the references.
     */
    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var list: LinearLayout
        var img: ImageView
        var subject: TextView
        var act_like: ImageView
        var act_comment: ImageView
        var act_share: ImageView
        var bookmark: ImageView
        var like_count: TextView
        var comment_count: TextView
        var block_like: LinearLayout
        var block_comment: LinearLayout
        var txt_count_like: TextView
        var txt_count_comment: TextView
        var block_rate: LinearLayout

        init {
            this.list = view.findViewById<LinearLayout>(R.id.list)
            this.img = view.findViewById<ImageView>(R.id.img)
            this.subject = view.findViewById<TextView>(R.id.subject)
            this.act_like = view.findViewById<ImageView>(R.id.action_like)
            this.act_comment = view.findViewById<ImageView>(R.id.action_comment)
            this.act_share = view.findViewById<ImageView>(R.id.action_share)
            this.bookmark = view.findViewById<ImageView>(R.id.bookmark)
            this.like_count = view.findViewById<TextView>(R.id.like_count)
            this.comment_count = view.findViewById<TextView>(R.id.comment_count)
            this.block_like = view.findViewById<LinearLayout>(R.id.block_like)
            this.block_comment = view.findViewById<LinearLayout>(R.id.block_comment)
            // The count fields share the views of like_count and comment_count
            this.txt_count_like = view.findViewById<TextView>(R.id.like_count)
            this.txt_count_comment = view.findViewById<TextView>(R.id.comment_count)
            this.block_rate = view.findViewById<LinearLayout>(R.id.block_rate)
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_travel, viewGroup, false)
        return ViewHolder(v)
    }

    /**
     * Holders are recycled, so every listener, colour filter and visibility is set again on each
     * bind; the lambdas capture this bind's entry sl.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl = slo[position]
        Glide.with(parent_view).load(sl.display_image)
                .centerCrop()
                .crossFade()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.img)

        holder.subject.text = sl.subject

        holder.list.setOnClickListener {
            val intent = Intent(parent_view, DetailTravelActivity::class.java)
            intent.putExtra("id", sl.id)
            intent.putExtra("title", parent_view.applicationContext.resources.getString(R.string.title_travel))
            intent.putExtra("fn_name", sl.fn_name)
            val appParentContextWrapper = parent_view
            appParentContextWrapper.startActivity(intent)
        }
        holder.act_share.setOnClickListener {
            val sharingIntent = Intent(Intent.ACTION_SEND)
            sharingIntent.type = "text/plain"
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, sl.subject)
            sharingIntent.putExtra(Intent.EXTRA_TEXT, sl.link)
            parent_view.startActivity(Intent.createChooser(sharingIntent, "Share URL"))
        }

        // With black as both multiply and add colour, every pixel comes out black with its own
        // alpha, giving all three action icons one plain tint.
        val filter = LightingColorFilter(Color.parseColor("#000000"), Color.parseColor("#000000"))
        holder.act_like.setColorFilter(filter)
        holder.act_comment.setColorFilter(filter)
        holder.act_share.setColorFilter(filter)
        // For example, fn_name "foodDetail" shows the like and comment blocks with the stored
        // counts, while any other value hides both; block_rate is hidden in both branches.
        if (appTravel.contains(sl.fn_name)) {
            holder.block_like.visibility = View.VISIBLE
            holder.block_comment.visibility = View.VISIBLE
            holder.txt_count_like.text = sl.love
            holder.txt_count_comment.text = sl.comment
            holder.block_rate.visibility = View.GONE

            holder.block_like.setOnClickListener { initLove(holder, sl) }
            holder.block_comment.setOnClickListener {
                val intent = Intent(parent_view, CommentActivity::class.java)
                intent.putExtra("uploadKey", sl.uploadKey)
                intent.putExtra("tid", sl.id.toString())
                parent_view.startActivity(intent)
            }

            // The liked state is a Prefs boolean keyed by the entry's uploadKey, defaulting to
            // false when never set.
            if (Prefs.getBoolean(sl.uploadKey, false)) {
                setLove(holder)
            } else {
                setNotLove(holder)
            }
        } else {
            holder.block_like.visibility = View.GONE
            holder.block_comment.visibility = View.GONE
            holder.block_rate.visibility = View.GONE
        }

        // The icon is set from Prefs before the tap handler is attached, so a recycled row never
        // keeps another entry's bookmark look.
        init_bookmark(holder, sl.id, sl.fn_name)
        holder.bookmark.setOnClickListener {
            if (checkBookmark(sl.id, sl.fn_name)) {
                removeBookmark(holder, sl.id, sl.fn_name)
            } else {
                addBookmark(holder, sl.id, sl.fn_name)
            }
        }

    }

    /**
     * Picks the active or plain bookmark icon from checkBookmark.
     */
    private fun init_bookmark(holder: ViewHolder, integer: Int?, fn: String?) {
        if (checkBookmark(integer, fn)) {
            holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_bookmark_active))
        } else {
            holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_bookmark))
        }

    }

    /**
     * Bookmarks are stored per fn_name as a string set of ids; for example, id 42 with fn
     * "foodDetail" is found when "bookmark_foodDetail" holds "42". A null id or fn appears in the
     * string as "null".
     */
    private fun checkBookmark(integer: Int?, fn: String?): Boolean {
        val strings = Prefs.getOrderedStringSet("bookmark_$fn", dummySet())
        val integer_str = integer.toString()

        return if (strings.isEmpty()) {
            false
        } else {
            strings.contains(integer_str)
        }
    }

    /**
     * Adds the id and shows the active icon only when it is not already stored, so a repeated tap
     * writes nothing.
     */
    private fun addBookmark(holder: ViewHolder, integer: Int?, fn: String?) {
        val strings = Prefs.getOrderedStringSet("bookmark_$fn", dummySet())
        val integer_str = integer.toString()
        if (strings.isEmpty()) {
            strings.add(integer_str)
            Prefs.putOrderedStringSet("bookmark_$fn", strings)
            holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_bookmark_active))
        } else {
            if (!strings.contains(integer_str)) {
                strings.add(integer_str)
                Prefs.putOrderedStringSet("bookmark_$fn", strings)
                holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_bookmark_active))
            }
        }
    }

    /**
     * Removes every entry equal to the id, then writes the set back and shows the plain icon
     * whenever the stored set was not empty, even if the id was absent.
     */
    private fun removeBookmark(holder: ViewHolder, integer: Int?, fn: String?) {
        val strings = Prefs.getOrderedStringSet("bookmark_$fn", dummySet())
        val integer_str = integer.toString()
        if (!strings.isEmpty()) {
            if (strings.contains(integer_str)) {
                val iterator = strings.iterator()
                while (iterator.hasNext()) {
                    if (iterator.next() == integer_str) {
                        iterator.remove()
                    }
                }
            }
            Prefs.putOrderedStringSet("bookmark_$fn", strings)
            holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_bookmark))
        }
    }

    /**
     * Gives each Prefs read a new empty default, so an unset key reads as empty.
     */
    private fun dummySet(): Set<String> {
        return HashSet()
    }

    private fun setLove(holder: ViewHolder) {
        holder.act_like.setImageDrawable(parent_view.resources.getDrawable(R.drawable.like_active))
        // The multiply colour darkens the icon and the red add term tints it, marking the liked
        // state.
        val filter = LightingColorFilter(-0x777778, Color.argb(255, 194, 0, 0))
        holder.act_like.setColorFilter(filter)
    }

    private fun setNotLove(holder: ViewHolder) {
        holder.act_like.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_heart))
        val filter = LightingColorFilter(Color.parseColor("#000000"), Color.parseColor("#000000"))
        holder.act_like.setColorFilter(filter)
    }

    /**
     * Prefs is flipped before the request is sent, so the icon and stored state change at once
     * whatever the server answers; both branches return true.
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
     * Sends only id and table, serialized by Gson, as the body for the "addLove" request, and
     * shows the liked icon without waiting for the reply.
     */
    private fun addLove(holder: ViewHolder, sl: ShowListObject): Boolean {
        like_fn = "addLove"
        val gsobj = GsonObject()
        val gson = Gson()
        gsobj.id = sl.id
        gsobj.table = sl.table
        json = gson.toJson(gsobj)
        callGetSync(holder)
        setLove(holder)
        return true
    }

    /**
     * Mirrors addLove with "removeLove", then draws the plain heart with a filter that paints it
     * the colorTextBlack colour.
     */
    private fun removeLove(holder: ViewHolder, sl: ShowListObject): Boolean {
        like_fn = "removeLove"
        val gsobj = GsonObject()
        val gson = Gson()
        gsobj.id = sl.id
        gsobj.table = sl.table
        json = gson.toJson(gsobj)
        callGetSync(holder)
        holder.act_like.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_heart))
        val filter = LightingColorFilter(Color.parseColor("#000000"), parent_view.resources.getColor(R.color.colorTextBlack))
        holder.act_like.setColorFilter(filter)
        return true
    }

    /**
     * Shows the server's love value as text, whatever its JSON type.
     */
    private fun setLoveTxt(holder: ViewHolder, jo: JSONObject) {
        holder.txt_count_like.text = jo.get("love").toString()
    }

    // Sends the like request in the background and shows the returned count
    private fun callGetSync(holder: ViewHolder) {
        // The service is built before the background call, so it holds this request's like_fn and
        // json even if another tap changes them.
        val service = HttpService(like_fn, json)
        // adapterPosition is -1 once the row is detached, and getOrNull then gives null, so no
        // count is stored for that tap.
        val item = slo.getOrNull(holder.adapterPosition)
        doAsync {
            val result = service.execute()
            uiThread {
                // The count is used only when the result is a JSON object with a love key. It is
                // stored on the tapped item and shown only while the holder still shows that item.
                val jo = try { JSONObject(result) } catch (e: Exception) { null }
                if (jo != null && jo.has("love") && item != null) {
                    item.love = jo.get("love").toString()
                    if (slo.getOrNull(holder.adapterPosition) === item) {
                        setLoveTxt(holder, jo)
                    }
                }
            }
        }
    }


    /**
     * Counts come straight from slo, so they match the insert and remove notices sent above.
     */
    override fun getItemCount(): Int {
        return slo.size
    }

}
