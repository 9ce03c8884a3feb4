/*
 * Shows the user's bookmarked entries as a paged list. On start it checks connectivity, reads a
 * bookmark id set from preferences and joins the ids into a GsonObject. It then serializes that
 * object to JSON and sends it through HttpService on a background thread. Results are parsed by
 * JSArrayObject and appended to the ContactList adapter on the UI thread. Paging state (startPage,
 * isLoadMore) is shared by the scroll listener, the loaders and updateList, and swipe-to-refresh
 * clears the adapter and repeats the preference read.
 */
package th.go.obvivex.app.fav.fragment

import android.app.Activity
import android.content.Context.MODE_PRIVATE
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import com.pixplicity.easyprefs.library.Prefs
import java.util.Arrays
import java.util.HashSet
import jp.wasabeef.recyclerview.animators.FadeInAnimator
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.ContactList
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.JSArrayObject

class FragmentBookmark : Fragment() {
    private val LOG = "FragmentCate"
    private var mLayout = R.layout.tab_fragment_recent
    private val iServ = ConnectionServices()
    private var mAct : Activity = Activity()
    private var fn_name : String  = "callList"
    private lateinit var v: View
    private var alist: ArrayList<String>? = null
    /**
     * Page size sent as gsobj.rows, and also the paging threshold: the scroll listener only loads
     * more once at least this many items exist, and updateList reopens paging only after a page of
     * exactly this size.
     */
    private var maxRows = 1000
    private var gsobj: GsonObject = GsonObject()
    private var json:String = ""
    private var keyword: String = ""
    private lateinit var lm:LinearLayoutManager
    private lateinit var adapter:ContactList
    private var visibleItemCount = 0
    private var totalItemCount = 0
    private var pastVisiblesItems = 0
    /**
     * Acts as a lock: true while a request is running or when paging has ended; only updateList
     * sets it back to false, after a full page.
     */
    private var isLoadMore = false
    /**
     * Sent as gsobj.start for the next page; updateList raises it by one for each non-empty page,
     * so after the first full page it is 1.
     */
    private var startPage: Int = 0
    private var mSwipeRefreshLayout: SwipeRefreshLayout? = null
    private var mProgressing: ProgressBar? = null
    private val iService = ConnectionServices()
    /**
     * Stores the activity on this same instance and returns it; no new fragment is created.
     */
    fun newInstance(act: Activity): FragmentBookmark {
        this.mAct = act
        return this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        v = inflater.inflate(mLayout, container, false)
        return v
    }

    /**
     * Runs on every start, so after the connectivity check init(v) rebuilds the layout manager,
     * adapter and listeners and sends a fresh request each time.
     */
    override fun onStart() {
        super.onStart()
        checkInternetAlert(v)
        v.findViewById<TextView>(R.id.title_text).text = "รายการโปรด"
    }

