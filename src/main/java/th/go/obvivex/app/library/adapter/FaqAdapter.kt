/*
 * Shows a list of FAQ entries whose subject and answer are rendered as HTML, keeping at most one
 * answer open at a time. Callers pass JSON strings to addDataArray, which parses each into a
 * ShowListObject with show_faq false and announces each insertion, while clearDataArray empties
 * the list. The open or closed state is kept in each item's show_faq flag rather than in the
 * recycled views. onBindViewHolder resets each row and lets setShowFaq reapply the flag, and
 * toggleAnswer rewrites the flags and then asks for every row to be rebound.
 */
package th.go.obvivex.app.library.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import org.sufficientlysecure.htmltextview.HtmlHttpImageGetter
import org.sufficientlysecure.htmltextview.HtmlTextView

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.ShowListObject

class FaqAdapter(private val context: Context) :
        RecyclerView.Adapter<FaqAdapter.ViewHolder>() {
    private lateinit var v: View
    private var slo: MutableList<ShowListObject> = ArrayList()
    private var json: String? = ""
    private val gson: Gson? = null

    fun addDataArray(al: ArrayList<String>) {
        for (i in al.indices) {
            val s = al[i]
            // Each string must be a JSON object holding id, subject, description and create_date;
            // a missing key makes get return null so the accessor throws, and a string that is not
            // an object fails the cast.
            val jsonO = JsonParser().parse(s) as JsonObject
            val sl = ShowListObject()
            sl.id = jsonO.get("id").asInt
            sl.subject = jsonO.get("subject").asString
            sl.description = jsonO.get("description").asString
            sl.create_date = jsonO.get("create_date").asString
            sl.show_faq = false
            slo.add(sl)
            // Insertions are announced one row at a time, so adding three items to a list of two
            // notifies positions 2, 3 and 4.
            this.notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray() {
        val size = slo.size
        slo.clear()
        // The size is read before clear, since after clear slo.size is 0 and the removed range
        // would be empty.
        this.notifyItemRangeRemoved(0, size)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        // attachToRoot is false so the RecyclerView attaches the row itself while the parent's
        // layout params still apply.
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_faq, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl = slo[position]

        // subject and description must be non-null or the !! throws; the image getter loads images
        // referenced in the HTML into that same text view.
        holder.question.setHtml(sl.subject!!,HtmlHttpImageGetter(holder.question));
        holder.description.setHtml(sl.description!!,HtmlHttpImageGetter(holder.description));

        holder.answer_block.visibility = View.GONE

        // sl.show_faq is read when the tap happens, not at bind time, so it holds the state from
        // the most recent toggle.
        holder.toggleAnswer.setOnClickListener { toggleAnswer(holder, position, sl.show_faq) }
        holder.question.setOnClickListener { toggleAnswer(holder, position, sl.show_faq) }

        // Runs after the GONE default above, so a row whose flag is true is shown open again after
        // recycling.
        setShowFaq(holder, position)
    }

    // Collapses every answer, then flips the tapped one based on its previous state
    private fun toggleAnswer(holder: ViewHolder, position: Int, toggle: Boolean?) {
        for (i in slo.indices) {
            holder.answer_block.visibility = View.GONE
            slo[i].show_faq = false
        }

        // toggle is the tapped item's flag from before the loop cleared it. A closed item (false)
        // opens; tapping an open item (true) leaves every answer closed.
        if (!toggle!!) {
            holder.answer_block.visibility = View.VISIBLE
            slo[position].show_faq = true
            holder.arrow.setImageDrawable(context.resources.getDrawable(R.drawable.arrow_up))
        } else {
            holder.answer_block.visibility = View.GONE
            slo[position].show_faq = false
            holder.arrow.setImageDrawable(context.resources.getDrawable(R.drawable.arrow_down))
        }

        // Every visible row is rebound so the rows whose flags were just cleared redraw closed
        // through setShowFaq.
        this.notifyDataSetChanged()
    }

    private fun setShowFaq(holder: ViewHolder, position: Int) {
        // show_faq must be non-null; addDataArray always starts it at false.
        if (slo[position].show_faq!!) {
            holder.answer_block.visibility = View.VISIBLE
            holder.arrow.setImageDrawable(context.resources.getDrawable(R.drawable.arrow_up))
        } else {
            holder.answer_block.visibility = View.GONE
            holder.arrow.setImageDrawable(context.resources.getDrawable(R.drawable.arrow_down))
        }

    }

    override fun getItemCount(): Int {
        return slo.size
    }

    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var list: LinearLayout = view.findViewById(R.id.list)
        var arrow: ImageView = view.findViewById(R.id.arrow)
        var answer_block: LinearLayout = view.findViewById(R.id.answer_block)
        var toggleAnswer: LinearLayout = view.findViewById(R.id.toggleAnswer)
        var question: HtmlTextView = view.findViewById(R.id.question)
        var description: HtmlTextView = view.findViewById(R.id.desc)
    }
}
