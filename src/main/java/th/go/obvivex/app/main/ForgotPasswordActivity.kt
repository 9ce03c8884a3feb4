/*
 * Lets the user ask for a password reset by email: the address is checked locally, sent as JSON to
 * a remote service on a background thread, and the server's reply is shown in a dialog. Tapping
 * the send button or the keyboard's send action starts `checkData`. That shows the shared progress
 * dialog and runs `callGetSync`, whose background `runLongTask` builds the body with `initSync`
 * and calls `HttpService`. Back on the UI thread, `checkSuccess` hides the progress dialog and
 * reports the outcome.
 */
package th.go.obvivex.app.main

import android.app.AlertDialog
import android.app.ProgressDialog
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject
import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.utils.User

class ForgotPasswordActivity : AppCompatActivity() {

    /**
     * Passed to HttpService together with the JSON body to name the remote call.
     */
    private val fn_name = "forgot_password"
    private var user: User? = null
    private lateinit var progress: ProgressDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)
        user  = User(this)
        // `progress` is lateinit, so it must be built here before any listener can reach
        // `showProgress`.
        setup_progress()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<Button>(R.id.send).setOnClickListener{
            checkData()
        }
        // Only the IME send action is handled and consumed by returning true; any other action
        // returns false and keeps its default behaviour.
        findViewById<EditText>(R.id.email).setOnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_ACTION_SEND) {
                checkData()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId){
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun setup_progress() {
        progress = ProgressDialog(this)
        progress.setTitle("กำลังส่งข้อมูล")
        progress.setMessage("กรุณารอสักครู่... ")
        progress.setIndeterminate(true)
    }

    private fun showProgress(boo:Boolean) {
        if(boo){
            progress.show()
        }else{
            progress.dismiss()
        }
    }

    /**
     * Both checks run, and the second error overwrites the first, so an empty field ends up
     * showing error_invalid_email rather than error_field_required.
     */
    private fun checkData() {
        findViewById<EditText>(R.id.email).error = null
        var mFocusView: View? = null
        var cancel = false
        val _email = findViewById<EditText>(R.id.email).text.toString()
        if (TextUtils.isEmpty(_email)) {
            findViewById<EditText>(R.id.email).error = getString(R.string.error_field_required)
            mFocusView = findViewById<EditText>(R.id.email)
            cancel = true
        }
        if (!isEmailValid(_email)) {
            findViewById<EditText>(R.id.email).error = getString(R.string.error_invalid_email)
            mFocusView = findViewById<EditText>(R.id.email)
            cancel = true
        }
        if (cancel) {
            mFocusView?.requestFocus()
        } else {
            showProgress(true)
            sendData()
        }
    }

    private fun sendData() {
        callGetSync()
    }

    /**
     * An empty response only hides the progress dialog, with no message to the user.
     */
    private fun callGetSync() {
        doAsync {
            val result = runLongTask()
            uiThread{
                if(result.length > 0) {
                    checkSuccess(result)
                } else {
                    showProgress(false)
                }
            }
        }
    }

    /**
     * Only the "success" and "failed" statuses show the server's `msg`; any other status just
     * closes the progress dialog.
     */
    private fun checkSuccess(strJson: String) {
        showProgress(false)
        val jso = JSONObject(strJson)
        val status: String = jso["status"].toString()
        val msg: String = jso["msg"].toString()
        if(status == "success") {
            showMessage(msg)
            // The field is cleared only on success, so after a failure the user can correct the
            // address and resend.
            findViewById<EditText>(R.id.email).text.clear()
        }
        else if(status == "failed") showMessage(msg)
    }

    private fun showMessage(msg: String) {
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        builder.setMessage(msg)
        // The button has no action of its own; it only dismisses the dialog, which cannot be
        // cancelled any other way.
        builder.setPositiveButton("ตกลง"){ _, _ ->
        }
        val dialog = builder.create()
        dialog.show()
    }

    private fun runLongTask(): String {
        val sync = initSync()
        return HttpService(fn_name, sync).execute()
    }

    /**
     * Serializes a GsonObject with only its email set, read from the field at the moment this
     * runs.
     */
    private fun initSync(): String {
        val obj = GsonObject()
        val gson = Gson()
        obj.email = findViewById<EditText>(R.id.email).text.toString()
        var strJson = gson.toJson(obj)
        return strJson
    }

    private fun isEmailValid(email: String): Boolean {
        return email.contains("@") && email.contains(".")
    }

}
