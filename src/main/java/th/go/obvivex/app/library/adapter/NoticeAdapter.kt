/*
 * Feeds a RecyclerView with notices parsed from JSON strings, colours each category label by the
 * notice's fn_name, and on tap opens the screen that fn_name selects. Rows enter through
 * addDataArray, are kept in slo in arrival order, and are drawn by onBindViewHolder.
 * clearDataArray empties them again. Both mutators report exact positions to the adapter instead
 * of a full refresh, so slo and those notifications must change together.
 */
package th.go.obvivex.app.library.adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import th.go.obvivex.app.R
import th.go.obvivex.app.ceo.MapDetailActivity
import th.go.obvivex.app.device.DeviceAddActivity
import th.go.obvivex.app.device.DeviceReferActivity
import th.go.obvivex.app.events3.Events3Activity
import th.go.obvivex.app.follow.ServiceFormDetailActivity
import th.go.obvivex.app.library.Object.ShowListObject
import th.go.obvivex.app.main.DetailActivity
import th.go.obvivex.app.tax.TaxAdminActivity
import th.go.obvivex.app.tax.TaxLoginActivity

/**
 * parent_view is the activity that resolves colours and starts every target screen.
 */
class NoticeAdapter(private val parent_view: FragmentActivity) : RecyclerView.Adapter<NoticeAdapter.ViewHolder>() {

    private lateinit var v: View
    /**
     * Backing list. The adapter position equals the index in slo.
     */
    private var slo: MutableList<ShowListObject> = ArrayList()
    private var gson: Gson? = null
    private var json = ""

