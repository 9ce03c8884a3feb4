/*
 * Forwards a non-empty response to updateCateDrop4 on the UI thread; empty responses change
 * nothing.
 */
package th.go.obvivex.app.ceo.fragment

internal class CallGetSyncCateDrop4Update(private val outer: CallGetSyncCateDrop4, private val result: String) : (Graph2Fragment) -> Unit {
    override fun invoke(t: Graph2Fragment) {
        if (result.isNotEmpty()) {
            outer.fragment.updateCateDrop4(result)
        }
    }
}
