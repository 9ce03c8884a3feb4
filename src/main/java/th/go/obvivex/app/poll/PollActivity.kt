/*
 * Fetches a list of poll categories from a server, shows them in a spinner, and then either lists
 * the chosen category's options through a PollAdapter in a RecyclerView or opens the category's
 * URL in another app. Control runs from onCreate through checkInternetAlert and init to
 * callGetSyncCate. That step fetches in the background and hands the text to updateCate, which
 * fills the spinner and calls setup_recycler. A spinner choice leads to reSendJson and updateList,
 * or to gotoPollUrl. Five parallel lists share one index with the spinner, and the chosen
 * cid_choose and uploadKey feed the adapter and the vote check. isVotedOrNotFound keeps exactly
 * one of four result panels visible.
 */
package th.go.obvivex.app.poll

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pixplicity.easyprefs.library.Prefs

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONException

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.PollAdapter
import th.go.obvivex.app.library.module.CustomNavigation
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.service.ConnectionServices
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.User

/**
 * Also serves as the drawer menu's item listener, routing choices through
 * onNavigationItemSelected.
 */
class PollActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    protected var LOG = "PollActivity"
    private val functionName = "pollList"
    private val functionNameCate = "categoryList"
    /**
     * gsobj is turned into the request body by runLongTaskCate, and json keeps the last body sent.
     */
    private var gsobj = GsonObject()
    private var gson = Gson()
    private var json = ""
    private var user: User? = null
    private var cmd = ""
    private var maxRows = 15
    private val iService = ConnectionServices()
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisiblesItems: Int = 0
    private var isLoadMore = false
    private lateinit var lm: LinearLayoutManager
    private var start = 0
    private var sl = PollAdapter()
    /**
     * Holds the option strings parsed for the category currently chosen.
     */
    private var alist: ArrayList<String>? = null
    /**
     * catelist, cateid, url, uploadKeylist and optionlist are filled in step, so index i of each
     * describes the same spinner row, with index 0 reserved for the prompt row.
     */
    private var alistCate = ArrayList<String>()
    private var catelist = ArrayList<String>()
    private var cateid = ArrayList<String>()
    private var url = ArrayList<String>()
    private var uploadKeylist = ArrayList<String>()
    /**
     * Starts from the "cid" intent extra when present and is replaced on every real spinner
     * choice, then passed to the adapter with uploadKey.
     */
    private var cid_choose = ""
    private var uploadKey = ""
    private var header: View? = null
    private var optionlist = ArrayList<String>()
    private var wa: PollAdapter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_poll)
        // The drawer cannot be swiped open, yet onBackPressed and onNavigationItemSelected still
        // close it.
        findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // hasExtra makes extras non-null, but the second !! throws if "cid" holds a value that is
        // not a String.
        cid_choose = if (intent.hasExtra("cid")) intent.extras!!.getString("cid")!! else ""
        sl.PollList(this)
        // Prefs must be built before not_vote reads stored vote markers.
        Prefs.Builder().setContext(this).setMode(Context.MODE_PRIVATE).setPrefsName(this.getPackageName()).setUseDefaultSharedPreference(true).build()
        checkInternetAlert()
    }

    /**
     * When offline, shows the no_internet panel and points retry at checkInternet; when online,
     * goes straight to init.
     */
    private fun checkInternetAlert() {
        if (iService != null && !iService.isInternetConnected(this@PollActivity)) {
            val msg = resources.getString(R.string.no_internet)
            show_status(true, msg)
            findViewById<Button>(R.id.retry).setOnClickListener { checkInternet() }
        } else {
            this@PollActivity.init()
        }
    }

    /**
     * Retry handler: still offline repeats the alert path and re-registers the same listener;
     * online continues to init.
     */
    private fun checkInternet() {
        if (iService != null && !iService.isInternetConnected(this@PollActivity)) {
            checkInternetAlert()
        } else {
            this@PollActivity.init()
        }
    }

    /**
     * Switches between the poll list and the status panel. Retry shows only when text equals the
     * no_internet string, so show_status(false) with the default text also hides it.
     */
    private fun show_status(is_show: Boolean, text: String = "") {
        if (is_show) {
            this@PollActivity.findViewById<RecyclerView>(R.id.recyclerview_vote).visibility = View.GONE
            this@PollActivity.findViewById<LinearLayout>(R.id.show_status).visibility = View.VISIBLE
            this@PollActivity.findViewById<TextView>(R.id.text_status).text = text
        } else {
            this@PollActivity.findViewById<RecyclerView>(R.id.recyclerview_vote).visibility = View.VISIBLE
            this@PollActivity.findViewById<LinearLayout>(R.id.show_status).visibility = View.GONE

        }
        if (text == resources.getString(R.string.no_internet)) {
            this@PollActivity.findViewById<Button>(R.id.retry).visibility = View.VISIBLE
        } else {

            this@PollActivity.findViewById<Button>(R.id.retry).visibility = View.GONE
        }
    }

    private fun init() {
        show_status(false)
        findViewById<Button>(R.id.retry).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                checkInternet()
            }
        })
        // The category request starts only after the status panel is cleared.
        callGetSyncCate()
    }

    private fun callGetSyncCate() {

        isLoadMore = true
        toggleProcessing("show")

        // The HTTP call runs off the main thread, and its result is handled back on the UI thread.
        doAsync {

            val result = runLongTaskCate()

            uiThread {
                // The progress bar is hidden once the response arrives, whether empty or not.
                toggleProcessing("hide")
                // An empty response counts as a connection failure and brings back the no_internet
                // panel with retry.
                if (result.isNotEmpty()) updateCate(result) else show_status(true, resources.getString(R.string.no_internet))
            }

        }
    }

    /**
     * Blocks until HttpService returns, so it is only called from the background block in
     * callGetSyncCate.
     */
    internal fun runLongTaskCate(): String {
        gsobj.cmd = cmd
        json = gson.toJson(gsobj)
        val hs = HttpService(functionName, json)
        return hs.execute()

    }

    /**
     * Rebuilds all parallel lists from scratch with a prompt row at index 0. Example: two
     * categories give lists of size 3, and spinner position 2 maps to the second category.
     */
    internal fun updateCate(result: String) {
        catelist = ArrayList()
        cateid = ArrayList()
        url = ArrayList()
        uploadKeylist = ArrayList()
        optionlist = ArrayList()
        catelist.add(resources.getString(R.string.pls_choose))
        cateid.add("")
        url.add("")
        uploadKeylist.add("")
        optionlist.add("")
        // The !! throws if JSArrayObject yields null, and an empty array leaves the spinner block
        // hidden.
        alistCate = JSArrayObject(result).getJSObject()!!
        if (alistCate.size > 0) {
            this.findViewById<LinearLayout>(R.id.spinner_block).visibility = View.VISIBLE
            for (cate in alistCate.indices) {
                var json_cate = alistCate[cate]
                // Each element must carry subject, id, url, uploadKey and option, since a missing
                // member gives null and asString then throws. option is kept as raw JSON text for
                // reSendJson to parse later.
                var jo = JsonParser().parse(json_cate) as JsonObject
                catelist.add(jo.get("subject").asString)
                cateid.add(jo.get("id").asString)
                url.add(jo.get("url").asString)
                uploadKeylist.add(jo.get("uploadKey").asString)
                Log.d(LOG, jo.get("option").toString())
                optionlist.add(jo.get("option").toString())
            }

            var adapter = ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, catelist)
            this.findViewById<Spinner>(R.id.spinner).setAdapter(adapter)
            this.findViewById<Spinner>(R.id.spinner).setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                // Position 0 has an empty id, so picking the prompt row returns to the prompt
                // panel.
                override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i: Int, l: Long) {
                    // set category id
                    if (cateid[i] != "") {
                        cid_choose = cateid[i]
                        uploadKey = uploadKeylist[i]
                        sl.setCateName(catelist[i])
                        // An empty url means the options are shown in the list, and any other url
                        // is opened outside the app.
                        if (url[i] == "") {
                            reSendJson(i)
                        } else {
                            gotoPollUrl(url[i])
                        }
                    } else {
                        isVotedOrNotFound("pls_choose")
                    }
                }

                override fun onNothingSelected(adapterView: AdapterView<*>) {

                }
            })
        }


        // Runs even when there are no categories, so the prompt panel appears with no spinner.
        setup_recycler()
    }

    private fun setup_recycler() {
        lm = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerview_vote).setLayoutManager(lm)
        findViewById<RecyclerView>(R.id.recyclerview_vote).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerview_vote).setAdapter(sl)
        sl.setOnItemClickedListener(object : PollAdapter.OnItemClickedListener {
            // Only the "voted" signal from the adapter is acted on, and any other value is
            // ignored.
            override fun onItemClicked(boo: String) {
                if (boo == "voted") {
                    showThxForVote()
                }

            }
        })
        isVotedOrNotFound("pls_choose")

    }

    /**
     * Shows a fixed toast, then switches to the already_vote panel.
     */
    private fun showThxForVote() {
        Toast.makeText(this, "ขอบคุณสำหรับการประเมินความพึงพอใจ", Toast.LENGTH_SHORT).show()
        isVotedOrNotFound("already_vote")
    }

    /**
     * Any string other than the three named cases, such as "not_found", shows the not-found panel.
     */
    private fun isVotedOrNotFound(s: String) {
        when (s) {
            "pls_choose" -> {
                this.findViewById<LinearLayout>(R.id.pls_choose).visibility = View.VISIBLE
                this.findViewById<LinearLayout>(R.id.show_vote).visibility = View.GONE
                this.findViewById<LinearLayout>(R.id.not_found).visibility = View.GONE
                this.findViewById<LinearLayout>(R.id.already_vote).visibility = View.GONE
            }
            "show_vote" -> {
                this.findViewById<LinearLayout>(R.id.pls_choose).visibility = View.GONE
                this.findViewById<LinearLayout>(R.id.show_vote).visibility = View.VISIBLE
                this.findViewById<LinearLayout>(R.id.not_found).visibility = View.GONE
                this.findViewById<LinearLayout>(R.id.already_vote).visibility = View.GONE
            }
            "already_vote" -> {
                this.findViewById<LinearLayout>(R.id.pls_choose).visibility = View.GONE
                this.findViewById<LinearLayout>(R.id.show_vote).visibility = View.GONE
                this.findViewById<LinearLayout>(R.id.not_found).visibility = View.GONE
                this.findViewById<LinearLayout>(R.id.already_vote).visibility = View.VISIBLE
            }
            else -> {
                this.findViewById<LinearLayout>(R.id.pls_choose).visibility = View.GONE
                this.findViewById<LinearLayout>(R.id.show_vote).visibility = View.GONE
                this.findViewById<LinearLayout>(R.id.not_found).visibility = View.VISIBLE
                this.findViewById<LinearLayout>(R.id.already_vote).visibility = View.GONE
            }
        }
    }

    /**
     * True when no non-empty value is stored under "vote_" plus the current uploadKey.
     */
    private fun not_vote(): Boolean {
        return Prefs.getString("vote_" + uploadKey, "") == ""
    }

    /**
     * Parses the chosen row's option text into a list. A JSONException is only logged and leaves
     * the panels as they were, but a null result still throws at the !!.
     */
    private fun reSendJson(pos: Int) {

        toggleProcessing("show")

        toggleProcessing("hide")

        try {
            Log.d("poll", "optionlist: " + optionlist[pos])
            alist = JSArrayObject(optionlist[pos]).getJSObject()
            updateList(alist!!)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * ACTION_VIEW throws ActivityNotFoundException if no installed app handles the URL. Afterwards
     * the already_vote panel is shown with its text overwritten.
     */
    private fun gotoPollUrl(url: String) {
        var intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        startActivity(intent);
        findViewById<TextView>(R.id.already_vote_text).text = "ขอบคุณสำหรับการประเมินความพึงพอใจ"
        this.findViewById<LinearLayout>(R.id.pls_choose).visibility = View.GONE
        this.findViewById<LinearLayout>(R.id.show_vote).visibility = View.GONE
        this.findViewById<LinearLayout>(R.id.not_found).visibility = View.GONE
        this.findViewById<LinearLayout>(R.id.already_vote).visibility = View.VISIBLE
    }

    /**
     * Any type other than "show" hides the progress bar.
     */
    internal fun toggleProcessing(type: String) {
        if (type == "show") {
            val pd = findViewById<ProgressBar>(R.id.progressBar)
            pd?.visibility = View.VISIBLE
        } else {
            val pd = findViewById<ProgressBar>(R.id.progressBar)
            pd?.visibility = View.GONE
        }
    }

    /**
     * Non-empty and not yet voted replaces the adapter data with the options and the current
     * cid_choose and uploadKey. Non-empty but voted shows already_vote and leaves the adapter
     * untouched. Empty clears the adapter and shows not_found.
     */
    private fun updateList(array: ArrayList<String>) {
        Log.d(LOG, "size : " + array.size)
        if (array.size > 0) {
            Log.e("fasdfas", not_vote().toString())
            if (not_vote()) {
                isVotedOrNotFound("show_vote")
                sl.clearDataArray()
                sl.addDataArray(array, cid_choose, uploadKey)
                Log.e("show_vote wit", this.findViewById<LinearLayout>(R.id.show_vote).visibility.toString())
            } else {
                isVotedOrNotFound("already_vote")
            }
        } else {
            sl.clearDataArray()
            isVotedOrNotFound("not_found")
        }
    }

    /**
     * Back closes an open drawer first and leaves the activity only when the drawer is already
     * closed.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Hands the item id to CustomNavigation and finishes unless the runtime class's simple name is
     * MainActivity. Returning true marks the item as handled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this, item.itemId)
        if(this.javaClass.simpleName != "MainActivity") finish()
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Passes this activity and the tapped view's id to CustomNavigationBottom.
     */
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }

}
