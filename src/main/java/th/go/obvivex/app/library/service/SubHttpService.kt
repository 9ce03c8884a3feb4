/*
 * Posts JSON to an older portal API and returns the reply text, or an empty string on failure. The
 * constructor picks the target address once: a name relative to the portal base, or a full URL
 * used as given unless the override setting is present. execute then sends the stored JSON there
 * and blocks until it finishes.
 */
package th.go.obvivex.app.library.service

import android.util.Log
import java.io.IOException
import java.net.URL
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

class SubHttpService(fn: String, json: String, isFullUrl: Boolean) {
    /**
     * The setting value is followed directly by "portal/app_api_v1/", so it should end in a slash:
     * "X/" gives "X/portal/app_api_v1/".
     */
    private val baseurl_app = (System.getProperty(BaseURL.SETTING) ?: "https://www.sample-service.example/") + "portal/app_api_v1/"

    internal var json = ""
    private var fn_name = ""
    private var fullURL = ""

    init {
        // fn is either a complete URL or a function name relative to baseurl_app
        if (isFullUrl) {
            // With the setting, a full URL goes to that server too: its last part and query under baseurl_app.
            this.fullURL = if (System.getProperty(BaseURL.SETTING) != null) baseurl_app + fn.substringAfterLast('/') else fn
        } else {
            // fn "list" becomes baseurl_app + "list".
            this.fullURL = baseurl_app + fn
        }
        this.json = json
    }

    fun execute(): String {
        val client = OkHttpClient()
        var result = ""
        try {
            val JSON = MediaType.parse("application/json; charset=utf-8")
            // A malformed fullURL throws MalformedURLException, which is caught below and yields
            // "".
            val url = URL(fullURL)
            val body = RequestBody.create(JSON, json)
            val request = Request.Builder()
                    .url(url)
                    .post(body)
                    .build()
            val response = client.newCall(request).execute()
            if (response.isSuccessful()) {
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

    companion object {
        /**
         * Log tag used for failed calls from this class.
         */
        protected var LOG = "Safety"
    }

}
