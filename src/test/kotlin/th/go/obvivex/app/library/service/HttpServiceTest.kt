/*
 * Drives the service call classes against a local server that is started before each test and
 * whose base URL reaches the app through the BaseURL.SETTING system property. checkAppVersion
 * sends the same version-and-platform body the splash screen sends and parses the reply. The tests
 * then assert on reply fields and compare them with rows in the server's own store.
 */
package th.go.obvivex.app.library.service

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.server.StandInServer
import th.go.obvivex.server.str

@RunWith(RobolectricTestRunner::class)
class HttpServiceTest {
    private lateinit var server: StandInServer

    @Before
    fun startBackend() {
        server = StandInServer(0).start()
        System.setProperty(BaseURL.SETTING, server.baseUrl)
    }

    @After
    fun stopBackend() {
        // The property is cleared before the server stops, so no later test in the same JVM reads
        // a URL that no longer answers.
        System.clearProperty(BaseURL.SETTING)
        server.stop()
    }

    /** What SplashScreenActivity sends and reads. */
    private fun checkAppVersion(version: String): JsonObject {
        val body = GsonObject().apply { this.version = version; platform = "android" }
        return JsonParser.parseString(HttpServiceCompetition("checkAppVersion", Gson().toJson(body)).execute()).asJsonObject
    }

    @Test
    fun checkAppVersion_currentGoesOn_olderIsToldToUpdate() {
        assertEquals("1", checkAppVersion("1.0.50").str("status"))

        // 9 < 50 as numbers, though "1.0.9" > "1.0.50" as text
        val reply = checkAppVersion("1.0.9")
        // The expected update fields are read from the server's stored android row, so the test
        // follows whatever that row holds.
        val current = server.store.table("app_version").first { it.str("platform") == "android" }
        assertEquals("0", reply.str("status"))
        for (field in listOf("url", "msg", "important")) assertEquals(current.str(field), reply.str(field))
    }

    @Test
    fun unknownFunction_givesEmptyReply() {
        // An unknown function name comes back as an empty string, not an exception.
        assertEquals("", HttpService("noSuchFunction", "{}").execute())
    }
}