    /**
     * Each string must parse to a JSON object with topic_id, cate_name, subject, fn_name and
     * create_date present. A non-object or a missing one of those keys throws, and rows added
     * before that point stay in the list.
     */
    fun addDataArray(al: ArrayList<String>) {
        for(vs in al) {
            val obj = JsonParser().parse(vs) as JsonObject
            val sl = ShowListObject()
            sl.id = obj.get("topic_id").asInt
            sl.cate_name = obj.get("cate_name").asString
            sl.subject = obj.get("subject").asString
            sl.fn_name = obj.get("fn_name").asString
            sl.create_date = obj.get("create_date").asString
            // The safe call turns an absent latitude or longtitude key into null rather than an
            // exception.
            sl.latitude = obj.get("latitude")?.asString
            sl.longtitude = obj.get("longtitude")?.asString
            slo.add(sl)
            // Reports one insertion per element at the new last index, so appending two notices to
            // a list of three announces positions 3 and then 4.
            this.notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray() {
        // The size is read before clear(), because afterwards it would be 0 and the removal range
        // would be empty. For example, five rows give a removal of positions 0 to 4.
        val size = this.slo.size
        this.slo.clear()
        this.notifyItemRangeRemoved(0, size)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_notice, viewGroup, false)
        this.v = v
        return ViewHolder(v)
    }
    /**
     * Holds the row container that takes the click and the three text fields filled from a
     * ShowListObject.
     */
    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var list: ConstraintLayout = view.findViewById(R.id.list)
        var cate_name: TextView = view.findViewById(R.id.cate_name)
        var subject: TextView = view.findViewById(R.id.subject)
        var datetime: TextView = view.findViewById(R.id.datetime)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl = slo[position]
        holder.subject.text = sl.subject
        holder.datetime.text = sl.create_date
        holder.cate_name.text = sl.cate_name
        // Picks the label colour from fn_name. For example, "newsDetail" gives noti_cate2,
        // "checkDeviceRefer" gives red, and any unlisted name such as "taxDetail" falls to
        // noti_cate.
        val res_id: Int = when(sl.fn_name) {
            "galleryDetail","newsDetail","versionDetail", "activityDetail" -> R.color.noti_cate2
            "checkDevice","checkDeviceRefer" -> R.color.red
            else -> R.color.noti_cate}

        holder.cate_name.setTextColor(parent_view.resources.getColor(res_id))

        //ใส่ event onClick
        holder.list.setOnClickListener {
            // The listener captures this position's sl. Rebinding a recycled holder replaces it,
            // so a tap always opens the notice currently shown. An fn_name with no branch makes
            // the tap do nothing.
            when(sl.fn_name) {
                "informDetail" -> {
                    val i = Intent(parent_view, MapDetailActivity::class.java)
                    i.putExtra("title", "ติดตามแจ้งเรื่องเดือดร้อน")
                    i.putExtra("id", sl.id.toString())
                    i.putExtra("subject", sl.subject)
                    // The coordinates may be null when the JSON lacked them. They are sent under
                    // the key "longitude" even though the field is spelled longtitude.
                    i.putExtra("latitude", sl.latitude); i.putExtra("longitude", sl.longtitude)
                    parent_view.startActivity(i)
                }
                "serviceForm" -> {
                    val i = Intent(parent_view, ServiceFormDetailActivity::class.java)
                    i.putExtra("title", "แจ้งเรื่องเดือดร้อน")
                    i.putExtra("id", sl.id.toString())
                    parent_view.startActivity(i)
                }
                "taxDetail" -> {
                    // The record id goes as the String "cid" that TaxLoginActivity reads, with
                    // history "1" for that record's page.
                    val i = Intent(parent_view, TaxLoginActivity::class.java)
                    i.putExtra("title","ชำระภาษี")
                    i.putExtra("cid", sl.id.toString())
                    i.putExtra("history", "1")
                    i.putExtra("menu","tax")
                    i.putExtra("fn_name",sl.fn_name)
                    parent_view.startActivity(i)
                }
                "taxAdmin" -> {
                    val i = Intent(parent_view, TaxAdminActivity::class.java)
                    i.putExtra("title","ชำระภาษี")
                    // Unlike taxDetail, the admin screen receives the id under "tax_id" as the
                    // value itself, not as a String.
                    i.putExtra("tax_id",sl.id)
                    i.putExtra("menu","tax")
                    i.putExtra("fn_name",sl.fn_name)
                    parent_view.startActivity(i)
                }
                "informAdminDetail" -> {
                    val i = Intent(parent_view, MapDetailActivity::class.java)
                    i.putExtra("title", "แจ้งเรื่องเดือดร้อน")
                    i.putExtra("id", sl.id.toString())
                    i.putExtra("subject", sl.subject)
                    i.putExtra("latitude", sl.latitude); i.putExtra("longitude", sl.longtitude)
                    parent_view.startActivity(i)
                }
                "garbageDetail" -> {
                    // Same target and extras as taxDetail, except menu is "garbage" and no
                    // "history" extra is sent.
                    val i = Intent(parent_view, TaxLoginActivity::class.java)
                    i.putExtra("title","ชำระภาษี")
                    i.putExtra("cid", sl.id.toString())
                    i.putExtra("menu","garbage")
                    i.putExtra("fn_name",sl.fn_name)
                    parent_view.startActivity(i)
                }
                "garbageAdmin" -> {
                    val i = Intent(parent_view, TaxAdminActivity::class.java)
                    i.putExtra("title","ชำระภาษี")
                    i.putExtra("tax_id",sl.id)
                    i.putExtra("menu","garbage")
                    i.putExtra("fn_name",sl.fn_name)
                    parent_view.startActivity(i)
                }
                "galleryDetail" -> {
                    val i = Intent(parent_view, DetailActivity::class.java)
                    i.putExtra("title", "ภาพกิจกรรม")
                    // The !! throws if the id is null. Gallery and news share DetailActivity and
                    // are told apart only by fn_name.
                    i.putExtra("id",sl.id!!)
                    i.putExtra("fn_name", sl.fn_name)
                    parent_view.startActivity(i)
                }

                "newsDetail" -> {
                    val i = Intent(parent_view, DetailActivity::class.java)
                    i.putExtra("title", "ข่าวสาร")
                    i.putExtra("id", sl.id!!)
                    i.putExtra("fn_name", sl.fn_name)
                    parent_view.startActivity(i)
                }

                "activityDetail" -> {
                    // Opens the events screen with no extras, so the tapped notice's id is not
                    // passed.
                    val i = Intent(parent_view, Events3Activity::class.java)
                    parent_view.startActivity(i)
                }

                "checkDevice" -> {
                    val i = Intent(parent_view, DeviceReferActivity::class.java)
                    i.putExtra("id",sl.id.toString())
                    // This is the only difference from checkDeviceRefer. Both open
                    // DeviceReferActivity, and only checkDevice adds normal_status "1".
                    i.putExtra("normal_status","1")
                    parent_view.startActivity(i)
                }

                "checkDeviceRefer" -> {
                    val i = Intent(parent_view, DeviceReferActivity::class.java)
                    i.putExtra("id",sl.id.toString())
                    parent_view.startActivity(i)
                }

                "versionDetail" -> {
                    val i = Intent(parent_view, DeviceAddActivity::class.java)
                    // Opens the device screen flagged with check_version "1" and no notice id.
                    i.putExtra("check_version","1")
                    parent_view.startActivity(i)
                }
            }

        }


    }

    override fun getItemCount(): Int {
        // Counts only the rows currently held in slo, so it drops to 0 right after clearDataArray.
        return slo.size
    }

}
