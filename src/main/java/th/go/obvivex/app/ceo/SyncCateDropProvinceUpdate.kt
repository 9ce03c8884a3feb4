/*
 * UI-thread half of the province sync: passes the result to activity.updateCateDropProvince every
 * time, even when it is empty.
 */
package th.go.obvivex.app.ceo

@Suppress("unused")
class SyncCateDropProvinceUpdate(
    private val activity: GraphDetailActivity,
    private val result: String
) : (GraphDetailActivity) -> Unit {
    override fun invoke(it: GraphDetailActivity) {
        activity.updateCateDropProvince(result)
    }
}
