/*
 * Runs the splash screen: it hides the system bars and asks a remote service whether the app
 * version is acceptable. Depending on the reply, it shows a blocking dialog or moves on to
 * MainActivity. setupCheckVersion sends the version and platform through HttpServiceCompetition on
 * a background thread, then back on the UI thread hands the reply to updateSplash or calls
 * gotoMain. updateSplash shows the dialog only when status is "0". Its button either opens the
 * returned URL and closes the splash (important "1") or continues to gotoMain, which starts
 * MainActivity after DelayTiming's delay.
 */
package th.go.obvivex.app

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.util.ArrayList

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.helper.DelayTiming
import th.go.obvivex.app.library.service.HttpServiceCompetition

@SuppressLint("InlinedApi")
class SplashScreenActivity : AppCompatActivity() {

    private var resultList = ArrayList<String>()

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)

        val decorView = window.decorView
        // These flags hide both the navigation and status bars; Android clears the
        // hidden-navigation flag again on the first user touch.
        val uiOptions = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
        decorView.systemUiVisibility = uiOptions

        setupCheckVersion()


    }


    private fun setupCheckVersion()
    {
        val gsonObject = GsonObject()
        // This literal, not the installed build's version, is what the check sends.
        gsonObject.version = "1.0.50"
        gsonObject.platform = "android"

        val json = Gson().toJson(gsonObject)
        val hs: HttpServiceCompetition = HttpServiceCompetition("checkAppVersion", json)

        doAsync {
            // Any exception from execute becomes "", which the UI branch below treats like no
            // update.
            val response = try { hs.execute() } catch (e: Exception) { "" }

            uiThread {
                // An empty body, "[]" or a failed request skips updateSplash and goes straight
                // to gotoMain.
                if (response.isNotEmpty() && response != "[]") updateSplash(response)
                else gotoMain()

            }
        }
    }

    fun updateSplash(result: String)
    {
        // The reply must be a JSON object with string fields status, url, msg and important; a
        // missing field or a non-object reply throws here and is not caught.
        val obj = JsonParser().parse(result) as JsonObject
        val status = obj.get("status").asString
        val url = obj.get("url").asString
        val msg = obj.get("msg").asString
        val important = obj.get("important").asString

        val builder = AlertDialog.Builder(this)
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("ยืนยัน", object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface, i: Int) {
                        // With important "1" the URL opens in a viewer and the splash finishes
                        // without ever starting MainActivity; any other value continues to
                        // gotoMain.
                        if (important == "1") {
                            val intent = Intent(Intent.ACTION_VIEW).setData(Uri.parse(url))
                            startActivity(intent)
                            this@SplashScreenActivity.finish()
                        }
                        else {
                            gotoMain()
                        }
                    }
                })
        builder.create().setCanceledOnTouchOutside(false)

        // Only status "0" shows the dialog; since it is not cancelable, the user must press the
        // button to leave it.
        if (status == "0") builder.show()
        else gotoMain()
    }

    fun gotoMain()
    {
        // After the delay, MainActivity is started and the splash is finished, so back does not
        // return here.
        DelayTiming.delay(2, object : DelayTiming.DelayCallback {
            override fun afterDelay() {
                //open new activity
                val mainIntent = Intent(this@SplashScreenActivity, MainActivity::class.java)
                this@SplashScreenActivity.startActivity(mainIntent)
                this@SplashScreenActivity.finish()
            }
        })
    }
}
