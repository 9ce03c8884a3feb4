/*
 * Shows contact categories in a RecyclerView, with each row built from a JSON string holding id,
 * subject and display_image. Callers add rows with addDataArray and empty the list with
 * clearDataArray, and both notify the adapter so the list redraws. The bind step fills rows from
 * the shared slo list, and tapping a row opens ContactListActivity with that row's id and the
 * fixed fn_name.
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
import th.go.obvivex.app.contact.ContactListActivity
import th.go.obvivex.app.library.Object.ShowListObject

class ContactCateAdapter(private val parent_view: Context) : RecyclerView.Adapter<ContactCateAdapter.ViewHolder>() {
	private lateinit var v: View
	private var slo: MutableList<ShowListObject> = ArrayList<ShowListObject>()
	private var fn_name: String

	init {
        this.fn_name = "callList"
	}

	/**
	 * Parses each string as a JSON object and appends it, notifying at its new index; with 3 rows
	 * already, adding 2 notifies 3 then 4. A string that is not an object or lacks a key throws,
	 * and earlier strings from the same call stay added.
	 */
	fun addDataArray(al: ArrayList<String>) {
		for(str in al) {
			val slo_temp = ShowListObject()
			val s: String = str
			val jobj = JsonParser().parse(s) as JsonObject
            slo_temp.id = jobj.get("id").asInt
            slo_temp.subject = jobj.get("subject").asString
			slo_temp.displayImage = jobj.get("display_image").asString
            slo.add(slo_temp);
            notifyItemInserted(slo.size - 1)
		}
	}

	fun clearDataArray() {
		// Size is read before clearing because itemCount is 0 afterwards; with 5 rows this
		// notifies removal of range (0, 5).
		val len: Int = itemCount
		slo.clear()
		notifyItemRangeRemoved(0, len)
	}

	override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
		v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_contact_cate, viewGroup, false)

		return ViewHolder(v)
	}

	override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
		val sl: ShowListObject = slo.get(position)

		Glide.with(parent_view).load(sl.displayImage).centerCrop().crossFade().diskCacheStrategy(DiskCacheStrategy.ALL).into(viewHolder.img)
		viewHolder.subject.text = sl.subject
		viewHolder.list.setOnClickListener {
			val intent = Intent(parent_view, ContactListActivity::class.java)
			// The id is sent as a String, so the receiver must read "cid" as a string extra.
			intent.putExtra("cid", sl.id.toString())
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

		init {
		    this.view = view
		    this.list = this.view.findViewById(R.id.list)
		    this.img = this.view.findViewById<CircleImageView>(R.id.img)
		    this.subject = this.view.findViewById(R.id.subject)
		}
	}
}
