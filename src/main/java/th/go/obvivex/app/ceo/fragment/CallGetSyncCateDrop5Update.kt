/*
 * On the UI thread, gives a non-empty response to updateCateDrop5; an empty string is ignored.
 */
package th.go.obvivex.app.ceo.fragment

internal class CallGetSyncCateDrop5Update(private val outer: CallGetSyncCateDrop5, private val result: String) : (Graph2Fragment) -> Unit {
    override fun invoke(t: Graph2Fragment) {
        if (result.isNotEmpty()) {
            outer.fragment.updateCateDrop5(result)
        }
    }
}
