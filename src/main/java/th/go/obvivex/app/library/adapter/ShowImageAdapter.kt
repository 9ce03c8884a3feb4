/*
 * Shows image paths or URLs in a RecyclerView, each loaded with Glide into a list_emergency_img
 * row. Callers fill the shared list slo through addDataArray, addDataArrayPath or addUrlImage, and
 * empty it with clearDataArray. Tapping a row serializes the whole list to JSON with Gson and
 * opens FullScreenImage with that JSON and the tapped position.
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

import th.go.obvivex.app.FullScreenImage
import th.go.obvivex.app.R

class ShowImageAdapter(private var context: Context) : RecyclerView.Adapter<ShowImageAdapter.ViewHolder>() {
    /**
     * Backing list read by onBindViewHolder and getItemCount. Entries from addDataArray and
     * addDataArrayPath get an id equal to the list size when they are added, so three paths added
     * to an empty list get ids 0, 1 and 2. addUrlImage keeps the ids set by its caller.
     */
    internal var slo: MutableList<ImageListObject> = ArrayList()
    private var json = ""
    private val LOG = "AttachImageAdapter"
    private var mItemClickListener: OnItemClickedListener? = null

    fun setOnItemClickedListener(listener: OnItemClickedListener) {
        mItemClickListener = listener
    }

    interface OnItemClickedListener {
        fun onItemClicked(cid: String)
    }

    /**
     * The size is read before clearing so notifyItemRangeRemoved can report how many rows went
     * away; clearing an empty list reports a range of zero.
     */
    fun clearDataArray() {
        val size = this.slo.size
        this.slo.clear()
        notifyItemRangeRemoved(0, size)
    }

    /**
     * Stores each selected Image as its path string. notifyDataSetChanged runs once per element,
     * so an empty list triggers no notification.
     */
    fun addDataArray(al: ArrayList<Image>) {
        for (i in al.indices) {
            val img = al[i]
            val sl = ImageListObject()
            sl.id = this.slo.size
            sl.img = img.path.toString()
            this.slo.add(sl)
            notifyDataSetChanged()
        }
    }

    fun addDataArrayPath(al: ArrayList<String>) {
        for (i in al.indices) {
            val img = al[i]
            val sl = ImageListObject()
            sl.id = this.slo.size
            sl.img = img
            this.slo.add(sl)
            notifyDataSetChanged()
        }
    }

    fun addUrlImage(al: List<ImageListObject>) {
        slo.addAll(al)
        notifyDataSetChanged()
    }

    /**
     * Produces a JSON array of objects carrying id and img, keeps it in json and logs it;
     * onBindViewHolder passes this string to FullScreenImage.
     */
    fun getDataToString(): String? {
        json = Gson().toJson(slo)
        Log.e("getDataToString", json)
        return json
    }

    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        val img: ImageView
        val cancel_img: LinearLayout

        init {
            img = view.findViewById<View>(R.id.img_view) as ImageView
            cancel_img = view.findViewById<View>(R.id.cancel_img) as LinearLayout
        }
    }

    class ImageListObject {
        var id: Int = 0
        var img: String? = null
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_emergency_img, viewGroup, false)
        return ViewHolder(view)
    }

    /**
     * The click listener captures the position from bind time. The context is cast to Activity
     * before startActivity is called, so the adapter must be built with an Activity context.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl = this.slo[position]
        Glide.with(this.context).load(sl.img).centerCrop().thumbnail(0.5f).crossFade().diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.img)
        holder.cancel_img.setVisibility(View.INVISIBLE)
        holder.img.setOnClickListener{
            val i = Intent(context, FullScreenImage::class.java)
            i.putExtra("images", getDataToString())
            i.putExtra("position",position)
            (context as Activity).startActivity(i)
        }

    }

    /**
     * After the entry is removed and the rows are refreshed, the listener receives the fixed
     * string removeItem, so setOnItemClickedListener must have been called first.
     */
    private fun removeFromList(position: Int) {
        this.slo.removeAt(position)
        notifyItemRemoved(position)

        // Refresh the remaining items so their positions are rebound
        for (i in 0 until slo.size) {
            notifyItemChanged(i)
        }
        mItemClickListener!!.onItemClicked("removeItem")
    }

    override fun getItemCount(): Int {
        return this.slo.size
    }
}
