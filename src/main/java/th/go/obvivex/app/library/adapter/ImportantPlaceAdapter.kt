/*
 * Lists important places, each with an image and a title built from JSON strings, and opens a
 * detail screen when a row is tapped. addDataArray fills slo, which onBindViewHolder and
 * getItemCount read, and clearDataArray empties it. Every bind loads the image and sets a click
 * handler that passes the place's id and fn_name on.
 */
package th.go.obvivex.app.library.adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.ShowListObject
import th.go.obvivex.app.main.DetailActivity

class ImportantPlaceAdapter(private val parent_view: FragmentActivity) : RecyclerView.Adapter<ImportantPlaceAdapter.ViewHolder>() {

    private var slo: MutableList<ShowListObject> = ArrayList()

    private var gson: Gson? = null
    private var json = ""
    lateinit private var v: View

    /**
     * Each string must be a JSON object with an integer id and with subject, display_image and
     * fn_name. A missing key makes the call throw, and the rows added before it are kept.
     */
    fun addDataArray(al: ArrayList<String>) {
        for (k in al.indices) {
            val data = al[k]
            val d = JsonParser().parse(data) as JsonObject
            val obj = ShowListObject()

            obj.id = d.get("id").asInt
            obj.subject = d.get("subject").asString
            obj.display_image = d.get("display_image").asString
            obj.fn_name = d.get("fn_name").asString

            slo.add(obj)
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray() {
        // Captured before clear so that the removal notice spans all of the former rows.
        val size = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, size)
    }


    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_normal, viewGroup, false)!!

        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl = slo[position]

        // centerCrop fills the image view and crops whatever does not fit.
        Glide.with(parent_view)
                .load(sl.display_image)
                .centerCrop()
                .crossFade()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.img)

        holder.subject.text = sl.subject

        // The listener captures this row's item, so a recycled holder gets a fresh listener on
        // each bind.
        holder.list.setOnClickListener { v ->
            val intent = Intent(parent_view, DetailActivity::class.java)
            intent.putExtra("id", sl.id)
            intent.putExtra("title", "รายละเอียดสถานที่สำคัญ")
            intent.putExtra("fn_name", sl.fn_name)
            parent_view.startActivity(intent)
        }
    }


    override fun getItemCount(): Int {
        return slo.size
    }

    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {

        var list: LinearLayout = view.findViewById(R.id.list)
        var img: ImageView = view.findViewById(R.id.img)
        var subject: TextView = view.findViewById(R.id.subject)
    }
}
