/*
 * Parses report records from JSON strings and shows each one as a row with subject, date and a
 * coloured status; tapping a row opens a map detail screen. The list `slo` is the single source of
 * row data. `addDataArray` and `clearDataArray` change it and send the matching RecyclerView
 * notifications. Binding reads it by position.
 */
package th.go.obvivex.app.library.adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import th.go.obvivex.app.R
import th.go.obvivex.app.ceo.MapDetailActivity
import th.go.obvivex.app.library.Object.ShowListObject

/**
 * `parent_view` supplies resources for colours and strings and is the context that starts the
 * detail activity.
 */
class InformAdapter(private val parent_view: FragmentActivity) : RecyclerView.Adapter<InformAdapter.ViewHolder>() {
    private lateinit var v: View
    /**
     * Row order is insertion order, so the adapter position equals the index in this list.
     */
    private var slo: MutableList<ShowListObject> = ArrayList<ShowListObject>()
    private var json: String = ""
    private var gson: Gson?= null


    /**
     * Each string must parse to a JSON object that holds every key read below with a primitive
     * value. Otherwise the call throws part-way, and items added earlier in the same call stay in
     * the list. An empty list adds nothing, because `0..-1` is an empty range.
     */
    fun addDataArray(al: ArrayList<String>) {
        for(i in 0..al.size-1){
            val json = al.get(i)
            var obj = JsonParser().parse(json) as JsonObject
            val sl = ShowListObject()
            sl.id = obj.get("id").asInt
            sl.subject = obj["subject"].asString
            sl.name = obj["name"].asString
            sl.email = obj["email"].asString
            sl.tel = obj["tel"].asString
            sl.near_location = obj["near_location"].asString
            sl.emergency1 = obj["emergency1"].asString
            sl.emergency_tel1 = obj["emergency_tel1"].asString
            sl.emergency2 = obj["emergency2"].asString
            sl.emergency_tel2 = obj["emergency_tel2"].asString
            sl.description = obj["description"].asString
            sl.latitude = obj["latitude"].asString
            sl.longtitude = obj["longtitude"].asString
            sl.type_id = obj["type_id"].asString
            sl.level_id = obj["level_id"].asString
            sl.damage_id = obj["damage_id"].asString
            sl.status = obj["status"].asString
            sl.status_int = obj["status_int"].asString
            sl.uploadKey = obj["uploadKey"].asString
            sl.create_by = obj["create_by"].asString
            sl.create_date = obj["create_date"].asString
            sl.fn_name = obj["fn_name"].asString
            sl.title_detail = obj["title_detail"].asString
            sl.status = obj["status"].asString
            slo.add(sl)
            // Each item is announced at its new last index. With 2 rows present, adding 3 notifies
            // positions 2, 3 and 4.
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray() {
        // The size is captured before clearing, because it is 0 afterwards and the removed range
        // would be empty.
        var size = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, size)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var view: View = view
        var list : LinearLayout = view.findViewById(R.id.list) as LinearLayout
        var subject : TextView = view.findViewById(R.id.text_subject) as TextView
        var date : TextView = view.findViewById(R.id.text_date) as TextView
        var status : TextView = view.findViewById(R.id.text_status) as TextView
        /**
         * The layout's original colour list is saved so that the `else` branch can reset a
         * recycled row that was previously tinted.
         */
        var statusColors = status.textColors
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        // `attachToRoot` is false because RecyclerView attaches the row itself.
        v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_inform2, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl = slo[position]

        holder!!.subject!!.setText(sl.subject)
        holder!!.date!!.setText(sl.create_date)
        holder!!.status!!.setText(sl.status)

        // Status colour: 0 = red, 1 = orange, 3 = green
        when(sl.status_int){
            "0" -> holder!!.status!!.setTextColor(parent_view.resources.getColor(R.color.red))
            "1" -> holder!!.status!!.setTextColor(parent_view.resources.getColor(R.color.orange))
            "3" -> holder!!.status!!.setTextColor(parent_view.resources.getColor(R.color.green))
            else -> holder!!.status!!.setTextColor(holder!!.statusColors)
        }

        // The listener is replaced on every bind, so a recycled row opens the record now at its
        // position, not an earlier one.
        holder!!.list!!.setOnClickListener {
            val intent = Intent(parent_view, MapDetailActivity::class.java).apply {
                // The numeric id is sent as a string, and coordinates are passed on as received
                // strings.
                putExtra("id", sl.id.toString())
                putExtra("title", parent_view.resources.getString(R.string.title_safety_follow))
                // MapDetailActivity shows the report's place and pins its point (it requires both).
                putExtra("subject", sl.subject)
                putExtra("location", sl.near_location)
                putExtra("latitude", sl.latitude)
                putExtra("longitude", sl.longtitude)
            }
            parent_view.startActivity(intent)
        }
    }

    override fun getItemCount(): Int {
        return slo!!.size
    }

}
