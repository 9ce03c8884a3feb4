/*
 * Passes a non-empty response to updateCateDrop6 on the UI thread; an empty one leaves the
 * fragment unchanged.
 */
package th.go.obvivex.app.ceo.fragment

internal class CallGetSyncCateDrop6Update(private val outer: CallGetSyncCateDrop6, private val result: String) : (Graph2Fragment) -> Unit {
    override fun invoke(t: Graph2Fragment) {
        if (result.isNotEmpty()) {
            outer.fragment.updateCateDrop6(result)
        }
    }
}
