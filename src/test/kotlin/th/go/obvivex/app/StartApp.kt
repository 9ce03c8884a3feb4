package th.go.obvivex.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import th.go.obvivex.app.library.service.BaseURL
import th.go.obvivex.server.StandInServer
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The start command (README: ./start): starts the backend stand-in, then opens the launcher (or the
 * activity named by -Dstart.activity with -Dstart.extras="k=v&--ei&k2&2"), follows the screens it opens,
 * prints the texts each shows and writes a PNG of each under target/screens/. Not a test: surefire
 * runs it only when named.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val server = StandInServer(0).start()
        System.setProperty(BaseURL.SETTING, server.baseUrl)
        // spinners report their choice after layout, with the chosen row's view, as on a device
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        println("backend stand-in at ${server.baseUrl}")
        try {
            val name = System.getProperty("start.activity").orEmpty().ifEmpty { "th.go.obvivex.app.SplashScreenActivity" }
            val cls = Class.forName(if (name.contains('.')) name else "th.go.obvivex.app.$name")
            var intent = Intent(RuntimeEnvironment.getApplication(), cls)
            val extras = System.getProperty("start.extras").orEmpty()
            extras.split('&').filter { it.contains('=') }
                    .forEach { intent.putExtra(it.substringBefore('='), it.substringAfter('=')) }
            // number extras, as `am start --ei key value` gives them
            Regex("(?:^|&)--ei&([^&]+)&([^&]+)").findAll(extras).forEach { intent.putExtra(it.groupValues[1], it.groupValues[2].toInt()) }
            // The launcher's screens build the app's Prefs (through User) before any other screen opens.
            th.go.obvivex.app.library.utils.User(RuntimeEnvironment.getApplication())
            var hops = 0
            while (hops++ < 3) {
                @Suppress("UNCHECKED_CAST")
                val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
                settle()
                show(activity)
                intent = shadowOf(activity).nextStartedActivity ?: break
                if (intent.component == null) { println("opens outside the app: $intent"); break }
                println("-> opens ${intent.component!!.className}")
            }
        } finally {
            System.clearProperty(BaseURL.SETTING)
            server.stop()
        }
    }

    /** Lets background requests answer and the main thread run what they post, for a few seconds. */
    private fun settle() {
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(100)
        }
    }

    private fun show(activity: Activity) {
        println("== ${activity.javaClass.name}")
        texts(activity.window.decorView, "  ")
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { println("  [dialog]"); texts(it.window!!.decorView, "    ") }
        val root = activity.window.decorView
        if (root.width > 0 && root.height > 0) {
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            val out = File("target/screens/${activity.javaClass.simpleName}.png")
            out.parentFile.mkdirs()
            FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("  picture: $out")
        }
    }

    private fun texts(v: View, indent: String) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotBlank()) println(indent + v.text.toString().replace('\n', ' '))
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), indent)
    }
}
