/*
 * Checks that the board and info screens each load a web page whose address is the server's base
 * URL plus a fixed path, so both screens follow the base URL that StandInCase sets.
 */
package th.go.obvivex.app.aboutus

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import th.go.obvivex.app.R
import th.go.obvivex.app.StandInCase
import android.webkit.WebView

@RunWith(RobolectricTestRunner::class)
class WebPagesTest : StandInCase() {

    @Test
    fun boardAndInfoLoadTheirPagesFromTheSettingsHost() {
        val board = open(BoardActivity::class.java)
        val bw = board.findViewById<WebView>(R.id.webView)
        assertEquals(server.baseUrl + "app_api_v3/board", shadowOf(bw).lastLoadedUrl)
        // The board page is loaded with JavaScript turned on.
        assertTrue(bw.settings.javaScriptEnabled)
        val info = open(InfoActivity::class.java)
        assertEquals(server.baseUrl + "app_api_v3/history_ios_preview", shadowOf(info.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }
}
