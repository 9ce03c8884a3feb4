/*
 * Shows a RecyclerView of image tiles built from JSON strings, where each tile opens
 * DetailActivity when tapped. addDataArray parses the strings into ShowListObject items kept in
 * slo, and onCreateViewHolder inflates list_km_main rows. onBindViewHolder loads the item's
 * display_image through Glide and wires the row click to an Intent carrying the item's fields.
 * getItemCount and the notifications both track slo, so list changes go through addDataArray and
 * clearDataArray.
 */
package th.go.obvivex.app.library.adapter

import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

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

class kmFrontAdapter(private val parent_view: FragmentActivity) :
    RecyclerView.Adapter<kmFrontAdapter.ViewHolder>() {

    private var gson: Gson? = null
    private var slo: MutableList<ShowListObject> = ArrayList()
    private lateinit var v: View
    private var json: String = ""

    /**
     * Each string must be a JSON object with an integer id and string subject, display_image,
     * fn_name, title_detail and cmd. A missing field or a non-object string throws mid-loop, and
     * earlier rows stay added.
     */
    fun addDataArray(al: ArrayList<String>) {
        al.forEach {

            val je = JsonParser().parse(it)
            val jo = je as JsonObject
            val slo = ShowListObject()
            slo.id = jo.get("id").asInt
            slo.subject = jo.get("subject").asString
            slo.display_image = jo.get("display_image").asString
            slo.fn_name = jo.get("fn_name").asString
            slo.title_detail = jo.get("title_detail").asString
            slo.cmd = jo.get("cmd").asString
            this.slo.add(slo)
            // Notifies the single position just appended, which is always the last index of slo.
            notifyItemInserted(this.slo.size - 1)
        }
    }

    fun clearDataArray() {
        // Read before clearing, or the removed range would have zero length.
        val no_item = slo.size
        this.slo.clear()
        notifyItemRangeRemoved(0, no_item)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_km_main, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = slo[position]
        Log.e("wit display_image", item.display_image)
        // The request is tied to the activity's lifecycle. DiskCacheStrategy.ALL caches both the
        // source and the resized image, and fitCenter scales the picture to fit inside the
        // ImageView.
        Glide.with(parent_view)
            .load(item.display_image)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .fitCenter()
            .into(holder.img)
                // The listener captures this position's item, and each rebind replaces it, so a
                // recycled row opens the item it currently shows.
                holder.list.setOnClickListener {
                    // The four extras go under fixed keys. Note that "title" carries title_detail,
                    // not subject.
                    val intent = Intent(parent_view, DetailActivity::class.java).apply {
                        putExtra("id", item.id)
                        putExtra("title", item.title_detail)
                        putExtra("cmd", item.cmd)
                        putExtra("fn_name", item.fn_name)
                    }
                    parent_view.startActivity(intent)
              }
    }

    override fun getItemCount(): Int {
        return slo.size
    }

    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var list: LinearLayout = view.findViewById(R.id.list)
        var img: ImageView = view.findViewById(R.id.img_km_main) as ImageView
    }
}
