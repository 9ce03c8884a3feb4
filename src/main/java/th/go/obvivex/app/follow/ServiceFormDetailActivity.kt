/*
 * Loads one service form and its photos, and gathers new photos to attach. onCreate reads the "id"
 * extra, and callGetSync posts it to serviceFormList in the background. The returned uploadKey
 * goes to initImage, which asks informImage for the stored images and passes a non-empty reply to
 * showImage. attachImageAdapter holds photos picked from the gallery or camera through
 * onActivityResult, and checkHaveImage keeps show_img visible only while it has items. updateList
 * reads those files into a multipart form and sends a status update to serviceFormUpdate.
 * completeUpdate then shows the server's msg and, on its button, finishes with RESULT_OK.
 */
package th.go.obvivex.app.follow

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.darsh.multipleimageselect.activities.AlbumSelectActivity
import com.darsh.multipleimageselect.models.Image
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.io.File

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONException

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.Object.InformObject
import th.go.obvivex.app.library.adapter.AttachImageAdapter
import th.go.obvivex.app.library.adapter.ShowImageAdapter
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.JSArrayObject
import th.go.obvivex.app.library.utils.User

class ServiceFormDetailActivity : AppCompatActivity() {
    protected var LOG = ""
    /**
     * Service name posted by callGetSync; it returns the form record whose uploadKey drives the
     * image lookup.
     */
    protected var fn_name = "serviceFormList"
    private var gsobj = GsonObject()
    private var gson = Gson()
    private var json = ""
    private var alistCate = ArrayList<String>()

    private var catelist = ArrayList<String>()
    private var cateid = ArrayList<String>()
    private var cateid2 = ArrayList<String>()
    private var alist: ArrayList<String>? = null

    private var status_choose = ""
    /**
     * Both request codes are matched in onActivityResult to tell a gallery pick from a camera
     * shot.
     */
    private val REQUEST_GELERRY = 901
    private val REQUEST_TAKE_PHOTO = 902

    /**
     * Camera photo path read by galleryAddPic and by the REQUEST_TAKE_PHOTO branch of
     * onActivityResult.
     */
    private var mCurrentPhotoPath = ""

