/*
 * Shows a list of devices in a RecyclerView, built from JSON strings, where each row picks one of
 * two layouts by its normal_status and opens one of two screens when tapped. addDataArray parses
 * the strings into ShowListObject entries in slo and notifies the adapter for each one.
 * getItemViewType hands the position to onCreateViewHolder so it can inspect that item before
 * inflating. onBindViewHolder first restores the holder's saved default visibilities, then applies
 * the check result and availability styling, then sets the click target. The id given at
 * construction makes the first binding of a matching row open its screen on its own, at most once
 * per adapter.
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
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import de.hdodenhof.circleimageview.CircleImageView
import th.go.obvivex.app.R
import th.go.obvivex.app.device.DeviceDetailActivity
import th.go.obvivex.app.device.DeviceReferAddActivity
import th.go.obvivex.app.library.Object.ShowListObject

/**
 * The activity is used as the Glide context, the resource source and the starter of the next
 * screens, and noti_id names the row whose screen opens automatically.
 */
class DeviceReferAdapter(parent_view: FragmentActivity, noti_id: Int) : RecyclerView.Adapter<DeviceReferAdapter.ViewHolder>() {
    /**
     * Holds the most recently inflated row view; onCreateViewHolder overwrites it on every call.
     */
    private lateinit var v: View
    /**
     * Backing list for all rows; positions in it are the adapter positions and also the view
     * types.
     */
    private var slo: MutableList<ShowListObject> = ArrayList()
    private var gson: Gson? = null
    private val parent_view: FragmentActivity
    private val noti_id: Int
    private var json = ""
    /**
     * Set once the noti_id row has opened its screen, and never reset, so scrolling or rebinding
     * does not open it again.
     */
    private var notiOpened = false
    /**
     * Each string must be a JSON object with every key read below, since a missing key gives a
     * null element and the chained accessor throws. Items parsed before a failing string stay in
     * slo and are already announced.
     */
    fun addDataArray(al: ArrayList<String>) {
        (0 until al.size).forEach { i ->
            val prser = JsonParser()
            // The cast assumes an object at the top level; a JSON array or primitive here throws a
            // ClassCastException.
            val jo = prser.parse(al[i]) as JsonObject
            val ob = ShowListObject()
            // Only id is read as a number; every other field is kept as a string and compared as
            // text later, such as error_status against "0" to "3".
            ob.id = jo["id"].asInt
            ob.table = jo["table"].asString
            ob.brand = jo["brand"].asString
            ob.version = jo["version"].asString
            ob.place = jo["place"].asString
            ob.code = jo["code"].asString
            ob.description = jo["description"].asString
            ob.version_description = jo["version_description"].asString
            ob.address = jo["address"].asString
            ob.latitude = jo["latitude"].asString
            ob.longitude = jo["longitude"].asString
            ob.phone = jo["phone"].asString
            ob.phone2 = jo["phone2"].asString
            ob.phone3 = jo["phone3"].asString
            ob.display_image = jo["display_image"].asString
            ob.fn_name = jo["fn_name"].asString
            ob.uploadKey = jo["uploadKey"].asString
            ob.check_tmp_date = jo["check_tmp_date"].asString
            ob.check_tmp_date_next = jo["check_tmp_date_next"].asString
            ob.error_status = jo["error_status"].asString
            ob.normal_status = jo["normal_status"].asString
            ob.available = jo["available"].asString
            ob.version_normal_status = jo["version_normal_status"].asString
            ob.owner_name = jo["owner_name"].asString
            ob.province_id = jo["province_id"].asString
            ob.amphur_id = jo["amphur_id"].asString
            ob.tambon_id = jo["tambon_id"].asString
            ob.serial_number = jo["serial_number"].asString

            slo.add(ob)
            // Announcing each insertion right after adding it keeps slo.size - 1 equal to the new
            // row's position, e.g. the third added item is reported at position 2.
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray() {
        // The size must be read before clear(), because afterwards it is 0; with 5 rows this
        // removes positions 0 to 4.
        val size = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, size)
    }

    // The view type is the item's position, so onCreateViewHolder can pick the layout from that item
    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * i is the position that getItemViewType returned, so slo[i] is the row being created. A
     * normal_status of "0" picks the refer layout and any other value picks the standard layout.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {

        if (slo[i].normal_status == "0") {
            v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_device_refer, viewGroup, false)
        } else {
            v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_device, viewGroup, false)
        }
        return ViewHolder(v)
    }

    /**
     * A holder can be rebound to new data after clearDataArray and addDataArray, so every view
     * changed below is first reset to its defaults.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl = slo[position]

        // The image is center-cropped into the round avatar, faded in, and cached on disk both as
        // the source and as the transformed result.
        Glide.with(parent_view).load(sl.display_image).centerCrop().crossFade().diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.avatar)
        // The title joins brand and version with a fixed separator text.
        holder.subject.text = sl.brand +" รุ่น "+ sl.version
        holder.place.text = sl.place
        holder.code.text = sl.code
        holder.tv_check_date.text = sl.check_tmp_date
        holder.tv_check_date_next.text = sl.check_tmp_date_next

        //Result Check
        holder.date_block.visibility = holder.date_block_vis
        holder.arrow_block.visibility = holder.arrow_block_vis
        holder.block_date_next.visibility = holder.block_date_next_vis
        holder.description.text = holder.description_text
        // Each error_status sets the result text and its color. "0" hides the date block, "2" and
        // "3" show the description and make the next-date block INVISIBLE so it still takes up
        // space, and only "3" leaves the arrow at its default.
        if (sl.error_status == "0") {
            holder.date_block.visibility = View.GONE
            holder.tv_result.text = parent_view.resources.getString(R.string.ps_text_41)
            holder.tv_result.setTextColor(parent_view.resources.getColor(R.color.black))
            holder.arrow_block.visibility = View.VISIBLE
        } else if (sl.error_status == "1") {
            holder.tv_result.text = parent_view.resources.getString(R.string.ps_text_43)
            holder.tv_result.setTextColor(parent_view.resources.getColor(R.color.green_1))
            holder.arrow_block.visibility = View.VISIBLE
        } else if (sl.error_status == "2") {
            holder.tv_result.text = parent_view.resources.getString(R.string.ps_text_42)
            holder.tv_result.setTextColor(parent_view.resources.getColor(R.color.orange_5))
            holder.description.text = sl.description
            holder.arrow_block.visibility = View.VISIBLE
            holder.block_date_next.visibility = View.INVISIBLE
        } else if (sl.error_status == "3") {
            holder.tv_result.text = parent_view.resources.getString(R.string.ps_text_42)
            holder.tv_result.setTextColor(parent_view.resources.getColor(R.color.orange_5))
            holder.description.text = sl.description
            holder.block_date_next.visibility = View.INVISIBLE
        }

        // This runs after the status styling, so an unavailable device always loses its date
        // block, whatever its error_status was.
        if (sl.available == "1") {
            holder.available.visibility = View.GONE
        } else {
            holder.date_block.visibility = View.GONE
            holder.available.visibility = View.VISIBLE
        }


        // Rows from the refer layout open DeviceReferAddActivity with location, contact and area
        // fields. All other rows open DeviceDetailActivity with the fields it uses.
        if(sl.normal_status == "0") {
            // The automatic open happens only when the matching row is first bound, which means
            // after it scrolls into view. The flag is set before startActivity so a rebind during
            // the launch does not open it again.
            if (sl.id == noti_id && !notiOpened) {
                notiOpened = true
                var next_page = Intent(parent_view, DeviceReferAddActivity::class.java)
                next_page.putExtra("id", sl.id.toString())
                next_page.putExtra("brand", sl.brand)
                next_page.putExtra("version", sl.version)
                next_page.putExtra("avatar", sl.display_image)
                next_page.putExtra("address", sl.address)
                next_page.putExtra("description", sl.description)
                next_page.putExtra("place", sl.place)
                next_page.putExtra("phone", sl.phone)
                next_page.putExtra("phone2", sl.phone2)
                next_page.putExtra("phone3", sl.phone3)
                next_page.putExtra("latitude", sl.latitude)
                next_page.putExtra("longitude", sl.longitude)
                next_page.putExtra("check_date", sl.check_tmp_date)
                // owner is always sent as "1" from this adapter.
                next_page.putExtra("owner", "1")
                next_page.putExtra("check_date_next", sl.check_tmp_date_next)
                next_page.putExtra("available", sl.available)
                next_page.putExtra("owner_name", sl.owner_name)
                next_page.putExtra("province_id", sl.province_id)
                next_page.putExtra("amphur_id", sl.amphur_id)
                next_page.putExtra("tambon_id", sl.tambon_id)
                next_page.putExtra("serial_number", sl.serial_number)
                parent_view.startActivity(next_page)
            }
            // The listener is replaced on every bind so that it captures the row currently shown
            // in this holder.
            holder.list.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    var next_page = Intent(parent_view, DeviceReferAddActivity::class.java)
                    next_page.putExtra("id", sl.id.toString())
                    next_page.putExtra("brand", sl.brand)
                    next_page.putExtra("version", sl.version)
                    next_page.putExtra("avatar", sl.display_image)
                    next_page.putExtra("address", sl.address)
                    next_page.putExtra("description", sl.description)
                    next_page.putExtra("place", sl.place)
                    next_page.putExtra("phone", sl.phone)
                    next_page.putExtra("phone2", sl.phone2)
                    next_page.putExtra("phone3", sl.phone3)
                    next_page.putExtra("latitude", sl.latitude)
                    next_page.putExtra("longitude", sl.longitude)
                    next_page.putExtra("check_date", sl.check_tmp_date)
                    next_page.putExtra("owner", "1")
                    next_page.putExtra("check_date_next", sl.check_tmp_date_next)
                    next_page.putExtra("available", sl.available)
                    next_page.putExtra("owner_name", sl.owner_name)
                    next_page.putExtra("province_id", sl.province_id)
                    next_page.putExtra("amphur_id", sl.amphur_id)
                    next_page.putExtra("tambon_id", sl.tambon_id)
                    next_page.putExtra("serial_number", sl.serial_number)
                    parent_view.startActivity(next_page)
                }
            })
        } else {
            // Same one-time automatic open as the refer branch, but it targets the detail screen
            // for rows with any other normal_status.
            if (sl.id == noti_id && !notiOpened) {
                notiOpened = true
                var next_page = Intent(parent_view, DeviceDetailActivity::class.java)
                next_page.putExtra("id", sl.id.toString())
                next_page.putExtra("brand", sl.brand)
                next_page.putExtra("version", sl.version)
                next_page.putExtra("avatar", sl.display_image)
                next_page.putExtra("available", sl.available)
                next_page.putExtra("code", sl.code)
                next_page.putExtra("version_description", sl.version_description)
                next_page.putExtra("error_status", sl.error_status)
                next_page.putExtra("version_normal_status", sl.version_normal_status)
                parent_view.startActivity(next_page)
            }
            holder.list.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    var next_page = Intent(parent_view, DeviceDetailActivity::class.java)
                    next_page.putExtra("id", sl.id.toString())
                    next_page.putExtra("brand", sl.brand)
                    next_page.putExtra("version", sl.version)
                    next_page.putExtra("avatar", sl.display_image)
                    next_page.putExtra("available", sl.available)
                    next_page.putExtra("code", sl.code)
                    next_page.putExtra("version_description", sl.version_description)
                    next_page.putExtra("error_status", sl.error_status)
                    next_page.putExtra("version_normal_status", sl.version_normal_status)
                    parent_view.startActivity(next_page)
                }
            })
        }

    }

    /**
     * The count comes straight from slo, so the counts passed to notifyItemInserted and
     * notifyItemRangeRemoved must match its changes.
     */
    override fun getItemCount(): Int {
        return slo.size
    }

    /**
     * Both row layouts must contain every id looked up here, because a missing view turns the cast
     * into an exception while the holder is being built.
     */
    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(
        view) {
        var list: LinearLayout = itemView.findViewById<View>(R.id.list) as LinearLayout
        var avatar: CircleImageView = itemView.findViewById<View>(R.id.avatar) as CircleImageView
        var subject: TextView = itemView.findViewById<View>(R.id.subject) as TextView
        var code: TextView = itemView.findViewById<View>(R.id.code) as TextView
        var place: TextView = itemView.findViewById<View>(R.id.place) as TextView
        var tv_check_date: TextView = itemView.findViewById<View>(R.id.tv_check_date) as TextView
        var tv_check_date_next: TextView = itemView.findViewById<View>(R.id.tv_check_date_next) as TextView
        var description: TextView = itemView.findViewById<View>(R.id.description) as TextView
        var tv_result: TextView = itemView.findViewById<View>(R.id.tv_result) as TextView
        var date_block: LinearLayout= itemView.findViewById<View>(R.id.date_block) as LinearLayout
        var desc_block: LinearLayout= itemView.findViewById<View>(R.id.desc_block) as LinearLayout
        var arrow_block: LinearLayout= itemView.findViewById<View>(R.id.arrow_block) as LinearLayout
        var block_date_next: LinearLayout= itemView.findViewById<View>(R.id.block_date_next) as LinearLayout
        var available: LinearLayout= itemView.findViewById<View>(R.id.available_block) as LinearLayout
        /**
         * Captured right after inflation, these are the layout's own default values, which
         * onBindViewHolder restores before each binding.
         */
        val date_block_vis: Int = date_block.visibility
        val arrow_block_vis: Int = arrow_block.visibility
        val block_date_next_vis: Int = block_date_next.visibility
        /**
         * The default description text, shown whenever error_status is not "2" or "3".
         */
        val description_text: CharSequence = description.text
    }

    /**
     * Copies the constructor arguments into the read-only fields used by onBindViewHolder.
     */
    init {
        this.parent_view = parent_view
        this.noti_id = noti_id
    }
}
