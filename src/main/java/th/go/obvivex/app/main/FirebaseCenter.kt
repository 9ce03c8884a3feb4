/*
 * Signs a user in and records the result: the screen shows a menu title from the "menu" extra. It
 * then sends either the username and password fields or a Facebook profile to HttpService under
 * the name complainLogin. The request body comes from the shared gsobj, serialized with Gson. The
 * service call runs on a background thread, and its JSON reply is read back on the UI thread. A
 * "success" status stores the user through User.login and opens MainActivity. setup_progress must
 * run before showProgress, and init_fb_login must run before fb_login, or the Facebook result has
 * no callbackManager to reach.
 */
package th.go.obvivex.app.main

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.facebook.AccessToken
import com.facebook.AccessTokenTracker
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.Profile
import com.facebook.ProfileTracker
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.gson.Gson

import java.util.Arrays

import kotlinx.android.synthetic.main.activity_firebase_center.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

import th.go.obvivex.app.MainActivity
import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.utils.User

class FirebaseCenter : AppCompatActivity() {
    private val LOG = "LoginActivity"

    private val fn_name = "complainLogin"

    /**
     * One instance is reused across attempts, and initSync only sets the fields for the current
     * type. A facebook_id or fullname set by an earlier Facebook attempt is still serialized in a
     * later normal attempt.
     */
    private val gsobj = GsonObject()
    private val gson = Gson()
    /**
     * Holds the body of the most recent request built by runLongTask.
     */
    private var json = ""
    /**
     * Assigned in setup_progress; calling showProgress before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var progress: ProgressDialog
    private var profileTracker: ProfileTracker? = null
    private var accessTokenTracker: AccessTokenTracker? = null
    private var accessToken: AccessToken? = null
    private var fb_profile: Profile? = null
    /**
     * Stays null until init_fb_login runs; onActivityResult uses a safe call, so activity results
     * are dropped while it is null.
     */
    private var callbackManager: CallbackManager? = null
    private lateinit var user: User

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_firebase_center)
        user = User(this)

        val intent: Intent =intent
        // Throws NullPointerException if the activity is started without extras.
        val bundle = intent.extras!!
        val menu = bundle.getString("menu")
        val menu_name:TextView =findViewById(R.id.menu_firebase)
        menu_name.text=menu
        // Must run here so that later showProgress calls find the dialog already built.
        setup_progress()

    }

    private fun gotoForgotPassword() {
        val intent = Intent(this, ForgotPasswordActivity::class.java)
        startActivity(intent)
    }

    override fun onResume() {
        super.onResume()
    }

    private fun init_fb_login() {
        profileTracker = object : ProfileTracker() {
            override fun onCurrentProfileChanged(oldProfile: Profile?, currentProfile: Profile?) {
                // Logs out the "fb" session on every profile change, including a change to null. A
                // null profile leaves the previous fb_profile in place.
                user.logout("fb")
                if (currentProfile != null) {
                    fb_profile = currentProfile
                }
            }
        }

        accessTokenTracker = object : AccessTokenTracker() {
            override fun onCurrentAccessTokenChanged(
                oldAccessToken: AccessToken?,
                currentAccessToken: AccessToken?
            ) {
            }
        }
        if (AccessToken.getCurrentAccessToken() != null) {
            accessToken = AccessToken.getCurrentAccessToken()
        }
        FacebookSdk.sdkInitialize(applicationContext)
        // The manager must exist before registerCallback below and before onActivityResult
        // forwards to it.
        callbackManager = CallbackManager.Factory.create()

        LoginManager.getInstance().registerCallback(callbackManager,
            object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) {

                    // Fetch the profile fields of the logged-in Facebook user
                    val request = GraphRequest.newMeRequest(loginResult.accessToken) { jsonObject, response ->
                        if (!response.toString().isNullOrEmpty()) {
                            val facebook_id = jsonObject.getString("id")
                            val username = jsonObject.getString("name")
                            val email = jsonObject.getString("email")
                            val picture = jsonObject.getJSONObject("picture").getJSONObject("data").getString("url")
                            // Arguments are positional: email lands in facebook_user, the display
                            // name in facebook_fullname, and the picture URL in facebook_avatar.
                            // initSync then stores facebook_user as gsobj.username.
                            checkUser("fb", facebook_id, email, username, picture)
                        }
                    }

                    val parameters = Bundle()
                    // Asking for picture.type(large) is what makes the picture.data.url path read
                    // above exist in the reply.
                    parameters.putString("fields", "id,name,email,picture.type(large)")

                    request.parameters = parameters
                    request.executeAsync()
                }

                override fun onCancel() {
                    Toast.makeText(this@FirebaseCenter, "Login Cancel", Toast.LENGTH_LONG).show()
                }

                override fun onError(exception: FacebookException) {
                    Toast.makeText(this@FirebaseCenter, exception.message, Toast.LENGTH_LONG).show()
                }
            })

    }

    private fun fb_login() {
        // Starts the Facebook login UI. The outcome comes back through onActivityResult into
        // callbackManager, which calls the callback registered in init_fb_login.
        LoginManager.getInstance().logInWithReadPermissions(
            this,
            Arrays.asList(
                "public_profile",
                "email"
            )
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarding is required for the Facebook callback's onSuccess, onCancel or onError to
        // fire at all.
        callbackManager?.onActivityResult(requestCode, resultCode, data)

    }

    private fun checkIsLogedIn() {
        if (user!!.logInState) {
            gotoMain()
        }
    }

    private fun setup_progress() {
        progress = ProgressDialog(this)
        progress.setCancelable(false)
        progress.setTitle("กำลังเข้าสู่ระบบ")
        progress.setMessage("กรุณารอสักครู่... ")
        progress.isIndeterminate = true

    }

    private fun showProgress(boo: Boolean) {
        if (boo) {
            progress.show()
        } else {
            progress.dismiss()
        }

    }


    private fun gotoMain() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        this.finish()

    }


    /**
     * The checks run in order, and each later failure overwrites focusView and the error text. An
     * empty username fails both username checks, so error_invalid_email replaces
     * error_field_required, and focus goes to username even when the password also failed.
     */
    private fun attemptLogin() {

        // Reset errors.
        username.error = null
        password.error = null

        // Store values at the time of the login attempt.
        val username_str = username.text.toString()
        val password_str = password.text.toString()

        var cancel = false
        var focusView: View? = null

        // Check for a valid password.
        if (!isPasswordValid(password_str)) {
            password.error = getString(R.string.error_invalid_password)
            focusView = password
            cancel = true
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(username_str)) {
            username.error = getString(R.string.error_field_required)
            focusView = username
            cancel = true
        }

        if (!isEmailValid(username_str)) {
            username.error = getString(R.string.error_invalid_email)
            focusView = username
            cancel = true
        }




        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView?.requestFocus()
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            showProgress(true)
            // No arguments are passed, so the defaults make this a "normal" login that reads both
            // fields again in initSync.
            checkUser()

        }
    }

    private fun isEmailValid(email: String): Boolean {
        return email.contains("@") && email.contains(".")
    }

    private fun isPasswordValid(password: String): Boolean {
        // Needs at least six characters: "12345" fails and "123456" passes.
        return password.length > 5
    }

    fun checkUser(
        type: String = "normal",
        facebook_id: String = "",
        facebook_user: String = "",
        facebook_fullname: String = "",
        facebook_avatar: String = ""
    ) {
        callGetSync(type, facebook_id, facebook_user, facebook_fullname, facebook_avatar)
    }

    private fun callGetSync(
        type: String,
        facebook_id: String = "",
        facebook_user: String = "",
        facebook_fullname: String = "",
        facebook_avatar: String = ""
    ) {

        // runLongTask runs on a background thread and blocks there. The result is handed back to
        // the UI thread, where an empty string is ignored and a non-empty one is parsed by
        // authen_login.
        doAsync {
            val result = runLongTask(
                type,
                facebook_id,
                facebook_user,
                facebook_fullname,
                facebook_avatar
            )
            uiThread {
                if (result.length > 0) {
                    authen_login(type, result)
                }
            }
        }

    }


    fun runLongTask(
        type: String,
        facebook_id: String = "",
        facebook_user: String = "",
        facebook_fullname: String = "",
        facebook_avatar: String = ""
    ): String {

        // For the "normal" type, initSync reads the EditText contents here on the background
        // thread.
        json = initSync(type, facebook_id, facebook_user, facebook_fullname, facebook_avatar)
        // execute returns the reply body as a String, so this call waits for the HTTP exchange to
        // finish.
        var service = HttpService(fn_name, json).execute()
        return service
    }

    private fun initSync(
        type: String,
        facebook_id: String = "",
        facebook_user: String = "",
        facebook_fullname: String = "",
        facebook_avatar: String = ""
    ): String {
        gsobj.login_type = type
        if (type == "normal") {
            gsobj.username = username.text.toString()
            gsobj.password = password.text.toString()
        } else if (type == "fb") {
            gsobj.username = facebook_user
            gsobj.facebook_id = facebook_id
            gsobj.fullname = facebook_fullname
            gsobj.avatar = facebook_avatar

        }
        // Serializes every field of gsobj, including values left over from earlier attempts.
        var json = gson.toJson(gsobj)
        return json
    }


    private fun showSnackBar(s: String) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
    }


    fun authen_login(type: String, message: String) {

        // The dialog is dismissed before parsing, whatever status comes back.
        showProgress(false)
        // JSONObject throws JSONException for non-JSON text, and get throws when "status" or "msg"
        // is missing.
        val json = JSONObject(message)
        var status = json.get("status").toString()
        var msg = json.get("msg").toString()
        // Any status other than "success" or "failed" only dismisses the dialog.
        if (status == "success") {
            update_user(type, message)
            gotoMain()
        } else if (status == "failed") {
            showSnackBar(msg)
        }

    }

    private fun update_user(type: String, message: String) {
        val json = JSONObject(message)
        // Each get throws if its key is absent. A JSON null becomes the text "null" through
        // toString and is stored as such.
        var uid = json.get("uid").toString()
        var fullname = json.get("fullname").toString()
        var avatar = json.get("avatar").toString()
        var email = json.get("email").toString()
        var phone = json.get("phone").toString()

        // Stores the session under the same type string used for the request, either "normal" or
        // "fb".
        user.login(type, uid, fullname, avatar, email, phone)
    }


}
