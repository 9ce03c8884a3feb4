/*
 * Loads a count for one content id and builds that many tabs, each holding a ServiceDetail page.
 * onCreate reads "cid" and a title from the extras, then callGetSync runs the request on a
 * background thread. runLongTask serialises start, maxRows and cid into JSON and sends it under
 * functionName. On the UI thread, updateList reads "count", toggles the no-data status and the
 * tabs, and then builds the pager. The navigation drawer is locked closed, but its back handling
 * and item selection still route through CustomNavigation.
 */
package th.go.obvivex.app.service

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager.widget.ViewPager
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject
import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.NewsAdapter
import th.go.obvivex.app.library.module.CustomNavigation
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpServiceCompetition

class ServiceActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Remote function name sent with every request built by runLongTask.
     */
    private val functionName = "contentServiceCount"
    private val iServ = ConnectionServices()
    private var gsobj: GsonObject = GsonObject()
    private var gson = Gson()
    private var json: String  = ""
    /**
     * Holds the content id as text; it is sent in the request and passed to every tab.
     */
    private var cid: String  = ""

    private var start: Int = 0
    /**
     * Paging values copied into the request body; they are not changed anywhere in this class.
     */
    private var maxRows: Int  = 1

    private val iService = ConnectionServices()

    //-- swipe --
    private var wa: NewsAdapter? = null
    private var alist:ArrayList<String>? = null
    private var lm: LinearLayoutManager? = null
    private var pastVisiblesItems: Int = 0
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0

    private var isLoadMore = false
    private var mSectionsPagerAdapter: SectionsPagerAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service)
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        //-- get param --
        val extras = intent.extras
        if (extras != null) {
            // The id is read as an Int with a default of 1, then stored as a String. For example,
            // no extra gives "1".
            cid = (extras.getInt("cid", 1)).toString()
            // Sets the activity title from the extras, using an empty string when the key is
            // missing.
            title = (extras.getString("pic_content", ""))
        }
        //-- add custom mianmenu --
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        callGetSync()

    }


    private fun init_tab(count:Int){
        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager, count)
        // Set up the ViewPager with the sections adapter.
        val pageView = findViewById<ViewPager>(R.id.pageView)
        pageView.adapter = mSectionsPagerAdapter
        findViewById<TabLayout>(R.id.tabs).setupWithViewPager(pageView)

    }


    private fun callGetSync() {

        isLoadMore = true

        // The network call runs off the main thread, and the views are touched only inside
        // uiThread.
        doAsync {
            val result = runLongTask()
            uiThread {
                // An empty response leaves the screen untouched, so no tabs are created.
                if (result.isNotEmpty()) updateList(result)
            }
        }

    }

    fun runLongTask(): String {
        // The request body is also kept in the json field.
        json = initSync()
        return HttpServiceCompetition(functionName, json).execute()
    }

    private fun initSync(): String {
        gsobj.start = start
        gsobj.rows = maxRows
        gsobj.cid = cid

        return gson.toJson(gsobj)
    }


    internal fun updateList(result: String) {
        val jsonObject = JSONObject(result)
        val i:Int
        // The count is compared as text. "0" shows the no-data message and hides the tabs, and any
        // other value hides the message and shows the tabs.
        if(jsonObject.get("count").toString() =="0"){
            val  text = applicationContext.resources.getString(R.string.nodata)
            show_status(true,text)
            val  tabs:TabLayout = findViewById<View>(R.id.tabs) as TabLayout
            tabs.visibility = View.GONE
        }else{
            show_status(false)
            val  tabs:TabLayout = findViewById<View>(R.id.tabs) as TabLayout
            tabs.visibility = View.VISIBLE
        }
        // The pager is built even when the count is 0, which gives it no pages. A count of 3 gives
        // three tabs titled with the numbers 1, 2 and 3. A non-numeric count throws here.
        i = jsonObject.get("count").toString().toInt()
        init_tab(i)
    }

    /**
     * Inner class so that each page can read the activity's current cid.
     */
    inner class SectionsPagerAdapter(fm: FragmentManager, numtab: Int) :
        FragmentPagerAdapter(fm) {

        private var  numOfTab:Int = numtab

        override fun getItem(position: Int): Fragment {
            val serviceDetail = ServiceDetail()
            // Pages are numbered from 1, so position 0 becomes page 1.
            serviceDetail.setPage(position + 1)
            serviceDetail.setCid(cid)

            return serviceDetail
        }

        override fun getCount(): Int {
            return numOfTab
        }

        override fun getPageTitle(position: Int): CharSequence? {
            // The title is the fixed prefix followed by the 1-based page number, matching setPage.
            return "หน้า "+(position+1).toString()
        }
    }

    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this,item.itemId)
        // The class is final, so its simple name is always "ServiceActivity"; the activity
        // therefore finishes after every menu selection.
        if(javaClass.simpleName !="MainActivity"){
            finish()
        }
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * The text is applied only when showing the status. Hiding it leaves the previous text in
     * place.
     */
    private fun show_status(is_show:Boolean, text:String = ""){
        if(is_show){
            val  v:LinearLayout = findViewById<View>(R.id.show_status) as LinearLayout
            v.visibility = View.VISIBLE
            val  desc: TextView = findViewById<View>(R.id.text_status) as TextView
            desc.text = text
        }else{
            val  v:LinearLayout = findViewById<View>(R.id.show_status) as LinearLayout
            v.visibility = View.GONE
        }

    }

    /**
     * Passes the clicked view's id to CustomNavigationBottom, which handles the navigation.
     */
    fun customClickBottom(v: View){
        CustomNavigationBottom(this,v.id)
    }

}
