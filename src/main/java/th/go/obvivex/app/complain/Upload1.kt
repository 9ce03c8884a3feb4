package th.go.obvivex.app.complain

import android.util.Log
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * Receives the reply of the complaint upload (complainAdd). The form has already moved on when it
 * arrives, so the reply is only logged.
 */
class Upload1 : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Log.e("Upload1", "complainAdd failed: ${e.message}")
    }

    override fun onResponse(call: Call, response: Response) {
        response.body().use { body ->
            Log.i("Upload1", "complainAdd ${response.code()}: ${body?.string()}")
        }
    }
}
