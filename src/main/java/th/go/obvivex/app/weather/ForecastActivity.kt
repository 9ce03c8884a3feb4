/*
 * Shows a forecast list fetched over HTTP in a RecyclerView. onCreate picks the request URL from
 * the "type_rain" extra, creates the adapter and starts setupForecast, which sends a
 * JSON-serialised GsonObject on a background thread. A usable response goes back to the UI thread
 * into updateForecast, which replaces the adapter's data and attaches it to the list.
 */
package th.go.obvivex.app.weather

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.adapter.RainAdapter
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.service.SubHttpService

class ForecastActivity : AppCompatActivity() {
    private var forecastURL = "http://api.weather.example/weather/json.php?type=forecast&fnList=tempList&id=1608531"
    private var forecastList = ArrayList<String>()
    private lateinit var adapter: RainAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before setContentView, or Android throws.
        window.requestFeature(Window.FEATURE_ACTION_BAR)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_weather)
        // Without the extra, or with it false, the temperature-list URL stays in use and only the
        // title text changes.
        if (intent.getBooleanExtra("type_rain",false)){
            forecastURL = "http://api.weather.example/weather/json.php?type=forecast&fnList=rainList"
        }else{
            val title = findViewById<TextView>(R.id.textView3)
            title.text = "พยากรณ์อากาศ"
        }

        // The adapter must exist before setupForecast starts, since its callback reaches the
        // lateinit field through updateForecast.
        adapter = RainAdapter(this)
        setupForecast()
        setTintMenuBottom()
    }

    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }

    private fun setTintMenuBottom() {
    }

    private fun setupForecast() {
        val gson = Gson()
        val obj = GsonObject()
        val json = gson.toJson(obj)
        val submitForecastService = SubHttpService(forecastURL, json, true)
        doAsync {
            val jUsers = submitForecastService.execute()
            uiThread {
                // An empty body or an empty JSON array means there is nothing to show
                if (jUsers.isNotEmpty() && jUsers != "[]") {
                    updateForecast(jUsers)
                }
            }
        }
    }

    internal fun updateForecast(result: String) {
        adapter.clearDataArray()
        // The non-null assertion throws if the parsed result is null, so a malformed body ends the
        // activity instead of showing an empty list.
        forecastList = JSArrayObject(result).getJSObject()!!
        adapter.addDataArray(forecastList)
        // The layout manager and adapter are set again on every update, each time through a fresh
        // view lookup.
        findViewById<RecyclerView>(R.id.rv_forecast).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.rv_forecast).adapter = adapter
    }

    override fun onBackPressed() {
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        // An open start drawer takes the first back press, so a second press is needed to leave
        // the activity.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)
        } else {
            super.onBackPressed()
        }
    }
}
