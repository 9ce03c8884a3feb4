/*
 * Shows calendar events in a RecyclerView. Callers pass JSON strings to addDataArray, which turns
 * each one into a ShowListObject in slo, and clearDataArray empties the list. The row at position
 * 0 gets view type 0 and the full-size layout, and every other row gets the compact one. Both
 * layouts bind through the same ViewHolder ids. Binding fills the image, subject, countdown and
 * date range, opens DetailActivity when a row is tapped, and sends the link through a share
 * chooser.
 */
package th.go.obvivex.app.library.adapter

import android.content.Intent
import android.graphics.Color
import android.graphics.LightingColorFilter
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

import java.io.Serializable

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.ShowListObject
import th.go.obvivex.app.main.DetailActivity

class CalendarAdapter(private val parent_view: FragmentActivity) : RecyclerView.Adapter<CalendarAdapter.ViewHolder>() {


    /**
     * Backing list for all rows. Only addDataArray and clearDataArray change it, and each change
     * is reported to the RecyclerView at once so positions stay in step.
     */
    private val slo = ArrayList<ShowListObject>()
    private lateinit var v: View

    private val gson = Gson()
    private var json = ""
    private var like_fn = ""

    private var fn_detail = ""

    /**
     * Appends one row per JSON string, in order, after the existing rows, with no duplicate check.
     * Each string must parse to a JSON object holding every key read below. Gson's get returns
     * null for a missing key, so asString or asInt on it throws, and the cast throws when the text
     * is not an object.
     */
    fun addDataArray(al: ArrayList<String>) {
        for (i in al.indices) {
            val s = al[i]
            val jsonObject = JsonParser().parse(s) as JsonObject
            val sobj = ShowListObject()
            sobj.id = jsonObject.get("id").asInt
            sobj.subject = jsonObject.get("subject").asString
            sobj.display_image = jsonObject.get("display_image").asString
            sobj.fn_name = jsonObject.get("fn_name").asString
            sobj.link = jsonObject.get("link").asString
            sobj.table = jsonObject.get("table").asString
            sobj.comment = jsonObject.get("comment").asString
            sobj.uploadKey = jsonObject.get("uploadKey").asString
            sobj.countdown = jsonObject.get("countdown").asString
            sobj.location = jsonObject.get("location").asString

            sobj.sDay = jsonObject.get("sdate").asString
            sobj.sMonth = jsonObject.get("smonth").asString
            sobj.sYear = jsonObject.get("syear").asString
            sobj.eDay = jsonObject.get("edate").asString
            sobj.eMonth = jsonObject.get("emonth").asString
            sobj.eYear = jsonObject.get("eyear").asString
            sobj.title_detail = jsonObject.get("title_detail").asString
            slo.add(sobj)
            // Each insert is reported at its new last index. An empty input list reports nothing.
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray() {
        val size = slo.size
        slo.clear()
        // The size is read before clearing so the removal range covers every old row. An empty
        // list reports a range of zero.
        notifyItemRangeRemoved(0, size)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        // Only position 0 yields view type 0 in getItemViewType. Both layouts must contain every
        // id the ViewHolder looks up.
        if (i == 0) {
            v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_event_full, viewGroup, false)
        } else {
            v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_event, viewGroup, false)
        }
        return ViewHolder(v)

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl = slo[position]

        // The start label appears only on the first row, and only when the event is not today (a
        // countdown other than "0").
        if (position == 0 && sl.countdown != "0")  {
            holder.start_in.visibility = View.VISIBLE
        } else {
            holder.start_in.visibility = View.GONE
        }


        // The activity is the lifecycle owner for the load, and both the fetched data and the
        // transformed image are cached on disk.
        Glide.with(parent_view)
            .load(sl.display_image)
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(holder.img)

        holder.txt_subj.text = sl.subject

        // A countdown of "0" marks an event happening today. The today string replaces the number
        // and the nottoday view is hidden.
        if (sl.countdown == "0") {
            holder.txt_countdown.text = parent_view.resources.getString(R.string.today)
            holder.nottoday.visibility = View.GONE
        }else {
            holder.txt_countdown.text = sl.countdown
            holder.nottoday.visibility = View.VISIBLE
        }

        holder.txt_date2.text = sl.sDay
        holder.txt_month.text = sl.sMonth

        // Start month and year are added only when they differ from the end's and the event is not
        // today. For example, sDay "3", sMonth "A", eDay "5", eMonth "B", equal years and
        // countdown "2" give "3 A - 5 B " followed by eYear. With countdown "0", the start part is
        // just the today string.
        val txt_date = "" +
                (if (sl.countdown == "0") parent_view.resources.getString(R.string.today) else sl.sDay) +
                (if (sl.sMonth != sl.eMonth && sl.countdown != "0") " " + sl.sMonth else "") +
                (if (sl.sYear != sl.eYear && sl.countdown != "0") " " + sl.sYear else "") +
                " - " + sl.eDay + " " + sl.eMonth + " " + sl.eYear

        holder.txt_date.text = txt_date

        holder.list.setOnClickListener {
            val obj = Intent(parent_view, DetailActivity::class.java).apply {
                // The cast to Serializable? selects the Serializable overload of putExtra. The
                // title extra carries title_detail, not subject.
                putExtra("id", sl.id as Serializable?)
                putExtra("fn_name", sl.fn_name)
                putExtra("title", sl.title_detail)

            }
            parent_view.startActivity(obj)
        }

        // Shares only the subject and the link, as plain text, through a system chooser.
        holder.action_share.setOnClickListener {
            val sendIntent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_SUBJECT, sl.subject)
                putExtra(Intent.EXTRA_TEXT, sl.link)
                type = "text/plain"
            }
            parent_view.startActivity(Intent.createChooser(sendIntent, "Share URL"))
        }

        val filter = LightingColorFilter(Color.BLACK, Color.WHITE)
    }

    override fun getItemCount(): Int {
        return slo.size
    }

    // The first item uses the full-size layout
    override fun getItemViewType(position: Int): Int {
        // Returns 0 for position 0 and 1 otherwise. onCreateViewHolder checks only for 0, so every
        // other value gets the compact layout.
        var viewtype = 1
        if (position == 0) {
            viewtype = 0
        } else {
            viewtype = 1
        }
        return viewtype
    }

    /**
     * Looks up the views once per holder, so binding only sets text, visibility, images and
     * listeners.
     */
    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var list: LinearLayout
        var img: ImageView
        var txt_subj: TextView
        var action_share: ImageView
        var txt_countdown: TextView
        var txt_date: TextView
        var txt_date2: TextView
        var txt_month: TextView
        var nottoday: TextView
        var start_in: TextView

        init {
            list = view.findViewById(R.id.list)
            img = view.findViewById(R.id.img)
            txt_subj = view.findViewById(R.id.subject)
            action_share = view.findViewById(R.id.action_share)
            txt_countdown = view.findViewById(R.id.countdown)
            txt_date = view.findViewById(R.id.date)
            txt_date2 = view.findViewById(R.id.date2)
            txt_month = view.findViewById(R.id.month)
            nottoday = view.findViewById(R.id.nottoday)
            start_in = view.findViewById(R.id.start_in)
        }
    }
}
