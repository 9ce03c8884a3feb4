/*
 * Backs a RecyclerView of attached images, each drawn by Glide beside a remove button, using one
 * shared list slo as the data source. Images enter as picker results, path strings or JSON strings
 * with a file path and an id. A thumbnail tap starts FullScreenImage with the list serialized by
 * Gson and the tapped index. A remove tap drops the entry, rebinds the rest and passes the entry's
 * topic_id to the listener.
 */
package th.go.obvivex.app.library.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.darsh.multipleimageselect.models.Image
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import th.go.obvivex.app.FullScreenImage
import th.go.obvivex.app.R

class AttachImageAdapter(private var context: Context) : RecyclerView.Adapter<AttachImageAdapter.ViewHolder>() {
    private var LOG: String = AttachImageAdapter::class.java.simpleName
    /**
     * The list index equals the adapter position, and every add, remove and bind works through
     * this list.
     */
    internal var slo: MutableList<ImageListObject>
    private var json: String? = null
    private var mItemClickListener: OnItemClickedListener? = null

    init {
        slo = ArrayList()
    }

    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        val img: ImageView
        val cancel_img: LinearLayout

        init {
            img = view.findViewById(R.id.img_view)
            cancel_img = view.findViewById(R.id.cancel_img)
        }
    }

    class ImageListObject {
        var id: Int = 0
        var img: String? = null
        var topic_id: String? = null
    }

    interface OnItemClickedListener {
        fun onItemClicked(cid: String, id: String)
    }

    fun setOnItemClickedListener(listener: OnItemClickedListener) {
        this.mItemClickListener = listener
    }

    fun clearDataArray() {
        // The count must be taken before clearing; otherwise the range notice would cover 0 rows,
        // whereas 4 entries give rows 0 to 3 removed.
        val size = this.slo.size
        this.slo.clear()
        this.notifyItemRangeRemoved(0, size)
    }

    fun addDataArray(al: ArrayList<Image>) {
        val size = al.size
        for (i in 0 until size) {
            val image = al[i]
            val mon = ImageListObject()
            // The id is the list size when the entry is added, so adding 2 paths to a list of 3
            // gives ids 3 and 4; ids keep their values after a removal.
            mon.id = this.slo.size
            mon.img = image.path.toString()
            this.slo.add(mon)
            this.notifyDataSetChanged()
        }
    }

    fun addDataArrayPath(al: ArrayList<String>) {
        val size = al.size
        for (i in 0 until size) {
            val path = al[i]
            val mon = ImageListObject()
            mon.id = this.slo.size
            mon.img = path
            this.slo.add(mon)
            this.notifyDataSetChanged()
        }
    }

    fun addUrlImage(al: ArrayList<String>) {
        val size = al.size
        for (i in 0 until size) {
            val datas = al[i]
            // Every string must be a JSON object with "filepath" and "id"; a non-object fails the
            // cast, and a missing key makes get return null so the read throws.
            val jsonObject = JsonParser().parse(datas) as JsonObject

            val mon = ImageListObject()
            mon.id = this.slo.size
            mon.img = jsonObject.get("filepath").asString
            mon.topic_id = jsonObject.get("id").asString
            this.slo.add(mon)
            this.notifyDataSetChanged()
        }
    }

    fun getDataToString(): String? {
        val gson = Gson()
        // The JSON holds each entry's id, img and topic_id, with null fields left out by Gson; the
        // string is cached in json and returned.
        this.json = gson.toJson(this.slo)
        Log.e("getDataToString", this.json)
        return this.json
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.list_emergency_img, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val mon = this.slo[position]
        // The half-size thumbnail appears before the full image, and both original and resized
        // data are cached on disk.
        Glide.with(context).load(mon.img)
                .centerCrop()
                .thumbnail(0.5f)
                .crossFade()
                .diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.img)

        // Reading adapterPosition at click time gives the current row even after earlier removals;
        // clicks while the row reports NO_POSITION do nothing.
        holder.cancel_img.setOnClickListener { holder.adapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { removeFromList(it) } }
        holder.img.setOnClickListener {
            val intent = Intent(context, FullScreenImage::class.java)
            intent.putExtra("images", getDataToString())
            // The index captured at bind time is sent here, and context has to be an Activity for
            // the cast to succeed.
            intent.putExtra("position", position)
            (context as Activity).startActivity(intent)
        }
    }

    private fun removeFromList(position: Int) {
        // The id is taken before removal; for entries without a topic_id, toString() yields
        // "null".
        val attach_id = this.slo[position].topic_id.toString()
        this.slo.removeAt(position)
        this.notifyItemRemoved(position)
        // Rebind every remaining item so the captured positions stay current
        val size = this.slo.size
        for (i in 0 until size) {
            this.notifyItemChanged(i)
        }
        // Removal needs a listener set first, because !! throws otherwise; the listener is called
        // with "removeItem" and the id.
        mItemClickListener!!.onItemClicked("removeItem", attach_id)
    }

    override fun getItemCount(): Int {
        return this.slo.size
    }
}
