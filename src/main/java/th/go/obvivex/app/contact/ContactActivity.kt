/*
 * Shows a paged list of contact categories fetched from the "callCategory" service, with
 * pull-to-refresh, a search box and a navigation drawer whose header follows the user's login
 * state. init serializes gsobj into json, and setupList fetches the first page on a background
 * thread. Scrolling to the end calls initLoadMore, which resends the request with start set to
 * startPage and appends the rows through updateList. isLoadMore decides whether paging may start,
 * and refreshGen lets a paging reply that arrives after a new search or refresh be dropped. Login
 * state is read again from User in onResume and after logout.
 */
package th.go.obvivex.app.contact

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.miguelcatalan.materialsearchview.MaterialSearchView

import de.hdodenhof.circleimageview.CircleImageView

import kotlinx.android.synthetic.main.activity_contact.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.ContactCateAdapter
import th.go.obvivex.app.library.module.CustomNavigation
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.User
import th.go.obvivex.app.main.LoginActivity

class ContactActivity : AppCompatActivity() , NavigationView.OnNavigationItemSelectedListener {

    /**
     * Service function name passed to HttpService for both the first-page and the load-more
     * requests.
     */
    private var fn_name = "callCategory"
    /**
     * Page size sent as gsobj.rows. It is also the paging threshold: scrolling triggers a load
     * only once the list holds at least this many items, and only a page of exactly this many rows
     * turns paging back on.
     */
    private var maxRows = 20
    /**
     * Count of non-empty pages appended so far, sent as gsobj.start for the next load-more. After
     * the first page it is 1, so the next request carries start 1.
     */
    private var startPage: Int = 0

    private var visibleItemCount: Int = 0
    private var totalItemCount: Int  = 0
    private var pastVisiblesItems: Int  = 0
    /**
     * Set true when a load-more starts. Only updateList sets it back to false, when a page holds
     * exactly maxRows rows, so a short, empty or dropped page leaves paging off.
     */
    private var isLoadMore = false
    /**
     * Bumped by every init call. loadmoreList keeps the value it started with and ignores its
     * reply if this has changed since.
     */
    private var refreshGen = 0
    /**
     * Request body holding start, rows and keyword. The keyword persists, so later pages and
     * refreshes reuse the last search.
     */
    private var gsobj = GsonObject()

    /**
     * Last serialized request, read by both setupList and loadmoreList. It must be rebuilt from
     * gsobj before each request, or the old start is sent.
     */
    private var json = ""

    private var list: ArrayList<String>? = ArrayList()
    private var adapter: ContactCateAdapter = ContactCateAdapter(this)

