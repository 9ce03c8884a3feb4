/*
 * Shows contacts in a RecyclerView from JSON strings carrying id, subject, position and
 * display_image, and opens ContactDetailActivity when a row is tapped. addDataArray and
 * clearDataArray change the shared slo list and notify the adapter of the affected rows.
 * onCreateViewHolder inflates list_contact, and onBindViewHolder fills each holder from slo by
 * position.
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
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import de.hdodenhof.circleimageview.CircleImageView

import th.go.obvivex.app.R
import th.go.obvivex.app.contact.ContactDetailActivity
import th.go.obvivex.app.library.Object.ShowListObject

class ContactListAdapter(private val parent_view: Context) : RecyclerView.Adapter<ContactListAdapter.ViewHolder>() {
    private lateinit var v: View
    private var slo: MutableList<ShowListObject> = ArrayList<ShowListObject>()
    private var fn_name: String

    init {
        this.fn_name = "callDetail"
    }

    /**
     * Any string that is not a JSON object, or that lacks id, subject, position or display_image,
     * throws; rows parsed earlier in the same call remain added and notified. Each append is
     * notified at size - 1, so after 2 rows the next one is index 2.
     */
    fun addDataArray(al: ArrayList<String>) {
        for(str in al) {
            val slo_temp = ShowListObject()
            val s: String = str
            val jobj = JsonParser().parse(s) as JsonObject
            slo_temp.id = jobj.get("id").asInt
            slo_temp.subject = jobj.get("subject").asString
	    	slo_temp.position = jobj.get("position").asString
            slo_temp.displayImage = jobj.get("display_image").asString
            slo.add(slo_temp);
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray() {
        // The count is read before clear() because afterwards itemCount would give 0, so 3 rows
        // give notifyItemRangeRemoved(0, 3).
        val len: Int = itemCount
        slo.clear()
        notifyItemRangeRemoved(0, len)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ContactListAdapter.ViewHolder {
        // The v field is overwritten on each inflate, so it only ever holds the most recently
        // created row.
        v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_contact, viewGroup, false)

        return ViewHolder(v)
    }

    override fun onBindViewHolder(viewHolder: ContactListAdapter.ViewHolder, position: Int) {
        val sl: ShowListObject = slo.get(position)

        Glide.with(parent_view).load(sl.displayImage).centerCrop().crossFade().diskCacheStrategy(DiskCacheStrategy.ALL).into(viewHolder.img)
        viewHolder.subject.text = sl.subject
        // Visibility is left unchanged here, so an empty position shows as an empty text view.
        viewHolder.position.text = sl.position

        // The listener is set again on every bind so that a recycled row opens the item it now
        // shows, not the one it showed before.
        viewHolder.list.setOnClickListener {
            val intent = Intent(parent_view, ContactDetailActivity::class.java)
            // Sent as an Int extra under "id", together with the fixed fn_name.
            intent.putExtra("id", sl.id)
            intent.putExtra("fn_name", fn_name)
            parent_view.startActivity(intent)
        }
    }

    override fun getItemCount(): Int {
        return slo.size
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var view: View
        var list: LinearLayout
        var img: ImageView
        var subject: TextView
    	var position: TextView

        init {
            this.view = view
            this.list = this.view.findViewById(R.id.list)
            this.img = this.view.findViewById<CircleImageView>(R.id.img)
            this.subject = this.view.findViewById(R.id.subject)
    		this.position = this.view.findViewById(R.id.position)
        }
    }
}
