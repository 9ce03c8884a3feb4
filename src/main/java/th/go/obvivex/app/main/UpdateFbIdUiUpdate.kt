/*
 * Receives the response on the UI thread and takes no action on it.
 */
package th.go.obvivex.app.main

class UpdateFbIdUiUpdate( val result: String) : (RegistActivity) -> Unit {
    override fun invoke(ui: RegistActivity) {
        if (result.length>0) {

        }
    }
}