    private lateinit var user : User
    private lateinit var header: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact)
        setSupportActionBar(toolbar)


        val toggle = ActionBarDrawerToggle(
            this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()
        nav_view.setNavigationItemSelectedListener(this)

        user = User(this)

        val layoutManager = LinearLayoutManager(this)
        recyclerview.layoutManager = layoutManager
        recyclerview.adapter = adapter

        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

                // Only downward scrolls can trigger paging.
                if (dy > 0) {
                    visibleItemCount = layoutManager.childCount
                    totalItemCount = layoutManager.itemCount
                    pastVisiblesItems = layoutManager.findFirstVisibleItemPosition()

                    if (!isLoadMore) {
                        // Example: 20 items, 8 of them on screen starting at position 12, gives 8
                        // + 12 >= 20 and 20 >= maxRows, so the next page loads.
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount && totalItemCount >= maxRows) {
                            initLoadMore()
                        }
                    }
                }
            }
        })

        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override   fun onRefresh() {
                refreshItems()
            }
        })

        init()
        setupNavigationUser()

        setupSearch()
    }
    override fun onResume() {
        super.onResume()
        checkLogin()
    }
    private fun setupNavigationUser() {
        nav_view.setNavigationItemSelectedListener(this)
        nav_view.itemIconTintList = null
        // header is lateinit and checkLogin reads it, so it must be set here before onResume calls
        // checkLogin.
        header = nav_view.getHeaderView(0)

        setLoginButton()
        setLogOut()
        checkLogin()
    }
    private fun setLoginButton() {
        header.findViewById<Button>(R.id.login).setOnClickListener {
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
        }
    }
    private fun setLogOut() {
        header.findViewById<TextView>(R.id.logout).setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setMessage("ยืนยันการออกจากระบบ?")
            builder.setPositiveButton("ยืนยัน",
                DialogInterface.OnClickListener { dialog, id ->
                    logout()
                    Toast.makeText(getApplicationContext(), "ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show()
                })
            builder.setNegativeButton("ยกเลิก", DialogInterface.OnClickListener { dialog, id ->
                dialog.dismiss()
            })
            builder.show()
        }
    }
    private fun checkLogin() {
        // A fresh User is built each time so the stored login state is read again after
        // LoginActivity or logout.
        user = User(this)

        if (user.logInState) {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.GONE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.VISIBLE

            setLogInNav()
        } else {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.VISIBLE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.GONE
        }
    }
    private fun setLogInNav() {
        Glide.with(this).load(user.userAvatar).centerCrop().diskCacheStrategy(
            DiskCacheStrategy.ALL).into(header.findViewById<CircleImageView>(R.id.avatar))

        header.findViewById<TextView>(R.id.fullname).text = user.userFullname
    }
    fun logout() {
        // Only Facebook logins end the Facebook SDK session. Every login type then clears its
        // local data, and the drawer header is refreshed.
        if (user.logInType == "fb") {
            LoginManager.getInstance().logOut()
        }

        user.clearUserData()
        checkLogin()
    }
    private fun setupSearch() {
        search_view.setVoiceSearch(false)
        search_view.setCursorDrawable(R.drawable.custom_cursor)
        search_view.setEllipsize(true)

        search_view.setOnQueryTextListener(object : MaterialSearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // A new query replaces the list and restarts paging from page zero. The keyword
                // stays in gsobj.
                adapter.clearDataArray()
                startPage = 0

                gsobj.keyword = query
                init()

                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                return false
            }
        })

        search_view.setOnSearchViewListener(object : MaterialSearchView.SearchViewListener {
            override fun onSearchViewShown() {
            }

            override fun onSearchViewClosed() {
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Voice search result
        if (requestCode == 9999 && resultCode == Activity.RESULT_OK) {
            val matches = data!!
                .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            if (matches != null && matches.size > 0) {
                // Only the first recognition match is placed in the search box. It is not
                // submitted.
                val searchWrd = matches[0]
                if (!TextUtils.isEmpty(searchWrd)) {
                    search_view.setQuery(searchWrd, false)
                }
            }

            return
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * Swaps the list for the full-screen spinner while the first page loads.
     */
    internal fun showProgress(isShow: Boolean) {
        if (!isShow) {
            swipeRefreshLayout.visibility = View.VISIBLE
            progressing.visibility = View.GONE
        } else {
            swipeRefreshLayout.visibility = View.GONE
            progressing.visibility = View.VISIBLE
        }
    }
    /**
     * Small spinner shown only during load-more requests, leaving the list visible.
     */
    internal fun showProgress2(isShow: Boolean) {
        if (!isShow) {
            progressing2.visibility = View.GONE
        } else {
            progressing2.visibility = View.VISIBLE
        }
    }
    internal fun showNoResult(isShow: Boolean) {
        if (!isShow) {
            swipeRefreshLayout.visibility = View.VISIBLE
            progressing.visibility = View.VISIBLE
            layout_no_result.visibility = View.GONE
        } else {
            swipeRefreshLayout.visibility = View.GONE
            progressing.visibility = View.GONE
            layout_no_result.visibility = View.VISIBLE
        }
    }
    private fun init() {
        // Invalidates any load-more reply still in flight, so stale rows are not appended after a
        // search or refresh.
        refreshGen++
        gsobj.start = 0
        gsobj.rows = maxRows
        json = Gson().toJson(gsobj)
        setupList()
    }
    private fun setupList() {
        showProgress(true)
        // The HTTP call runs off the main thread. Views are touched only inside uiThread.
        doAsync {
            val result = HttpService(fn_name, json).execute()
            uiThread {
                showProgress(false)
                // An empty string and an empty JSON array are both treated as no results.
                if (result.isNotEmpty() && result != "[]") {
                    layout_no_result.visibility = View.GONE
                    updateList(result)
                } else {
                    showNoResult(true)
                }
            }
        }
    }
    private fun refreshItems() {
        gsobj.start = 0
        startPage = 0
        adapter.clearDataArray()
        init()
        // This stops the refresh spinner at once, because setupList only starts the fetch.
        // showProgress covers the wait instead.
        onItemsLoadComplete()
    }
    private fun onItemsLoadComplete() {
        swipeRefreshLayout.isRefreshing = false
    }
    private fun initLoadMore() {
        if (!isLoadMore) {
            isLoadMore = true
            gsobj.start = startPage
            json = Gson().toJson(gsobj)
            loadmoreList()
        }
    }
    private fun loadmoreList() {
        showProgress2(true)
        // Captures the generation before the request so the reply can be checked against it later.
        val gen = refreshGen
        doAsync {

            val result = HttpService(fn_name, json).execute()
            uiThread {
                showProgress2(false)
                // Replies from an older generation, and empty replies, are dropped without
                // clearing isLoadMore.
                if (gen == refreshGen && result.isNotEmpty() && result != "[]") {
                    updateList(result)
                }
            }
        }
    }
    internal fun updateList(result: String) {
        // Parses the JSON array into strings, one per category, which the adapter appends after
        // its existing rows.
        list = JSArrayObject(result).getJSObject()

        if (list!!.size > 0) {
            adapter.addDataArray(list!!)
            // Counts every non-empty page, including the first one loaded by init.
            startPage++

            if (list!!.size == maxRows) {
                isLoadMore = false
            }
        } else {
            isLoadMore = true
        }
    }

    override fun onBackPressed() {
        // Back closes the search view first, then the drawer, and only then leaves the activity.
        if (search_view.isSearchOpen) {
            search_view.closeSearch()
        } else if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)

        val item = menu.findItem(R.id.action_search)
        // Binds the search view to the toolbar's search action so tapping it opens the search box.
        search_view.setMenuItem(item)
        return true
    }
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Drawer items are handed to CustomNavigation by id, and the drawer is closed afterwards.
        CustomNavigation(this, item.itemId)
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    fun customClickBottom(v: View) {
        // Bottom bar clicks pass the clicked view's id to CustomNavigationBottom.
        CustomNavigationBottom(this, v.id)
    }
}
