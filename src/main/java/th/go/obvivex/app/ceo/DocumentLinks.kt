package th.go.obvivex.app.ceo

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

// What the report pages' WebViews (GraphDetailActivity, GraphFragment, Graph2Fragment) hand to other apps.

/** Starts [intent], a document link's ACTION_VIEW. With no app to view it, the link is logged and the page stays. */
internal fun Context.startViewer(intent: Intent) {
    try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Log.e("urlurlurl", "No viewer for " + intent.dataString)
    }
}

/** What a file chooser answers the page: the picked file, else the camera photo at [cameraPhotoPath], or null when cancelled. */
internal fun fileChooserResults(resultCode: Int, data: Intent?, cameraPhotoPath: String?): Array<Uri>? {
    if (resultCode != Activity.RESULT_OK) return null
    val picked = data?.dataString ?: cameraPhotoPath ?: return null
    return arrayOf(Uri.parse(picked))
}
