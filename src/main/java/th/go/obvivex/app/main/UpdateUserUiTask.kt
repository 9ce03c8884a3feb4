/*
 * Takes a result string for the UI thread and only tests whether it is non-empty.
 */
package th.go.obvivex.app.main

internal class UpdateUserUiTask(private val result: String): (RegistActivity) -> Unit  {
        override fun invoke(p1: RegistActivity) {
                if(result.length > 0) {

                }
        }
}
