package th.go.obvivex.app.library.utils

import android.app.Activity
import android.content.Context
import android.content.Intent

import th.go.obvivex.app.R

/**
 * Starts and finishes screens with the app's transitions: a screen opened with startActivityIntent
 * slides up from the bottom and finishActivity pushes it back down; the "Stay" pair keeps the
 * screen still (a fade from full to full) for screens that should just appear or go.
 */
object CustomTransit {

    fun startActivityIntent(context: Context, intent: Intent) {
        start(context, intent)
        (context as? Activity)?.overridePendingTransition(R.anim.pull_up_from_bottom, R.anim.stay)
    }

    fun startActivityStay(context: Context, intent: Intent) {
        start(context, intent)
        (context as? Activity)?.overridePendingTransition(R.anim.fade_stay, R.anim.fade_stay)
    }

    fun finishActivity(activity: Activity) {
        activity.finish()
        activity.overridePendingTransition(R.anim.stay, R.anim.push_out_to_bottom)
    }

    fun finishActivityStay(activity: Activity) {
        activity.finish()
        activity.overridePendingTransition(R.anim.fade_stay, R.anim.fade_stay)
    }

    private fun start(context: Context, intent: Intent) {
        // A context that is not an Activity (an adapter may hold the application context) can
        // only start a screen in a new task.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
