/*
 * Turns JSON strings into ShowListObject rows and shows them as a RecyclerView list of device
 * history entries. addDataArray and clearDataArray change the backing list slo and send matching
 * insert and remove notifications, so the RecyclerView stays in step with it. getItemCount and
 * onBindViewHolder read that same list. Binding loads the row image through Glide and fills the
 * text fields. It also hides a check date that repeats the previous row's date, and picks a result
 * label, colour and block visibility from error_status.
 */
package th.go.obvivex.app.library.adapter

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
import th.go.obvivex.app.library.Object.ShowListObject

/**
 * parent_view is the activity used as Glide's lifecycle owner and for every string and colour
 * lookup.
 */
class DeviceHistoryAdapter(private val parent_view: FragmentActivity) : RecyclerView.Adapter<DeviceHistoryAdapter.ViewHolder>() {
    private lateinit var v: View
    /**
     * Backing list for all rows: adapter position i is always slo[i].
     */
    private var slo: MutableList<ShowListObject>
    private var gson: Gson? = null
    private var json: String
    private var tmp_hide_date : String

    init {
        this.slo = mutableListOf<ShowListObject>()
        this.json = ""
        this.tmp_hide_date = ""
    }

    /**
     * Each string must be a JSON object holding all fifteen keys. A non-object fails the cast, and
     * a missing or JSON-null key makes its accessor throw, while rows parsed before it stay added.
     * Every row is announced right after it is appended, so the inserted index is slo.size - 1.
     */
    fun addDataArray(al: ArrayList<String>) {
        for (s in al) {
            val jelement = JsonParser().parse(s)
            val jo = jelement as JsonObject
            val so = ShowListObject()
            so.id = jo["id"].asInt
            so.table = jo["table"].asString
            so.brand = jo["brand"].asString
            so.version = jo["version"].asString
            so.place = jo["place"].asString
            so.code = jo["code"].asString
            so.code_tmp = jo["code_tmp"].asString
            so.time = jo["time"].asString
            so.description = jo["description"].asString
            so.display_image = jo["display_image"].asString
            so.uploadKey = jo["uploadKey"].asString
            so.check_tmp_date = jo["check_tmp_date"].asString
            so.check_tmp_date_next = jo["check_tmp_date_next"].asString
            so.error_status = jo["error_status"].asString
            so.normal_status = jo["normal_status"].asString
            slo.add(so)

            notifyItemInserted(slo.size - 1)
        }
    }

    /**
     * The size is read before clearing because notifyItemRangeRemoved needs the count of removed
     * rows; an empty list reports a range of zero.
     */
    fun clearDataArray() {
        val data_size: Int = slo.size

        slo.clear()

        notifyItemRangeRemoved(0, data_size)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): ViewHolder {
        val ev = slo.get(position)

        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_device_history, viewGroup, false)

        return ViewHolder(v)
    }

    /**
     * Holders are recycled, so every visibility that can change per row is set explicitly on each
     * bind rather than relying on the inflated defaults.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val ev = slo.get(position)

        Glide.with(parent_view).load(ev.display_image).centerCrop().crossFade().diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.avatar)

        holder.subject.text = ev.brand+" รุ่น "+ev.version
        holder.place.text = ev.place
        holder.time.text = ev.time
        holder.code_tmp.text = ev.code_tmp
        holder.code.text = ev.code
        holder.check_date.text = ev.check_tmp_date

        // The date is hidden when it equals the date of the previous row in the list and shown
        // otherwise.
        if(position > 0 && ev.check_tmp_date == slo[position - 1].check_tmp_date){
            // The comparison uses the list, not what was last drawn, so it gives the same answer
            // in any bind order. For dates A, A, B at positions 0 to 2, only position 1 is hidden.
            holder.check_date.visibility = View.GONE
        }else{
            tmp_hide_date = ev.check_tmp_date!!
            holder.check_date.visibility = View.VISIBLE
        }

        /*
        * 0 = ไม่ตรวจสอบ
        * 1 = ข้อมูลปกติ
        * 2 = ข้อมูลผิดปกติ
        * 3 = ข้อมูลไม่ปลอดภัย ไม่อนุญาตใช้งาน
        * */

        holder.date_block.visibility = View.VISIBLE
        // date_block is reset to VISIBLE just above so that a recycled holder does not keep GONE
        // from an earlier "0" row; only status "0" hides it again. A value outside "0" to "3"
        // leaves tv_result, its colour and desc_block as the holder last had them.
        if(ev.error_status == "0"){
            holder.date_block.visibility = View.GONE
            holder.tv_result.text = parent_view.resources.getString(R.string.ps_text_41)
            holder.tv_result.setTextColor(parent_view.resources.getColor(R.color.black))
            holder.desc_block.visibility = View.GONE
        }else if(ev.error_status == "1"){
            holder.tv_result.text = parent_view.resources.getString(R.string.ps_text_43)
            holder.tv_result.setTextColor(parent_view.resources.getColor(R.color.green_1))
            holder.desc_block.visibility = View.GONE
        }else if(ev.error_status == "2"){
            holder.tv_result.text = parent_view.resources.getString(R.string.ps_text_42)
            holder.tv_result.setTextColor(parent_view.resources.getColor(R.color.orange_5))
            holder.description.text = ev.description
            holder.desc_block.visibility = View.GONE
        }else if(ev.error_status == "3"){
            holder.tv_result.text = parent_view.resources.getString(R.string.ps_text_112)
            holder.tv_result.setTextColor(parent_view.resources.getColor(R.color.orange_5))
            holder.description.text = ev.description
            holder.desc_block.visibility = View.VISIBLE
        }
    }

    override fun getItemCount(): Int {
        return slo.size
    }

    /**
     * Looks up each row's views once when the holder is created, so that onBindViewHolder only
     * sets values. The layout must contain every id listed here.
     */
    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var list: LinearLayout
        var avatar: CircleImageView
        var subject: TextView
        var code: TextView
        var code_tmp: TextView
        var time: TextView
        var place: TextView
        var check_date: TextView
        var description: TextView
        var tv_result: TextView
        var date_block: LinearLayout
        var desc_block: LinearLayout
        init{
            list = view.findViewById<LinearLayout>(R.id.list)

            avatar = view.findViewById<CircleImageView>(R.id.avatar)
            subject = view.findViewById<TextView>(R.id.subject)
            code = view.findViewById<TextView>(R.id.code)
            code_tmp = view.findViewById<TextView>(R.id.code_tmp)
            time = view.findViewById<TextView>(R.id.time)
            place = view.findViewById<TextView>(R.id.place)
            check_date = view.findViewById<TextView>(R.id.check_date)
            description = view.findViewById<TextView>(R.id.description)
            tv_result = view.findViewById<TextView>(R.id.tv_result)
            date_block = view.findViewById<LinearLayout>(R.id.date_block)
            desc_block = view.findViewById<LinearLayout>(R.id.desc_block)
        }
    }
}
