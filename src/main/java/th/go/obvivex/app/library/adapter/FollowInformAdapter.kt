/*
 * Shows a list of reports, built from JSON strings, in a RecyclerView, with each row showing date,
 * status and subject. A tapped row does not open a screen itself: it builds an Intent for
 * EmergencyDetailActivity and hands it to the owner's listener. addDataArray parses each string
 * with Gson into an InformObject and appends it to slo. getJsonString and getJsonInt turn missing
 * or unreadable fields into "" or 0. Only the three-argument constructor sets mContext, userClass
 * and listener, and onBindViewHolder reads all three.
 */
package th.go.obvivex.app.library.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import th.go.obvivex.app.R
import th.go.obvivex.app.emergency.EmergencyDetailActivity
import th.go.obvivex.app.library.Object.InformObject
import th.go.obvivex.app.library.utils.CustomInterface

class FollowInformAdapter() : RecyclerView.Adapter<FollowInformAdapter.ViewHolder>() {

    private lateinit var listener: CustomInterface.OnItemClickRCVListener
    /**
     * Rows appear in the order items were added, and getItemCount reports this list's size.
     */
    private var slo: MutableList<InformObject> = ArrayList()
    private lateinit var mContext: Context
    private lateinit var userClass: String

    /**
     * Sets the lateinit fields that every bind passes on, so the Intent is built with this context
     * rather than the parent view's.
     */
    constructor(context: Context,userClass: String, listener: CustomInterface.OnItemClickRCVListener) : this() {
        this.mContext = context
        this.userClass = userClass
        this.listener = listener
    }

    override fun getItemCount(): Int {
        return slo.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_follow, parent, false)
        return ViewHolder(v)
    }

    /**
     * Passes the adapter's shared values into the holder, because ViewHolder is a nested class,
     * not an inner one, and cannot reach the adapter's fields.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(mContext, slo[position],userClass,listener)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindItems(
            context: Context,
            l: InformObject,
            userClass: String,
            listener: CustomInterface.OnItemClickRCVListener
        ) {
            // A field that was absent from the JSON shows as empty text, because getJsonString
            // falls back to "".
            itemView.findViewById<TextView>(R.id.text_date).text = l.create_date
            itemView.findViewById<TextView>(R.id.text_status).text = l.status
            itemView.findViewById<TextView>(R.id.text_subject).text = l.subject

            // The listener captures this row's item when the row is bound, and it is set again
            // each time a recycled row is rebound.
            itemView.findViewById<ConstraintLayout>(R.id.list).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Extra keys are what the receiving activity reads, and some differ from field
                    // names: "emergency" carries emergency1 and "description" carries detail.
                    val intent = Intent(context, EmergencyDetailActivity::class.java)
                    intent.putExtra("id", l.id)
                    intent.putExtra("subject", l.subject)
                    intent.putExtra("name", l.name)
                    intent.putExtra("email", l.email)
                    intent.putExtra("tel", l.tel)
                    intent.putExtra("emergency", l.emergency1)
                    intent.putExtra("description", l.detail)
                    intent.putExtra("latitude", l.latitude)
                    intent.putExtra("longtitude", l.longtitude)
                    intent.putExtra("type_id", l.type_id)
                    intent.putExtra("level_id", l.level_id)
                    intent.putExtra("damage_id", l.damage_id)
                    intent.putExtra("status", l.status)
                    intent.putExtra("status_int", l.status_int)
                    intent.putExtra("user_type_class", userClass)
                    intent.putExtra("upload_key", l.upload_key)
                    intent.putExtra("create_by", l.create_by)
                    listener.onItemClickRCV(intent)
                }
            })
        }
    }

    /**
     * Appends rather than replaces, so call clearDataArray first to reload. A malformed string, or
     * one that is not a JSON object, throws during parsing and stops the loop, and the items
     * already added stay in the list.
     */
    fun addDataArray(al: ArrayList<String>) {
        val lSize = al.size
        for (i in 0 until lSize) {
            val json = al[i]
            val jsonObject = JsonParser().parse(json).asJsonObject
            val info =
                InformObject()
            info.id = getJsonInt(jsonObject, "id")
            info.subject = getJsonString(jsonObject, "subject")
            info.emergency1 = getJsonString(jsonObject, "emergency1")
            info.emergency_tel1 = getJsonString(jsonObject, "emergency_tel1")
            info.emergency2 = getJsonString(jsonObject, "emergency2")
            info.emergency_tel2 = getJsonString(jsonObject, "emergency_tel2")
            info.latitude = getJsonString(jsonObject, "latitude")
            info.longtitude = getJsonString(jsonObject, "longtitude")
            info.detail = getJsonString(jsonObject, "description")
            info.name = getJsonString(jsonObject, "name")
            info.email = getJsonString(jsonObject, "email")
            info.tel = getJsonString(jsonObject, "tel")
            info.reply = getJsonString(jsonObject, "reply")
            info.create_date = getJsonString(jsonObject, "create_date")
            info.type_id = getJsonInt(jsonObject, "type_id")
            info.level_id = getJsonInt(jsonObject, "level_id")
            info.damage_id = getJsonInt(jsonObject, "damage_id")
            info.status = getJsonString(jsonObject, "status")
            info.status_int = getJsonInt(jsonObject, "status_int")
            info.read_status = getJsonString(jsonObject, "read_status")
            info.fn_name = getJsonString(jsonObject, "fn_name")
            info.upload_key = getJsonString(jsonObject, "uploadKey")
            info.create_by = getJsonString(jsonObject, "create_by")

                slo.add(info)
                notifyDataSetChanged()

        }
    }

    fun clearDataArray() {
        slo.clear()
        notifyDataSetChanged()
    }

    /**
     * A missing key makes get return null, so the asString call throws. A JSON null throws from
     * asString as well. Both cases are caught and give "". A numeric value is turned into text:
     * {"status":5} gives "5".
     */
    private fun getJsonString(jo: JsonObject,str: String):String {
        var result = ""
        try {
            result = jo.get(str).asString
        }catch (e: Exception) {
            result = ""
        }
        return result
    }

    /**
     * A numeric string is parsed, so "12" gives 12. A value like "abc" throws
     * NumberFormatException and falls back to 0.
     */
    private fun getJsonInt(jo: JsonObject,str: String):Int {
        var result = 0
        try {
            result = jo.get(str).asInt
        }catch (e: Exception) {
            // missing or non-numeric value keeps the default 0
        }
        return result
    }
}