    /**
     * Creates a new layout manager and adapter on each call, so a retry or restart drops items
     * shown before; ends by calling the preference-loading init().
     */
    private fun init(root:View) {
        show_status(false)
        lm = LinearLayoutManager(context)
        adapter = ContactList(context!!)
        mSwipeRefreshLayout = root.findViewById(R.id.swipeRefreshLayout)
        mProgressing = root.findViewById(R.id.progressing)
        root.findViewById<Button>(R.id.retry).setOnClickListener {
            checkInternet(root)
        }
        // The animator is set once and then cast back to set each animation duration to 200 ms.
        root.findViewById<RecyclerView>(R.id.recyclerview).itemAnimator = FadeInAnimator()
        (root.findViewById<RecyclerView>(R.id.recyclerview).itemAnimator as FadeInAnimator).addDuration = 200
        (root.findViewById<RecyclerView>(R.id.recyclerview).itemAnimator as FadeInAnimator).removeDuration = 200
        (root.findViewById<RecyclerView>(R.id.recyclerview).itemAnimator as FadeInAnimator).moveDuration = 200
        (root.findViewById<RecyclerView>(R.id.recyclerview).itemAnimator as FadeInAnimator).changeDuration = 200

        root.findViewById<RecyclerView>(R.id.recyclerview).run {
            layoutManager = lm
            hasFixedSize()
            adapter = this@FragmentBookmark.adapter
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // Only downward scrolls are checked. Example: with maxRows 1000, 1000 items
                    // loaded, first visible position 990 and 10 visible children, 990 + 10 >= 1000
                    // triggers a load; with fewer than 1000 items it never fires.
                    if (dy > 0) {
                        visibleItemCount = lm.childCount
                        totalItemCount = lm.itemCount
                        pastVisiblesItems = lm.findFirstVisibleItemPosition()
                        if (!isLoadMore && visibleItemCount + pastVisiblesItems >= totalItemCount && totalItemCount >= maxRows) {
                            initLoadMore()
                        }
                    }
                }
            })
        }

        root.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            refreshItems()
        }
        toggleProcessing("show")
        init()
    }

    private fun dummySet():Set<String>{
        return HashSet<String>()
    }

    /**
     * When the stored set is empty, no request is made and the progress bar is hidden without any
     * status message.
     */
    private fun init() {
        Prefs.Builder()
                .setContext(context)
                .setMode(MODE_PRIVATE)
                .setPrefsName("contact")
                .setUseDefaultSharedPreference(true)
                .build()
        val set_bookmark = Prefs.getOrderedStringSet("bookmark_callDetail2" , (dummySet()))
        Log.e("set",set_bookmark.toString())
        Log.e("aaa","aaa")
        if (set_bookmark.isNotEmpty()) {
            val ids = set_bookmark.toTypedArray()
            // "[a, b, c]" -> "a,b,c"
            val tmp_str = Arrays.toString(ids).replace(" ", "").replace("[", "").replace("]", "")
            gsobj.allId = tmp_str
            gsobj.start = 0
            gsobj.rows = maxRows
            json = Gson().toJson(gsobj)
            setupList()
        }
        // Any action other than "show" hides the progress bar; this runs right after setupList has
        // started its background request.
        toggleProcessing("false")
    }

    /**
     * Reuses the allId and rows already set by init() and changes only start.
     */
    private fun initLoadMore() {
        if (!isLoadMore) {
            gsobj.start = startPage
            json = Gson().toJson(gsobj)
            loadmoreList()
        }
    }


    private fun loadmoreList() {
        // Set before the request so further scroll events cannot start a second load; an empty or
        // "[]" reply leaves it true, ending paging until a refresh.
        isLoadMore = true
        Log.e("loadmoreListjson",json)
        doAsync {
            val result = HttpService(fn_name, json).execute()
            uiThread {
                if (result.isNotEmpty() && result != "[]") {
                    updateList(result)
                }
            }
        }
    }

    private fun toggleProcessing(action: String){
        if(action=="show"){
            mProgressing?.visibility=View.VISIBLE
        }else{
            mProgressing?.visibility=View.GONE
        }
    }

    private fun refreshItems() {
        // Clearing first keeps reloaded items from being appended after the old ones; the refresh
        // spinner is stopped at once rather than when the request finishes.
        adapter.clearDataArray()
        init()
        onItemsLoadComplete()
    }

    private fun setupList() {
        Log.e("setupListjson",json)
        showProgress(true)
        // Blocks scroll-triggered paging during the first load; an empty or "[]" reply shows the
        // status panel instead of the list.
        isLoadMore = true
        doAsync {
            val result = HttpService(fn_name, json).execute()
            uiThread {
                showProgress(false)
                if (result.isNotEmpty() && result != "[]") {

                    updateList(result)
                } else {
                    show_status(true,"ไม่พบข้อมูล")
                }
            }
        }
    }

    private fun onItemsLoadComplete() {
        if (v.findViewById<View>(R.id.swipeRefreshLayout) != null) {
            v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        }
    }

    /**
     * Example: a page of 1000 items is appended, startPage goes from 0 to 1 and paging reopens; a
     * page of 300 leaves isLoadMore true, so no further page is requested.
     */
    fun updateList(result:String){
        alist = JSArrayObject(result).getJSObject()
        if (alist!!.size > 0){
            adapter.addDataArray(alist!!)
            startPage++
            if (alist!!.size == maxRows) {
                isLoadMore = false
            }
        }else{
            isLoadMore = true
        }
    }

    /**
     * Swaps which of the list container and the progress bar is visible, looking both up by id in
     * the inflated view.
     */
    fun showProgress(isShow: Boolean) {
        if (!isShow) {
            v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.VISIBLE
            v.findViewById<ProgressBar>(R.id.progressing).visibility = View.GONE
        } else {
            //show progress
            v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.GONE
            v.findViewById<ProgressBar>(R.id.progressing).visibility = View.VISIBLE
        }
    }

    /**
     * When offline, shows the no-internet message and points the retry button at checkInternet;
     * otherwise performs the full init(v).
     */
    private fun checkInternetAlert(v:View) {
        if(iService!=null){
            if(!iService.isInternetConnected(activity!!)){
                show_status(true,resources.getString(R.string.no_internet))
                v.findViewById<Button>(R.id.retry).setOnClickListener { checkInternet(v) }
                return
            }
        }
        init(v)
    }

    /**
     * Retry path: if still offline, it returns to checkInternetAlert, which shows the message
     * again.
     */
    private fun checkInternet(v:View){
        if(iService!=null){
            if(!iService.isInternetConnected(activity!!)){
                checkInternetAlert(v)
                return
            }
        }
        init(v)
    }

    /**
     * Switches between the list and the status panel; the text is only set when the panel is
     * shown, so hiding keeps the last message.
     */
    fun show_status(is_show: Boolean, str: String ="") {
        if (is_show) {
            v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.GONE
            v.findViewById<LinearLayout>(R.id.show_status).visibility = View.VISIBLE
            v.findViewById<TextView>(R.id.text_status).text = str
        } else {
            v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.VISIBLE
            v.findViewById<LinearLayout>(R.id.show_status).visibility = View.GONE
        }
    }
}
