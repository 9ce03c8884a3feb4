/*
 * Lists documents by subject in a RecyclerView, filling its rows from JSON strings. addDataArray
 * parses each string into a ShowListObject and appends it to slo. onBindViewHolder shows the
 * subject and routes a tap. An entry whose file_len is 1 opens its link with an ACTION_VIEW
 * intent. Any other entry opens FileDetailActivity with its id, its fn_name and a fixed Thai
 * title.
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

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.ShowListObject
import th.go.obvivex.app.main.FileDetailActivity

class TaxListAdapter(private val parent_view: FragmentActivity) : RecyclerView.Adapter<TaxListAdapter.ViewHolder>() {

    private var slo: MutableList<ShowListObject> = ArrayList()
    private var gson: Gson? = null
    private var json = ""

    private lateinit var v: View

    fun clearDataArray() {
        val size = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, size)
    }

    /**
     * Each string must be a JSON object with the keys id, subject, link, file_len and fn_name. A
     * missing key leaves get returning null, so the asInt or asString call after it fails, and a
     * root that is not an object fails the cast. Each entry is announced at its new last index, so
     * the third entry is inserted at index 2.
     */
    fun addDataArray(al: ArrayList<String>) {
        for (i in al.indices) {
            val img = al[i]
            val parser = JsonParser()
            val rootObj = parser.parse(img) as JsonObject
            val list = ShowListObject()
            list.id = rootObj.get("id").asInt
            list.subject = rootObj.get("subject").asString
            list.link = rootObj.get("link").asString
            list.file_len = rootObj.get("file_len").asInt
            list.fn_name = rootObj.get("fn_name").asString
            slo.add(list)
            notifyItemInserted(slo.size - 1)
        }
    }

    init {
        json = ""
    }

    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {

        var list: LinearLayout
        var subject: TextView

        init {
            list = view.findViewById(R.id.list) as LinearLayout
            subject = view.findViewById(R.id.subject) as TextView
        }
    }


    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        val itemView = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_file_subject, viewGroup, false)
        // v keeps the most recently inflated row; it is read only to get a context for starting
        // the ACTION_VIEW intent.
        v = itemView
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl = slo[position]
        holder.subject.text = sl.subject

        // The listener captures sl from this bind, so a tap acts on the entry the row showed when
        // it was bound.
        holder.list.setOnClickListener {
            if (sl.file_len == 1) {
                val url = sl.link.toString()

                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(url)
                v.context.startActivity(i)
            } else {
                val i = Intent(parent_view, FileDetailActivity::class.java)
                i.putExtra("id", sl.id)
                i.putExtra("title", "เอกสาร")
                i.putExtra("fn_name", sl.fn_name)
                parent_view.startActivity(i)
            }
        }

    }

    override fun getItemCount(): Int {
        return slo.size
    }
}
