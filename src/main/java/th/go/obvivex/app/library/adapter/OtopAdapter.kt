/*
 * Shows a scrollable list of rows built from JSON strings, each with an image, a subject and like,
 * comment, share and bookmark controls. Rows come in through addDataArray and are dropped by
 * clearDataArray. Like state is a Prefs boolean keyed by the row's uploadKey, and bookmarks are
 * string sets stored in Prefs under "bookmark_" plus the row's fn_name. Tapping like flips that
 * flag, puts the request name and a JSON body into shared fields, and then calls callGetSync.
 * callGetSync runs the request off the main thread and writes the returned count back on the UI
 * thread.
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
 * parent_view is used as the Glide owner, the context for every Intent it starts, and the source
 * of drawables, colours and strings.
 */
class OtopAdapter(private val parent_view: FragmentActivity) : RecyclerView.Adapter<OtopAdapter.ViewHolder>() {
    /**
     * Backing list whose indexes are the adapter positions. callGetSync also rewrites an item's
     * love count in place.
     */
    private var slo: MutableList<ShowListObject> = ArrayList()
    /**
     * json and like_fn are shared by all rows. addLove or removeLove sets them just before calling
     * callGetSync, which reads them into HttpService at once, so each tap uses its own values.
     */
    private var json: String = ""
    private var like_fn: String = ""

    private var gson:Gson? = null

    /**
     * txt_count_like and like_count look up the same view id, so they point to one TextView. The
     * same holds for txt_count_comment and comment_count.
     */
    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var list: LinearLayout = view.findViewById(R.id.list)
        var img: ImageView = view.findViewById(R.id.img)
        var subject: TextView = view.findViewById(R.id.subject)

        var act_like: ImageView = view.findViewById(R.id.action_like)
        var act_comment: ImageView = view.findViewById(R.id.action_comment)
        var act_share: ImageView = view.findViewById(R.id.action_share)
        var bookmark: ImageView = view.findViewById(R.id.bookmark)
        var like_count: TextView = view.findViewById(R.id.like_count)
        var comment_count: TextView = view.findViewById(R.id.comment_count)

        var block_like: LinearLayout = view.findViewById(R.id.block_like)
        var block_comment: LinearLayout = view.findViewById(R.id.block_comment)

