/*
 * Shows service icons built from JSON strings and sends each tap to an app screen or a web link.
 * addDataArray turns each string into a ShowListObject and appends it to slo, which getItemCount
 * and onBindViewHolder read; clearDataArray empties it. The menu value set by changeMenu picks the
 * row layout in onCreateViewHolder, so it has to be set before rows are created. Each bind reads
 * the current User to decide where a tap leads.
 */
package th.go.obvivex.app.library.adapter

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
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

class IconServiceAdapter(private val parent_view: FragmentActivity) : RecyclerView.Adapter<IconServiceAdapter.ViewHolder>() {
    /**
     * Rows in display order. Only addDataArray adds to it and only clearDataArray removes from it,
     * and each of these changes is reported to RecyclerView with a matching notify call.
     */
    private var slo: MutableList<ShowListObject> = ArrayList()

    private var gson: Gson? = null
    lateinit private var user: User
    private var json = ""
    lateinit private var v: View
    /**
     * Only the value "serviceIconActivity" selects list_icon_service2; any other value, this
     * default included, uses list_icon_service.
     */
    private var menu = "mainActivity"

    /**
     * Affects only view holders created after the call; rows already inflated keep their layout
     * until RecyclerView creates new ones.
     */
    fun changeMenu(getMenu:String){
        menu = getMenu
    }

    /**
     * Each string must hold a JSON object with subject, display_image, controller, cmd, type and
     * index_color. A missing key makes get return null and the call throw, and strings earlier in
     * the list stay added. link is optional and stays null when absent.
     */
    fun addDataArray(al: ArrayList<String>) {
        for (k in al.indices) {
            val data = al[k]
            val d = JsonParser().parse(data) as JsonObject
            val obj = ShowListObject()

            obj.subject = d.get("subject").asString
            obj.display_image = d.get("display_image").asString
            obj.controller = d.get("controller").asString
            obj.cmd = d.get("cmd").asString
            obj.type = d.get("type").asString
            obj.index_color = d.get("index_color").asString
            obj.link = d.get("link")?.asString

            slo.add(obj)
            // Items are appended one at a time, so with 3 rows and 2 new strings RecyclerView is
            // told of insertions at 3 and then at 4.
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray() {
        // Read before clear, because afterwards size is 0 and the removal notice would cover no
        // rows.
        val size = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, size)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {

        if(menu == "serviceIconActivity"){
            v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_icon_service2, viewGroup, false)!!
        }else{
            v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_icon_service, viewGroup, false)!!
        }


        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl = slo[position]
        val intent: Intent
        // A fresh User is read on every bind, so the login state and role are those at bind time;
        // a later login or logout changes where a tap goes only once the row is bound again.
        user = User(parent_view!!)

        // Admin accounts may not use the tax service; they only get a notice
        if ((sl.controller.equals("taxList") &&
                (( user.userClass.equals("superadmin") || user.userClass.equals("admin") )))
            ) {
            holder.list.setOnClickListener {
                Toast.makeText(parent_view, "User ดังกล่าวไม่สามารถใช้งานส่วนนี้ได้ หากต้องใช้งานกรุณาออกจากระบบ Admin ก่อน", Toast.LENGTH_LONG).show()
            }
        } else {
            // Maps controller to a target screen. serviceList and complain both lead to
            // SafetyListActivity. The login-gated entries go to LoginActivity with a redirect
            // extra that names the screen to open next. An unknown controller falls back to
            // MainActivity.
            when (sl.controller) {
                "serviceList" -> if (user.logInState) {
                    intent = Intent(parent_view, SafetyListActivity::class.java)
                } else {
                    intent = Intent(parent_view, LoginActivity::class.java)
                    intent.putExtra("redirect", "SafetyListActivity")
                }
                "pollList" -> intent = Intent(parent_view, PollActivity::class.java)
                "taxList" -> if (user.logInState) {
                    intent = Intent(parent_view, TaxLoginActivity::class.java)
                    intent.putExtra("menu", "tax")
                } else {
                    intent = Intent(parent_view, LoginActivity::class.java)
                    intent.putExtra("redirect", "TaxLoginActivity")
                }
                "phoneList" -> intent = Intent(parent_view, PhoneActivity::class.java)
                "documentList" -> intent = Intent(parent_view, DocumentActivity::class.java)
                "map" -> intent = Intent(parent_view, ServiceCenterActivity::class.java)
                "complain" -> if (user.logInState) {
                    intent = Intent(parent_view, SafetyListActivity::class.java)
                } else {
                    intent = Intent(parent_view, LoginActivity::class.java)
                    intent.putExtra("redirect", "SafetyListActivity")
                }
                "serviceGuide" -> intent = Intent(parent_view, CitizenService2Activity::class.java)
                else -> intent = Intent(parent_view, MainActivity::class.java)
            }
            // Type "1" opens the chosen activity with cmd attached, and type "2" opens sl.link in
            // an external viewer. Any other type clears the click listener in this bind.
            if (sl.type.equals("1")) {
                holder.list.setOnClickListener { v ->
                    intent.putExtra("cmd", sl.cmd)
                    parent_view!!.startActivity(intent)
                }
            } else if (sl.type.equals("2")) {
                holder.list.setOnClickListener { v ->
                    val linkUrl = sl.link
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(linkUrl)
                    parent_view!!.startActivity(intent)
                }
            } else {
                holder.list.setOnClickListener(null)
            }
        }

        // Values 1 to 5 each pick a background drawable; any other value sets none in this bind.
        if (sl.index_color.equals("1")) {
            holder.bg_ic_index!!.setBackgroundResource(R.drawable.bg_ic_sv_1)
        }
        if (sl.index_color.equals("2")) {
            holder.bg_ic_index!!.setBackgroundResource(R.drawable.bg_ic_sv_2)
        }
        if (sl.index_color.equals("3")) {
            holder.bg_ic_index!!.setBackgroundResource(R.drawable.bg_ic_sv_3)
        }
        if (sl.index_color.equals("4")) {
            holder.bg_ic_index!!.setBackgroundResource(R.drawable.bg_ic_sv_4)
        }
        if (sl.index_color.equals("5")) {
            holder.bg_ic_index!!.setBackgroundResource(R.drawable.bg_ic_sv_5)
        }

        // Loads the icon from the display_image URL with disk caching, tied to the activity's
        // lifecycle.
        Glide.with(parent_view)
                .load(sl.display_image)
                .crossFade()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.img_icon)

        holder.subject.text = sl.subject


    }


    override fun getItemCount(): Int {
        return slo.size
    }

    /**
     * Views are looked up once per holder. Both row layouts must contain all four ids, because a
     * missing id makes the non-null property assignment throw.
     */
    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {

        var list: LinearLayout = view.findViewById(R.id.list)
        var img_icon: ImageView = view.findViewById(R.id.img_icon)
        var bg_ic_index: LinearLayout = view.findViewById(R.id.bg_ic_index)
        var subject: TextView = view.findViewById(R.id.subject)
    }
}
