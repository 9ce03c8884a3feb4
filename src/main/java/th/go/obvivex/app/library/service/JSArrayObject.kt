/*
 * Parses JSON array text into a list of strings when constructed, throwing JSONException if the
 * text is not an array. Both getters return that same list instance, and count is its size.
 */
package th.go.obvivex.app.library.service

import java.util.ArrayList
import org.json.JSONArray
import org.json.JSONException

class JSArrayObject @Throws(JSONException::class) constructor(jsString: String) {

    var json: ArrayList<String>?

    init {
        this.json = jsonStringToArray(jsString)
    }

    @Throws(JSONException::class)
    private fun jsonStringToArray(jsonString: String): ArrayList<String> {
        val result = ArrayList<String>()
        val jsonArray = JSONArray(jsonString)
        val jsonArrayLength = jsonArray.length()
        for (i in 0 until jsonArrayLength) {
            // Elements are read by getString in array order.
            result.add(jsonArray.getString(i))
        }

        return result
    }

    val count: Int
        get() = json!!.size


    fun getArray(): ArrayList<String>? {
        return json
    }

    fun getJSObject(): ArrayList<String>? {
        return json
    }

}
