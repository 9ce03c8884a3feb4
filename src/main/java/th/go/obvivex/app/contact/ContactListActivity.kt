/*
 * Shows a paged list of contacts fetched from an HTTP service. init builds a JSON request from
 * gsobj with start 0 and the intent's cid, and setupList runs it off the UI thread, passing any
 * non-empty reply to updateList. Scrolling down to the end calls initLoadMore, which resends the
 * request with start set to startPage. isLoadMore stops load-more requests from overlapping, and
 * refreshGen drops load-more replies that arrive after a refresh. Swipe-to-refresh clears the
 * adapter and starts again at init.
 */
package th.go.obvivex.app.contact

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_contact_list.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.ContactListAdapter
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.JSArrayObject

class ContactListActivity : AppCompatActivity() {
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisiblesItems: Int = 0
    private var startPage: Int = 0
    /**
     * True while a load-more request is running, or once no more pages are expected; only
     * updateList clears it, and only after a full page of maxRows rows.
     */
    private var isLoadMore: Boolean = false
    /**
     * Each init increments this, so loadmoreList can tell whether a refresh happened while its
     * request was running.
     */
    private var refreshGen = 0
    var fn_name: String = "callList"
    private var maxRows: Int = 20
    private val gsobj = GsonObject()
    var json: String = ""
    private var list: ArrayList<String>? = ArrayList()
    private val commentAdapter = ContactListAdapter(this)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_list)

        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val layoutManager = LinearLayoutManager(this)
        recyclerview.layoutManager = layoutManager

        recyclerview.adapter = commentAdapter

        recyclerview.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) {
                    visibleItemCount = layoutManager.childCount
                    totalItemCount = layoutManager.itemCount
                    pastVisiblesItems = layoutManager.findFirstVisibleItemPosition()

                    if (!isLoadMore) {
                        // Fires when the last laid-out row reaches the end of the list, e.g. 8
                        // rows visible from position 12 of 20 items gives 20 >= 20.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            // Fewer than maxRows items in total means the first page was short, so
                            // no further page is requested.
                            if (totalItemCount < maxRows) {
                                return
                            }
                            initLoadMore()
                        }
                    }
                }
            }
        })

        swipeRefreshLayout.setOnRefreshListener(object: SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                refreshItems()
            }
        })

        init()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    fun showProgress(isShow: Boolean) {
        if (!isShow) {
            swipeRefreshLayout.visibility = View.VISIBLE
            progressing.visibility = View.GONE
        } else {
            swipeRefreshLayout.visibility = View.GONE
            progressing.visibility = View.VISIBLE
        }
    }

    fun showProgress2(isShow: Boolean) {
        if (!isShow) {
            progressing2.visibility = View.GONE
        } else {
            progressing2.visibility = View.VISIBLE
        }
    }

    fun showNoResult(isShow: Boolean) {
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
        refreshGen++
        gsobj.start = 0
        gsobj.rows = maxRows

        // The cid extra is needed here, since the !! throws if the intent has no extras.
        gsobj.cid = intent.extras!!.getString("cid")

        val js = Gson()
        json = js.toJson(gsobj)
        setupList()
    }

    private fun setupList() {
        showProgress(true)
        doAsync {
            val service = HttpService(fn_name, json)
            val result = service.execute()

            uiThread {
                showProgress(false)
                // An empty string and "[]" are both treated as no rows, and the no-result layout
                // is shown.
                if (result.isNotEmpty() && result != "[]") {
                    updateList(result)
                } else {
                    showNoResult(true)
                }
            }

        }
    }


    //----------------- Refresh items -----------------
    private fun refreshItems() {
        // Restarts paging, and updateList raises startPage to 1 once the first page of the
        // refreshed list arrives.
        gsobj.start = 0
        startPage = 0
        commentAdapter.clearDataArray()
        init()

        // Runs as soon as init has started its request, so the swipe spinner stops while
        // showProgress covers the wait.
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        swipeRefreshLayout.isRefreshing = false
    }

    private fun initLoadMore() {
        if (!isLoadMore) {
            isLoadMore = true
            gsobj.start = startPage
            val js = Gson()
            json = js.toJson(gsobj)
            loadmoreList()
        }
    }

    private fun loadmoreList() {
        showProgress2(true)
        // Captured before the async call so the reply can be compared with refreshGen once it is
        // back on the UI thread.
        val gen = refreshGen
        doAsync {
            val service = HttpService(fn_name, json)
            val result = service.execute()

            uiThread {
                showProgress2(false)
                // A stale generation means a refresh ran in the meantime, so this page is
                // discarded.
                if (gen == refreshGen && result.isNotEmpty() && result != "[]") {
                    updateList(result)
                }
            }

        }
    }

    fun updateList(result: String) {
        val arrayObject = JSArrayObject(result)
        this.list = arrayObject.getJSObject()
        // An empty parsed array adds nothing and sets isLoadMore, which keeps the scroll listener
        // from making further requests.
        if (list!!.size > 0) {
            commentAdapter.addDataArray(list!!)
            // startPage counts the pages received, including the first, e.g. after one page of 20
            // rows the next request sends start 1.
            startPage += 1
            // A short page leaves isLoadMore true, because it is taken as the last page.
            if (list!!.size == maxRows) isLoadMore = false
        } else isLoadMore = true
    }
}
