/*
 * A WebChromeClient subclass that overrides nothing, so it keeps every default behavior.
 */
package th.go.obvivex.app.ceo

import android.webkit.WebChromeClient

@Suppress("unused")
class SetUpDetailChromeClient20 : WebChromeClient()
