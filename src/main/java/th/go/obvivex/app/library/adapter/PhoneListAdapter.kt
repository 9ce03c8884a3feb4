/*
 * Displays a list of entries parsed from JSON strings, each row showing a subject, a position and
 * a round image loaded by Glide. Callers fill the adapter with addDataArray and empty it with
 * clearDataArray, and both redraw the whole list. Tapping a row's name area opens
 * PhoneDetailActivity with that entry's id.
 */
package th.go.obvivex.app.library.adapter

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import de.hdodenhof.circleimageview.CircleImageView

import java.io.Serializable

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.ShowListObject
import th.go.obvivex.app.library.utils.CustomTransit
import th.go.obvivex.app.telephone.PhoneDetailActivity

class PhoneListAdapter(var context: Context) : RecyclerView.Adapter<PhoneListAdapter.ViewHolder>() {

    /**
     * Backing list. addDataArray only appends and clearDataArray is the only way to empty it, so
     * repeated adds accumulate entries.
     */
    private val slo = ArrayList<ShowListObject>()

    override fun getItemCount(): Int {
        return slo.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.list_hotline1, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(context, slo[position])
    }

    /**
     * Each string must be a JSON object with id, subject, position and display_image. A non-object
     * fails the cast, and a missing key fails in the as-accessor. Entries parsed before a failure
     * stay in the list.
     */
    fun addDataArray(al: ArrayList<String>) {
        for (i in 0 until al.size) {
            val s = al[i]
            val je = JsonParser().parse(s)
            val jo = je as JsonObject
            val slo = ShowListObject()

            slo.id = jo.get("id").asInt
            slo.subject = jo.get("subject").asString
            slo.position = jo.get("position").asString
            slo.displayImage = jo.get("display_image").asString

            this.slo.add(slo)
            // Runs once per parsed item, so a batch of 3 strings redraws the list 3 times.
            notifyDataSetChanged()
        }
    }

    fun clearDataArray() {
        slo.clear()
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindItems(context: Context, slo: ShowListObject) {
            itemView.findViewById<TextView>(R.id.menuName).text = slo.subject
            itemView.findViewById<TextView>(R.id.position).text = slo.position
            Log.e("aaaaaaaaa",slo.displayImage)
            val glide = Glide.with(context)
                    .load(slo.displayImage)
                    .centerCrop()
                    .crossFade()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
            glide.into(itemView.findViewById<CircleImageView>(R.id.imageView))
            // The listener is replaced on every bind and captures the current slo, so a recycled
            // row opens the entry it now shows.
            itemView.findViewById<LinearLayout>(R.id.hotName).setOnClickListener {
                val intent = Intent(context, PhoneDetailActivity::class.java)
                // The id is put as a Serializable extra under the key "id".
                intent.putExtra("id", slo.id as Serializable)
                CustomTransit.startActivityIntent(context, intent)
            }
        }
    }

}
