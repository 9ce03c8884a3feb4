/*
 * Shows a remote page inside a WebView with JavaScript turned on. The layout is inflated in
 * onCreateView, and the WebView is configured and loaded in onViewCreated, after the view exists.
 */
package th.go.obvivex.app.service

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.fragment.app.Fragment
import th.go.obvivex.app.R
import th.go.obvivex.app.library.service.CustomWebViewClient

class ManagerGraph : Fragment() {

    private var mContext: Context? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.webview_layout, container, false)
        // Stored for later use. The not-null assertion throws if the fragment is not attached when
        // the view is created.
        mContext = context!!
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Each step looks the WebView up again by id rather than keeping a reference.
        val webSettings: WebSettings = requireView().findViewById<WebView>(R.id.web).settings
        webSettings.javaScriptEnabled = true

        // The client is set before loadUrl, so it handles this first load as well.
        requireView().findViewById<WebView>(R.id.web).webViewClient = CustomWebViewClient()
        requireView().findViewById<WebView>(R.id.web).loadUrl("https://portal.example/app/inform/searchList?secret_key=YOUR_SECRET_KEY")
    }

}
