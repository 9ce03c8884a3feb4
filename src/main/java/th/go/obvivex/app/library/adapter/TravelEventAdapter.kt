/*
 * Shows a list of travel events in a RecyclerView, where the first row uses a larger layout from
 * the others. Rows arrive as JSON strings through addDataArray, which parses each one into a
 * ShowListObject and notifies the adapter. onBindViewHolder fills text, loads the image with
 * Glide, builds a date-range label, and wires up clicks that open DetailActivityTravel or a share
 * chooser. Bookmark state is kept in Prefs as an ordered string set of ids under the key
 * "bookmark_" plus fn_name, and it is read again on every bind and every click.
 */
package th.go.obvivex.app.library.adapter

import android.content.Context
import android.content.Intent
import android.graphics.LightingColorFilter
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

class TravelEventAdapter(private val parent_view: Context, private var fn_name: String) : RecyclerView.Adapter<TravelEventAdapter.ViewHolder>(){

    /**
     * Rows in display order; position 0 is the one that gets the full layout and the "start in"
     * label.
     */
    private var slo:MutableList<ShowListObject> = ArrayList()
    /**
     * Holds the last inflated view; it is only read inside onCreateViewHolder.
     */
    private lateinit var v:View
    private var gson: Gson = Gson()
    private var json:String = ""
    private var like_fn:String = ""
    private var fn_detail:String = ""

    /**
     * Each string must be a JSON object that has every key read below. A missing key or malformed
     * text throws partway through, and rows already added stay in the list. Each appended row is
     * announced on its own with notifyItemInserted.
     */
    fun addDataArray(al: ArrayList<String>){
        for(str in al){
            val jsonObject = JsonParser().parse(str) as JsonObject
            val sl = ShowListObject()
            sl.id = jsonObject.get("id").asInt
            sl.subject = jsonObject.get("subject").asString
            sl.displayImage = jsonObject.get("display_image").asString
            sl.fn_name = jsonObject.get("fn_name").asString
            sl.link = jsonObject.get("link").asString
            sl.table = jsonObject.get("table").asString
            sl.love = jsonObject.get("love").asString
            sl.comment = jsonObject.get("comment").asString
            sl.rating = jsonObject.get("rating").asFloat
            sl.uploadKey = jsonObject.get("uploadKey").asString
            sl.countdown = jsonObject.get("countdown").asString
            sl.location = jsonObject.get("location").asString
            sl.sDay = jsonObject.get("sdate").asString
            sl.sMonth = jsonObject.get("smonth").asString
            sl.sYear = jsonObject.get("syear").asString
            sl.eDay = jsonObject.get("edate").asString
            sl.eMonth = jsonObject.get("emonth").asString
            sl.eYear = jsonObject.get("eyear").asString
            slo.add(sl)
            notifyItemInserted(slo.size -1)
        }
    }

    fun clearDataArray(){
        // The size is taken before clear(), because afterwards it would be 0 and the removal
        // notice would cover no rows.
        val size:Int = this.slo.size
        this.slo.clear()
        notifyItemRangeRemoved(0, size)
    }

