/*
 * Turns JSON strings into a list of devices, each row showing brand, version, code and serial
 * number, with one row at a time marked as selected. addDataArray parses each string into a
 * ShowListObject, appends it, notifies the insertion and then moves the selection to the last row.
 * onBindViewHolder fills a row and attaches a click handler that writes the row's fields to Prefs
 * and moves the selection. selectedItem is the state shared by adding, binding and clicking.
 * Whenever it changes, both the old and the new position are notified so each row re-binds with
 * the right check-box drawable.
 */
package th.go.obvivex.app.library.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pixplicity.easyprefs.library.Prefs

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.ShowListObject

/**
 * parent_view is used only to load the check-box drawables during binding.
 */
class DeviceTestAdapter(private var parent_view: Context): RecyclerView.Adapter<DeviceTestAdapter.ViewHolder>() {
    private var gson: Gson? = null
    private var json = ""
    private var slo: MutableList<ShowListObject> = ArrayList()
    /**
     * -1 means no row is selected; otherwise it is the index in slo of the row drawn with
     * ps_selected.
     */
    var selectedItem = -1
    private lateinit var v: View

    fun addDataArray(al: ArrayList<String>) {
        for(i in al.indices){
            val item = al[i]

            // A string that is not a JSON object, or that lacks one of the nine keys read below,
            // throws here. Rows added earlier in the same call stay in slo.
            val jsonElement = JsonParser().parse(item) as JsonObject

            val so: ShowListObject = ShowListObject()
            so.id = jsonElement["id"].asInt
            so.table = jsonElement["table"].asString
            so.brand = jsonElement["brand"].asString
            so.version = jsonElement["version"].asString
            so.code = jsonElement["code"].asString
            so.display_image = jsonElement["display_image"].asString
            so.version_normal_status = jsonElement["version_normal_status"].asString
            so.version_description = jsonElement["version_description"].asString
            so.serial_number = jsonElement["serial_number"].asString

            slo.add(so)
            // Notifying after each add keeps the RecyclerView's item count in step with slo.
            notifyItemInserted(slo.size - 1)
        }
        val lastSelectedPosition = selectedItem
        // Example: with 2 rows and row 1 selected, adding 3 strings gives 5 rows and selectedItem
        // 4. Row 1 is then re-bound to clear its check, while row 4 is bound fresh as an inserted
        // row.
        selectedItem = slo.size -1;
        // The bound check skips a stale index that no longer exists in slo.
        if (lastSelectedPosition != -1 && lastSelectedPosition != selectedItem && lastSelectedPosition < slo.size) {
            notifyItemChanged(lastSelectedPosition)
        }
    }

    fun clearDataArray(){
        // The size must be read before clear, because afterwards it is 0 and no removal would be
        // reported.
        val len = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, len)
    }

    override fun onBindViewHolder(holder: DeviceTestAdapter.ViewHolder, position: Int) {


        val sl = slo[position]
        // An id of 0 shows the brand alone; any other id appends the version after a Thai label.
        if(sl.id!= null && sl.id == 0){
            holder.subject.text = sl.brand
        }
        else{
            holder.subject.text = sl.brand + " รุ่น " + sl.version
        }
        // An empty code or serial number sets the line to GONE, so it takes no space in the row.
        if(sl.code != ""){
            holder.code.visibility = View.VISIBLE
            holder.code.text  = "รหัสเครื่อง "+sl.code.toString()
        }else{
            holder.code.visibility = View.GONE
        }
        if(sl.serial_number != ""){
            holder.serial_number.visibility = View.VISIBLE
            holder.serial_number.text = "Serial Number " + sl.serial_number.toString()
        }
        else{
            holder.serial_number.visibility = View.GONE
        }

        // The listener captures this binding's sl and position; a later bind of the holder
        // replaces it.
        holder.list_device_test.setOnClickListener {
            // Prefs is written on every tap, even when the tapped row is already selected.
            // toString turns a null field into the text "null".
            Prefs.putString("device_id", sl.id.toString())
            Prefs.putString("brand", sl.brand.toString())
            Prefs.putString("version", sl.version.toString())
            Prefs.putString("code", sl.code.toString())
            Prefs.putString("display_image", sl.display_image.toString())
            Prefs.putString("version_description", sl.version_description)
            Prefs.putString("version_normal_status", sl.version_normal_status.toString())
            Prefs.putString("serial_number", sl.serial_number.toString())
            if (position != -1) { // กรณีระบุตำแหน่งมาให้อัพเดตเท่านั้น
                // A tap on the current selection stops here, so no rows are redrawn.
                if (position == selectedItem) return@setOnClickListener
                val lastSelectedPosition = selectedItem // ดึงตำแหน่ง ที่เคยเลือกไว้ก่อนหน้า
                selectedItem = position // เซ็ตตำแหน่งใหม่ ที่เลือก
                // Example: with row 2 selected, tapping row 5 sets selectedItem to 5 and notifies
                // rows 2 and 5, so row 2 turns normal and row 5 turns selected.
                if (lastSelectedPosition != -1) {
                    notifyItemChanged(lastSelectedPosition) // อัพเดจรายการ ก่อนหน้าที่ เคยเลือก
                }
                notifyItemChanged(selectedItem) // สั่งเลือกตัวนี้ให้เป็น current item
            }

        }
        // The drawable is set on every bind because a recycled holder keeps the image from its
        // previous row.
        if (position == selectedItem) {
            //Selected View Modification Code
            holder.img_check_box.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ps_selected))
        } else {
            //Set default state
            holder.img_check_box.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ps_normal2))
        }
    }

    /**
     * Every view type inflates the same layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceTestAdapter.ViewHolder {
        val li: ShowListObject = slo[viewType]
        v = LayoutInflater.from(parent.context).inflate(R.layout.list_device_test, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return slo.size

    }

    /**
     * The child views are looked up once per inflated row and then reused across binds.
     */
    inner class ViewHolder(view: View): RecyclerView.ViewHolder(view){
        var view: View = view
        var list: LinearLayout  = view.findViewById(R.id.list)

        var subject: TextView  = view.findViewById(R.id.subject)
        var code: TextView  =  view.findViewById(R.id.code)
        var serial_number: TextView  =  view.findViewById(R.id.serial_number)
        var img_check_box: ImageView = view.findViewById(R.id.img_check_box)
        var list_device_test: LinearLayout = view.findViewById(R.id.list_device_test)

    }
}
