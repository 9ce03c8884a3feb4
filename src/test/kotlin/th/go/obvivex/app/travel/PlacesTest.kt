/*
 * Checks the list screens for food, OTOP products, important places, water levels, the forecast
 * and the province web pages against what the test server holds. Each test opens a screen, passes
 * its RecyclerView to rows with the number of rows it expects, and reads row text by view id. It
 * takes the intent a row starts from tap, and some tests then build that intent into the detail
 * activity. The two tests that touch likes or details create a User before opening anything.
 */
package th.go.obvivex.app.travel

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import th.go.obvivex.app.R
import th.go.obvivex.app.StandInCase
import th.go.obvivex.app.food.FoodActivity
import th.go.obvivex.app.importantPlace.ImportantPlaceActivity
import th.go.obvivex.app.library.utils.User
import th.go.obvivex.app.main.DetailActivity
import th.go.obvivex.app.main.DetailTravelActivity
import th.go.obvivex.app.otop.OtopActivity
import th.go.obvivex.app.provinceContent.ProvinceContentActivity
import th.go.obvivex.app.water.WaterActivity
import th.go.obvivex.app.weather.ForecastActivity

@RunWith(RobolectricTestRunner::class)
class PlacesTest : StandInCase() {

    /**
     * Reads the TextView with that id under v as a String. If the id is missing from v, the call
     * throws.
     */
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /**
     * Only laid-out rows have a holder; any other position gives null and !! throws.
     */
    private fun row(rv: RecyclerView, pos: Int) = rv.findViewHolderForAdapterPosition(pos)!!.itemView

    /** C-35 and A-J16: the food list; a like, then a second tap takes it back; a row opens its detail with the server's count. */
    @Test
    fun foodLikeUnlikeAndDetail() {
        User(RuntimeEnvironment.getApplication()) // the launcher builds the app's Prefs, where likes are kept
        val a = open(FoodActivity::class.java)
        val rv = rows(a.findViewById(R.id.recyclerview), 2)
        val first = row(rv, 0)
        assertEquals("ร้านขนมจีนแม่บุญ", text(first, R.id.subject))
        // The first tap on block_like raises the first row from 4 to 5, and the second tap takes
        // it back to 4, so a like toggles.
        first.findViewById<View>(R.id.block_like).performClick()
        settle { text(first, R.id.like_count) == "5" }
        assertEquals("5", text(first, R.id.like_count))
        first.findViewById<View>(R.id.block_like).performClick()
        settle { text(first, R.id.like_count) == "4" }
        assertEquals("4", text(first, R.id.like_count))

        // The row is liked again so that the detail opened next must show 5.
        first.findViewById<View>(R.id.block_like).performClick()
        settle { text(first, R.id.like_count) == "5" }
        // tap returns the intent the row's list view starts; for food it names the foodDetail
        // function in fn_name.
        val open = tap(a, rv, 0, R.id.list)!!
        assertEquals("foodDetail", open.getStringExtra("fn_name"))
        // The detail is built from the row's own intent, and its like_count_detail must agree with
        // the list's 5.
        val d = Robolectric.buildActivity(DetailTravelActivity::class.java, open).setup().get()
        settle { text(d.window.decorView, R.id.like_count_detail) == "5" }
        assertEquals("ร้านขนมจีนแม่บุญ", text(d.window.decorView, R.id.subj))
        assertEquals("5", text(d.window.decorView, R.id.like_count_detail))
    }

    /** C-34 and C-36: OTOP products and important places list, each row opening its detail function. */
    @Test
    fun otopAndImportantPlaces() {
        User(RuntimeEnvironment.getApplication())
        val o = open(OtopActivity::class.java)
        val otop = rows(o.findViewById(R.id.recyclerview), 2)
        assertEquals("น้ำพริกกุ้งเสียบ", text(row(otop, 0), R.id.subject))
        // The second OTOP row's intent carries fn_name otopDetail.
        assertEquals("otopDetail", tap(o, otop, 1, R.id.list)!!.getStringExtra("fn_name"))

        val p = open(ImportantPlaceActivity::class.java)
        val places = rows(p.findViewById(R.id.recyclerview), 3)
        assertEquals("โรงพยาบาลป่าตอง", text(row(places, 0), R.id.subject))
        val open = tap(p, places, 2, R.id.list)!!
        // Important places open DetailActivity, a different class from the food detail. The third
        // row's detail then shows its subject once it has loaded.
        assertEquals(DetailActivity::class.java.name, open.component!!.className)
        val d = Robolectric.buildActivity(DetailActivity::class.java, open).setup().get()
        settle { text(d.window.decorView, R.id.subj).isNotEmpty() }
        assertEquals("สำนักงานเทศบาลเมืองป่าตอง", text(d.window.decorView, R.id.subj))
    }

    /** C-32 and C-33: water levels by station; the forecast, and the rain list when type_rain is set. */
    @Test
    fun waterAndWeather() {
        val w = open(WaterActivity::class.java)
        val water = rows(w.findViewById(R.id.recyclerview), 3)
        assertEquals("คลองปากบาง", text(row(water, 0), R.id.station))
        // A water row shows the station name and the level text as displayed, value followed by
        // its unit.
        assertEquals("1.25 ม.", text(row(water, 0), R.id.water))

        val temp = open(ForecastActivity::class.java)
        val days = rows(temp.findViewById(R.id.rv_forecast), 3)
        // Without type_rain, the title textView3 holds the forecast heading and the list has three
        // days.
        assertEquals("พยากรณ์อากาศ", text(temp.window.decorView, R.id.textView3))
        assertEquals("2026-12-18", text(row(days, 0), R.id.text_date))
        assertEquals("ศุกร์", text(row(days, 0), R.id.text_detail))

        // With type_rain true, the same activity lists two rows instead of three; that count is
        // the only check.
        val intent = Intent(RuntimeEnvironment.getApplication(), ForecastActivity::class.java).putExtra("type_rain", true)
        val rain = Robolectric.buildActivity(ForecastActivity::class.java, intent).setup().get()
        rows(rain.findViewById(R.id.rv_forecast), 2)
    }

    /** C-37: the province page opens on "general"; the second tab loads the office history, on the same server. */
    @Test
    fun provincePages() {
        val a = open(ProvinceContentActivity::class.java)
        val web = a.findViewById<WebView>(R.id.webView)
        // Each tab loads a page under app_api_v3 on the test server's base URL. After content2,
        // content1 goes back to general.
        assertEquals(server.baseUrl + "app_api_v3/general", shadowOf(web).lastLoadedUrl)
        a.findViewById<View>(R.id.content2).performClick()
        assertEquals(server.baseUrl + "app_api_v3/history_office", shadowOf(web).lastLoadedUrl)
        a.findViewById<View>(R.id.content1).performClick()
        assertEquals(server.baseUrl + "app_api_v3/general", shadowOf(web).lastLoadedUrl)
    }
}
