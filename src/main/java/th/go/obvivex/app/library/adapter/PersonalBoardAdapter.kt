/*
 * Displays a board of staff cards built from JSON strings. Each card has a photo, a full name and
 * optional rows for position, two phone numbers, email and workplace. addDataArray parses each
 * string into a ShowListObject appended to slo, and clearDataArray empties it. onBindViewHolder
 * loads the photo with Glide, fills the texts and hides the row of any field whose value is an
 * empty string, so a card shows only the details that were supplied.
 */
package th.go.obvivex.app.library.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.ShowListObject

class PersonalBoardAdapter(private val parent_view:FragmentActivity) : RecyclerView.Adapter<PersonalBoardAdapter.ViewHolder>() {

    private var slo: MutableList<ShowListObject> = mutableListOf()
    private lateinit var v : View
    private var gson: Gson? = null
    private var json = ""

    /**
     * All eight keys must be present with non-null values, or the accessor throws. Values are read
     * as strings, so a record with "tel1": "" is kept and only has its second-phone row hidden at
     * bind time.
     */
    fun addDataArray(al: ArrayList<String>){
        var c = al.size
        for (i in 0 until c) {
            var string = al.get(i)
            val parser = JsonParser()
            val data = parser.parse(string) as JsonObject
            var item = ShowListObject()
            item.id                 = data.get("id").asInt
            item.fullname           = data.get("fullname").asString
            item.position           = data.get("position").asString
            item.tel                = data.get("tel").asString
            item.tel1               = data.get("tel1").asString
            item.email              = data.get("email").asString
            item.work_place         = data.get("work_place").asString
            item.display_image      = data.get("display_image").asString
            slo.add(item)
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray(){
        var c = slo.size
        slo.clear()
        // The size is saved before clearing so the removal notice covers the old item range.
        notifyItemRangeRemoved(0, c)
    }

    /**
     * The same layout is inflated for every view type, since the adapter has a single kind of row.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_personal_board, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int){
        val item = slo[position]

        // Glide ties the request to the activity's lifecycle and replaces any earlier load on this
        // recycled ImageView. centerCrop fills the view, and DiskCacheStrategy.ALL keeps both the
        // source and the resized image on disk.
        Glide.with(parent_view)
            .load(item.display_image)
            .crossFade()
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(holder.img)

        // Texts are set even when empty; the matching rows are hidden below instead.
        holder.fullname.text     = item.fullname
        holder.position.text     = item.position
        holder.tel.text          = item.tel
        holder.tel1.text         = item.tel1
        holder.email.text        = item.email
        holder.address.text      = item.work_place

        // Recycled holders may have rows hidden by a previous item, so visibility is always reset
        holder.vposition.visibility = if(item.position == "") View.GONE else View.VISIBLE
        holder.vtel.visibility      = if(item.tel == "") View.GONE else View.VISIBLE
        holder.vtel1.visibility     = if(item.tel1 == "") View.GONE else View.VISIBLE
        holder.vemail.visibility    = if(item.email == "") View.GONE else View.VISIBLE
        // Only an exact empty string hides a row; a value made of spaces still shows.
        holder.vaddress.visibility  = if(item.work_place == "") View.GONE else View.VISIBLE
    }

    override fun getItemCount(): Int { return slo.size }

    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        /**
         * This is the only view cast to a nullable type, so the layout may lack it; every other
         * lookup must find its view or the cast throws.
         */
        var list                  = view.findViewById(R.id.list) as ConstraintLayout?
        var img                   = view.findViewById(R.id.img) as ImageView
        var fullname              = view.findViewById(R.id.fullname) as TextView
        // Getter renamed so it does not clash with RecyclerView.ViewHolder.getPosition()
        @get:JvmName("getPosition_2")
        var position              = view.findViewById(R.id.position) as TextView
        var tel                   = view.findViewById(R.id.tel) as TextView
        var tel1                  = view.findViewById(R.id.tel1) as TextView
        var email                 = view.findViewById(R.id.email) as TextView
        var address               = view.findViewById(R.id.address) as TextView
        /**
         * These containers wrap each detail row and are the views whose visibility
         * onBindViewHolder toggles.
         */
        var vposition             = view.findViewById(R.id.vposition) as LinearLayout
        var vtel                  = view.findViewById(R.id.vtel) as LinearLayout
        var vtel1                 = view.findViewById(R.id.vtel1) as LinearLayout
        var vemail                = view.findViewById(R.id.vemail) as LinearLayout
        var vaddress              = view.findViewById(R.id.vaddress) as LinearLayout
    }

}
