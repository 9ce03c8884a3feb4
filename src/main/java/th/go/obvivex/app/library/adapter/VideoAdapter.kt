/*
 * Shows a list of videos, each row as an image and a subject. Rows arrive as JSON strings through
 * addDataArray and are removed by clearDataArray. Each row is parsed into a ShowListObject, but
 * binding uses only its image, subject and youtube_id. Tapping a row builds two view intents from
 * the youtube_id and tries the app scheme first, then the web address.
 */
package th.go.obvivex.app.library.adapter

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.ShowListObject

class VideoAdapter(private val parent_view: FragmentActivity) : RecyclerView.Adapter<VideoAdapter.ViewHolder>() {
    private lateinit var v: View
    private var slo: MutableList<ShowListObject> = java.util.ArrayList<ShowListObject>()
    private var gson: Gson? = null
    private var json: String = ""

    fun addDataArray(al: java.util.ArrayList<String>) {
        for (i in al.indices) {
            val data: String = al[i]
            // Every key read below must be present in each object; otherwise the get or as call
            // fails partway through the loop, and the rows already added stay.
            val jobj: JsonObject = JsonParser().parse(data) as JsonObject
            val sl = ShowListObject()
            sl.id = jobj.get("id").asInt
            sl.subject = jobj.get("subject").asString
            sl.link = jobj.get("link").asString
            sl.display_image = jobj.get("display_image").asString
            sl.create_date = jobj.get("create_date").asString
            sl.fn_name = jobj.get("fn_name").asString
            sl.youtube_id = jobj.get("youtube_id").asString
            sl.title_detail = jobj.get("title_detail").asString
            slo.add(sl)
            // Each row is announced at its new last position.
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray() {
        // The size is read before clearing so the removal range matches the old rows.
        var cnt: Int = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, cnt)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoAdapter.ViewHolder {
        val c: Context = parent.context
        val inflater: LayoutInflater = LayoutInflater.from(c)
        v = inflater.inflate(R.layout.list_video, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: VideoAdapter.ViewHolder, position: Int) {
        val sl: ShowListObject = slo[position]
        // Glide is bound to the activity, so image loads follow its lifecycle.
        Glide.with(parent_view)
                .load(sl.display_image)
                .centerCrop()
                .crossFade()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.img)
        holder.subject.text = sl.subject

        holder.list.setOnClickListener(View.OnClickListener() {

            val intent: Intent = Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + sl.youtube_id))
            val web_intent: Intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + sl.youtube_id))

            // Open in the YouTube app, or in the browser when the app is missing
            try {
                parent_view.startActivity(intent)
            } catch (ex: ActivityNotFoundException) {
                // Only ActivityNotFoundException leads here; if nothing handles the web intent
                // either, this call throws out of the listener.
                parent_view.startActivity(web_intent)
            }


        })
    }

    override fun getItemCount(): Int {
        return slo.size
    }

    /**
     * Holds views from list_video, which must contain the list, img and subject ids.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var view: View = view
        var list: LinearLayout = view.findViewById<LinearLayout>(R.id.list)
        var img: ImageView = view.findViewById<ImageView>(R.id.img)
        var subject: TextView = view.findViewById<TextView>(R.id.subject)
    }
}
