/*
 * Turns JSON strings into rows of a RecyclerView list, and opens a detail dialog when a row is
 * tapped. addDataArray parses each string into a ShowListObject, and clearDataArray empties the
 * list. The click handler fills the adapter-wide fields dg_pager, tabDots and alist for the dialog
 * it opens. The inner ScreenSlidePagerAdapter and getDataToString then read alist, so they always
 * reflect the dialog opened most recently. Tapping an image in the pager starts
 * FullscreenInternalActivity with every image as JSON plus the tapped index.
 */
package th.go.obvivex.app.library.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.ImageListObject
import th.go.obvivex.app.library.Object.ShowListObject
import th.go.obvivex.app.library.helper.ViewPagerCustomDuration
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.main.FullscreenInternalActivity

/**
 * parent_view is the Context used to build dialogs, inflate pages, load images with Glide and
 * start activities, so it must be able to host an AlertDialog.
 */
class ActivityFragmentAdapter(private val parent_view: Context, private var fn_name: String = "newsDetail"): RecyclerView.Adapter<ActivityFragmentAdapter.ViewHolder>() {
    /**
     * The rows in display order; a RecyclerView adapter position is an index into this list.
     */
    private var slo: MutableList<ShowListObject> = ArrayList()
    private lateinit var dg_pager: ViewPagerCustomDuration
    private lateinit var tabDots: TabLayout
    /**
     * Reassigned on every onCreateViewHolder call, so it only refers to the row inflated last.
     */
    private lateinit var v: View
    private var mPagerAdapter: TopDetailImageAdapter? = null
    private lateinit var inflater: LayoutInflater
    private var gson = Gson()
    /**
     * Holds the last string built by getDataToString.
     */
    private var json = ""
    private var fn_detail = ""
    /**
     * Image entries of the dialog opened last, shared by the pager adapter and getDataToString.
     */
    private var alist = arrayListOf<String>()

    /**
     * Each string must be a JSON object that has every key read below with a non-null value, or
     * the access throws; rows parsed before the failing string stay in the list.
     */
    fun addDataArray(al: ArrayList<String>) {
        for(i in 0 until al.size){
            val element = JsonParser().parse(al[i])
            // A string that parses to anything other than an object throws ClassCastException
            // here.
            val jo = element as JsonObject

            val sl = ShowListObject()
            sl.id = jo.get("id").asInt
            sl.subject = jo.get("subject").asString
            sl.header = jo.get("header").asString
            sl.fn_name = jo.get("fn_name").asString
            sl.link = jo.get("link").asString

            sl.place = jo.get("place").asString
            sl.eventTmpSDate = jo.get("eventTmpSDate").asString
            sl.eventTmpEDate = jo.get("eventTmpEDate").asString
            sl.TmpSm = jo.get("TmpSm").asString
            sl.TmpEm = jo.get("TmpEm").asString
            sl.event_date = jo.get("event_date").asString
            sl.from = jo.get("from").asString
            sl.description = jo.get("description").asString
            sl.imgcount = jo.get("imgcount").asString
            // toString keeps the raw JSON text, such as an array, so JSArrayObject can parse it
            // when the dialog opens; asString would only accept a primitive.
            sl.img = jo.get("img").toString()
            sl.table = jo.get("table").asString
            sl.uploadKey = jo.get("uploadKey").asString
            sl.title_detail = jo.get("title_detail").asString

            slo.add(sl)
            // Notifies one insertion per row at its new index; adding 2 rows to a list of 3
            // notifies positions 3 and then 4.
            this.notifyItemInserted(slo.size-1)
        }
    }

    fun clearDataArray() {
        // The size is captured before clearing, because afterwards it is 0; with 5 rows this
        // notifies the range (0, 5).
        val size = this.slo.size
        this.slo.clear()
        this.notifyItemRangeRemoved(0, size)
    }

