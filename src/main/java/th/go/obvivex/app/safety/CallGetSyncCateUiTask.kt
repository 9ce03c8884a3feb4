/*
 * Loads category data into the activity's alist and then rebuilds its spinner from it.
 */
package th.go.obvivex.app.safety

import th.go.obvivex.app.library.service.JSArrayObject

class CallGetSyncCateUiTask(private val activity: SafetyActivity, private val result: String): (SafetyActivity) -> Unit {
    override fun invoke(p1: SafetyActivity) {
        // An empty reply or a literal "[]" leaves alist and the spinner unchanged.
        if(result.isNotEmpty() && result != "[]") {
            val cate = JSArrayObject(result)
            activity.alist = cate.getJSObject()!!
            activity.setup_spinner()
        }
    }
}
