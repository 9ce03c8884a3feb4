/*
 * Parses JSON strings into ShowListObject items kept in slo and binds each to a
 * list_service_center row. The row shows the subject with a bracketed len suffix and a display
 * image. A tap on the row's content_list passes the item id to the listener supplied at
 * construction. addDataArray appends items and clearDataArray empties slo, and each one is
 * followed by a full refresh.
 */
package th.go.obvivex.app.library.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.ShowListObject
import th.go.obvivex.app.library.utils.CustomInterface

class ServiceCenterAdapter(
    val context: Context,
    val listener: CustomInterface.OnItemSelectedListener
) : RecyclerView.Adapter<ServiceCenterAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * It is held per holder but rewritten on every bind, so no suffix carries over from an
         * item the recycled row showed before.
         */
        private var len_text =""
        fun bindItems(context: Context, l: ShowListObject, listener: CustomInterface.OnItemSelectedListener) {
            // len is compared as text. "0" gives no suffix, and any other value, such as "3",
            // makes the pin text "Subject(3)".
            if(l.len!="0"){
                len_text = "(${l.len})"
            } else {
                len_text = ""
            }

            itemView.findViewById<TextView>(R.id.text_pin).text = l.subject + len_text

            Glide.with(context!!)
                .load(l.displayImage)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .fitCenter()
                .into(itemView.findViewById<ImageView>(R.id.pin_img))

            // A new click listener replaces the old one on each bind, so a recycled row always
            // reports the id of the item it currently shows. The id must be set, because l.id!!
            // throws on null.
            itemView.findViewById<LinearLayout>(R.id.content_list).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(v: View?) {
                listener.onItemSelected(l.id!!)
                }

            })
        }
    }

    private var slo: MutableList<ShowListObject> = mutableListOf()

    override fun getItemCount(): Int {
        return slo.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v =
            LayoutInflater.from(parent.context).inflate(R.layout.list_service_center, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(context, slo[position], listener)
    }

    fun addDataArray(al: ArrayList<String>) {
        for (s in al) {
            val jo = com.google.gson.JsonParser()
                .parse(s) as com.google.gson.JsonObject

            val sl = ShowListObject()
            // id is read as an int and len as a string, which matches the holder's text comparison
            // of len against "0".
            sl.id = jo["id"].asInt
            sl.subject = jo["subject"].asString
            sl.displayImage = jo["display_image"].asString
            sl.len = jo["len"].asString

            slo.add(sl)
            notifyDataSetChanged()
        }
    }

    fun clearDataArray(){
        slo.clear()
        notifyDataSetChanged()
    }
}
