/*
 * Signs in a member by id, opens their follow screens and checks where each row leads. Incident
 * reports open on the map detail screen, and service-form requests open their detail with the
 * request's photo. A service-form list opened offline loads on retry. The form web page loads the
 * chosen menu's address under the server base. When the page asks for an image, it gets a chooser
 * with a camera intent whose output is a FileProvider content Uri. That Uri is handed back to the
 * page when the camera returns an empty intent.
 */
package th.go.obvivex.app.follow

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import th.go.obvivex.app.R
import th.go.obvivex.app.StandInCase
import th.go.obvivex.app.ceo.MapDetailActivity
import th.go.obvivex.app.form.FormWebViewActivity
import th.go.obvivex.app.library.adapter.ShowImageAdapter
import th.go.obvivex.app.library.utils.User

/** Following one's incident reports and service-form requests, and the forms' web page. */
@RunWith(RobolectricTestRunner::class)
class FollowTest : StandInCase() {
    /**
     * Signs in a member of type normal, so the follow lists are fetched for that member's id.
     */
    private fun member(id: String) = User(RuntimeEnvironment.getApplication()).login(type = "normal", id = id, fullname = "สมาชิก $id")

    @Test
    fun myIncidentReportsListedAndOneOpensOnItsPoint() {
        // Member 2 has one incident report.
        member("2")
        val follow = open(FollowActivity::class.java)
        val list = rows(follow.findViewById(R.id.recyclerview), 1)
        assertEquals(1, list.adapter!!.itemCount)
        val detail = tap(follow, list, 0, R.id.list)!!
        assertEquals(MapDetailActivity::class.java.name, detail.component!!.className)
        // The id and coordinates travel as string extras.
        assertEquals("2", detail.getStringExtra("id"))
        assertEquals("16.4450", detail.getStringExtra("latitude"))
        val screen = Robolectric.buildActivity(MapDetailActivity::class.java, detail).setup().get()
        assertEquals("น้ำท่วมขังถนนหน้าตลาด", screen.findViewById<TextView>(R.id.subject).text.toString())
    }

    @Test
    fun myServiceFormRequestsListedAndOneOpened() {
        member("1")
        val follow = open(FollowServiceFormActivity::class.java)
        val list = rows(follow.findViewById(R.id.recyclerview), 2)
        assertEquals("คำร้องขอใช้สถานที่", list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.text_subject).text.toString())
        val detail = tap(follow, list, 1, R.id.list)!!
        assertEquals(ServiceFormDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("1", detail.getStringExtra("id"))
        val screen = Robolectric.buildActivity(ServiceFormDetailActivity::class.java, detail).setup().get()
        // the request's reply hands its uploadKey on, and the request's one photo shows in the photo row
        val images = screen.findViewById<RecyclerView>(R.id.recycler_image)
        // Waits for the adapter's type, since the photo row holds no ShowImageAdapter until the
        // reply's uploadKey has been used to fetch the photos.
        settle(until = { images.adapter is ShowImageAdapter })
        assertEquals(1, images.adapter!!.itemCount)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.show_img).visibility)
    }

    @Test
    fun serviceFormRequestsOpenedOffline_retryLoadsThem() {
        member("1")
        // The first load fails offline, so the status panel and its retry button show.
        val follow = openedOffline { open(FollowServiceFormActivity::class.java) }
        assertEquals(View.VISIBLE, follow.findViewById<View>(R.id.show_status).visibility)
        follow.findViewById<Button>(R.id.retry).performClick()
        assertEquals(2, rows(follow.findViewById(R.id.recyclerview), 2).adapter!!.itemCount)
    }

    @Test
    fun formPageIsTheChosenFormsAddress() {
        val screen = open(FormWebViewActivity::class.java, "menu" to "form_rent")
        val web = screen.findViewById<WebView>(R.id.webView)
        // The page address is the server base followed by the menu value and showListApp.
        assertEquals(server.baseUrl + "form_rent/showListApp", shadowOf(web).lastLoadedUrl)
        // The title is the string resource that matches the menu value.
        assertEquals(screen.getString(R.string.title_form_rent), screen.findViewById<TextView>(R.id.title_form_list).text.toString())
    }

    @Test
    fun formPageCameraIsHandedAContentUri_andItsPhotoReachesThePage() {
        val screen = open(FormWebViewActivity::class.java, "menu" to "form_rent")
        // as on a device, the public Pictures folder lies in external storage
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        // Registering a resolver for the capture action lets the screen find a camera app and
        // offer a capture intent.
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera.app"; name = "Camera" } }
        shadowOf(screen.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        val web = screen.findViewById<WebView>(R.id.webView)
        var picked: Array<Uri>? = null
        // Calls the screen's file-chooser handler directly with fixed image-only parameters; the
        // callback stores whatever Uris the screen returns.
        shadowOf(web).webChromeClient!!.onShowFileChooser(web, { picked = it }, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        })
        val chooser = shadowOf(screen).nextStartedActivity
        // The camera intent is the first initial intent offered in the chooser, and its
        // EXTRA_OUTPUT is the file the photo will be written to.
        val offered = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
        val output = offered.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("content://th.go.obvivex.app.fileprovider", output.scheme + "://" + output.authority)
        // a camera app that answers with an empty intent in place of none
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, Intent())
        // With no data in the result, the screen returns the camera output Uri it created, so the
        // page gets exactly that one file.
        assertEquals(output.lastPathSegment, picked!!.single().lastPathSegment)
    }
}