    // Provide a new View
    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        // View type 0 comes only from position 0, as set by getItemViewType.
        v = if(i == 0)
            LayoutInflater.from(viewGroup.context).inflate(R.layout.list_event_full, viewGroup, false)
        else
            LayoutInflater.from(viewGroup.context).inflate(R.layout.list_event, viewGroup, false)
        return ViewHolder(v)
    }

    // Replace the contents of a view
    override fun onBindViewHolder(viewholder: ViewHolder, i: Int) {
        val sl = slo[i]
        // The "start in" label appears only on the head row, and only when the event is not today.
        if(i == 0 && sl.countdown != "0")
            viewholder.start_in.visibility = View.VISIBLE
        else
            viewholder.start_in.visibility = View.GONE
        Glide.with(parent_view).load(sl.displayImage)
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(viewholder.img)
        viewholder.txt_subj.text = sl.subject
        viewholder.txt_location.text = sl.location
        // A countdown of "0" is shown as the localized "today" text, and the nottoday view is
        // hidden.
        if(sl.countdown  == "0"){
            viewholder.txt_countdown.text = parent_view.resources.getString(R.string.today)
            viewholder.nottoday.visibility = View.GONE
        }else{
            viewholder.txt_countdown.text = sl.countdown
            viewholder.nottoday.visibility = View.VISIBLE
        }
        viewholder.txt_date2.text = sl.sDay
        viewholder.txt_month.text = sl.sMonth
        // The start month and year are left out when they match the end. For example, sDay "5",
        // sMonth "M1", eDay "9", eMonth "M2" and equal years "Y" give "5 M1 - 9 M2 Y". When the
        // countdown is "0", the start day is replaced by the today text.
        val tx = (if(sl.countdown  == "0") parent_view.resources.getString(R.string.today) else sl.sDay)+
                (if(sl.sMonth == sl.eMonth) "" else " "+sl.sMonth)+
                (if(sl.sYear == sl.eYear) "" else " "+sl.sYear)+
                " - "+sl.eDay+" "+sl.eMonth+" "+sl.eYear
        viewholder.txt_date.text = tx
        viewholder.list.setOnClickListener {
            val intent = Intent(parent_view, DetailActivityTravel::class.java)
            intent.putExtra("id",sl.id)
            intent.putExtra("fn_name",fn_name)
            parent_view.startActivity(intent)
        }
        // Multiplying by white and adding white drives every RGB channel to full, so the icons are
        // drawn white.
        viewholder.act_share.setColorFilter(LightingColorFilter(-0x1, -0x1))
        viewholder.bookmark.setColorFilter(LightingColorFilter(-0x1, -0x1))
        viewholder.act_share.setOnClickListener {
            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, sl.subject)
                putExtra(Intent.EXTRA_TEXT, sl.link)
            }
            val shareIntent = Intent.createChooser(sendIntent, "Share URL")
            parent_view.startActivity(shareIntent)
        }

        val id = sl.id

        // The id is forced non-null here, so a row with a null id throws at bind time.
        init_bookmark(viewholder, id!!)

        // State is checked again on each click, not captured at bind time, so a toggle acts on
        // what is currently stored.
        viewholder.bookmark.setOnClickListener {
            if(checkBookmark(id))
                removeBookmark(viewholder, id)
            else
                addBookmark(viewholder, id)
        }

    }

    /**
     * This always resets both the icon and its filter, because a recycled holder still shows
     * whatever the previous row set.
     */
    private fun init_bookmark(viewholder: ViewHolder, id: Int){
        if(checkBookmark(id)){
            viewholder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_bookmark_active))
            viewholder.bookmark.setColorFilter(null)
        }else{
            viewholder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_bookmark))
            viewholder.bookmark.setColorFilter(LightingColorFilter(-0x1, -0x1))
        }
    }

    /**
     * Returns true only when the stored set contains the id as a string.
     */
    private fun checkBookmark(id: Int): Boolean{
        val bms:MutableSet<String> = Prefs.getOrderedStringSet("bookmark_${fn_name}", dummySet())
        val sval = id.toString()
        return !(bms.isEmpty() or (!bms.contains(sval)))
    }

    /**
     * The id is added and the set is written back only when it is absent. A repeated click on an
     * already-stored id changes nothing.
     */
    private fun addBookmark(viewholder: ViewHolder, added_id: Int){
        val bms:MutableSet<String> = Prefs.getOrderedStringSet("bookmark_${fn_name}", dummySet())
        val sval = added_id.toString()
        if(!bms.isEmpty()) {
            if (!bms.contains(sval)) {
                bms.add(sval)
                Prefs.putOrderedStringSet("bookmark_${fn_name}", bms)
                viewholder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_bookmark_active))
                viewholder.bookmark.setColorFilter(null)
            }
        }else{
            bms.add(sval)
            Prefs.putOrderedStringSet("bookmark_${fn_name}", bms)
            viewholder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_bookmark_active))
            viewholder.bookmark.setColorFilter(null)
        }
    }

    /**
     * If the stored set is empty, nothing is written and the icon is left alone. Otherwise any
     * matching entry is removed, the set is saved, and the icon is reset, even when the id was not
     * present.
     */
    private fun removeBookmark(viewholder: ViewHolder, remove_id: Int){
        val bms:MutableSet<String> = Prefs.getOrderedStringSet("bookmark_${fn_name}", dummySet())
        val sval = remove_id.toString()
        if(!bms.isEmpty()) {
            if (bms.contains(sval)) {
                val s = bms.iterator()
                while (s.hasNext()) {
                    if (s.next() == (sval)) {
                        s.remove()
                    }
                }
            }
            Prefs.putOrderedStringSet("bookmark_${fn_name}", bms)
            viewholder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_bookmark))
            viewholder.bookmark.setColorFilter(LightingColorFilter(-0x1, -0x1))
        }
    }

    /**
     * A new empty set is made on each call, so a missing prefs key reads as "no bookmarks".
     */
    private fun dummySet(): MutableSet<String>{
        return HashSet<String>().apply {  }
    }

    override fun getItemCount(): Int = slo.size
    /**
     * Only the first position gets type 0; every other position shares type 1.
     */
    override fun getItemViewType(position: Int): Int = if(position == 0) 0 else 1

    /**
     * Views are looked up once per holder. Both layouts must provide every one of these ids,
     * because assigning a missing view to these non-null fields throws when the holder is built.
     */
    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view){
        var list: LinearLayout = view.findViewById(R.id.list)
        var img: ImageView = view.findViewById(R.id.img)
        var txt_subj: TextView = view.findViewById(R.id.subject)
        var txt_location: TextView = view.findViewById(R.id.location)
        var txt_countdown: TextView = view.findViewById(R.id.countdown)
        var txt_date: TextView = view.findViewById(R.id.date)
        var txt_date2: TextView = view.findViewById(R.id.date2)
        var txt_month: TextView = view.findViewById(R.id.month)
        var nottoday: TextView = view.findViewById(R.id.nottoday)
        var start_in: TextView = view.findViewById(R.id.start_in)
        var act_share: ImageView = view.findViewById(R.id.action_share)
        var bookmark: ImageView = view.findViewById(R.id.bookmark)
        var pin: ImageView = view.findViewById(R.id.pin)
    }

}
