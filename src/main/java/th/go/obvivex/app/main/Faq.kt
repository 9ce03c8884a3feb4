/*
 * Shows a searchable FAQ list in a full-height bottom-sheet dialog, fetched page by page from a
 * remote service into a RecyclerView. On construction it either starts loading or, when offline,
 * shows a status panel with a retry button. Each request goes through callGetSync: initSync turns
 * keyword, start and maxRows into JSON, HttpService runs off the main thread, and the UI thread
 * passes a non-empty reply to updateList, which appends rows and advances paging. Scroll paging,
 * pull-to-refresh and search share the start, isLoadMore and generation fields, and only the
 * newest request's reply is applied.
 */
package th.go.obvivex.app.main

import android.content.Context
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import kotlinx.android.synthetic.main.bottom_faq.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.FaqAdapter
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.JSArrayObject

class Faq(context: Context):BottomSheetDialog(context) {


    private val functionName = "faqList"
    /**
     * Set true when a request is sent and cleared only when a full page arrives, so scroll paging
     * stops after a short or empty page.
     */
    private var isLoadMore = false
    private var totalItemCount = 0
    private var visibleItemCount = 0
    private var pastVisiblesItems = 0
    private lateinit var wa: FaqAdapter
    private lateinit var lm: LinearLayoutManager
    private var alist: ArrayList<String>? = null
    private var gsobj = GsonObject()
    private var gson = Gson()
    private var json: String = ""
    private val iService = ConnectionServices()
    private var start = 0
    /**
     * Incremented for every request; a reply is applied only if the value it captured still
     * matches.
     */
    private var generation = 0
    private var keyword = ""
    /**
     * Page size sent as rows, and also the least item count needed before scrolling may fetch
     * more.
     */
    private var maxRows = 10

