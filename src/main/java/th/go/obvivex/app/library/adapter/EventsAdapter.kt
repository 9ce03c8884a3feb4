/*
 * A RecyclerView adapter that turns JSON strings into a list mixing section headers and expandable
 * event cards. addDataArray parses and appends items, and clearDataArray empties the list.
 * getItemViewType picks the layout from whether an item has a header, and onBindViewHolder fills
 * the matching holder. Whether a card is expanded lives in each item's show_faq flag. toggleAnswer
 * clears every flag, sets the tapped one and rebinds all rows, and setShowFaq then turns each flag
 * back into views, so at most one card stays open.
 */
package th.go.obvivex.app.library.adapter

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.ShowListObject

class EventsAdapter(private val parent_view: FragmentActivity) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private lateinit var v: View
    /**
     * Backing list; adapter positions index it directly, and it carries the expand flags across
     * rebinds.
     */
    private var slo: MutableList<ShowListObject> = mutableListOf()
    private var gson: Gson = Gson()
    private var json: String = ""
    private var like_fn: String = ""
    private var fn_detail: String = ""
    /**
     * Each string must be a JSON object holding every key read below; a missing key gives null and
     * the accessor call throws, leaving the earlier strings of this call already appended. Each
     * append notifies one insertion at the new last index, so a list of 3 given two strings
     * reports inserts at 3 and then 4.
     */
    fun addDataArray(al: ArrayList<String>) {
        val size = al.size
        for (i in 0 until size) {
            val s = al[i]
            val parser = JsonParser()
            val jo = parser.parse(s) as JsonObject
            val sl = ShowListObject()
            sl.id = jo["id"].asInt
            sl.header = jo["header"].asString
            sl.subject = jo["subject"].asString
            sl.event_date = jo["event_date"].asString
            sl.table = jo["table"].asString
            sl.description = jo["description"].asString
            sl.uploadKey = jo["uploadKey"].asString
            sl.fn_name = jo["fn_name"].asString
            sl.link = jo["link"].asString
            sl.title_detail = jo["title_detail"].asString
            sl.from = jo["from"].asString
            sl.place = jo["place"].asString
            sl.cost = jo["cost"].asString
            // New items start collapsed; setShowFaq and toggleAnswer rely on this flag being
            // non-null.
            sl.show_faq = false
            slo.add(sl)
            notifyItemInserted(slo.size - 1)
        }
    }
    fun clearDataArray() {
        // The size is read before clearing, because afterwards it would be 0 and no removal would
        // be reported.
        val size = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, size)
    }
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // 0 and 1 must stay in step with the values returned by getItemViewType.
        if (viewType == 0) {
            v = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.list_activity_header, viewGroup, false)
            return ViewHolderHeader(v)
        } else {
            v = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.list_activity_detail, viewGroup, false)
            return ViewHolderItem(v)
        }
    }
    override fun getItemViewType(position: Int): Int {
        // Any non-empty header turns the item into a header row, and all its other fields are
        // ignored.
        return if (slo[position].header != "") {
            0
        } else {
            1
        }
    }
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val sl = slo[position]
        if (holder is ViewHolderHeader) {
            holder.header.text = sl.header
        } else if (holder is ViewHolderItem) {
            val holder = holder
            // The event date is shown twice, once as the card title and once in the date row.
            holder.item.text = sl.event_date
            holder.subject.text = sl.subject
            holder.event_date_data.text = sl.event_date
            // An empty value or "-" hides the whole row, label included; the same rule holds for
            // place, cost and description. Both branches set visibility because holders are
            // recycled, and a row hidden for one item would otherwise stay hidden for the next.
            if (sl.from != "" && sl.from != "-") {
                holder.from_data.text = sl.from
                holder.from.visibility = View.VISIBLE
            } else {
                holder.from.visibility = View.GONE
            }
            if (sl.place != "" && sl.place != "-") {
                holder.place_data.text = sl.place
                holder.place.visibility = View.VISIBLE
            } else {
                holder.place.visibility = View.GONE
            }
            if (sl.cost != "" && sl.cost != "-") {
                holder.cost_data.text = sl.cost
                holder.cost.visibility = View.VISIBLE
            } else {
                holder.cost.visibility = View.GONE
            }
            if (sl.description != "" && sl.description != "-") {
                holder.description_data.text = sl.description
                holder.description.visibility = View.VISIBLE
            } else {
                holder.description.visibility = View.GONE
            }
            holder.sub_block.visibility = View.GONE
            // The lambda reads sl.show_faq when tapped, so it sees the item's current state. The
            // captured position stays valid because toggleAnswer rebinds every row.
            holder.toggleHead.setOnClickListener(View.OnClickListener {
                toggleAnswer(
                    holder,
                    position,
                    sl.show_faq
                )
            })
            // Runs last so the stored flag overrides the GONE set just above.
            setShowFaq(holder, position)
        }
    }
    override fun getItemCount(): Int {
        return slo.size
    }
    inner class ViewHolderHeader(var view: View) :
        RecyclerView.ViewHolder(view) {
        var header: TextView
        init {
            header = view.findViewById(R.id.header)
        }
    }
    inner class ViewHolderItem(var view: View) :
        RecyclerView.ViewHolder(view) {
        var arrow: ImageView
        var list: LinearLayout
        var item: TextView
        var subject: TextView
        var event_date_data: TextView
        var from_data: TextView
        var place_data: TextView
        var cost_data: TextView
        var description_data: TextView
        var sub_block: LinearLayout
        var toggleHead: LinearLayout
        var from: LinearLayout
        var place: LinearLayout
        var cost: LinearLayout
        var description: LinearLayout
        init {
            arrow = view.findViewById(R.id.arrow)
            list = view.findViewById(R.id.list)
            item = view.findViewById(R.id.item)
            subject = view.findViewById(R.id.subject)
            event_date_data = view.findViewById(R.id.event_date_data)
            from_data = view.findViewById(R.id.from_data)
            place_data = view.findViewById(R.id.place_data)
            cost_data = view.findViewById(R.id.cost_data)
            description_data = view.findViewById(R.id.description_data)
            sub_block = view.findViewById(R.id.sub_block)
            toggleHead = view.findViewById(R.id.toggleHead)
            from = view.findViewById(R.id.from)
            place = view.findViewById(R.id.place)
            cost = view.findViewById(R.id.cost)
            description = view.findViewById(R.id.description)
        }
    }
    /**
     * The loop resets show_faq on every item but only touches this holder's views. For example,
     * with card 2 open and card 5 tapped, every flag is cleared, card 5 is set, and the rebind
     * collapses card 2. Tapping card 5 again passes true and leaves everything closed.
     */
    private fun toggleAnswer(holder: ViewHolderItem, position: Int, toggle: Boolean?) {
        val size = slo.size
        var i = 0
        while (i < size) {
            holder.sub_block.visibility = View.GONE
            slo[i].show_faq = false
            i++
        }
        Log.e("toggle", toggle.toString() + "")
        if (!toggle!!) {
            holder.sub_block.visibility = View.VISIBLE
            slo[position].show_faq = true
            holder.arrow.setImageDrawable(parent_view.resources.getDrawable(R.drawable.arrow_up))
        } else {
            holder.sub_block.visibility = View.GONE
            slo[position].show_faq = false
            holder.arrow.setImageDrawable(parent_view.resources.getDrawable(R.drawable.arrow_down))
        }
        // A full rebind is needed because other rows' flags changed without their views being
        // updated.
        notifyDataSetChanged()
    }
    /**
     * This translates the item's flag into the sub_block visibility and the arrow image. The !!
     * throws if the flag was never set.
     */
    private fun setShowFaq(holder: ViewHolderItem, position: Int) {
        if (slo[position].show_faq!!) {
            holder.sub_block.visibility = View.VISIBLE
            holder.arrow.setImageDrawable(parent_view.resources.getDrawable(R.drawable.arrow_up))
        } else {
            holder.sub_block.visibility = View.GONE
            holder.arrow.setImageDrawable(parent_view.resources.getDrawable(R.drawable.arrow_down))
        }
    }
}
