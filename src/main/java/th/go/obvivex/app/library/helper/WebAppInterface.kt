package th.go.obvivex.app.library.helper

import android.content.Context
import android.content.Intent
import android.util.Log
import android.webkit.JavascriptInterface

import th.go.obvivex.app.MainActivity

class WebAppInterface
/** Instantiate the interface and set the context  */
internal constructor(internal var mContext: Context) {

    /** Open the main screen from the web page  */
    @JavascriptInterface
    fun gotoMain(){
        Log.e("helloworld", "fasfasfasf")
        // JavaScript calls this on a WebView background thread, not the UI thread.
        val intent = Intent(mContext, MainActivity::class.java)
        mContext.startActivity(intent)
    }
}
