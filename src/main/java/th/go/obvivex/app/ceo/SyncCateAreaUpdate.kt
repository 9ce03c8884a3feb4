/*
 * UI-thread half of the area sync: a nonempty result goes to activity.updateCateArea, and an empty
 * one is dropped.
 */
package th.go.obvivex.app.ceo

@Suppress("unused")
class SyncCateAreaUpdate(
    private val activity: GraphDetailActivity,
    private val result: String
) : (GraphDetailActivity) -> Unit {
    override fun invoke(it: GraphDetailActivity) {
        if (result.isNotEmpty()) activity.updateCateArea(result)
    }
}