    override fun getItemCount(): Int {
        return slo.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        v = LayoutInflater.from(parent.context).inflate(R.layout.list_fragment_activity, parent, false)
        return ViewHolder(v)
    }

    /**
     * Visibility is set in both branches because holders are recycled and may still carry the
     * state of an earlier row.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl = slo[position]
        holder.subject.text = sl.subject
        holder.place.text = sl.place
        holder.sDate.text = sl.eventTmpSDate
        holder.eDate.text = sl.eventTmpEDate
        holder.sMonth.text = sl.TmpSm
        holder.eMonth.text = sl.TmpEm

        if(sl.TmpEm == ""){
            holder.eMonth.visibility = View.GONE
        }else{
            holder.eMonth.visibility = View.VISIBLE
        }

        // With no end date, the "to" symbol and the end date are both hidden, so a one-day event
        // shows only its start.
        if(sl.eventTmpEDate == ""){
            holder.symbolTo.visibility = View.GONE
            holder.eDate.visibility = View.GONE
        }else{
            holder.symbolTo.visibility = View.VISIBLE
            holder.eDate.visibility = View.VISIBLE
        }



        // The listener captures this bind's sl and builds a fresh dialog on each tap.
        holder.list.setOnClickListener {
            val alertadd = AlertDialog.Builder(parent_view)
            val factory = LayoutInflater.from(parent_view)
            val view = factory.inflate(R.layout.dialog_activity_detail, null)
            alertadd.setView(view)

            val dg_subject = view.findViewById<TextView>(R.id.dg_subject)
            dg_subject.text = sl.subject

            val dg_date = view.findViewById<TextView>(R.id.dg_date)
            dg_date.text = sl.event_date

            val dg_from = view.findViewById<TextView>(R.id.dg_from)
            dg_from.text = sl.from

            val dg_place = view.findViewById<TextView>(R.id.dg_place)
            dg_place.text = sl.place

            val dg_desc = view.findViewById<TextView>(R.id.dg_desc)
            dg_desc.text = sl.description


            val row_date = view.findViewById<LinearLayout>(R.id.row_date)
            // Each detail row is hidden when its value is an empty string.
            if(sl.event_date == ""){
                row_date.visibility = View.GONE
            }else{
                row_date.visibility = View.VISIBLE
            }

            val row_from = view.findViewById<LinearLayout>(R.id.row_from)
            if(sl.from == ""){
                row_from.visibility = View.GONE
            }else{
                row_from.visibility = View.VISIBLE
            }

            val row_place = view.findViewById<LinearLayout>(R.id.row_place)
            if(sl.place == ""){
                row_place.visibility = View.GONE
            }else{
                row_place.visibility = View.VISIBLE
            }

            val row_desc = view.findViewById<LinearLayout>(R.id.row_desc)
            if(sl.description == ""){
                row_desc.visibility = View.GONE
            }else{
                row_desc.visibility = View.VISIBLE
            }



            // These are adapter-wide fields, so every tap replaces the pager and dots of any
            // earlier dialog.
            dg_pager  = view.findViewById(R.id.pager_hilight)
            tabDots = view.findViewById(R.id.tabDots)
            val img_list = view.findViewById<ConstraintLayout>(R.id.img_list)

            // imgcount is a string parsed with toInt, so a non-numeric value throws. For example,
            // "1" shows the pager without dots, and "0" hides the whole image area.
            if (sl.imgcount!!.toInt() > 0) {
                // a single image needs no page indicator
                if (sl.imgcount!!.toInt() == 1) {
                    tabDots.visibility = View.GONE
                }
                // alist must be filled before the adapter is attached, because getCount and
                // instantiateItem read it.
                val objList = JSArrayObject(sl.img!!)
                alist = objList.getJSObject() as ArrayList<String>

                val pagerAdapter = ScreenSlidePagerAdapter()
                dg_pager.adapter = pagerAdapter
                // The true argument makes the dots refresh when the pager adapter's data changes.
                tabDots.setupWithViewPager(dg_pager, true)
            } else {
                img_list.visibility = View.GONE
            }



            // requestWindowFeature must run before the dialog is shown, so the window settings
            // come between create and show.
            val alertDialog = alertadd.create()
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            alertDialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
            // Clearing these flags lets fields inside the dialog take focus; the soft input mode
            // then asks for the keyboard to show.
            alertDialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
            alertDialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            alertDialog.show()

            // view is the dialog's own content, so the close button dismisses only this dialog.
            val dg_close = view.findViewById<ImageView>(R.id.dg_close)
            dg_close.setOnClickListener {
                alertDialog.dismiss()
            }

        }

    }

    /**
     * Looks up the row's views once per inflated row, so onBindViewHolder only sets their values.
     */
    inner class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        var view: View = view
        var list: LinearLayout = view.findViewById<LinearLayout>(R.id.listFragmentActivity)
        var subject: TextView = view.findViewById<TextView>(R.id.subject)
        var place: TextView = view.findViewById<TextView>(R.id.place)
        var showDetail: LinearLayout = view.findViewById<LinearLayout>(R.id.showDetail)
        var sDate: TextView = view.findViewById<TextView>(R.id.sDate)
        var eDate: TextView = view.findViewById<TextView>(R.id.eDate)
        var symbolTo: TextView = view.findViewById<TextView>(R.id.symbolTo)
        var sMonth: TextView = view.findViewById<TextView>(R.id.sMonth)
        var eMonth: TextView = view.findViewById<TextView>(R.id.eMonth)

    }

    /** Page Adapter  */
    inner class ScreenSlidePagerAdapter : PagerAdapter() {
        @Override
        override fun isViewFromObject(v: View, `object`: Any): Boolean {
            // Compares by identity against the key returned by instantiateItem; the cast requires
            // the page layout's root to be a ConstraintLayout.
            return v === `object` as ConstraintLayout
        }

        override fun getCount(): Int {
            // Read at call time, so the count follows whatever alist currently holds.
            return alist!!.size
        }

        @Override
        override fun instantiateItem(viewGroup: ViewGroup, position: Int): Any {
            var mImgList = alist!!.get(position)
            // The inflater field is reassigned for every page.
            inflater = parent_view!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view: View = inflater.inflate(R.layout.list_banner2, viewGroup, false)

            // Each entry of alist is passed to Glide as the image to load, and every cache level
            // is kept on disk.
            Glide.with(parent_view)
                .load(mImgList)
                .fitCenter()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(view.findViewById<ImageView>(R.id.img))
            // The page position is passed on so the fullscreen view can start at the tapped image.
            view.findViewById<ImageView>(R.id.img).setOnClickListener {
                openImage(position)
            }

            (viewGroup as ViewPager).addView(view)
            // The page view is also its own key, which isViewFromObject relies on.
            return view
        }

        @Override
        override fun destroyItem(viewGroup: ViewGroup, i: Int, `object`: Any) {
            (viewGroup as ViewPager).removeView(`object` as ConstraintLayout)
        }

        /**
         * Sends the whole image list as JSON plus the tapped index, so the fullscreen screen can
         * page through every image.
         */
        fun openImage(pos: Int){
            val Fullscreen = Intent(parent_view, FullscreenInternalActivity::class.java)
            Fullscreen.putExtra("images", getDataToString())
            Fullscreen.putExtra("position", pos)
            parent_view.startActivity(Fullscreen)
        }

    }

    /**
     * Wraps each alist entry in an ImageListObject whose id is its index; for example, ["a","b"]
     * gives ids 0 and 1. The Gson output is also stored in json.
     */
    fun getDataToString() : String{

        var mImgList = mutableListOf<ImageListObject>()

        for(i in 0 until alist!!.size){
            var img = alist[i]

            val list = ImageListObject()
            list.id = i
            list.img = img
            mImgList.add(list)
        }

        gson = Gson()
        json = gson.toJson(mImgList)

        return json
    }

}
