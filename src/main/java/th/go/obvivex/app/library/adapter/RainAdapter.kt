/*
 * Turns JSON strings into ShowListObject items and shows each one in a list_temp_rain row with its
 * date, title and an icon image. Callers add data through addDataArray and reset it with
 * clearDataArray. Both edit the private slo list, which getItemCount and onBindViewHolder read by
 * position, so rows change only after those calls notify the adapter.
 */
package th.go.obvivex.app.library.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.ShowListObject

class RainAdapter(var context: Context ) : RecyclerView.Adapter<RainAdapter.ViewHolder>() {
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindItems(context: Context, ls: ShowListObject) {
            // The views are looked up by id on each bind rather than cached in the holder.
            itemView.findViewById<TextView>(R.id.text_date).text = ls.date
            itemView.findViewById<TextView>(R.id.text_detail).text = ls.title

            // Glide loads ls.icon, keeps both the source and the decoded image in its disk cache,
            // and scales the picture to fit inside img_temp.
            Glide.with(context!!)
                .load(ls.icon)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .fitCenter()
                .into(itemView.findViewById<ImageView>(R.id.img_temp))

        }
    }

    private var slo: MutableList<ShowListObject> = mutableListOf()

    override fun getItemCount(): Int {
        return slo.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v =
            LayoutInflater.from(parent.context).inflate(R.layout.list_temp_rain, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(context, slo[position])
    }

    fun addDataArray(al: ArrayList<String>) {
        for (s in al) {

            // Each string must be a JSON object with description, date, icon, temp and title keys.
            // The cast throws on any other JSON, and a missing key gives null, so the following
            // accessor throws.
            val jo = com.google.gson.JsonParser()
                .parse(s) as com.google.gson.JsonObject
            val sl = ShowListObject()
            sl.description = jo["description"].asString
            sl.date = jo["date"].asString
            sl.icon = jo["icon"].asString
            sl.temp = jo["temp"].asFloat
            sl.title = jo["title"].asString
            slo.add(sl)
            // Items are appended, not replaced, so call clearDataArray first to show a fresh list.
            notifyDataSetChanged()
        }
    }

    fun clearDataArray(){
        slo.clear()
        notifyDataSetChanged()
    }
}
