/*
 * Shows menu icons, each opening a screen chosen by its controller string. addDataArray parses
 * JSON strings into ShowListObject rows, appends them to slo and reports each insert.
 * onBindViewHolder maps the row's controller to an Intent, styles the tile from index_color and
 * loads display_image with Glide. A tap adds the row's cmd as an extra and starts the Intent from
 * parent_view, which also serves as the Context for intents, colors, User and Glide. For the tax
 * and complaint entries, the login state read during binding decides between the target screen and
 * LoginActivity.
 */
package th.go.obvivex.app.library.adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import th.go.obvivex.app.MainActivity
import th.go.obvivex.app.R
import th.go.obvivex.app.citizenService.CitizenService2Activity
import th.go.obvivex.app.document.DocumentActivity
import th.go.obvivex.app.library.Object.ShowListObject
import th.go.obvivex.app.library.utils.User
import th.go.obvivex.app.main.LoginActivity
import th.go.obvivex.app.poll.PollActivity
import th.go.obvivex.app.safety.SafetyListActivity
import th.go.obvivex.app.service.ServiceCenterActivity
import th.go.obvivex.app.tax.TaxLoginActivity
import th.go.obvivex.app.telephone.PhoneActivity

class IconAdapter(private val parent_view: FragmentActivity) : RecyclerView.Adapter<IconAdapter.ViewHolder>() {
    private lateinit var v: View
    private lateinit var user: User
    private lateinit var gson: Gson
    private var json: String = ""
    private var slo: MutableList<ShowListObject> = mutableListOf()


    /**
     * Every string needs the subject, display_image, controller, cmd and index_color keys. If one
     * is missing, get returns null and the loop throws, keeping the rows already added.
     */
    fun addDataArray(al: ArrayList<String>) {

        for (i in 0 until al.size) {

            val json = al[i]
            val parser = JsonParser()
            val jsonTree = parser.parse(json)
            val jsonObject = jsonTree as JsonObject
            val item = ShowListObject()
            item.subject = jsonObject.get("subject").asString
            item.display_image = jsonObject.get("display_image").asString
            item.controller = jsonObject.get("controller").asString
            item.cmd = jsonObject.get("cmd").asString
            item.index_color = jsonObject.get("index_color").asString

            //add data
            this.slo.add(item)
            // After the add, the new row sits at size - 1, so appending to three rows reports an
            // insert at index 3.
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray() {
        // The size is taken before clear, so the removal notice covers every old row. With an
        // empty list, the range is zero long.
        val size = this.slo.size
        this.slo.clear()
        notifyItemRangeRemoved(0, size)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {

        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_icon2, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val sl = slo[position]
        // A fresh User is made per bind, so logInState reflects the moment the row was bound, not
        // the moment it is tapped. A later login only counts once the row is bound again.
        user = User(parent_view)

        // This is a placeholder, and each branch below, including else, replaces it.
        var intent = Intent()
        when (sl.controller) {


            "serviceList" -> {

                intent = Intent(parent_view, SafetyListActivity::class.java)

            }

            "taxList" -> {

                // Logged-in users go straight to the tax screen with menu set to tax. Others go to
                // LoginActivity, with redirect carrying the target's class name as a plain string.
                if (user.logInState) {
                    intent = Intent(parent_view, TaxLoginActivity::class.java)
                    intent.putExtra("menu", "tax")

                } else {
                    intent = Intent(parent_view, LoginActivity::class.java)
                    intent.putExtra("redirect", "TaxLoginActivity")
                }

            }

            "documentList" -> {

                intent = Intent(parent_view, DocumentActivity::class.java)

            }

            "phoneList" -> {

                intent = Intent(parent_view, PhoneActivity::class.java)

            }


            "complain" -> {

                if (user.logInState) {
                    intent = Intent(parent_view, SafetyListActivity::class.java)
                } else {
                    intent = Intent(parent_view, LoginActivity::class.java)
                    intent.putExtra("redirect", "SafetyListActivity")
                }

            }

            "map" -> {

                intent = Intent(parent_view, ServiceCenterActivity::class.java)

            }


            "serviceGuide" -> {

                intent = Intent(parent_view, CitizenService2Activity::class.java)

            }

            "pollList" -> {

                intent = Intent(parent_view, PollActivity::class.java)
            }

            else->{
                // Any controller value not matched above opens MainActivity.
                intent=Intent(parent_view,MainActivity::class.java)
            }

        }
        // The listener captures this bind's intent and row. Calling putExtra on the same Intent at
        // each tap just overwrites cmd.
        holder.list.setOnClickListener {
            intent.putExtra("cmd",sl.cmd)
            parent_view.startActivity(intent)
        }
        // Values 1 to 6 each pick a matching background and text color. Any other value sets
        // neither, so the tile keeps what its layout or a previously bound row left on this
        // recycled view.
        if (sl.index_color == "1") {
            holder.bg_ic_index.setBackgroundResource(R.drawable.bg_ic_1)
            holder.subject.setTextColor(ContextCompat.getColor(parent_view, R.color.ic_text_1))
        }
        if (sl.index_color == "2") {
            holder.bg_ic_index.setBackgroundResource(R.drawable.bg_ic_2)
            holder.subject.setTextColor(ContextCompat.getColor(parent_view, R.color.ic_text_2))
        }
        if (sl.index_color == "3") {
            holder.bg_ic_index.setBackgroundResource(R.drawable.bg_ic_3)
            holder.subject.setTextColor(ContextCompat.getColor(parent_view, R.color.ic_text_3))
        }
        if (sl.index_color == "4") {
            holder.bg_ic_index.setBackgroundResource(R.drawable.bg_ic_4)
            holder.subject.setTextColor(ContextCompat.getColor(parent_view, R.color.ic_text_4))
        }
        if (sl.index_color == "5") {
            holder.bg_ic_index.setBackgroundResource(R.drawable.bg_ic_5)
            holder.subject.setTextColor(ContextCompat.getColor(parent_view, R.color.ic_text_5))
        }
        if (sl.index_color == "6") {
            holder.bg_ic_index.setBackgroundResource(R.drawable.bg_ic_6)
            holder.subject.setTextColor(ContextCompat.getColor(parent_view, R.color.ic_text_6))
        }

        // DiskCacheStrategy.ALL keeps both the fetched source and the resized result on disk, so
        // icons come back from disk without a new fetch when rows are bound again.
        Glide.with(parent_view).load(sl.display_image).crossFade().diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.img_icon)
        holder.subject.text = sl.subject
    }

    override fun getItemCount(): Int {
        return this.slo.size
    }

    /**
     * Each view is found once when the holder is created, so binding only sets values.
     */
    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {

        var list: LinearLayout = view.findViewById(R.id.list)
        var bg_ic_index: LinearLayout = view.findViewById(R.id.bg_ic_index)
        var img_icon: ImageView = view.findViewById(R.id.img_icon)
        var subject: TextView = view.findViewById(R.id.subject)

    }


}
