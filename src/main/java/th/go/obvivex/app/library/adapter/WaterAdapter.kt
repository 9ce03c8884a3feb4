/*
 * Feeds a RecyclerView with rows built from JSON strings. addDataArray parses each string into a
 * ShowListObject and appends it to slo. onBindViewHolder copies that item's station and water text
 * into a row inflated from list_water. slo is the only data source: getItemCount reads its size,
 * and every add or clear sends the matching insert or remove notification so the view stays in
 * step.
 */
package th.go.obvivex.app.library.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.ShowListObject

class WaterAdapter(private val parent_view: FragmentActivity) :
    RecyclerView.Adapter<WaterAdapter.ViewHolder>() {

    private var gson: Gson? = null
    private var slo: MutableList<ShowListObject> = ArrayList()
    private lateinit var v: View
    private var json: String = ""

    /**
     * Each string must be a JSON object with an integer id and string station and water fields. A
     * string that parses to anything else fails the cast. A missing field makes get return null,
     * so the access throws, and rows added before it stay.
     */
    fun addDataArray(al: ArrayList<String>) {
        al.forEach {
            val je = JsonParser().parse(it)
            val jo = je as JsonObject
            val slo = ShowListObject()
            slo.id = jo.get("id").asInt
            slo.station = jo.get("station").asString
            slo.water = jo.get("water").asString
            this.slo.add(slo)
            // One insert is notified per row at the new last index. For example, adding two
            // strings to a three-item list notifies positions 3, then 4.
            notifyItemInserted(this.slo.size - 1)
        }
    }



    fun clearDataArray() {
        // The size is read before clear, because afterwards it would be zero and the removal
        // notification would cover no rows.
        val no_item = slo.size
        this.slo.clear()
        notifyItemRangeRemoved(0, no_item)
    }


    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_water, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = slo[position]
        holder.station.text = item.station
        holder.water.text = item.water
    }

    override fun getItemCount(): Int {
        return slo.size
    }

    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {

        var list: ConstraintLayout? = view.findViewById(R.id.list)
        var station: TextView = view.findViewById(R.id.station) as TextView
        var water: TextView = view.findViewById(R.id.water) as TextView
    }
}
