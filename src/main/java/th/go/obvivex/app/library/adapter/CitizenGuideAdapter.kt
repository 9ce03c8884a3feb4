/*
 * Lists citizen-guide entries by subject in a RecyclerView, filled from JSON strings through
 * addDataArray and emptied by clearDataArray. Every row uses one layout. Tapping a row opens the
 * entry's link directly when it has exactly one file. Otherwise it starts
 * CitizenGuideDetailActivity to list the files.
 */
package th.go.obvivex.app.library.adapter

import android.content.Intent
import android.net.Uri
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

import java.io.Serializable

import th.go.obvivex.app.R
import th.go.obvivex.app.citizenGuide.CitizenGuideDetailActivity
import th.go.obvivex.app.library.Object.ShowListObject

class CitizenGuideAdapter(private val parent_view: FragmentActivity) : RecyclerView.Adapter<CitizenGuideAdapter.ViewHolder>() {

    private val slo = ArrayList<ShowListObject>()
    private lateinit var v: View
    private lateinit var gson: Gson
    private var json = ""

    /**
     * Appends one row per JSON string. Each string must be a JSON object with id, subject, link,
     * file_len and fn_name, because Gson's get returns null for a missing key and the asInt or
     * asString call then throws.
     */
    fun addDataArray(al: ArrayList<String>) {
        for (i in al.indices) {
            val s = al[i]
            val jsonObject = JsonParser().parse(s) as JsonObject
            val sobj = ShowListObject()
            sobj.id = jsonObject.get("id").asInt
            sobj.subject = jsonObject.get("subject").asString
            sobj.link = jsonObject.get("link").asString
            sobj.file_len = jsonObject.get("file_len").asInt
            sobj.fn_name = jsonObject.get("fn_name").asString
            slo.add(sobj)
            // Each insert is reported at its new last index, which keeps RecyclerView positions
            // aligned with slo.
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray() {
        val size = slo.size
        slo.clear()
        // The old size is captured first so the removed range covers every previous row. An empty
        // list reports a range of zero.
        notifyItemRangeRemoved(0, size)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_file_subject, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl = slo[position]
        holder.subject.text = sl.subject
        holder.list.setOnClickListener {
            // A single file opens its link directly; otherwise show the file list
            if (sl.file_len == 1) {
                // The link goes to ACTION_VIEW, so whichever app handles that URI opens it.
                val url = sl.link.toString()
                val obj = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(url)
                }
                // Started from the context of the view most recently inflated into v, not from the
                // tapped row.
                v.context.startActivity(obj)
            }else {
                // Every file_len other than 1, including 0, comes here. The detail activity
                // receives id and fn_name with a fixed title.
                val obj = Intent(parent_view, CitizenGuideDetailActivity::class.java).apply {
                    putExtra("id", sl.id as Serializable?)
                    putExtra("title", "เอกสาร")
                    putExtra("fn_name", sl.fn_name)
                }
                parent_view.startActivity(obj)
            }
        }
    }

    override fun getItemCount(): Int {
        return slo.size
    }

    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var list: LinearLayout
        var subject: TextView

        init {
            list = view.findViewById(R.id.list)
            subject = view.findViewById(R.id.subject)
        }
    }
}
