/*
 * A SafetyActivity callback that holds a reply string and tests whether it is non-empty.
 */
package th.go.obvivex.app.safety

class UpdateUser2UiTask(private val result: String):(SafetyActivity) -> Unit {
    override fun invoke(p1: SafetyActivity) {
        if(result.isNotEmpty()) {
        }
    }

}
