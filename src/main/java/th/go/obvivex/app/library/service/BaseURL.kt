package th.go.obvivex.app.library.service

class BaseURL {

    /** The backend's address; the setting "obvivex.baseurl" (a system property) points it elsewhere. */
    internal val baseurl = System.getProperty(SETTING) ?: "https://www.pressure-portal.example/"
    /**
     * Callers append a function name straight after this, so the trailing slash is the only
     * separator.
     */
    val appURL = "${baseurl}app_api_v3/"
    val webURL = "https://www.pressure-portal.example"
    internal val baseurl_competition = System.getProperty(SETTING) ?: "https://www.pressure-portal.example/"
    val competitionURL = "${baseurl_competition}app_api_v3/"
    val local_id = "1"

    companion object {
        const val SETTING = "obvivex.baseurl"
    }
}
