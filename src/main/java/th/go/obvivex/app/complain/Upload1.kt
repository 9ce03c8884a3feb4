package th.go.obvivex.app.complain

import android.app.Activity
import android.app.ProgressDialog
import android.util.Log
import android.widget.Toast
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * Receives the reply of the complaint upload (complainAdd). On the UI thread, a reply with status
 * success runs [sent]; any other reply, or a failed request, dismisses [dialog] and says so.
 */
class Upload1(private val activity: Activity, private val dialog: ProgressDialog, private val sent: () -> Unit) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Log.e("Upload1", "complainAdd failed: ${e.message}")
        activity.runOnUiThread { failed("") }
    }

    override fun onResponse(call: Call, response: Response) {
        val body = response.body().use { it?.string() }.orEmpty()
        Log.i("Upload1", "complainAdd ${response.code()}: $body")
        val reply = try { JSONObject(body) } catch (e: JSONException) { JSONObject() }
        activity.runOnUiThread { if (reply.optString("status") == "success") sent() else failed(reply.optString("msg")) }
    }

    private fun failed(msg: String) {
        dialog.dismiss()
        Toast.makeText(activity, msg.ifEmpty { "ส่งข้อมูลไม่สำเร็จ กรุณาลองใหม่อีกครั้ง" }, Toast.LENGTH_LONG).show()
    }
}
