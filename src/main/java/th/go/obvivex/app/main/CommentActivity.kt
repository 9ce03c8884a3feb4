/*
 * Shows a paged list of comments fetched through HttpService under the "commentList" function
 * name, and reloads it on swipe-to-refresh or after the add-comment dialog closes. Further pages
 * load when a downward scroll reaches the end of the list. All requests share one GsonObject. init
 * fills it and resets paging, and initLoadMore only changes its start value before serialising it
 * into json. The startPage and isLoadMore fields pass the paging state between the scroll
 * listener, initLoadMore and updateList, and each request's result reaches updateList on the UI
 * thread.
 */
package th.go.obvivex.app.main

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.pixplicity.easyprefs.library.Prefs
import kotlinx.android.synthetic.main.activity_comment.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.CommentAdapter
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.DialogAddComment

class CommentActivity : AppCompatActivity() {
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisiblesItems: Int = 0
    /**
     * True while a next-page request runs, or after a batch that held no items. While set, scroll
     * events start no new load, and updateList clears it only when a full batch of maxRows items
     * arrives.
     */
    private var isLoadMore : Boolean = false
    private var uploadKey = ""
    private var startPage: Int = 0
    var fn_name = "commentList"
    private var maxRows: Int = 10
    /**
     * Reused request body. Only init sets rows, uploadKey and tid, so init must run before any
     * initLoadMore call.
     */
    private var gsobj: GsonObject = GsonObject()
    var json = ""

    private var list = ArrayList<String>()
    private  var adapter: CommentAdapter = CommentAdapter(this@CommentActivity)
    private var tid = ""
    private var cmd = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comment)

        // The `!!` throws if the activity is started with no extras at all. A missing key alone
        // falls back to an empty string.
        uploadKey = intent.extras!!.getString("uploadKey", "")
        tid = intent.extras!!.getString("tid", "")
        title = intent.extras!!.getString("title_name", "")

        Prefs.Builder()
                .setContext(this)
                .setMode(Context.MODE_PRIVATE)
                .setPrefsName(packageName)
                .setUseDefaultSharedPreference(true)
                .build()

        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val layoutManager = LinearLayoutManager(this)
        recyclerview.layoutManager = layoutManager
        recyclerview.adapter = adapter

        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) //check for scroll down
                {
                    visibleItemCount = layoutManager.childCount
                    totalItemCount = layoutManager.itemCount
                    pastVisiblesItems = layoutManager.findFirstVisibleItemPosition()

                    if (!isLoadMore) {
                        // Example: 5 children are visible from position 5 and the adapter holds 10
                        // items, so 5 + 5 >= 10 and the end of the list is reached.
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                            // A first page shorter than maxRows means nothing more exists, so no
                            // load is tried.
                            if (totalItemCount >= maxRows) {
                                initLoadMore()
                            }
                        }
                    }
                }
            }
        })

        swipeRefreshLayout.setOnRefreshListener { refreshItems() }

        // The dialog is built once from the extras read above. Dismissing it clears the adapter
        // and reloads from the first page.
        val dac = DialogAddComment(this, uploadKey, tid, cmd)
        dac.setOnDismissListener {
            adapter.clearDataArray()
            init()
        }

        // With an empty uploadKey the add-comment button is hidden.
        if (uploadKey != "") {
            fab.visibility = View.VISIBLE
            fab.setOnClickListener { dac.show() }
        } else {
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

    internal fun showProgress(isShow: Boolean) {
        if (!isShow) {
            swipeRefreshLayout.visibility = LinearLayout.VISIBLE
            progressing.visibility = ProgressBar.GONE
        } else {
            swipeRefreshLayout.visibility = LinearLayout.GONE
            progressing.visibility = ProgressBar.VISIBLE
        }
    }

    internal fun showProgress2(isShow: Boolean) {
        if (!isShow) {
            progressing2.visibility = ProgressBar.GONE
        } else {
            progressing2.visibility = ProgressBar.VISIBLE
        }
    }

    internal fun showNoComment(isShow: Boolean) {
        if (!isShow) {
            swipeRefreshLayout.visibility = LinearLayout.VISIBLE
            progressing.visibility = ProgressBar.VISIBLE
            layout_no_comment.visibility = LinearLayout.GONE
        } else {
            swipeRefreshLayout.visibility = LinearLayout.GONE
            progressing.visibility = ProgressBar.GONE
            layout_no_comment.visibility = LinearLayout.VISIBLE
        }
    }

    private fun init() {
        gsobj.start = 0
        startPage = 0
        gsobj.rows = maxRows
        gsobj.uploadKey = uploadKey
        gsobj.tid = tid
        json = Gson().toJson(gsobj)
        setupList()
    }

    private fun setupList() {
        showProgress(true)
        doAsync {
            Log.e("json", json)
            val service = HttpService(fn_name, json)
            val result = service.execute()
            uiThread {
                it.showProgress(false)
                Log.e("result", result)
                // An empty reply and the literal "[]" are both treated as having no comments.
                if (result.isNotEmpty() && result != "[]") {
                    layout_no_comment.visibility = LinearLayout.GONE
                    it.updateList(result)
                } else {
                    it.showNoComment(true)
                }
            }
        }
    }

    private fun refreshItems() {
        adapter.clearDataArray()
        init()
        // The refresh spinner stops at once, not when the request ends. setupList shows its own
        // progress bar in its place.
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        swipeRefreshLayout.isRefreshing = false
    }

    private fun initLoadMore(){
        if (!isLoadMore){
            isLoadMore = true
            gsobj.start = startPage
            json = Gson().toJson(gsobj)
            loadmoreList()
        }
    }

    private fun loadmoreList() {
        showProgress2(true)
        doAsync {
            val service = HttpService(fn_name, json)
            val result = service.execute()
            uiThread {
                it.showProgress2(false)
                if (result.isNotEmpty() && result != "[]") {
                    it.updateList(result)
                } else if (result.isEmpty()) {
                    isLoadMore = false
                }
            }
        }
    }

    internal fun updateList(result: String) {
        // The `!!` throws if JSArrayObject returns null for the reply.
        list = JSArrayObject(result).getJSObject()!!
        if (list.size > 0){
            adapter.addDataArray(list)

            // Advanced once per non-empty batch and sent as the next request's start. init() resets
            // it, so counting restarts on each full reload.
            startPage++
            if (list.size == maxRows) {
                // A batch of exactly maxRows items means more may follow, so scroll loading is
                // re-enabled. With maxRows 10, a batch of 7 leaves the flag set.
                isLoadMore = false
            }
        }else{
            // An empty parsed batch blocks further load-more attempts.
            isLoadMore = true
        }
    }
}
