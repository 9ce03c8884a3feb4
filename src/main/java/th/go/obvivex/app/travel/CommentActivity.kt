/*
 * Shows a paged list of comments for the item given by the uploadKey, tid and cmd intent extras,
 * fetched through HttpService into a CommentList adapter. init resets paging and serializes a
 * GsonObject request. setupList runs that request off the main thread and passes the returned JSON
 * array text to updateList. Scrolling to the bottom calls initLoadMore, which reuses the request
 * with a new start value and appends the next page. Pull-to-refresh and closing the add-comment
 * dialog both clear the adapter and restart from init.
 */
package th.go.obvivex.app.travel

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.gson.Gson
import com.pixplicity.easyprefs.library.Prefs

import kotlinx.android.synthetic.main.activity_comment.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.CommentList
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.DialogAddComment

class CommentActivity : AppCompatActivity() {
    private var visibleItemCount:Int = 0
    private var totalItemCount:Int = 0
    private var pastVisiblesItems:Int = 0
    /**
     * Set true by initLoadMore before each extra-page request; updateList clears it only when that
     * page came back full, so a short or empty page ends paging until init runs again.
     */
    private var isLoadMore:Boolean = false
    /**
     * Count of non-empty pages appended since the last init; after a first page of 10 rows, the
     * next request carries start 1.
     */
    private var startPage:Int = 0
    private var uploadKey:String=""
    private var tid:String = ""
    private var cmd:String = ""
    var fn_name = "commentList"
    /**
     * Page size, sent as rows; a page of exactly this many rows keeps paging open.
     */
    private var maxRows:Int = 10
    /**
     * Reused for every request: init sets all its fields, while initLoadMore changes only start.
     */
    private var gsobj = GsonObject()
    /**
     * Read by setupList and loadmoreList inside their background blocks, so it is rebuilt before
     * each of them is called.
     */
    var json:String = ""
    private var list: ArrayList<String>? = ArrayList()
    private var adapter: CommentList =
        CommentList(
            this
        )


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comment)

        // Missing keys fall back to empty strings, or travel_full for cmd; extras itself must be
        // non-null or this throws.
        uploadKey = intent.extras!!.getString("uploadKey","")
        tid = intent.extras!!.getString("tid","")
        cmd = intent.extras!!.getString("cmd","travel_full")

        Prefs.Builder()
            .setContext(this)
            .setMode(Context.MODE_PRIVATE)
            .setPrefsName(packageName)
            .setUseDefaultSharedPreference(true)
            .build()

        setSupportActionBar(findViewById(R.id.toolbar))

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        toolbar.setTitleTextAppearance(this, R.style.TitleFont)
        toolbar.navigationIcon?.setColorFilter(
            ContextCompat.getColor(this, R.color.nav_icon_color),
            PorterDuff.Mode.SRC_ATOP
        )

        val mLayoutManager = LinearLayoutManager(this)
        recyclerview.layoutManager = mLayoutManager
        recyclerview.adapter = adapter
        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls are checked. The last item is on screen when first
                // position plus visible count reaches the total, e.g. 6 + 4 >= 10; at least
                // maxRows items are also needed, so a short first page never asks for more.
                if (dy > 0) {
                    visibleItemCount = mLayoutManager.childCount
                    totalItemCount = mLayoutManager.itemCount
                    pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition()

                    if (!isLoadMore) {
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                            if (totalItemCount >= maxRows) {
                                initLoadMore()
                            }

                        }
                    }
                }
            }
        })
        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                refreshItems()
            }
        })

        val dac = DialogAddComment(
            this,
            uploadKey,
            tid,
            cmd
        )

        // Any dismissal, whether or not a comment was sent, empties the adapter and reloads from
        // the first page.
        dac.setOnDismissListener {
            adapter.clearDataArray()
            init()
        }
        // The add button appears only when an uploadKey extra was given.
        if(uploadKey != "") {
            fab.visibility = View.VISIBLE
            fab.setOnClickListener {
                dac.show()
            }
        }else{
            fab.visibility = View.GONE
        }

        showProgress(false)
        showProgress2(false)
        init()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    fun showProgress(isShow: Boolean) {
        if (isShow == false) {
            swipeRefreshLayout.visibility = View.VISIBLE
            progressing.visibility = View.GONE


        } else{
            swipeRefreshLayout.visibility = View.GONE
            progressing.visibility = View.VISIBLE

        }
    }
    /**
     * Small spinner for next-page loads, which leaves the list visible.
     */
    fun showProgress2(isShow: Boolean) {
        if (isShow == false) {
            progressing2.visibility = View.GONE
        }
        else{
            progressing2.visibility = View.VISIBLE
        }
    }
    fun showNoComment(isShow: Boolean) {
        if (isShow == false) {
            swipeRefreshLayout.visibility = View.VISIBLE
            progressing.visibility = View.VISIBLE
            layout_no_comment.visibility = View.GONE


        } else{
            swipeRefreshLayout.visibility = View.GONE
            progressing.visibility = View.GONE
            layout_no_comment.visibility = View.VISIBLE

        }
    }

    private fun init() {
        // a fresh load starts paging from the first page again
        startPage = 0
        isLoadMore = false
        gsobj.start = 0
        gsobj.rows = maxRows
        gsobj.uploadKey = uploadKey
        gsobj.tid = tid
        gsobj.cmd = cmd
        json = Gson().toJson(gsobj)
        setupList()
    }

    private fun setupList() {

        showProgress(true)
        // The request runs on a background thread, and its result is handled back on the UI
        // thread.
        doAsync {
            Log.e("wit fn_name",fn_name)
            Log.e("wit json",json)
            val ws = HttpService(fn_name, json)
            var result = ws.execute()

            uiThread {
                showProgress(false)
                Log.e("result",result)
                // Empty text or an empty JSON array counts as no comments.
                if ((result.count() > 0) && (result != "[]")) {
                    layout_no_comment.visibility = View.GONE
                    updateList(result)
                }else{
                    showNoComment(true)
                }
            }
        }
    }

    private fun refreshItems() {
        // Clearing first keeps updateList from appending the fresh first page onto the old rows.
        adapter.clearDataArray()
        init()
        // The swipe indicator stops as soon as the request starts; the full-screen spinner from
        // setupList covers the wait.
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        swipeRefreshLayout.isRefreshing = false
    }

    private fun initLoadMore() {
        if (!isLoadMore) {
            isLoadMore = true
            // rows, uploadKey, tid and cmd stay as init set them.
            gsobj.start = startPage
            json = Gson().toJson(gsobj)
            loadmoreList()
        }
    }

    private fun loadmoreList() {
        showProgress2(true)
        doAsync {
            val ws = HttpService(fn_name, json)
            var result = ws.execute()
            uiThread {
                showProgress2(false)
                // An empty page skips updateList and leaves isLoadMore true, so no further page is
                // requested.
                if ((result.count() > 0) && (result != "[]")) {
                    updateList(result)
                }
            }
        }
    }

    fun updateList(result: String) {
        this.list = JSArrayObject(result).getJSObject()
        if (list!!.count() > 0) {
            adapter.addDataArray(list!!)
            // Also counts the first page from init.
            startPage++
            if (list!!.count() == maxRows) {
                isLoadMore = false
            }
        } else {
            // An empty parse stops further paging.
            isLoadMore = true
        }
    }
}
