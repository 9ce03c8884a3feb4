/*
 * Applies the area response to the fragment on the UI thread; an empty response leaves it
 * unchanged.
 */
package th.go.obvivex.app.ceo.fragment

internal class CallGetSyncCateAreaUpdate(private val outer: CallGetSyncCateArea, private val result: String) : (Graph2Fragment) -> Unit {
    override fun invoke(t: Graph2Fragment) {
        if (result.isNotEmpty()) {
            outer.fragment.updateCateArea(result)
        }
    }
}
