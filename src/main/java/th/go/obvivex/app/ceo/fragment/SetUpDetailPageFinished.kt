/*
 * Shared no-op callback that discards whatever string value it receives.
 */
package th.go.obvivex.app.ceo.fragment

import android.webkit.ValueCallback

internal object SetUpDetailPageFinished : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        // ignore
    }
}
