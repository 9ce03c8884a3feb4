/*
 * Shows a scrolling list of ebooks built from JSON strings and decides what a tap on each entry
 * does. addDataArray parses the strings into ShowListObject items, and onBindViewHolder loads each
 * cover and wires its tap. A tap with a positive num fetches the page images in the background
 * through runLongTask. Back on the UI thread, toArrayString turns the reply into an indexed image
 * list, which goes either to the click listener along with the link or to
 * FullscreenInternalActivity. Entries that have only a link open in a browser.
 */
package th.go.obvivex.app.library.adapter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.Object.ImageListObject
import th.go.obvivex.app.library.Object.ShowListObject
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.main.FullscreenInternalActivity

class EbookAdapter(
    v: Context,
    clickListener: OnItemClickListener
) : RecyclerView.Adapter<EbookAdapter.ViewHolder>() {
    private var parent_view: Context = v
    var mClickListener: OnItemClickListener? = null
    /**
     * Function name that HttpService receives on every detail request.
     */
    private var functionName = "ebookDetail"
    private var json: String = ""
    private var gson: Gson? = null
    private lateinit var v: View
    private var slo = mutableListOf<ShowListObject>()

    init {
        mClickListener = clickListener
        slo = ArrayList<ShowListObject>()
    }

    /**
     * Each string must be a JSON object holding all seven keys. A missing key makes the asInt or
     * asString call throw, and any strings earlier in the batch stay added. Each item is notified
     * on its own, so adding two strings to a 3-item list notifies position 3, then position 4.
     */
    fun addDataArray(al: ArrayList<String>) {
        for (s in al) {
            val parser    = JsonParser()
            val obj       = parser.parse(s) as JsonObject
            val sdl       = ShowListObject()
            sdl.id        = obj.get("id").asInt
            sdl.subject   = obj.get("subject").asString
            sdl.link      = obj.get("link").asString
            sdl.display_image  = obj.get("display_image").asString
            sdl.fn_name   = obj.get("fn_name").asString
            sdl.num_page  = obj.get("num_page").asString
            sdl.num       = obj.get("num").asInt
            slo.add(sdl)
            notifyItemInserted(slo.size - 1)
        }
    }

    /**
     * The size is read before clearing so the removal notice covers every former position.
     */
    fun clearDataArray() {
        val size: Int = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, size)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        v       = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_ebook, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: EbookAdapter.ViewHolder, position: Int) {
        val sl = slo[position]
        Glide.with(parent_view).load(sl.display_image)
            .centerCrop()
            .crossFade()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(holder.img)
        holder.subject.text  = sl.subject
        holder.num_page.text  = sl.num_page
        // The branch order decides the action. If num > 0 and link is non-empty, the listener is
        // called. If only num > 0, the viewer opens. If only the link is set, a browser opens.
        // With num <= 0 and an empty link, the tap does nothing. A null num throws.
        holder.list.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if(sl.num!! > 0 && sl.link != "") {
                    callGetSyncImg(sl.id!!, sl.link!!)
                } else if(sl.num!! > 0) {
                    callGetSync(sl.id!!)
                } else if(sl.link != "") {
                    val action   = "android.intent.action.VIEW"
                    val browse   = Intent(action)
                    browse.data  = Uri.parse(sl.link)
                    parent_view.startActivity(browse)
                }
            }
        })
    }

    /**
     * Wraps each image string in an ImageListObject whose id is its index, so a reply with images
     * a and b yields ids 0 and 1. If there are no images, 0..-1 is an empty range and the result
     * is "[]".
     */
    fun toArrayString(rs: String) : String {
        val dataObject = JSArrayObject(rs)
        var images     = dataObject.getJSObject()!!
        var il = mutableListOf<ImageListObject>()
        var cnt = images.size
        for(i in 0 .. (cnt - 1)) {
            var ilo = ImageListObject()
            ilo.id = i
            ilo.img = images[i]
            il.add(ilo)
        }
        Log.e("rs", Gson().toJson(il))
        return Gson().toJson(il)
    }

    /**
     * Opens the fullscreen viewer at its first image.
     */
    fun openImage(result: String) {
        val in1 = Intent(parent_view, FullscreenInternalActivity::class.java)
        in1.putExtra("images", result)
        in1.putExtra("position", 0)
        parent_view.startActivity(in1)
    }

    /**
     * The network call runs off the main thread. The listener is called on the UI thread, and only
     * for a reply that is non-empty and not "[]".
     */
    private fun callGetSyncImg(queue_id: Int, url_link: String) {
        doAsync {
            val result = runLongTask(queue_id)
            uiThread {
                if(result.length > 0 && result != "[]") {
                    if (mClickListener != null) mClickListener!!.onItemClicked(
                        url_link,
                        toArrayString(result)
                    )
                }
            }
        }
    }

    /**
     * Applies the same reply filter as callGetSyncImg but opens the viewer directly.
     */
    private fun callGetSync(queue_id: Int) {
        doAsync {
            val result = runLongTask(queue_id)
            uiThread {
                if(result.length > 0 && result != "[]") {
                    openImage(toArrayString(result))
                }
            }
        }
    }

    /**
     * This is a blocking call that must not run on the main thread. Each call sends its own body,
     * so two quick taps can't swap book ids.
     */
    fun runLongTask(queue_id: Int): String {
        val body = initSync(queue_id)
        val hs    = HttpService(functionName, body)
        val res   = hs.execute()
        return res
    }

    /**
     * Builds the request body, a GsonObject with only its id set.
     */
    private fun initSync(queue_id: Int): String {
        val gsobj = GsonObject()
        gsobj.id = queue_id
        val json = Gson().toJson(gsobj)
        return json
    }

    override fun getItemCount(): Int {
        return slo.size
    }

    interface OnItemClickListener {
        fun onItemClicked(link: String, img: String)
    }

    /**
     * Looks up the row's views once per inflated layout so each bind can reuse them.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var view: View = view
        var list: LinearLayout  = view.findViewById(R.id.list)
        var img: ImageView      = view.findViewById(R.id.img)
        var subject : TextView  = view.findViewById(R.id.subject)
        var num_page : TextView  = view.findViewById(R.id.num_page)
    }
}
