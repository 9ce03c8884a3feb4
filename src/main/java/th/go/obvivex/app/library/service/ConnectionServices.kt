package th.go.obvivex.app.library.service

import android.content.Context
import android.net.ConnectivityManager

/**
 * Screens ask this before each request: true while the device has a connected network.
 */
class ConnectionServices {

    fun isInternetConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = cm.activeNetworkInfo
        return info != null && info.isConnected
    }
}
