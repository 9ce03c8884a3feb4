/*
 * Lists service form records as rows with a subject, a creation date and a coloured status, and
 * opens ServiceFormDetailActivity for the tapped record. JSON strings passed to addDataArray
 * become ShowListObject items in slo. Unlike the other adapters here, it notifies the exact
 * inserted position and the removed range rather than refreshing the whole list. parent_view
 * supplies the colours and starts the detail activity. The holder caches its views and the
 * layout's original status colours.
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

import th.go.obvivex.app.R
import th.go.obvivex.app.follow.ServiceFormDetailActivity
import th.go.obvivex.app.library.Object.ShowListObject

class ServiceFormAdapter (private val parent_view: FragmentActivity) :
    RecyclerView.Adapter<ServiceFormAdapter.ViewHolder>() {
    private lateinit var v: View
    private var slo : MutableList<ShowListObject> = mutableListOf()
    private var json:String = ""
    private var gson : Gson? = null

    fun addDataArray(al:ArrayList<String>){
        for (s in al){
            // Every key read below must be present. The first missing key throws, and strings
            // earlier in the batch stay added and notified.
            val jo = com.google.gson.JsonParser()
                .parse(s) as com.google.gson.JsonObject

            val sl = ShowListObject()
            sl.id = jo["id"].asInt
            sl.subject = jo["subject"].asString
            sl.description = jo["description"].asString
            sl.status = jo["status"].asString
            // Kept as text and matched against "0" (red) and "1" (green) when binding. Any other
            // value uses the layout's default text colour.
            sl.status_int = jo["status_int"].asString
            sl.uploadKey = jo["uploadKey"].asString
            sl.create_date = jo["create_date"].asString

            sl.fn_name = jo["fn_name"].asString
            sl.title_detail = jo["title_detail"].asString
            sl.status = jo["status"].asString

            slo.add(sl)

            // Notifies only the new last position. For example, the third item appended to an
            // empty list is reported as position 2.
            notifyItemInserted(slo.size-1)
        }
    }

    fun clearDataArray(){
        // The size is captured before clearing because notifyItemRangeRemoved needs the number of
        // rows that were there, and after clear() it would be 0.
        val sz = slo.size
        slo.clear()
        notifyItemRangeRemoved(0,sz)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_inform2, parent, false)
        v = view
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return slo.size
    }

    override fun onBindViewHolder(holder: ServiceFormAdapter.ViewHolder, position: Int) {
        val sl = slo[position]
        holder.subject.text = sl.subject
        holder.date.text = sl.create_date
        holder.status.text = sl.status

        // Colour the status text by status code
        when(sl.status_int) {
            "0" -> holder.status.setTextColor(parent_view.resources.getColor(R.color.red))
            "1" -> holder.status.setTextColor(parent_view.resources.getColor(R.color.green))
            else -> holder.status.setTextColor(holder.statusColors)
        }

        // The listener captures sl and is replaced on each bind, so a recycled row opens the
        // record it currently shows. The id is sent as a string extra under "id".
        holder.list.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent(parent_view, ServiceFormDetailActivity::class.java)
                intent.putExtra("id",sl.id.toString())
                parent_view.startActivity(intent)
            }
        })
    }

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var view: View = v
        var list: LinearLayout = view.findViewById<LinearLayout>(R.id.list)
        var subject: TextView = view.findViewById<TextView>(R.id.text_subject)
        var date: TextView = view.findViewById<TextView>(R.id.text_date)
        var status: TextView = view.findViewById<TextView>(R.id.text_status)
        /**
         * These colours are read when the holder is created, before any bind recolours the text.
         * That lets the else branch restore the layout's colours on a reused row.
         */
        val statusColors = status.textColors
    }
}
