/*
 * Background half of the province sync: invoke fetches a string with httpService.execute(), then
 * uses uiThread to hand it to SyncCateDropProvinceUpdate, which, unlike the other drop updates,
 * has no empty check.
 */
package th.go.obvivex.app.ceo

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import th.go.obvivex.app.library.service.HttpService

@Suppress("unused")
class SyncCateDropProvinceTask(
    private val activity: GraphDetailActivity,
    private val httpService: HttpService
) : (AnkoAsyncContext<GraphDetailActivity>) -> Unit {
    override fun invoke(context: AnkoAsyncContext<GraphDetailActivity>) {
        val result = httpService.execute()
        context.uiThread(SyncCateDropProvinceUpdate(activity, result))
    }
}
