/*
 * A singleton string ValueCallback whose onReceiveValue ignores any value, including null.
 */
package th.go.obvivex.app.ceo

import android.webkit.ValueCallback

@Suppress("unused")
object SetUpDetailPageFinishedCallback11 : ValueCallback<String?> {
    override fun onReceiveValue(s: String?) {

    }
}
