package th.go.obvivex.app.setting

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import kotlinx.android.synthetic.main.activity_edit_profile.*
import okhttp3.MultipartBody
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject
import th.go.obvivex.app.R
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.utils.User

/**
 * The signed-in member's profile, opened from MainActivity's name block and SettingActivity's
 * edit_profile. The form starts from the profile kept in User and is sent the way registration
 * sends it (userRegistAdd, multipart), with the member's uid; the reply carries the profile as
 * the server now keeps it, and that replaces the stored one.
 */
class EditProfileActivity : AppCompatActivity() {

    private val functionName = "userRegistAdd"
    private lateinit var user: User
    private lateinit var pd: ProgressDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        user = User(this)
        if (!user.logInState) {
            finish()
            return
        }

        // The phone number is the account's username, so it is shown but not edited here.
        phone_profile.text = user.userPhone
        first_name_profile.setText(user.userFname)
        last_name_profile.setText(user.userLname)
        citizen_id_profile.setText(user.userCitizenID)
        address_profile.setText(user.userAddress)
        // Registration keeps no gender: then neither is ticked, and none is sent until one is picked.
        if (user.userGender == "female") female_profile.isChecked = true else if (user.userGender == "male") male_profile.isChecked = true
        if (user.userAvatar != "") {
            Glide.with(this).load(user.userAvatar).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(avatar_profile)
        }

        save_profile.setOnClickListener { checkInput() }
    }

    /**
     * The first name is required, as on the registration form.
     */
    private fun checkInput() {
        first_name_profile.error = null
        if (TextUtils.isEmpty(first_name_profile.text.toString())) {
            first_name_profile.error = getString(R.string.error_field_required)
            first_name_profile.requestFocus()
        } else {
            sendProfile()
        }
    }

    /**
     * The parts registration sends, less the password and the picture, which stay as they are;
     * the province is sent back unchanged, the gender only when one is ticked.
     */
    private fun sendProfile() {
        val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("uid", user.userId)
                .addFormDataPart("username", user.userPhone)
                .addFormDataPart("name", "${first_name_profile.text} ${last_name_profile.text}")
                .addFormDataPart("phone", user.userPhone)
                .addFormDataPart("address", address_profile.text.toString())
                .addFormDataPart("citizen_id", citizen_id_profile.text.toString())
                .addFormDataPart("province", user.userProvince)
        if (male_profile.isChecked || female_profile.isChecked) body.addFormDataPart("gender", if (female_profile.isChecked) "female" else "male")
        val service = HttpService(functionName, "")
        pd = ProgressDialog.show(this, "", getString(R.string.sending), true)
        doAsync {
            val result = service.executeMultiType(body.build())
            uiThread { afterSend(result) }
        }
    }

    /**
     * The profile fields of an accepted reply (those RegistActivity stores after registering) are
     * kept, falling back to what was sent where the reply lacks one.
     */
    internal fun afterSend(result: String) {
        pd.dismiss()
        val js = acceptedReply(result) ?: return
        user.userFname = js.optString("fname", first_name_profile.text.toString())
        user.userLname = js.optString("lname", last_name_profile.text.toString())
        user.userFullname = js.optString("fullname", "${first_name_profile.text} ${last_name_profile.text}")
        user.userAddress = js.optString("address", address_profile.text.toString())
        user.userCitizenID = js.optString("citizen_id", citizen_id_profile.text.toString())
        user.userGender = js.optString("gender", if (female_profile.isChecked) "female" else if (male_profile.isChecked) "male" else user.userGender)
        user.userAvatar = js.optString("avatar", user.userAvatar)
        Toast.makeText(this, getString(R.string.message_success), Toast.LENGTH_SHORT).show()
        finish()
    }
}

/**
 * The reply of an account update (this screen, ChangePasswordActivity) or a contact-us message
 * (ContactusActivity) when the server took it.
 * An empty reply means the request failed, and status "failed" carries the server's msg: either is
 * shown to the user and gives null.
 */
internal fun Context.acceptedReply(result: String): JSONObject? {
    val js = if (result.isEmpty()) null else JSONObject(result)
    val msg = when {
        js == null -> getString(R.string.send_failed)
        js.optString("status") == "failed" -> js.optString("msg")
        else -> return js
    }
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    return null
}
