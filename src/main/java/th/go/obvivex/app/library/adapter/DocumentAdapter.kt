/*
 * Shows a list of document subjects parsed from JSON strings, and opens the matching document when
 * a row is tapped. addDataArray appends one ShowListObject per string and notifies each insertion,
 * and clearDataArray empties the list. On a tap, onBindViewHolder either sends the row's link to
 * the system as an ACTION_VIEW intent or starts FileDetailActivity with the row's id, fn_name and
 * cmd. v holds the row view inflated most recently, and its context launches the link intent.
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

/**
 * parent_view is the Context for the explicit FileDetailActivity intent.
 */
class DocumentAdapter(private val parent_view: FragmentActivity): RecyclerView.Adapter<DocumentAdapter.ViewHolder>() {
    private var gson: Gson? = null
    private var json = ""
    private var slo: MutableList<ShowListObject> = ArrayList()
    private lateinit var v: View

    fun addDataArray(al: ArrayList<String>) {

        for(i in al.indices){
            val item = al[i]

            // A string that is not an object, or that lacks id, subject, link, file_len, fn_name
            // or cmd, throws here. Rows added earlier in the call are kept.
            val jsonElement = JsonParser().parse(item) as JsonObject

            val so: ShowListObject = ShowListObject()
            so.id = jsonElement["id"].asInt
            so.subject = jsonElement["subject"].asString
            so.link = jsonElement["link"].asString
            so.file_len = jsonElement["file_len"].asInt
            so.fn_name = jsonElement["fn_name"].asString
            so.cmd = jsonElement["cmd"].asString
            slo.add(so)
            notifyItemInserted(slo.size - 1)
        }

    }

    fun clearDataArray(){
        // The size is captured before clearing so the removed range matches what the RecyclerView
        // was showing.
        val len = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, len)

    }
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl = slo[position]
        holder.subject.text = sl.subject
        holder.list.setOnClickListener {
            // A file_len of exactly 1 opens the link directly. Any other value, including 0, goes
            // to the detail screen.
            if(sl.file_len == 1){
                //on click file
                val filename: String = sl.link.toString()
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(filename)
                // v is set by onCreateViewHolder, which runs before any bind. If no installed app
                // handles the Uri, startActivity throws ActivityNotFoundException.
                v.context.startActivity(i)
            }else{
                // The detail screen receives id, a fixed Thai title, fn_name and cmd as extras.
                val intent = Intent(parent_view, FileDetailActivity::class.java)
                intent.putExtra("id", sl.id)
                intent.putExtra("title", "เอกสาร")
                intent.putExtra("fn_name", sl.fn_name)
                intent.putExtra("cmd", sl.cmd)
                parent_view.startActivity(intent)
            }


        }
    }

     override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DocumentAdapter.ViewHolder {
        v = LayoutInflater.from(parent.context).inflate(R.layout.list_file_subject, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return slo.size
    }

    inner class ViewHolder(view: View): RecyclerView.ViewHolder(view){
        var view: View = view

        var list: LinearLayout  = view.findViewById(R.id.list)

        var subject: TextView  = view.findViewById(R.id.subject)
    }
}
