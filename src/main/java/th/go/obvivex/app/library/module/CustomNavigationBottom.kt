/*
 * Handles taps on the bottom navigation bar in its constructor. Given the calling context and the
 * tapped item id, it opens the target screen, sends the user to login, or asks for location
 * permission, and keeps no state afterwards. Each screen-switching branch first compares the
 * caller's simple class name with the target's, so tapping the item for the current screen does
 * nothing. When it does switch, it starts the target, sets a transition animation and finishes the
 * caller unless the caller is MainActivity. Those branches cast context to Activity, so callers
 * must pass an Activity.
 */
package th.go.obvivex.app.library.module

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import th.go.obvivex.app.MainActivity
import th.go.obvivex.app.MenuAllActivity
import th.go.obvivex.app.R
import th.go.obvivex.app.citizenService.ServiceBottomView
import th.go.obvivex.app.device.DeviceAddActivity
import th.go.obvivex.app.device.DeviceSearchActivity
import th.go.obvivex.app.library.utils.User
import th.go.obvivex.app.main.LoginActivity
import th.go.obvivex.app.service.ServiceCenterActivity

class CustomNavigationBottom(context: Context, id: Int) {

    private var bottomSheetDialog: ServiceBottomView? = null

    init {

        // A User is built on every tap, but only the device branch reads its logInState.
        val user = User(context)

        when (id) {

            R.id.btm_nav_home -> {
                if (context.javaClass.simpleName != "MainActivity") {
                    context.startActivity(Intent(context, MainActivity::class.java))
                    (context as Activity).overridePendingTransition(R.anim.fade_stay, R.anim.fade_stay)
                    if (context.javaClass.simpleName != "MainActivity") {
                        // This closes the screen being left, so switching tabs replaces it rather
                        // than stacking a new screen on top of it.
                        context.finish()
                    }
                }
            }

            R.id.btm_nav_device -> {
                // Adding a device needs a signed-in user. Without one, the login screen opens
                // instead.
                if (user.logInState) {
                    if (context.javaClass.simpleName != "DeviceAddActivity") {
                        context.startActivity(Intent(context, DeviceAddActivity::class.java))
                        (context as Activity).overridePendingTransition(R.anim.fade_stay, R.anim.fade_stay)
                        if (context.javaClass.simpleName != "MainActivity") {
                            context.finish()
                        }
                    }
                }
                else {
                    val intent = Intent(context, LoginActivity::class.java)
                    // The "redirect" extra carries the target's simple class name as a plain
                    // string. In this branch the caller is not finished and no animation is set.
                    intent.putExtra("redirect", "DeviceAddActivity")
                    context.startActivity(intent)
                }
            }

            R.id.btm_nav_device_user -> {
                // Unlike adding a device, searching devices has no login check.
                if (context.javaClass.simpleName != "DeviceSearchActivity") {
                    context.startActivity(Intent(context, DeviceSearchActivity::class.java))
                    (context as Activity).overridePendingTransition(R.anim.fade_stay, R.anim.fade_stay)
                    if (context.javaClass.simpleName != "MainActivity") {
                        context.finish()
                    }
                }
            }

            R.id.btm_nav_location -> {
                // Fine location is checked first, and coarse location only once fine is granted.
                // Both requests use request code 100, and the result goes to the calling activity.
                // This tap only asks for permission, so ServiceCenterActivity opens only on a
                // later tap that finds both permissions granted.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(
                        (context as Activity), arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        100
                    )
                }
                else if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(
                        (context as Activity), arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                        100
                    )
                }
                else {
                    if (context.javaClass.simpleName != "ServiceCenterActivity") {
                        context.startActivity(Intent(context, ServiceCenterActivity::class.java))
                        (context as Activity).overridePendingTransition(R.anim.fade_stay, R.anim.fade_stay)
                        if (context.javaClass.simpleName != "MainActivity") {
                            // MainActivity is kept as the base of the back stack, and any other
                            // caller is closed when leaving it.
                            context.finish()
                        }
                    }
                }
            }

            R.id.btm_nav_menu -> {
                if (context.javaClass.simpleName != "MenuAllActivity") {
                    context.startActivity(Intent(context, MenuAllActivity::class.java))
                    // Here the caller is finished before the animation is set. The menu slides up
                    // from the bottom instead of using the fade that the other branches use.
                    if (context.javaClass.simpleName != "MainActivity") {
                        (context as Activity).finish()
                    }
                    (context as Activity).overridePendingTransition(R.anim.pull_up_from_bottom, R.anim.stay)
                }
            }
        }
    }

}
