/*
 * Shows a list of people, each with a name and phone, built from JSON strings, and lets the user
 * remove a row after confirming in a dialog. addDataArray parses each string into a ShowListObject
 * appended to slo, which getItemCount and onBindViewHolder read. Each bound row's cancel button
 * opens an AlertDialog whose positive answer calls removeFromList. That method drops the item,
 * rebinds the remaining rows and reports the removed id to the registered OnItemClickedListener.
 * activateButtons shows or hides the cancel button on every row at once.
 */
package th.go.obvivex.app.library.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.ShowListObject

class PersonAdapter(private var parent_view: Context) : RecyclerView.Adapter<PersonAdapter.ViewHolder>() {

    private var slo: MutableList<ShowListObject> = mutableListOf()
    private lateinit var v : View
    private var gson: Gson? = null
    private var json = ""
    private var show_cancel = false
    /**
     * -1 means nothing is selected; addDataArray moves it to the last index, and the setter can
     * overwrite it.
     */
    private var selectedItem: Int = -1
    private var mItemClickListener: OnItemClickedListener? = null

    fun getSelectedItem(): Int {
        return selectedItem
    }

    fun setSelectedItem(selectedItem: Int) {
        this.selectedItem = selectedItem
    }

    /**
     * Each string must be a JSON object with id, name and phone, or the accessor throws; after
     * adding three items to an empty list, selectedItem becomes 2, and an empty input on an empty
     * list leaves it at -1.
     */
    fun addDataArray(al: ArrayList<String>){
        var c = al.size
        for (i in 0 until c) {
            var string = al.get(i)
            val parser = JsonParser()
            val data = parser.parse(string) as JsonObject
            var item = ShowListObject()
            item.id             = data.get("id").asInt
            item.name           = data.get("name").asString
            item.phone          = data.get("phone").asString
            slo.add(item)
            notifyItemInserted(slo.size - 1)
        }
        selectedItem = slo.size -1
    }

    fun clearDataArray(){
        var c = slo.size
        slo.clear()
        // The count is read before clear() because slo.size is 0 afterwards and the removed range
        // would be empty.
        notifyItemRangeRemoved(0, c)
    }

    fun setOnItemClickedListener(listener: OnItemClickedListener) {
        this@PersonAdapter.mItemClickListener = listener
    }

    /**
     * cid names the action; this adapter only ever sends "removeItem" with the removed item's id.
     */
    interface OnItemClickedListener {
        fun onItemClicked(
            cid: String,
            id: String
        )
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        val item = slo[i]
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_person_normal, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int){
        val item = slo[position]

        holder.name.text         = item.name
        holder.phone.text        = item.phone

        // The dialog is rebuilt on every bind so its confirm action removes the position this row
        // was last bound at.
        val dialog = AlertDialog.Builder(parent_view)
        dialog.setMessage( parent_view.getString(R.string.ps_text_147) )
        dialog.setPositiveButton("ใช่") { dialog, which ->
            removeFromList(position)
        }
        dialog.setNegativeButton("ยกเลิก") { dialog, which ->
            dialog.dismiss()
        }

        holder.btn_cancel.setOnClickListener {
            dialog.show()
        }

        // Visibility is set on every bind because recycled holders keep the previous state;
        // INVISIBLE still reserves the button's space.
        if( show_cancel ){
            holder.btn_cancel.visibility = View.VISIBLE
        } else {
            holder.btn_cancel.visibility = View.INVISIBLE
        }

    }

    override fun getItemCount(): Int { return slo.size }

    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var list          = view.findViewById(R.id.list) as LinearLayout
        var name          = view.findViewById(R.id.name) as TextView
        var phone         = view.findViewById(R.id.phone) as TextView
        var btn_cancel    = view.findViewById(R.id.btn_cancel) as TextView
    }

    private fun removeFromList(position: Int) {
        var id = slo.get(position).id.toString()
        slo.removeAt(position) // Remove the item from the data structure.
        notifyItemRemoved(position)
        var c = slo.size
        // Every remaining row is rebound so each row's dialog captures its shifted position;
        // otherwise a later confirm would remove the wrong item.
        for (i in 0 until c) {
            notifyItemChanged(i)
        }
        // A listener must be registered first; without one this throws after the item has already
        // left the list.
        if (mItemClickListener == null) {
            throw NullPointerException()
        } else {
            mItemClickListener!!.onItemClicked(
                "removeItem",
                id
            )
        }
    }

    fun activateButtons(active: Boolean){
        show_cancel = active
        // A full refresh is used because every row's button visibility changes.
        notifyDataSetChanged()
    }
}
