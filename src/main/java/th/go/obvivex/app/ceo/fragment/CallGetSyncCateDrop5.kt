/*
 * Runs in an Anko async context: performs the HTTP call off the UI thread, then schedules
 * CallGetSyncCateDrop5Update with the response text on the UI thread.
 */
package th.go.obvivex.app.ceo.fragment

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import th.go.obvivex.app.library.service.HttpService

internal class CallGetSyncCateDrop5(internal val fragment: Graph2Fragment, private val httpService: HttpService) : (AnkoAsyncContext<Graph2Fragment>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<Graph2Fragment>) {
        val result = httpService.execute()

        // Anko runs this only while the weakly held fragment still exists.
        it.uiThread(CallGetSyncCateDrop5Update(this, result))
    }
}
