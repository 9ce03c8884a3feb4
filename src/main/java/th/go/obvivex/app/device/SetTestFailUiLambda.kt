/*
 * Stores the response's "id" field as the activity's test_fail_id on the UI thread, skipping empty
 * responses and "[]".
 */
package th.go.obvivex.app.device

import com.google.gson.JsonObject
import com.google.gson.JsonParser

class SetTestFailUiLambda(private val activity: DeviceTestNormalActivity, private val result: String): Function1<DeviceTestNormalActivity, Unit> {

    override fun invoke(owner: DeviceTestNormalActivity) {

        if (result.isNotEmpty() && result != "[]") {
            // JSON that is not an object fails this cast.
            val jo = JsonParser().parse(result) as JsonObject
            val id = jo.get("id").asString
            activity.test_fail_id = id
        }
    }
}
