package th.go.obvivex.app.complain

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.JSArrayObject

/**
 * Loads one list of the address spinners off the UI thread: type "province" fills the province
 * spinner, "amphur" the district spinner. The progress indicator of that type is hidden once the
 * reply is in; an empty reply or "[]" leaves the spinner as it is.
 */
class CallGetSync1(private val activity: ComplainActivity2, private val httpService: HttpService, private val type: String) : (AnkoAsyncContext<ComplainActivity2>) -> Unit {

    override fun invoke(p1: AnkoAsyncContext<ComplainActivity2>) {
        val result = httpService.execute()
        p1.uiThread {
            if (type == "province") {
                activity.toggleProcessing("hide")
            } else if (type == "amphur") {
                activity.toggleProcessing2("hide")
            }
            if (result.isNotEmpty() && result != "[]") {
                val list = JSArrayObject(result).getJSObject()!!
                if (type == "province") {
                    activity.setProvince(list)
                } else if (type == "amphur") {
                    activity.setAmphur(list)
                }
            }
        }
    }
}
