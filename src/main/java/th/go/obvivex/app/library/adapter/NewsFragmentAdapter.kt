/*
 * Shows news items in a RecyclerView, each built from one JSON string into a ShowListObject.
 * Callers pass raw JSON strings to addDataArray and empty the list with clearDataArray, and both
 * methods tell the RecyclerView exactly which rows changed. Binding loads the item's image with
 * Glide and sets its subject. Tapping a row opens DetailActivity with the item's id, title_detail
 * and fn_name as extras.
 */
package th.go.obvivex.app.library.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.ShowListObject
import th.go.obvivex.app.main.DetailActivity

class NewsFragmentAdapter(private val parent_view: Context, private var fn_name:String = "newsDetail") :
    RecyclerView.Adapter<NewsFragmentAdapter.ViewHolder>() {
    private lateinit var v: View

    private val slo = ArrayList<ShowListObject>()
    private val gson = Gson()
    private var json = ""
    private var fn_detail = ""

    /**
     * Each string must be a JSON object that holds all eight keys. A non-object string fails the
     * cast. A missing key returns null from get, so the conversion that follows throws. Items
     * parsed before a failing string stay in the list.
     */
    fun addDataArray(al:ArrayList<String>){
        for (i in 0 until al.size){
            val o = al[i]
            val jo = JsonParser().parse(o) as JsonObject
            val sl = ShowListObject()
            sl.id = jo.get("id").asInt
            sl.subject = jo.get("subject").asString
            sl.display_image = jo.get("display_image").asString
            sl.fn_name = jo.get("fn_name").asString
            sl.link = jo.get("link").asString
            sl.table = jo.get("table").asString
            sl.uploadKey = jo.get("uploadKey").asString
            sl.title_detail = jo.get("title_detail").asString
            slo.add(sl)
            // Announces each item at its new last index. For example, with 3 rows already shown,
            // the first new item is announced at position 3 and the next at 4.
            notifyItemInserted(slo.size - 1)
        }
    }
    fun clearDataArray(){
        // The size is read before clear so the removal range covers the old rows; read afterwards
        // it would be 0 and nothing would be announced.
        val size = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, size)
    }

    override fun getItemCount(): Int {
        return slo.size
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): NewsFragmentAdapter.ViewHolder {
        v = LayoutInflater.from(viewGroup.context).inflate(
            R.layout.list_fragment_news2,
            viewGroup,
            false
        )
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: NewsFragmentAdapter.ViewHolder, position: Int) {
        val sl = slo[position]
        // DiskCacheStrategy.ALL keeps both the source image and the centre-cropped result on disk,
        // so a recycled row can reload the image from disk.
        Glide.with(parent_view).load(sl.display_image)
            .centerCrop()
            .crossFade()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(holder.img)
        holder.subject.text = sl.subject
        // The listener captures this position's sl. When a recycled holder is bound again, its
        // listener is replaced with one for the new item.
        holder.list.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                val intent = Intent(parent_view,DetailActivity::class.java)
                intent.putExtra("id",sl.id)
                intent.putExtra("title",sl.title_detail)
                intent.putExtra("fn_name",sl.fn_name)
                parent_view.startActivity(intent)
            }

        })
    }


    /**
     * Looks up the row's views once per inflated layout. The layout must contain list, img and
     * subject, or findViewById returns null and the non-null assignment throws.
     */
    inner class  ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var view:View
        var list:LinearLayout
        var img:ImageView
        var subject:TextView
        init {
            view = itemView
            list = itemView.findViewById(R.id.list)
            img = itemView.findViewById(R.id.img)
            subject = itemView.findViewById(R.id.subject)
        }
    }
}
