/*
 * Loads and shows the detail of one item from a remote service. onCreate reads id, title, fn_name
 * and an optional cmd from the launching intent, shows a progress dialog and calls callGetSync.
 * The request runs on a background thread: initSync turns id and cmd into JSON, and runLongTask
 * sends it through HttpServiceCompetition under fn_name. updateList then fills the subject, date
 * and file list from the response on the UI thread.
 */
package th.go.obvivex.app.main

import android.app.ProgressDialog
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import jp.wasabeef.recyclerview.animators.FadeInAnimator
import kotlinx.android.synthetic.main.activity_file_detail.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.FileList
import th.go.obvivex.app.library.service.HttpServiceCompetition
import th.go.obvivex.app.library.service.JSArrayObject

class FileDetailActivity : AppCompatActivity() {

    /**
     * Set only in updateList; being lateinit, reading it before the response arrives throws.
     */
    private lateinit var jo : JsonObject
    protected var LOG: String = "PhuketGames"
    protected var fn_name="newsDetail"

    private var gsobj = GsonObject()
    private var gson = Gson()
    private var json = ""
    private var id_2=0
    private var cmd = ""

    private var alist = ArrayList<String>()

    private var alistFile = ArrayList<String>()


    /**
     * Both placeholders are replaced in updateList once the response is parsed.
     */
    private var lm1 = LinearLayoutManager(this)
    private var sl1 = FileList(this)



    private lateinit var progressing: ProgressDialog
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_detail)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // extras!! and the !! on fn_name throw if those extras are absent, while a missing "id"
        // reads as 0.
        id_2 =  intent.extras!!.getInt("id")
        title = intent.extras!!.getString("title")
        fn_name = intent.extras!!.getString("fn_name")!!
        if(intent.hasExtra("cmd")) {
            cmd = intent.extras!!.getString("cmd")!!
        }

        gsobj = GsonObject()
        gson = Gson()




        // Indeterminate and not cancelable, so the user cannot close it; it is dismissed at the
        // end of updateList, or at once on an empty response.
        progressing = ProgressDialog.show(this, "Please wait.",
                "Loading...", true, false)
        callGetSync() //call method Sync Data

    }

    /**
     * The up arrow enabled in onCreate closes this screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }



    private fun callGetSync() {
        doAsync {
            var result = runLongTask()


            // Views may only be touched on the UI thread; an empty response skips updateList and
            // only dismisses the dialog.
            uiThread {
                if (result.length > 0)
                    updateList(result) //Refresh Item
                else
                    progressing.dismiss()
            }
        }

    }

    /**
     * Runs on the doAsync thread and blocks until execute returns the response text; it also keeps
     * the request JSON in json.
     */
    internal fun runLongTask(): String {
        json = initSync() //Create json send to service
        var hsc = HttpServiceCompetition(fn_name, json)
        return hsc.execute()
    }
    /**
     * Copies id_2 and cmd into the shared gsobj before serialising, so cmd goes out as "" when the
     * intent had none.
     */
    private fun initSync(): String {
        gsobj.id = id_2
        gsobj.cmd = cmd
        return gson.toJson(gsobj)
    }

    internal fun updateList(result: String) {

        // The cast fails unless the response's top level is a JSON object.
        jo = JsonParser().parse(result) as JsonObject
        subj.text = jo.get("subject").asString


        // An empty create_date hides the date view, otherwise the text is shown as sent.
        if (jo.get("create_date").asString=="") date.visibility = View.GONE
        else {
            date.visibility = View.VISIBLE
            date.text = jo.get("create_date").asString
        }

        // The "file" array is turned back into text and read through JSArrayObject before being
        // bound to a new adapter.
        alistFile= JSArrayObject(jo.get("file").toString()).getJSObject() as ArrayList<String>
        sl1 = FileList(this, alistFile)
        recycler_download.adapter = sl1
        // A span count of 1 lays the files out in a single column.
        lm1 = GridLayoutManager(this, 1)
        recycler_download.itemAnimator = FadeInAnimator()
        (recycler_download.itemAnimator as FadeInAnimator).addDuration = 300
        (recycler_download.itemAnimator as FadeInAnimator).removeDuration = 300
        (recycler_download.itemAnimator as FadeInAnimator).moveDuration = 300
        (recycler_download.itemAnimator as FadeInAnimator).changeDuration = 300
        recycler_download.setHasFixedSize(true)
        recycler_download.layoutManager = lm1

        // The section is driven by filecount, not by the list size: a count of 0 hides it even if
        // "file" has entries.
        if (jo.get("filecount").asInt > 0) {
            show_file.visibility = View.VISIBLE
        }else{
            show_file.visibility = View.GONE
        }

        // Dismissed only after every view above has been filled.
        progressing.dismiss()
    }



}
