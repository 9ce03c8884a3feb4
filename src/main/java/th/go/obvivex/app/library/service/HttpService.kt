/*
 * Posts a request to the app API and returns the reply body as text. The constructor fixes the
 * address, the function name and the JSON payload. execute sends that JSON, while executeMultiType
 * sends a multipart body built by the caller and uses the stored JSON only in its log line. Both
 * block until the call ends. Both return an empty string on a non-2xx status or an IOException, so
 * an empty result may mean either an empty reply or a failure.
 */
package th.go.obvivex.app.library.service

import android.util.Log
import java.io.IOException
import java.net.URL
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

class HttpService(fn: String, json: String) {

    internal val baseurl_app: String

    internal var json = ""
    internal var fn_name = ""

    init {

        // Read once here, so a later change to the system property does not affect this instance;
        // fn is appended directly, so fn "login" becomes appURL + "login".
        this.baseurl_app = BaseURL().appURL
        this.fn_name = fn
        this.json = json
    }

    fun execute(): String {
        val client = OkHttpClient()
        var result = ""
        try {
            val JSON = MediaType.parse("application/json; charset=utf-8")
            // A malformed address throws MalformedURLException, an IOException, which is caught
            // below and gives "".
            val url = URL("${baseurl_app}$fn_name")
            val body = RequestBody.create(JSON, json)
            val request = Request.Builder()
                    .url(url)
                    .post(body)
                    .build()
            val response = client.newCall(request).execute()
            if (response.isSuccessful()) {
                // string() reads the whole body, which can be read only once.
                result = response.body()!!.string()
                return result
            } else {
                Log.e(LOG, response.body()!!.string())
            }
        } catch (e: IOException) {
            e.printStackTrace()
            Log.e("$LOG IOException", e.message)
        }

        // Reached only after a non-2xx status or a caught IOException.
        return result
    }


    fun executeMultiType(body: MultipartBody): String {
        Log.e("body", body.toString())
        val client = OkHttpClient()
        var result = ""
        try {

            val url = URL("${baseurl_app}$fn_name")

            Log.e("url", "${baseurl_app}$fn_name" + "\n " + json)
            val request = Request.Builder()
                    .url(url)
                    .post(body)
                    .build()
            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                result = response.body()!!.string()
                Log.e(LOG, result)
                return result
            } else {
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
