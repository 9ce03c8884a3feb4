/*
 * Asks the "tourCount" service for a count in the background, then builds a tabbed pager with one
 * ProgramTravelDetail page for each counted item. onCreate sets up the toolbar, the drawer toggle
 * and the navigation listener, then calls callGetSync. callGetSync runs runLongTask off the UI
 * thread and passes a non-empty reply to updateList on the UI thread. updateList toggles the
 * no-data status and the tab strip, then rebuilds the pager adapter from the count. Drawer and
 * bottom-bar clicks are handed to CustomNavigation and CustomNavigationBottom.
 */
package th.go.obvivex.app.travel.program_travel

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_service.*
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

class ProgramTravelActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    private val functionName: String = "tourCount"


    // API
    private val iServ: ConnectionServices = ConnectionServices()
    private var gsobj: GsonObject = GsonObject()
    private var gson: Gson = Gson()

    /**
     * Sent as "rows" in every request body, next to "start".
     */
    private var maxRows: Int = 1

    /**
     * Holds the most recent request body that initSync built.
     */
    private var json = ""

    // Init Adapter
    private var alist: java.util.ArrayList<String>? = null
    private var wa: NewsAdapter? = null
    private var lm: LinearLayoutManager? = null

    // Variable Paging
    private var isLoadMore: Boolean = false
    private var start = 0
    private var totalItemCount = 0
    private var visibleItemCount = 0
    private var pastVisiblesItems = 0

    // Fragment
    private var mSectionsPagerAdapter: ProgramTravelActivity.SectionsPagerAdapter? = null

    // API
    private val iService: ConnectionServices = ConnectionServices()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service)
        setSupportActionBar(toolbar)

        val toggle = ActionBarDrawerToggle(
            this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()

        nav_view.setNavigationItemSelectedListener(this)

        callGetSync()
    }

    private fun init_tab(count:Int)
    {
        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager, count)
        pageView.adapter = mSectionsPagerAdapter
        tabs.setupWithViewPager(pageView)

    }

    private fun callGetSync(){

        isLoadMore = true
        doAsync {
            val result = runLongTask()
            uiThread {
                // An empty reply skips updateList, so the status view and the tabs stay as the
                // layout inflated them.
                if (result.length > 0) {
                    updateList(result)
                }
            }
        }
    }
    fun runLongTask(): String {
        json = initSync()
        // Blocks until the service replies, so this must only run inside the doAsync block.
        return HttpServiceCompetition(functionName, json).execute()
    }

    /**
     * Writes the current start and maxRows into the shared gsobj before serializing it. With the
     * defaults, the body carries start 0 and rows 1.
     */
    private fun initSync(): String {
        gsobj.start = start
        gsobj.rows = maxRows
        return gson.toJson(gsobj)
    }

    fun updateList(result: String) {

        // This runs on the UI thread and nothing catches errors here: a reply that is not JSON, or
        // one with no "count" key, throws.
        val obj = JSONObject(result)

        // Compares the string form, so both a numeric 0 and the string "0" select the no-data
        // branch.
        if (obj.get("count").toString() == "0") {
            show_status(true, applicationContext.resources.getString(R.string.nodata))
            tabs.visibility = View.GONE
        }
        else{
            show_status(false)
            tabs.visibility = View.VISIBLE
        }

        // Runs in both branches. A count of 3 gives three tabs titled หน้า 1 to หน้า 3, and a
        // count of 0 gives an adapter with no pages.
        init_tab(obj.get("count").toString().toInt())

    }

    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        CustomNavigation(this, item.itemId)

        // The simple name here is always "ProgramTravelActivity", so the activity finishes after
        // every drawer selection.
        if (this.javaClass.simpleName != "MainActivity")
            finish()

        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * When is_show is false, the text argument is ignored and text_status keeps its previous text.
     */
    private fun show_status(is_show : Boolean,text : String = ""){

        if(is_show)
        {
            show_status.visibility = View.VISIBLE
            text_status.text = text

        }
        else
        {
            show_status.visibility = View.GONE
        }


    }

    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.getId())
    }

    /**
     * The tab count is fixed when the adapter is built, so a new count needs a new adapter, as
     * init_tab does.
     */
    inner class SectionsPagerAdapter(fm: FragmentManager,  numtab: Int) : FragmentPagerAdapter(fm) {

        private var numOfTab: Int = numtab

        override fun getItem(position: Int): Fragment {

            var fragment = ProgramTravelDetail()
            // Pages are 1-based, so position 0 loads page 1.
            fragment.setPage(position+1)
            return fragment

        }

        override fun getCount(): Int {

            return numOfTab
        }


        override fun getPageTitle(position: Int): CharSequence? {


            // Uses the same 1-based number as setPage, so each tab title matches the page its
            // fragment loads.
            return "หน้า ${(position+1)}"
        }
    }
}
