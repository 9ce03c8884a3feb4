/*
 * Lists contacts in a RecyclerView from JSON strings carrying id, subject, position and
 * display_image. addDataArray appends parsed rows to slo and clearDataArray empties it, and each
 * notifies the adapter of exactly the rows it changed. onBindViewHolder loads the image through
 * Glide, fills the text and shows or hides the position line. A tap opens
 * ContactDetailPhoneActivity with the row's id and the fixed fn_name.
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
import th.go.obvivex.app.library.Object.ShowListObject
import th.go.obvivex.app.telephone.ContactDetailPhoneActivity

class ContactList(private val parent_view: Context) : RecyclerView.Adapter<ContactList.ViewHolder>() {
    private lateinit var v: View
    private var slo: MutableList<ShowListObject> = ArrayList<ShowListObject>()
    /**
     * Fixed in init and sent with every click; nothing else in this class changes it.
     */
    private var fn_name: String

    init {
        this.fn_name = "callDetail"
    }

    /**
     * Each string must be a JSON object with all four keys, or parsing throws partway through the
     * loop, and rows added before that point are kept. Every row is notified on its own, so 2 new
     * strings after 4 rows notify indexes 4 and 5.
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
        // itemCount must be captured before clear(), otherwise the removed range would have length
        // 0.
        val len: Int = itemCount
        slo.clear()
        notifyItemRangeRemoved(0, len)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ContactList.ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only for layout params.
        v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_contact, viewGroup, false)

        return ViewHolder(v)
    }

    override fun onBindViewHolder(viewHolder: ContactList.ViewHolder, position: Int) {
        val sl: ShowListObject = slo.get(position)

        Glide.with(parent_view).load(sl.displayImage).centerCrop().crossFade().diskCacheStrategy(DiskCacheStrategy.ALL).into(viewHolder.img)
        viewHolder.subject.text = sl.subject
	// Visibility is set in both branches because holders are recycled, so a row hidden for an
	// empty position must be shown again when it is reused.
	if(sl.position == ""){
		viewHolder.position.visibility = View.GONE
	}else {
		viewHolder.position.visibility = View.VISIBLE
	}
        viewHolder.position.text = sl.position

        viewHolder.list.setOnClickListener {
            val intent = Intent(parent_view, ContactDetailPhoneActivity::class.java)
            // id goes as an Int extra, unlike the category adapter, which sends a String.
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

        /**
         * Views are looked up once per holder so that binding does no searching; img is found as a
         * CircleImageView but kept as an ImageView.
         */
        init {
            this.view = view
            this.list = this.view.findViewById(R.id.list)
            this.img = this.view.findViewById<CircleImageView>(R.id.img)
            this.subject = this.view.findViewById(R.id.subject)
		this.position = this.view.findViewById(R.id.position)
        }
    }
}