    init {
        val view = layoutInflater.inflate(R.layout.bottom_faq, null)
        setContentView(view)

        // Make the sheet open at full screen height
        val behavior = BottomSheetBehavior.from(view.parent as View)
        view.measure(0, 0)
        val displayMetrics = DisplayMetrics()
        val windowManager = window!!.windowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val screenHeight = displayMetrics.heightPixels
        Log.e("screenHeight",""+screenHeight)


        val child = findViewById<LinearLayout>(R.id.sc_height)
        child!!.layoutParams.height = screenHeight
        behavior.peekHeight = screenHeight

        findViewById<ImageView>(R.id.close)!!.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })
        checkInternetAlert()
        setSearchButton()
    }

    /**
     * When connected this goes straight to init; otherwise it shows the no_internet text and
     * points the retry button at checkInternet.
     */
    private fun checkInternetAlert(){
        if(iService!!.isInternetConnected(context)){
            init()
        }else{
            val msg = context.resources.getString(R.string.no_internet)
            show_status(true,msg)
            findViewById<Button>(R.id.retry)!!.setOnClickListener { checkInternet() }
        }
    }
    /**
     * Retry handler: if still offline it falls back to checkInternetAlert, which shows the message
     * again and rebinds retry.
     */
    private fun checkInternet(){
        if(iService!!.isInternetConnected(context)){
            init()
        }else{
            checkInternetAlert()
        }
    }
    /**
     * The list and the status panel are never visible together: showing one hides the other.
     */
    private fun show_status(is_show:Boolean,str:String = ""){
        if(is_show){
            swipeRefreshLayout!!.visibility = View.GONE
            show_status!!.visibility = View.VISIBLE
            text_status!!.text = str
            Log.e("test","666666")
        }else{
            swipeRefreshLayout!!.visibility = View.VISIBLE
            show_status!!.visibility = View.GONE
        }
    }

    /**
     * Builds a new layout manager and adapter each time it runs, so a search starts from an empty
     * list, then sends the first request.
     */
    private fun init(){
        show_status(false)
        findViewById<Button>(R.id.retry)!!.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                checkInternet()
            }
        })
        lm = LinearLayoutManager(context)
        wa = FaqAdapter(context)
        recyclerview!!.itemAnimator = FadeInAnimator()
        (recyclerview!!.itemAnimator as FadeInAnimator).addDuration = 200
        (recyclerview!!.itemAnimator as FadeInAnimator).removeDuration = 200
        (recyclerview!!.itemAnimator as FadeInAnimator).moveDuration = 200
        (recyclerview!!.itemAnimator as FadeInAnimator).changeDuration = 200
        recyclerview!!.layoutManager = lm
        recyclerview!!.adapter = wa
        // Load the next page when scrolled to the end of a full page
        recyclerview!!.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) {
                    visibleItemCount = lm.childCount
                    totalItemCount = lm.itemCount
                    pastVisiblesItems = lm.findFirstVisibleItemPosition()
                    if(!isLoadMore){
                        // Example: 10 items, first visible position 3 and 7 children on screen
                        // gives 3 + 7 >= 10, so the next page is requested; fewer than maxRows
                        // items in total never triggers paging.
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                            if(totalItemCount >= maxRows){
                                callGetSync()
                            }
                        }
                    }
                }
            }
        })
        swipeRefreshLayout!!.setOnRefreshListener( object:SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                refreshItems()
            }
        })
        callGetSync()
    }
    private fun setSearchButton(){
        findViewById<ImageView>(R.id.search)!!.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                // Resetting start before init makes the new search ask for the first page.
                start = 0
                if (::wa.isInitialized) {
                    wa.clearDataArray()
                }
                keyword = chat_input!!.text.toString()
                init()
                Log.e("keyword",keyword)
            }
        })
    }
    private fun callGetSync() {
        isLoadMore = true
        // Captured here and checked in uiThread so that a slower, older reply cannot overwrite a
        // newer search or refresh.
        val requestGen = ++generation
        toggleProcessing("show")
        doAsync{
            var result = runLongTask()
            uiThread {
                // A response to a request that a newer one has replaced is dropped.
                if(requestGen != generation){
                    return@uiThread
                }
                toggleProcessing("hide")
                // An empty reply adds nothing and leaves isLoadMore true.
                if(result.isNotEmpty()){
                    updateList(result)
                }
            }
        }
    }
    fun runLongTask(): String {
        json = initSync()
        return HttpService(functionName,json!!).execute()
    }
    /**
     * Copies the current keyword, start and maxRows into the shared GsonObject at send time, so
     * each request reflects the state when it was issued.
     */
    private fun initSync():String{
        gsobj.keyword = keyword!!
        gsobj.start = start
        gsobj.rows = maxRows
        return gson.toJson(gsobj)
    }
    /**
     * Example: a reply of 10 rows moves start from 0 to 1 and clears isLoadMore; a reply of 4 rows
     * leaves start unchanged, so no further page is requested.
     */
    fun updateList(result : String) {
        Log.e("updateList","updateList")
        toggleProcessing("hide")
        val js = JSArrayObject(result)
        alist = js.getJSObject()
        wa.addDataArray(alist!!)
        if(alist!=null){
            if(alist!!.size == maxRows){
                start++
                isLoadMore = false
            }
        }
        // The not-found status appears only when the first page is still being asked for and the
        // adapter holds no items.
        if(start == 0){
            if(wa.itemCount == 0){
                Log.e("test","55555")
                show_status(true,"ไม่พบข้อมูล")
            }
        }

    }
    /**
     * The refresh spinner is stopped at once rather than when the reply arrives; the progress bar
     * shown by callGetSync marks the load instead.
     */
    private fun refreshItems() {
        // Load items
        start = 0
        wa.clearDataArray()
        callGetSync()
        onItemsLoadComplete();
    }
    private fun onItemsLoadComplete() {
        // Stop refresh animation
        swipeRefreshLayout?.let {
            it.isRefreshing = false
        }
    }
    /**
     * Only the exact string "show" makes the progress bar visible; any other value hides it.
     */
    private fun toggleProcessing(i: String) {
        if (i.equals("show")) {
            progressBar?.let {
                it.visibility = View.VISIBLE
            }
        } else {
            progressBar?.let {
                it.visibility = View.GONE
            }
        }

    }
}
