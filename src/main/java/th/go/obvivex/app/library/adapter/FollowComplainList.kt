/*
 * Lists complaint follow-up entries and opens a detail screen for the one tapped. addDataArray
 * parses each JSON string into a ShowListObject and announces each insertion, and clearDataArray
 * removes every row. onBindViewHolder styles each row from its item's read state and status code.
 * It then attaches a click that passes the item's fields as Intent extras to FollowContactDetail,
 * started from the FragmentActivity given to the constructor.
 */
package th.go.obvivex.app.library.adapter

import android.content.Intent
import android.graphics.Typeface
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
import th.go.obvivex.app.contactus.FollowContactDetail
import th.go.obvivex.app.library.Object.ShowListObject

class FollowComplainList(private val parent_view: FragmentActivity) :
        RecyclerView.Adapter<FollowComplainList.ViewHolder>() {
    private lateinit var v: View
    private var slo: MutableList<ShowListObject> = ArrayList()
    private var json: String? = ""
    private val gson: Gson? = null

    fun addDataArray(al: ArrayList<String>) {

        for (i in al.indices) {
            val s = al[i]
            // All seven keys must be present with primitive values; id must parse as an int and
            // status_int is kept as a string, which is why the colour cases compare strings.
            val jsonO = JsonParser().parse(s) as JsonObject
            val sl = ShowListObject()
            sl.id = jsonO.get("id").asInt
            sl.subject = jsonO.get("subject").asString
            sl.detail = jsonO.get("detail").asString
            sl.reply = jsonO.get("reply").asString
            sl.create_date = jsonO.get("create_date").asString
            sl.status = jsonO.get("status").asString
            sl.status_int = jsonO.get("status_int").asString
            slo.add(sl)
            this.notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray() {
        val size = slo.size
        slo.clear()
        // The count is taken before clear because the list is empty afterwards.
        this.notifyItemRangeRemoved(0, size)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_inform2, viewGroup, false)
        return ViewHolder(v)
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl = slo[position]

        // Unread items that already have a reply are shown in bold
        if (sl.read_status == "0" && sl.reply != "") {
            holder.subject.setTypeface(null, Typeface.BOLD)
            holder.date.setTypeface(null, Typeface.BOLD)
            holder.status.setTypeface(null, Typeface.BOLD)
        }

        // status_int codes map to colours: "0" red, "1" orange, "3" green. Any other value uses
        // the layout's default text colour.
        when (sl.status_int) {
            ("0") -> holder.status.setTextColor(parent_view.resources.getColor(R.color.red))
            ("1") -> holder.status.setTextColor(parent_view.resources.getColor(R.color.orange))
            ("3") -> holder.status.setTextColor(parent_view.resources.getColor(R.color.green))
            else -> holder.status.setTextColor(holder.defaultStatusColors)
        }


        holder.subject.text = sl.subject
        holder.date.text = sl.create_date
        holder.status.text = sl.status

        // The whole row container takes the click; the extras carry string fields only, and id and
        // create_date are not passed on.
        holder.list.setOnClickListener {
            val intent = Intent(parent_view, FollowContactDetail::class.java)
            intent.putExtra("subject", sl.subject)
            intent.putExtra("detail", sl.detail)
            intent.putExtra("reply", sl.reply)
            intent.putExtra("status", sl.status)
            intent.putExtra("status_int", sl.status_int)
            // parent_view is an Activity, so the new screen starts in its task without adding a
            // new-task flag.
            parent_view.startActivity(intent)
        }
    }

    override fun getItemCount(): Int {
        return slo.size
    }

    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var list: LinearLayout = view.findViewById(R.id.list)
        var subject: TextView = view.findViewById(R.id.text_subject)
        var status: TextView = view.findViewById(R.id.text_status)
        /**
         * Captured when the holder is built, before any binding changes the colour, so the else
         * branch can undo a red, orange or green left by an earlier item in a recycled row; status
         * must be assigned above this line because initializers run in order.
         */
        val defaultStatusColors = status.textColors
        var date: TextView = view.findViewById(R.id.text_date)
    }
}
