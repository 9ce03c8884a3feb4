/*
 * Shows hotline entries in a RecyclerView and opens the phone dialer for the tapped one. Callers
 * pass JSON strings to addDataArray, which parses each into a ShowListObject and appends it to
 * slo. onBindViewHolder hands the row's object to ViewHolder.bindItems, which shows the name and
 * makes a tap start a dial intent through CustomTransit.
 */
package th.go.obvivex.app.library.adapter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.ShowListObject
import th.go.obvivex.app.library.utils.CustomTransit

class HotlineAdapter(var context: Context) : RecyclerView.Adapter<HotlineAdapter.ViewHolder>() {

    private var slo: MutableList<ShowListObject> = mutableListOf()

    override fun getItemCount(): Int {
        return this.slo.size
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        var v = LayoutInflater.from(parent.context).inflate(R.layout.list_hotline, parent, false)

        return ViewHolder(v)
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(context,slo[position])
    }


    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * The views are looked up on every bind. The number is read once here, so the listener
         * dials the value held when the row was bound. ACTION_DIAL only fills in the dialer and
         * does not place the call.
         */
        fun bindItems(context: Context,l: ShowListObject) {
            val item = l
            val phoneNo = item.tel
            val menuName = itemView.findViewById<TextView>(R.id.menuName)
            menuName.text = item.cate_name
            val hotName = itemView.findViewById<LinearLayout>(R.id.hotName)
            hotName.setOnClickListener {

                val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNo"))
                CustomTransit.startActivityStay(context, intent)
            }

        }


    }

    /**
     * This appends and never replaces, so call clearDataArray first to reload. Each string must be
     * a JSON object with id, subject and tel keys. A non-object fails the cast, and a missing key
     * makes get return null, so the loop throws and rows already added stay.
     */
    fun addDataArray(al: ArrayList<String>) {

        for (i in 0 until al.size) {

            val json = al[i]
            val parser = JsonParser()
            val jsonTree = parser.parse(json)
            val jsonObject = jsonTree as JsonObject
            val item = ShowListObject()
            item.id = jsonObject.get("id").asInt
            item.cate_name = jsonObject.get("subject").asString
            item.tel = jsonObject.get("tel").asString

            //add data
            this.slo.add(item)
            // This runs once per appended row, so three strings redraw the whole list three times.
            notifyDataSetChanged()
        }

    }

    fun clearDataArray() {
        this.slo.clear()
        notifyDataSetChanged()
    }
}
