/*
 * Sends the service's HTTP request inside an Anko async block. On the UI thread, it reads the id
 * field of the returned JSON object into the activity's test_fail_id.
 */
package th.go.obvivex.app.device

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

import th.go.obvivex.app.library.service.HttpService

internal class SetTestFailTask(activity: DeviceTestActivity, private val httpService: HttpService) : (AnkoAsyncContext<DeviceTestActivity>) -> Unit {

    private val activity: DeviceTestActivity

    init {
        this.activity = activity
    }

    override fun invoke(p1: AnkoAsyncContext<DeviceTestActivity>) {

        val httpResult = httpService.execute()

        p1.uiThread {

            if (httpResult.isNotEmpty() && httpResult != "[]") {

                val result = JsonParser().parse(httpResult)
                val json_result: JsonObject

                // This cast throws ClassCastException when the response parses to a JSON array or
                // a primitive instead of an object.
                json_result = result as JsonObject

                activity.test_fail_id = json_result["id"].asString
            }
        }
    }
}
