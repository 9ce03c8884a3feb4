/*
 * On the UI thread, passes a non-empty response to updateCateDrop3 and ignores an empty one.
 */
package th.go.obvivex.app.ceo.fragment

/**
 * The fragment updated is the one held by outer, not the t argument.
 */
internal class CallGetSyncCateDrop3Update(private val outer: CallGetSyncCateDrop3, private val result: String) : (Graph2Fragment) -> Unit {
    override fun invoke(t: Graph2Fragment) {
        if (result.isNotEmpty()) {
            outer.fragment.updateCateDrop3(result)
        }
    }
}