        var txt_count_like: TextView = view.findViewById(R.id.like_count)
        var txt_count_comment: TextView = view.findViewById(R.id.comment_count)
        var block_rate: LinearLayout = view.findViewById(R.id.block_rate)

    }

    /**
     * Each string must be a JSON object holding all nine keys. A missing key makes the Gson getter
     * return null, and the following asInt or asString call throws. Items are appended at the end
     * of the list, with one insert notification each.
     */
    fun addDataArray(al: ArrayList<String>) {
        for (s in al) {
            val jo = JsonParser().parse(s) as JsonObject
            val item = ShowListObject()
            item.id = jo["id"].asInt
            item.subject = jo["subject"].asString
            item.display_image = jo["display_image"].asString
            item.fn_name = jo["fn_name"].asString
            item.link = jo["link"].asString
            item.table = jo["table"].asString
            item.love = jo["love"].asString
            item.comment = jo["comment"].asString
            item.uploadKey = jo["uploadKey"].asString
            slo.add(item)
            notifyItemInserted((slo.size - 1))
        }
    }

    /**
     * The size is read before clear(). Read afterwards it would be 0, and the remove notification
     * would then cover no rows.
     */
    fun clearDataArray() {
        val size = this.slo.size
        this.slo.clear()
        notifyItemRangeRemoved(0, size)
    }

    /**
     * Each call inflates a new row and also stores it in v.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): OtopAdapter.ViewHolder {
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_travel, viewGroup, false)
        return ViewHolder(v)
    }

    private lateinit var v: View

    /**
     * Holders are reused, so every listener and icon state is set again on each bind. Each
     * listener captures the ShowListObject for this position.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val sl = slo[position]

        Glide.with(parent_view)
                .load(sl.display_image)
                .centerCrop()
                .crossFade()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.img)

        holder.subject.text = sl.subject

        holder.list.setOnClickListener {
            val i = Intent(parent_view, DetailTravelActivity::class.java)
            i.putExtra("id", sl.id)
            i.putExtra("title", parent_view.applicationContext.resources.getString(R.string.title_otop))
            i.putExtra("fn_name", sl.fn_name)
            parent_view.startActivity(i)
        }

        holder.act_share.setOnClickListener {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, sl.subject)
            shareIntent.putExtra(Intent.EXTRA_TEXT, sl.link)
            parent_view.startActivity(Intent.createChooser(shareIntent, "Share URL"))
        }

        // Dark base tint for the three action icons. setLove or setNotLove below then replaces the
        // tint on act_like.
        val filter = LightingColorFilter(Color.BLACK, Color.BLACK)
        holder.act_like.colorFilter = filter
        holder.act_comment.colorFilter = filter
        holder.act_share.colorFilter = filter

        //กำหนดข้อความ
        holder.block_like.visibility = View.VISIBLE
        holder.block_comment.visibility = View.VISIBLE

        holder.txt_count_like.text = sl.love
        holder.txt_count_comment.text = sl.comment

        //กำหนดสถานะดาว
        holder. block_rate.visibility = View.GONE

        holder.block_like.setOnClickListener {
            initLove(holder, sl)
        }

        //แสดงความคิดเห็น
        holder.block_comment.setOnClickListener {
            val i = Intent(parent_view, CommentActivity::class.java)
            i.putExtra("uploadKey", sl.uploadKey)
            i.putExtra("tid", sl.id.toString())
            i.putExtra("title_name", parent_view.applicationContext.resources.getString(R.string.title_otop))
            parent_view.startActivity(i)
        }

        // Reads the same uploadKey flag that initLove flips, so a rebound row shows the last
        // tapped like state.
        if (Prefs.getBoolean(sl.uploadKey, false)) {
            setLove(holder)
        } else {
            setNotLove(holder)
        }

        // The icon shows the stored bookmark state. Each tap then adds or removes this id,
        // depending on what Prefs holds at that moment.
        init_bookmark(holder, sl.id, sl.fn_name)
        holder.bookmark.setOnClickListener {
            if (checkBookmark(sl.id, sl.fn_name)) {
                removeBookmark(holder, sl.id, sl.fn_name)
            } else {
                addBookmark(holder, sl.id, sl.fn_name)
            }
        }

    }

    private fun init_bookmark(holder: OtopAdapter.ViewHolder, id: Int?, fn: String?) {
        if (checkBookmark(id, fn)) {
            holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_bookmark_active))
        } else {
            holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_bookmark))
        }
    }

    /**
     * For example, id 42 with fn_name "shop" looks in the set under "bookmark_shop" for "42". A
     * null id turns into the text "null". The empty-set branch gives the same false that
     * contains() would.
     */
    private fun checkBookmark(id: Int?, fn: String?): Boolean {
        val result: Boolean
        var temp_bookmark: MutableSet<String> = Prefs.getOrderedStringSet("bookmark_" + fn, dummySet())
        val sid: String = id.toString()
        if (temp_bookmark.isEmpty()) {
            result = false
        } else {
            result = temp_bookmark.contains(sid)
        }
        return result
    }

    /**
     * An id already in the set is ignored: nothing is written and the icon stays as it is. A new
     * id is added, saved back under the same key, and the active icon is shown.
     */
    private fun addBookmark(holder: OtopAdapter.ViewHolder, id: Int?, fn: String?) {

        val temp_bookmark: MutableSet<String> = Prefs.getOrderedStringSet("bookmark_" + fn, dummySet())
        val sid: String = id.toString()
        if (temp_bookmark.isEmpty()) {
            temp_bookmark.add(sid)
            Prefs.putOrderedStringSet("bookmark_" + fn, temp_bookmark)
            holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_bookmark_active))
        } else {
            if (!temp_bookmark.contains(sid)) {
                temp_bookmark.add(sid)
                Prefs.putOrderedStringSet("bookmark_" + fn, temp_bookmark)
                holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_bookmark_active))
            }

        }
    }

    /**
     * When the set is non-empty, it is written back and the icon is reset even if the id was not
     * in it. When the set is empty, nothing changes.
     */
    private fun removeBookmark(holder: OtopAdapter.ViewHolder, id: Int?, fn: String?) {

        val temp_bookmark: MutableSet<String> = Prefs.getOrderedStringSet("bookmark_" + fn, dummySet())
        val sid: String = id.toString()
        if (temp_bookmark.isNotEmpty()) {
            if (temp_bookmark.contains(sid)) {
                val iterator: MutableIterator<String> = temp_bookmark.iterator()
                while (iterator.hasNext()) {
                    val i = iterator.next()
                    if (i == sid) {
                        iterator.remove()
                    }
                }
            }
            Prefs.putOrderedStringSet("bookmark_" + fn, temp_bookmark)
            holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_bookmark))
        }
    }

    /**
     * Gives a new empty mutable set on every call, so a caller that gets the default can add to it
     * without touching shared state.
     */
    private fun dummySet(): MutableSet<String> {
        var s: MutableSet<String> = HashSet()
        return s
    }

    /**
     * The filter multiplies each pixel by gray and then adds red (194, 0, 0). This tints the
     * active heart red.
     */
    private fun setLove(holder: ViewHolder) {
        holder.act_like.setImageDrawable(parent_view.resources.getDrawable(R.drawable.like_active))
        val like_filter: LightingColorFilter = LightingColorFilter(Color.GRAY, Color.argb(255, 194, 0, 0))
        holder.act_like.colorFilter = like_filter

    }

    private fun setNotLove(holder: OtopAdapter.ViewHolder) {
        holder.act_like.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_heart))
        val like_filter: LightingColorFilter = LightingColorFilter(Color.BLACK, Color.BLACK)
        holder.act_like.colorFilter = like_filter
    }

    /**
     * The stored flag is flipped before the request is sent, so the local like state changes
     * whatever the server returns. Both branches return true.
     */
    private fun initLove(holder: ViewHolder, sl: ShowListObject): Boolean {
        if (Prefs.getBoolean(sl.uploadKey, false)) {
            Prefs.putBoolean(sl.uploadKey, false)
            return removeLove(holder, sl)
        } else {
            Prefs.putBoolean(sl.uploadKey, true)
            return addLove(holder, sl)
        }

    }

    /**
     * Sends a body holding only id and table, then shows the liked icon at once, without waiting
     * for the reply.
     */
    private fun addLove(holder: ViewHolder, sl: ShowListObject): Boolean {
        like_fn = "addLove"
        val gsobj: GsonObject = GsonObject()
        val gson: Gson = Gson()
        gsobj.id = sl.id
        gsobj.table = sl.table
        json = gson.toJson(gsobj)
        callGetSync(holder)
        setLove(holder)
        return true
    }

    /**
     * Resets the icon itself, using colorTextBlack as the added colour instead of the plain black
     * that setNotLove uses.
     */
    private fun removeLove(holder: OtopAdapter.ViewHolder, sl: ShowListObject): Boolean {
        like_fn = "removeLove"
        val gsobj: GsonObject = GsonObject()
        val gson: Gson = Gson()
        gsobj.id = sl.id
        gsobj.table = sl.table
        json = gson.toJson(gsobj)
        callGetSync(holder)
        holder.act_like.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_heart))
        val like_filter: LightingColorFilter = LightingColorFilter(Color.BLACK, parent_view.resources.getColor(R.color.colorTextBlack))
        holder.act_like.colorFilter = like_filter
        return true
    }

    /**
     * Copies the reply's love value into the row's like count text.
     */
    internal fun setLoveTxt(holder: OtopAdapter.ViewHolder, jo: JSONObject) {
        holder.txt_count_like.text = jo.get("love").toString()
    }

    // Sends the like/unlike request in the background and shows the returned count on the UI thread
    private fun callGetSync(holder: OtopAdapter.ViewHolder) {
        // The request object and the target item are taken on the calling thread, before the
        // background work starts. A holder without a valid position gives a null item.
        val wst = HttpService(like_fn, json)
        val item = slo.getOrNull(holder.adapterPosition)

        doAsync {
            val temp = wst.execute()
            uiThread {
                // A reply that is not a JSON object with a love key (e.g. a failed request) is ignored.
                val jo = try { JSONObject(temp) } catch (e: Exception) { null }
                if (jo != null && jo.has("love") && item != null) {
                    item.love = jo.get("love").toString()
                    // The model count is always updated. The visible text changes only if the
                    // holder still shows the same item, so a recycled row is not overwritten with
                    // another item's count.
                    if (slo.getOrNull(holder.adapterPosition) === item) {
                        setLoveTxt(holder, jo)
                    }
                }
            }
        }
    }

    /**
     * Row count is the size of the backing list.
     */
    override fun getItemCount(): Int {
        return slo.size
    }

}