    private lateinit var progressing: ProgressDialog
    private var user: User? = null
    /**
     * initImage replaces this instance, so item listeners are registered on the replacement.
     */
    private var attachImageAdapter =  AttachImageAdapter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service_form_detail)
        findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        // The extra must be present and hold a decimal integer, since callGetSync parses it with
        // Integer.parseInt.
        val id = intent.getStringExtra("id")
        Log.e("aaaaaaaa", id)
        gsobj = GsonObject()
        gson = Gson()
        progressing = ProgressDialog.show(this, "Please wait.", "Loading...", true, false)
        callGetSync(id)
        progressing.dismiss()
    }

    fun callGetSync(id: String) {
        doAsync {
            // Runs on the background thread; "12" becomes 12, and non-numeric text throws
            // NumberFormatException.
            gsobj.id = Integer.parseInt(id)
            json = gson.toJson(gsobj)
            val result = HttpService(fn_name, json).execute()
            uiThread {
                // The reply must be a JSON object with a string uploadKey, or the cast or the get
                // fails.
                initImage((JsonParser().parse(result) as JsonObject).get("uploadKey").asString)
            }
        }
    }

    private fun updateList(uploadKey: String, s: String, userId: String, noti: String) {
        val formBuilder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)

        try {
            // The adapter's data is a JSON array string whose elements are objects with an "img"
            // file path.
            var share_data = attachImageAdapter.getDataToString()
            var chks = JSArrayObject(share_data!!).getJSObject()!!
            for (i in 0 until chks.size) {
                val img = JsonParser().parse(chks[i]) as JsonObject
                var file_path = img.get("img").asString
                var item = File(file_path)
                // Missing files are skipped, but part names keep the loop index, so a missing
                // second file yields parts img0 and img2.
                if (item.exists()) {
                    val mimeType = getMimeType(file_path)
                    // getMimeType returns null for an unrecognised extension; the part is then
                    // sent without a media type.
                    formBuilder.addFormDataPart("img" + i, item.getName(), RequestBody.create(mimeType?.let { MediaType.parse(it) }, item))
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // for string data
        formBuilder.addFormDataPart("uploadKey", uploadKey)

        val requestBody = formBuilder.build()
        if (requestBody.toString() != "") {
        }

        // s must parse as an integer; the status sent is whatever status_choose holds at call
        // time.
        val inform = InformObject()
        inform.id = Integer.parseInt(s)
        inform.uid = userId
        inform.status = status_choose
        val update_inform = Gson().toJson(inform)

        // The service object is built on the UI thread, executed on a worker, and its reply is
        // handed back to completeUpdate on the UI thread.
        val Http = HttpService("serviceFormUpdate", update_inform)
        doAsync {
            val result = Http.execute()
            uiThread {
                completeUpdate(result)
            }
        }
    }

    internal fun completeUpdate(result: String) {
        Log.i("completeUpdate",result)

        val parser = JsonParser()
        // The reply must be a JSON object with string status and msg; status is read but the
        // dialog shows msg either way.
        val obj = parser.parse(result) as JsonObject
        val status = obj.get("status").asString
        val msg = obj.get("msg").asString
        val builder = AlertDialog.Builder(this)
        // Not cancelable, so only the button closes it; that button reports RESULT_OK and finishes
        // the activity.
        builder.setCancelable(false)
        builder.setMessage(msg)
        builder.setPositiveButton("ปิด") { dialog, which ->
            dialog.dismiss()
            setResult(Activity.RESULT_OK)
            finish()
        }
        val dialog = builder.create()
        dialog.show()
    }

    private fun getMimeType(url: String): String? {
        var type: String? = null
        // The extension comes from the path's last segment, e.g. "/sdcard/a.jpg" gives "jpg" and
        // then "image/jpeg"; an unknown extension leaves the result null.
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        }
        return type
    }

    private fun initImage(uploadKey: String) {
        // object กำหนดค่าการดึงรูปของเรา
        var inform = InformObject()
        inform.upload_key = uploadKey
        inform.cmd= "service_form"

        val update_inform = Gson().toJson(inform)
        val Http = HttpService("informImage", update_inform)

        doAsync {
            val result = Http.execute()
            Log.i("result",result)
            uiThread {
                // Replies that are empty or exactly "[]" leave the attach adapter in place.
                if (result.length > 0 && result != "[]") {
                    showImage(result)
                }
            }
        }

        // This runs before the uiThread callback above, because that callback is posted to the UI
        // thread that is busy here. So when images exist, showImage replaces this adapter on the
        // RecyclerView.
        attachImageAdapter =  AttachImageAdapter(this)
        findViewById<RecyclerView>(R.id.recycler_image).adapter = attachImageAdapter
        findViewById<RecyclerView>(R.id.recycler_image).layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

        attachImageAdapter.setOnItemClickedListener(object: AttachImageAdapter.OnItemClickedListener {
            override fun onItemClicked(cid:String,id: String) {
                // Only removals change the item count, so only they need the section's visibility
                // rechecked.
                if(cid=="removeItem"){
                    checkHaveImage()
                }
            }
        })
    }

    internal fun showImage(result: String) {

        var showImageAdapter = ShowImageAdapter(this)
        showImageAdapter = ShowImageAdapter(this)

        //รายการสำหรับแสดงรูป
        var showdialog = ArrayList<ShowImageAdapter.ImageListObject>()
        var showservice = ArrayList<ShowImageAdapter.ImageListObject>()
        var share_data = result
        var chks = JSArrayObject(share_data).getJSObject()!!
        // Entries typed "i" go to showdialog and "i_reply" to showservice, and other types are
        // dropped. Ids are positions within each list: the sequence i, i_reply, i gives ids 0 and
        // 1 in showdialog and 0 in showservice.
        for (i in chks){
            val img = JsonParser().parse(i) as JsonObject
            var attact_type = img.get("attact_type").asString

            when(attact_type){
                "i"->{
                    var imgObj =  ShowImageAdapter.ImageListObject()
                    imgObj.id = showdialog.size
                    imgObj.img = img.get("filepath").asString

                    showdialog.add(imgObj)
                }
                "i_reply"->{
                    var imgObj =  ShowImageAdapter.ImageListObject()
                    imgObj.id = showservice.size
                    imgObj.img = img.get("filepath").asString

                    showservice.add(imgObj)
                }
            }
        }
        showImageAdapter.addUrlImage(showdialog)
        // The layout has one photo row, so reply images follow the request's own there.
        showImageAdapter.addUrlImage(showservice)
        findViewById<RecyclerView>(R.id.recycler_image).adapter = showImageAdapter
        // Made visible whenever the reply was non-empty, even if no entry matched either type.
        findViewById<LinearLayout>(R.id.show_img).visibility = View.VISIBLE
    }


    private fun setChooseImage() {
        var intent = Intent(this, AlbumSelectActivity::class.java)
        //set limit on number of images that can be selected
        intent.putExtra("limit", 5)
        // The picker returns its selection as a parcelable "images" list, read in
        // onActivityResult.
        startActivityForResult(intent, REQUEST_GELERRY)

    }

    /**
     * Appends the picks, then rechecks visibility; the getDataToString result below is discarded.
     */
    private fun addImages(al: ArrayList<Image>) {
        attachImageAdapter.addDataArray(al)
        checkHaveImage()

        attachImageAdapter.getDataToString()
    }
    private fun addImagesPath(al: ArrayList<String>) {
        attachImageAdapter.addDataArrayPath(al)
        checkHaveImage()

        attachImageAdapter.getDataToString()
    }
    /**
     * Ties the section's visibility to the attach adapter's count, so it hides once the last photo
     * is removed.
     */
    private fun checkHaveImage(){
        Log.e("itemCountitemCount",attachImageAdapter.itemCount.toString())
        if(attachImageAdapter.itemCount>0){
            findViewById<LinearLayout>(R.id.show_img).visibility = View.VISIBLE
        }else{
            findViewById<LinearLayout>(R.id.show_img).visibility = View.GONE
        }
    }

    private fun galleryAddPic() {
        // Asks the media scanner to index the captured file so it appears in the device gallery.
        val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        val f = File(mCurrentPhotoPath)
        val contentUri = Uri.fromFile(f)
        mediaScanIntent.data = contentUri
        this.sendBroadcast(mediaScanIntent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or failed results are ignored for both request codes.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_GELERRY) {
                // A successful gallery result must carry data with the "images" list, as data is
                // force-unwrapped.
                var images = data!!.getParcelableArrayListExtra<Image>("images")
                addImages(images)
                Log.i("REQUEST_GELERRY",images.size.toString())
            } else if (requestCode == REQUEST_TAKE_PHOTO) {
                // A camera result carries no data; the single photo is the path held in
                // mCurrentPhotoPath.
                var images = ArrayList<String>()
                images.add(mCurrentPhotoPath)
                galleryAddPic()
                addImagesPath(images)
            }
        }

    }
}
