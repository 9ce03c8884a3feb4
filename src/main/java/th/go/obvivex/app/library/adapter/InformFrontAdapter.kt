/*
 * Shows a list of reports parsed from JSON strings, and opens MapDetailActivity for the report
 * that is tapped. Each row shows a reply image, an after image, a subject, a nearby location and a
 * creation date. Callers add rows with addDataArray and empty the list with clearDataArray; both
 * change the backing list slo and then notify RecyclerView. onCreateViewHolder inflates
 * list_inform_front, and onBindViewHolder reads slo by position, so slo must only change together
 * with a matching notify call.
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
import th.go.obvivex.app.ceo.MapDetailActivity
import th.go.obvivex.app.library.Object.ShowListObject
import th.go.obvivex.app.library.utils.User

class InformFrontAdapter(private val parent_view: FragmentActivity) : RecyclerView.Adapter<InformFrontAdapter.ViewHolder>() {    private var gson: Gson? = null
    private var user: User? = null
    private lateinit var v: View
    /**
     * Backing list in display order. getItemCount and onBindViewHolder read it, and only
     * addDataArray and clearDataArray change it.
     */
    private var slo: MutableList<ShowListObject> = ArrayList()
    private var json: String? = null

    private var menu: String? = null


    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var list: LinearLayout
        var img_reply: ImageView
        var img_after: ImageView
        var subject: TextView
        var near_location: TextView
        var create_date: TextView

        init {
            list = view.findViewById(R.id.list) as LinearLayout
            img_reply = view.findViewById(R.id.img_reply)
            img_after = view.findViewById(R.id.img_after)
            subject = view.findViewById(R.id.subject)
            near_location = view.findViewById(R.id.near_location)
            create_date = view.findViewById(R.id.create_date)
        }
    }

    init {

        json = ""
        menu = "mainActivity"
    }

    fun changeMenu(getMenu: String) {
        menu = getMenu
    }

    /**
     * Each string must parse to a JSON object. id, subject, image_after, image_reply,
     * near_location and create_date_text are read without a null check, while latitude and
     * longtitude use safe calls, so a missing key there leaves the field null. Rows are appended
     * and announced one at a time: three strings added to a list of 5 notify positions 5, 6 and 7.
     */
    fun addDataArray(al: ArrayList<String>) {
        val max = al.size
        for (i in 0 until max) {
            val gson = al[i]
            val parser = JsonParser()
            val jo = parser.parse(gson) as JsonObject
            val sl = ShowListObject()
            sl.id = jo.get("id").asInt
            sl.subject = jo.get("subject").asString
            sl.image_after = jo.get("image_after").asString
            sl.image_reply = jo.get("image_reply").asString
            sl.near_location = jo.get("near_location").asString
            sl.latitude = jo.get("latitude")?.asString
            sl.longtitude = jo.get("longtitude")?.asString
            sl.create_date = jo.get("create_date_text").asString

            slo.add(sl)
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray() {
        // The size is taken before clearing so that the removal notice covers exactly the rows
        // that were there; an empty list notifies a range of zero.
        val size = slo.size
        slo.clear()
        this.notifyItemRangeRemoved(0, size)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_inform_front, viewGroup, false)

        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val sl = slo[position]

        user = User(parent_view)
        // Both images are centre-cropped and all their versions are cached on disk, so rebinding a
        // recycled row reloads from the cache rather than the network.
        Glide.with(parent_view)
                .load(sl.image_reply)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.img_reply)

        Glide.with(parent_view)
                .load(sl.image_after)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.img_after)

        holder.subject.text = sl.subject
        holder.near_location.text = sl.near_location
        holder.create_date.text = sl.create_date

        // The listener captures this row's item, so each bind replaces the listener left by the
        // row's previous item.
        holder.list.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val i = Intent(parent_view, MapDetailActivity::class.java)
                // The id goes out as a String extra, and the coordinates go out as the stored
                // strings, which may be null.
                i.putExtra("id", sl.id.toString())
                i.putExtra("subject", sl.subject); i.putExtra("location", sl.near_location)
                i.putExtra("latitude", sl.latitude); i.putExtra("longitude", sl.longtitude)
                parent_view!!.startActivity(i)
            }
        })


    }


    override fun getItemCount(): Int {
        return slo.size
    }
}
