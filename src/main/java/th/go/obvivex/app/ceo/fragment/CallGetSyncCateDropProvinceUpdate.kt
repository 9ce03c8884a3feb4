/*
 * Passes the response to updateCateDropProvince on the UI thread with no emptiness check, so an
 * empty string is forwarded too.
 */
package th.go.obvivex.app.ceo.fragment

internal class CallGetSyncCateDropProvinceUpdate(private val outer: CallGetSyncCateDropProvince, private val result: String) : (Graph2Fragment) -> Unit {
    override fun invoke(t: Graph2Fragment) {
        outer.fragment.updateCateDropProvince(result)
    }
}
