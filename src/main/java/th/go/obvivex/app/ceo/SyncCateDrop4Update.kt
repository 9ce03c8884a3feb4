/*
 * UI-thread half of the drop-4 sync: a nonempty result goes to activity.updateCateDrop4, and an
 * empty one is dropped.
 */
package th.go.obvivex.app.ceo

@Suppress("unused")
class SyncCateDrop4Update(
    private val activity: GraphDetailActivity,
    private val result: String
) : (GraphDetailActivity) -> Unit {
    override fun invoke(it: GraphDetailActivity) {
        if (result.isNotEmpty()) activity.updateCateDrop4(result)
    }
}
