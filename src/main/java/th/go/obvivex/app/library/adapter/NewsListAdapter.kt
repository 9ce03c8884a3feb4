/*
 * Shows news items in a RecyclerView from JSON strings and adds a bookmark toggle to each row.
 * Bookmarks are stored through Prefs as ordered string sets keyed "bookmark_" plus the item's
 * fn_name, and each set holds item ids as strings. Binding reads that set to pick the icon.
 * Tapping the icon reads the set again and adds or removes the id, then updates the icon. Any
 * other code that reads the same keys sees these changes as soon as they are written.
 */
package th.go.obvivex.app.library.adapter

import android.content.Context
import android.content.Intent
import android.util.Log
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

class NewsListAdapter(private val parent_view: Context) :
    RecyclerView.Adapter<NewsListAdapter.ViewHolder>() {
    private val gson = Gson()
    private lateinit var v: View

    private val slo = ArrayList<ShowListObject>()
    private var like_fn = ""
    private var fn_name = "newsDetail"
    private var json = ""

    /**
     * Each string must be a JSON object that holds all twelve keys, or the cast or a conversion
     * throws. Rows added before the failure remain. Each item's image URL is logged at error
     * level.
     */
    fun addDataArray(al:ArrayList<String>){
        for (i in 0 until al.size){
            val o = al[i]
            val jo = JsonParser().parse(o) as JsonObject
            val sl = ShowListObject()
            sl.id = jo.get("id").asInt
            sl.hits = jo.get("hits").asString
            sl.subject = jo.get("subject").asString
            sl.description = jo.get("description").asString
            sl.displayImage = jo.get("display_image").asString
            sl.fn_name = jo.get("fn_name").asString
            sl.link = jo.get("link").asString
            sl.table = jo.get("table").asString
            sl.love = jo.get("love").asString
            sl.comment = jo.get("comment").asString
            sl.uploadKey = jo.get("uploadKey").asString
            sl.create_date = jo.get("create_date").asString
            Log.e("img",sl.displayImage)
            slo.add(sl)
            // One insertion is announced per item at its last index. For example, 2 existing rows
            // plus 2 new items announce positions 2 and then 3.
            notifyItemInserted(slo.size - 1)
        }
    }
    fun clearDataArray(){
        // The size is captured before clear so the removed range matches the rows that were on
        // screen.
        val size = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, size)
    }


    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): NewsListAdapter.ViewHolder {
        v = LayoutInflater.from(viewGroup.context).inflate(
            R.layout.list_news_showlist,
            viewGroup,
            false
        )
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: NewsListAdapter.ViewHolder, position: Int) {
        val sl = slo[position]
        Glide.with(parent_view).load(sl.displayImage)
            .centerCrop()
            .crossFade()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(holder.img)
        holder.subject.text = sl.subject
        // The tap extras here are only id and fn_name.
        holder.list.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                val intent = Intent(parent_view,DetailActivity::class.java)
                intent.putExtra("id",sl.id)
                intent.putExtra("fn_name",sl.fn_name)
                parent_view.startActivity(intent)
            }

        })
        holder.create_date.text = sl.create_date
        // The icon is reset on every bind because a recycled holder may still show the previous
        // item's bookmark state.
        init_bookmark(holder,sl.id,sl.fn_name)
        holder.bookmark.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // The toggle decides from the stored set at tap time, not from the icon currently
                // shown.
                if(checkBookmark(sl.id,sl.fn_name)){
                    removeBookmark(holder,sl.id,sl.fn_name)
                }else{
                    addBookmark(holder,sl.id,sl.fn_name)
                }
            }

        })
    }
    /**
     * A null fn gives the key "bookmark_null", and a null id is looked up as the string "null",
     * because Kotlin turns null into that text.
     */
    private fun init_bookmark(holder: ViewHolder,id:Int?,fn:String?){
        if(checkBookmark(id,fn)){
            holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_bookmark_active))
        }else{
            holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_bookmark))
        }
    }
    /**
     * Returns false for an empty or missing set; otherwise it returns whether the id's string form
     * is stored. For example, id 42 checks for "42".
     */
    private fun checkBookmark(id:Int?,fn:String?):Boolean{
        var data: MutableSet<String>
        data = Prefs.getOrderedStringSet("bookmark_$fn", dummySet())
        val _id = id.toString()
        return if (data.isEmpty()){
            false
        }else {
            data.contains(_id)
        }
    }
    /**
     * Both branches add the id only when it is absent and then write the whole set back. The icon
     * switches to active only when that write happens, so a duplicate tap changes nothing.
     */
    private fun addBookmark(holder: ViewHolder,id:Int?,fn:String?){
        var data: MutableSet<String>
        data = Prefs.getOrderedStringSet("bookmark_$fn", dummySet())
        val _id = id.toString()
        if (data.isEmpty()){
            data.add(_id)
            Prefs.putOrderedStringSet("bookmark_$fn",data)
            holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_bookmark_active))
        }else{
            if(!data.contains(_id)){
                data.add(_id)
                Prefs.putOrderedStringSet("bookmark_$fn",data)
                holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_bookmark_active))
            }
        }
    }
    /**
     * Removes every entry equal to the id's string form. Whenever the set is non-empty it writes
     * the set back and shows the inactive icon, even if the id was not stored. An empty set causes
     * no write and leaves the icon unchanged.
     */
    private fun removeBookmark(holder: ViewHolder,id:Int?,fn:String?){
        var data: MutableSet<String>
        data = Prefs.getOrderedStringSet("bookmark_$fn", dummySet())
        val _id = id.toString()
        if(!data.isEmpty()){
            if (data.contains(_id)) {
                val i = data.iterator()
                while (i.hasNext()) {
                    val s = i.next()
                    if (s == _id) {
                        i.remove()
                    }
                }
            }
            Prefs.putOrderedStringSet("bookmark_$fn",data)
            holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_bookmark))
        }
    }
    // Empty default for bookmark lookups when nothing is stored yet
    private fun dummySet(): Set<String> {
        return HashSet()
    }
    override fun getItemCount(): Int {
        return slo.size
    }

    /**
     * Looks up the six row views once per inflated layout. Each id must exist in
     * list_news_showlist, or the non-null assignment throws.
     */
    inner class  ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var view:View
        var list:LinearLayout
        var img:ImageView
        var subject:TextView
        var act_share:ImageView
        var bookmark:ImageView
        var create_date:TextView
        init {
            view = itemView
            list = itemView.findViewById(R.id.list)
            img = itemView.findViewById(R.id.img)
            subject = itemView.findViewById(R.id.subject)
            act_share = itemView.findViewById(R.id.action_share)
            bookmark = itemView.findViewById(R.id.action_bookmark)
            create_date = itemView.findViewById(R.id.create_date)
        }
    }
}
