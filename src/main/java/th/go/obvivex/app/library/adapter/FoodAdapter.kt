/*
 * Feeds a RecyclerView of place or food rows built from JSON strings: each row shows an image and
 * a title with share and bookmark buttons, and two row kinds also get like and comment controls.
 * Parsed rows are kept in one list that getItemCount and onBindViewHolder read. Like state per row
 * and bookmarked ids per fn_name are stored in Prefs. A like tap flips that state, redraws the
 * icon at once, then sends the change through HttpService on a background thread and writes the
 * returned count back on the UI thread; addLove and removeLove hand the request to callGetSync
 * through the like_fn and json fields.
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
 * parent_view is used to start every activity, to load images through Glide and to read drawables
 * and colors.
 */
class FoodAdapter (private val parent_view: FragmentActivity) :
        RecyclerView.Adapter<FoodAdapter.ViewHolder>(){

    private lateinit var v: View
    private lateinit var gson : Gson
    /**
     * Name of the HttpService call, either "addLove" or "removeLove"; it must be set before
     * callGetSync runs, because that method reads it.
     */
    private var like_fn: String = ""
    /**
     * Only rows whose fn_name is one of these values show the like and comment blocks.
     */
    private var appTravel = arrayOf("travelDetail","foodDetail")
    /**
     * The adapter's data, in display order; positions in the RecyclerView are indexes into this
     * list.
     */
    private var slo: MutableList<ShowListObject> = mutableListOf()
    /**
     * Request body for the next like call, built by addLove or removeLove just before callGetSync
     * reads it.
     */
    private var json: String = ""
    /**
     * Each row is notified on its own, so with 3 rows already present, adding 2 notifies positions
     * 3 and then 4.
     */
    fun addDataArray(al: ArrayList<String>) {
        al.forEachIndexed {index, s ->
            val jo = JsonParser().parse(s) as JsonObject
            val sl = ShowListObject()
            sl.id = jo["id"].asInt
            sl.subject = jo["subject"].asString
            sl.display_image = jo["display_image"].asString
            sl.fn_name = jo["fn_name"].asString
            sl.link = jo["link"].asString
            sl.table = jo["table"].asString
            sl.love = jo["love"].asString
            sl.comment = jo["comment"].asString
            sl.uploadKey = jo["uploadKey"].asString
            slo.add(sl)
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray() {
        // The size is taken before clear(), since afterwards it would be 0 and the removal notice
        // would cover no rows.
        val size = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, size)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.list_travel, viewGroup, false)
        // Holds the most recently inflated row view.
        v = view
        return ViewHolder(view)
    }

    /**
     * Holders are recycled, so every listener, visibility and icon is set again on each bind
     * rather than only when the holder is created.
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
            intent.putExtra("title", "รายละเอียดร้านอาหาร")
            intent.putExtra("fn_name", sl.fn_name)
            parent_view.startActivity(intent)
        }

        holder.act_share.setOnClickListener {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_SUBJECT, sl.subject)
            intent.putExtra(Intent.EXTRA_TEXT, sl.link)
            parent_view.startActivity(Intent.createChooser(intent, "Share URL"))
        }

        // Black is used for both the multiply and the add color, so the RGB result is 0 and the
        // three action icons are drawn black before the like state may recolor the like icon.
        val filter = LightingColorFilter(Color.BLACK, Color.BLACK)
        holder.act_like.setColorFilter(filter)
        holder.act_comment.setColorFilter(filter)
        holder.act_share.setColorFilter(filter)

        // The like and comment blocks appear only for fn_name values in appTravel; block_rate is
        // hidden for both kinds of row.
        if (appTravel.contains(sl.fn_name)) {
            holder.block_like.visibility = View.VISIBLE
            holder.block_comment.visibility = View.VISIBLE
            holder.txt_count_like.text = sl.love
            holder.txt_count_comment.text = sl.comment
            holder.block_rate.visibility = View.GONE

            holder.block_like.setOnClickListener {
                initLove(holder, sl)
            }

            holder.block_comment.setOnClickListener {
                val intent = Intent(parent_view, CommentActivity::class.java)
                intent.putExtra("uploadKey", sl.uploadKey)
                intent.putExtra("tid", sl.id.toString())
                parent_view.startActivity(intent)
            }

            // The like flag is stored locally under the row's uploadKey, so the icon reflects what
            // this device last sent.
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

        // The icon is drawn from stored state first; the click handler then toggles it by checking
        // the stored set again, not the icon.
        init_bookmark(holder, sl.id, sl.fn_name)
        holder.bookmark.setOnClickListener {
            if (checkBookmark(sl.id, sl.fn_name)) {
                removeBookmark(holder, sl.id, sl.fn_name)
            } else {
                addBookmark(holder, sl.id, sl.fn_name)
            }
        }
    }

    private fun init_bookmark(holder: ViewHolder, id: Int?, fn: String?) {
        if (checkBookmark(id, fn)) {
            holder.bookmark.setImageDrawable(
                    parent_view.resources.getDrawable(R.drawable.ic_bookmark_active)
            )
        } else {
            holder.bookmark.setImageDrawable(
                    parent_view.resources.getDrawable(R.drawable.ic_bookmark)
            )
        }
    }

    /**
     * Bookmarks are kept as a set of id strings per fn_name; for id 42 and fn "foodDetail" this
     * looks for "42" under the key "bookmark_foodDetail". A null id becomes the string "null".
     */
    private fun checkBookmark(id: Int?, fn: String?): Boolean {
        var isSaved = false
        var bms = Prefs.getOrderedStringSet("bookmark_$fn", dummySet())
        var iid = id.toString()

        if (bms.isNotEmpty()) {
            if (bms.contains(iid)) {
                isSaved = true
            }
        }
        return isSaved
    }

    private fun addBookmark(holder: ViewHolder, id: Int?, fn: String?) {
        // Adding an id that is already stored writes nothing and leaves the icon unchanged.
        var bms = Prefs.getOrderedStringSet("bookmark_$fn", dummySet())
        var iid = id.toString()

        if (bms.isEmpty()) {
            bms.add(iid)
            Prefs.putOrderedStringSet("bookmark_$fn", bms)
            holder.bookmark.setImageDrawable(
                    parent_view.resources.getDrawable(R.drawable.ic_bookmark_active)
            )
        } else{
            if (!bms.contains(iid)) {
                bms.add(iid)
                Prefs.putOrderedStringSet("bookmark_$fn", bms)
                holder.bookmark.setImageDrawable(
                        parent_view.resources.getDrawable(R.drawable.ic_bookmark_active)
                )
            }
        }
    }

    /**
     * When the stored set is empty, nothing is written and the icon is not changed.
     */
    private fun removeBookmark(holder: ViewHolder, id: Int?, fn: String?) {
        var bms = Prefs.getOrderedStringSet("bookmark_$fn", dummySet())
        var iid = id.toString()
        if (bms.isNotEmpty()) {
            if (bms.contains(iid)) {
                bms.removeAll {it -> it == iid}
            }
            Prefs.putOrderedStringSet("bookmark_$fn", bms)
            holder.bookmark.setImageDrawable(
                    parent_view.resources.getDrawable(R.drawable.ic_bookmark)
            )
        }
    }

    /**
     * A new empty set on each call, so the caller's default never shares contents across calls.
     */
    private fun dummySet(): MutableSet<String> {
        var s:MutableSet<String> = HashSet()
        return s
    }

    private fun setLove(holder: ViewHolder) {
        holder.act_like.setImageDrawable(
                parent_view.resources.getDrawable(R.drawable.like_active)
        )
        // Gray multiply plus a red add; a black icon pixel becomes (194, 0, 0), and brighter
        // pixels are pushed further toward red, clamped at 255.
        var filter = LightingColorFilter(Color.GRAY, Color.argb(255,194,0,0))
        holder.act_like.setColorFilter(filter)
    }

    private fun setNotLove(holder: ViewHolder) {
        holder.act_like.setImageDrawable(
                parent_view.resources.getDrawable(R.drawable.ic_heart)
        )
        var filter = LightingColorFilter(Color.BLACK, Color.BLACK)
        holder.act_like.setColorFilter(filter)
    }

    /**
     * The stored flag and the icon change at once, before any server reply; only the like count
     * waits for the reply. Both branches return true.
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
     * The request body carries only the row's id and table; the call name set here tells the
     * service which operation to run.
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

    private fun removeLove(holder: ViewHolder, sl: ShowListObject): Boolean {
        like_fn = "removeLove"
        val gsobj = GsonObject()
        val gson = Gson()
        gsobj.id = sl.id
        gsobj.table = sl.table
        json = gson.toJson(gsobj)
        callGetSync(holder)
        holder.act_like.setImageDrawable(
                parent_view.resources.getDrawable(R.drawable.ic_heart)
        )
        // Same black multiply as setNotLove, but the add color comes from the colorTextBlack
        // resource.
        var filter = LightingColorFilter(Color.BLACK, parent_view.resources.getColor(R.color.colorTextBlack))
        holder.act_like.setColorFilter(filter)
        return true
    }

    internal fun setLoveTxt(holder: ViewHolder, jo: JSONObject)
    { holder.txt_count_like.text = jo["love"].toString() }

    /**
     * The row is captured before the background step, because by the time the reply arrives the
     * holder may show another row or no row at all.
     */
    private fun callGetSync(holder: ViewHolder) {
        val service = HttpService(like_fn, json)
        // An adapterPosition of -1, meaning the holder has no position, gives null here, so the
        // reply is then dropped.
        val sl = slo.getOrNull(holder.adapterPosition)

        doAsync {
            val result = service.execute()
            uiThread {
                // A reply that is not a JSON object with a love key (e.g. a failed request) is ignored.
                val jo = try { JSONObject(result) } catch (e: Exception) { null }
                if (jo != null && jo.has("love")) {
                    // The stored count is updated even if the holder has since moved on, so the
                    // next bind of this row shows the new value.
                    sl?.love = jo["love"].toString()
                    // The text is written only when the holder still shows the same row object, so
                    // a recycled holder is not given another row's count.
                    if (sl != null && slo.getOrNull(holder.adapterPosition) === sl) setLoveTxt(holder, jo)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return slo.size
    }

    /**
     * Views are looked up once per holder and reused across binds.
     */
    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var list = view.findViewById(R.id.list) as LinearLayout
        var img = view.findViewById(R.id.img) as ImageView
        var subject = view.findViewById(R.id.subject) as TextView

        var act_like = view.findViewById(R.id.action_like) as ImageView
        var act_comment = view.findViewById(R.id.action_comment) as ImageView
        var act_share = view.findViewById(R.id.action_share) as ImageView
        var bookmark = view.findViewById(R.id.bookmark) as ImageView
        /**
         * like_count and txt_count_like look up the same view id, as do comment_count and
         * txt_count_comment; the adapter writes through the txt_count_ fields.
         */
        var like_count = view.findViewById(R.id.like_count) as TextView
        var comment_count = view.findViewById(R.id.comment_count) as TextView
        var block_like = view.findViewById(R.id.block_like) as LinearLayout
        var block_comment = view.findViewById(R.id.block_comment) as LinearLayout

        var txt_count_like = view.findViewById(R.id.like_count) as TextView
        var txt_count_comment = view.findViewById(R.id.comment_count) as TextView

        var block_rate = view.findViewById(R.id.block_rate) as LinearLayout
    }

}
