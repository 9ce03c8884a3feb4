/*
 * Posts the stored JSON to a function under BaseURL's competition address and returns the reply as
 * text, or an empty string on a non-2xx status or an IOException. The address is fixed at
 * construction, and execute blocks until the call finishes.
 */
package th.go.obvivex.app.library.service

import android.util.Log
import java.io.IOException
import java.net.URL
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

class HttpServiceCompetition(fn: String, json: String) {

    internal val baseurl_app: String

    internal var json = ""
    internal var fn_name = ""

    init {

        this.baseurl_app = BaseURL().competitionURL
        this.fn_name = fn
        this.json = json
    }

    fun execute(): String {
        val client = OkHttpClient()
        var result = ""
        try {
            val JSON = MediaType.parse("application/json; charset=utf-8")
            // fn_name is appended with no separator, relying on competitionURL ending in a slash.
            val url = URL("${baseurl_app}${fn_name}")
            val body = RequestBody.create(JSON, json)

            Log.e("url abc", url.toString())

            val request = Request.Builder()
                    .url(url)
                    .post(body)
                    .build()
            val response = client.newCall(request).execute()
            // Only 2xx statuses count as success.
            if (response.isSuccessful()) {
                result = response.body()!!.string()

                return result
            } else {
                // Error bodies are logged, not returned, so callers see only "".
                Log.e(LOG, response.body()!!.string())
            }
        } catch (e: IOException) {
            e.printStackTrace()
            Log.e("$LOG IOException", e.message)
        }

        return result
    }

    companion object {
        protected var LOG = "TSB"
    }
}
