/*
 * Runs the login screen. A typed username and password are checked for emptiness, serialized to
 * JSON and sent through HttpServiceCompetition off the main thread. A "success" reply stores the
 * returned profile with User.login, subscribes to Firebase topics, registers a push token and then
 * opens the screen named by the "redirect" extra. The Facebook button instead fetches the Graph
 * profile and passes it to RegistActivity; its result only reaches the callback because
 * onActivityResult forwards it to callbackManager. checkIsLogedIn runs in onCreate and onResume,
 * so a user who is already logged in goes straight on.
 */
package th.go.obvivex.app.main

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.facebook.AccessToken
import com.facebook.AccessTokenTracker
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.Profile
import com.facebook.ProfileTracker
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson

import java.util.Arrays

import kotlinx.android.synthetic.main.activity_login.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONException
import org.json.JSONObject

import th.go.obvivex.app.MainActivity
import th.go.obvivex.app.R
import th.go.obvivex.app.device.BrandAddActivity
import th.go.obvivex.app.device.DeviceAddActivity
import th.go.obvivex.app.device.DeviceHistoryActivity
import th.go.obvivex.app.follow.FollowActivity
import th.go.obvivex.app.contactus.FollowContactusActivity
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.module.CustomNavigationBottom
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.service.HttpServiceCompetition
import th.go.obvivex.app.library.utils.User
import th.go.obvivex.app.notice.NoticeActivity
import th.go.obvivex.app.safety.SafetyListActivity
import th.go.obvivex.app.setting.SettingActivity
import th.go.obvivex.app.tax.TaxLoginActivity

class LoginActivity : AppCompatActivity() {

    /**
     * Tag for the log line written when authen_login cannot parse the reply.
     */
    private val LOG = LoginActivity::class.java.simpleName
    /**
     * Function name passed to HttpServiceCompetition with every login request.
     */
    private val fn_name = "userLogin"

    private lateinit var user: User
    private lateinit var progress: ProgressDialog
    /**
     * Key that gotoMain matches against activity names; an empty value keeps MainActivity as the
     * target.
     */
    private var redirect = ""

    private var position = 0
    /**
     * One request object reused by every login call. initSync sets only the fields for the current
     * type, so the other fields keep whatever earlier calls stored.
     */
    private val gsobj = GsonObject()
    private val gson = Gson()
    /**
     * Last serialized request body; runLongTask and setToken overwrite it from background threads.
     */
    private var json = ""
    /**
     * User id taken from the "uid" of a successful reply; update_user sets it before starting
     * setToken, which reads it.
     */
    private var id_2 = ""

    /**
     * Passed through unchanged to BrandAddActivity and defaults to "0" when the extra is absent.
     */
    private var normal_status = "0"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val intent = intent
        if (intent.extras != null) {
            // A missing "redirect" key falls back to an empty string, which means the main screen.
            redirect = intent.extras!!.getString("redirect") ?: ""
        }

        if(getIntent().hasExtra("normal_status")) {
            normal_status = getIntent().getStringExtra("normal_status")
        }

        user = User(this)
        // Runs before the views are wired, so a stored login leaves at once through gotoMain.
        checkIsLogedIn()
        setup_progress()

        // Set up the login form.
        login.setOnClickListener { attemptLogin() }

        btnLoginFacebook.setOnClickListener { iniFacebook() }

        forgot_pass_login.setOnClickListener {
            val intent = Intent(this@LoginActivity, ForgotPasswordOtpActivity::class.java)
            startActivity(intent)
        }

        regist_new.setOnClickListener {
            val intent = Intent(this@LoginActivity, RegistActivity::class.java)
            startActivity(intent)
        }
    }

    /*------------ Login Facebook ------------*/
    private var callbackManager: CallbackManager? = null
    private var fb_profile: Profile? = null
    private var accessTokenTracker: AccessTokenTracker? = null
    private var profileTracker: ProfileTracker? = null
    private var accessToken: AccessToken? = null

    /**
     * Creates a fresh CallbackManager on each tap and registers the callback after starting the
     * login; the result arrives later through onActivityResult, so the callback is already in
     * place.
     */
    private fun iniFacebook() {

        callbackManager = CallbackManager.Factory.create()

        LoginManager.getInstance()
                .logInWithReadPermissions(this@LoginActivity, Arrays.asList("public_profile", "email"))

        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                val request = GraphRequest.newMeRequest(
                        loginResult.accessToken, object : GraphRequest.GraphJSONObjectCallback {
                    override fun onCompleted(`object`: JSONObject, response: GraphResponse) {
                        // Only email is read conditionally, since the user may not grant it. The
                        // id, name and picture reads throw JSONException if those keys are
                        // missing.
                        if (response.toString().isNotEmpty()) {
                            Log.e("responsetoString", response.toString())
                            val id = `object`.getString("id")
                            val name = `object`.getString("name")

                            var email = ""
                            if (`object`.has("email")) {
                                email = `object`.getString("email")
                            }

                            val picture = `object`.getJSONObject("picture")
                            val data = picture.getJSONObject("data")
                            val pictureUrl = data.getString("url")

                            // The Facebook profile is not sent to the login service here;
                            // RegistActivity receives it with type "fb".
                            val intent = Intent(this@LoginActivity, RegistActivity::class.java)
                            intent.putExtra("type", "fb")
                            intent.putExtra("id", id)
                            intent.putExtra("name", name)
                            intent.putExtra("email", email)
                            intent.putExtra("avatar", pictureUrl)
                            startActivity(intent)
                        }
                    }
                })

                val parameters = Bundle()
                // Requests the "picture.type(large)" field, which is what gives the nested
                // picture.data.url read above.
                parameters.putString("fields", "id,name,email,picture.type(large)")
                request.parameters = parameters
                request.executeAsync()
            }

            override fun onCancel() {
                Toast.makeText(this@LoginActivity, "Login Cancel", Toast.LENGTH_LONG).show()
            }

            override fun onError(exception: FacebookException) {
                Toast.makeText(this@LoginActivity, exception.message, Toast.LENGTH_LONG).show()
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // callbackManager stays null until the Facebook button is tapped, so the safe call skips
        // the forwarding for any other result.
        callbackManager?.onActivityResult(requestCode, resultCode, data)
    }

    private fun gotoForgotPassword() {
        val intent = Intent(this@LoginActivity, ForgotPasswordActivity::class.java)
        startActivity(intent)
    }

    override fun onResume() {
        super.onResume()
        // Checks again when returning from another screen, such as registration, so a login made
        // there also leaves this screen.
        checkIsLogedIn()
    }

    private fun checkIsLogedIn() {
        if (user.logInState)
            gotoMain()
    }

    private fun setup_progress() {
        // The dialog cannot be dismissed by the user; only showProgress(false) closes it.
        progress = ProgressDialog(this)
        progress.setCancelable(false)// disable dismiss by tapping outside of the dialog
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


    /**
     * Maps the redirect name to a target screen, and anything unmatched opens MainActivity.
     * "TaxLoginActivity" and "GarbageLoginActivity" both open TaxLoginActivity, with the "menu"
     * extra set to "tax" or "garbage".
     */
    private fun gotoMain() {
        var intent = Intent(this@LoginActivity, MainActivity::class.java)
        if (redirect == "FollowActivity") {
            intent = Intent(this@LoginActivity, FollowActivity::class.java)
        } else if (redirect == "FollowContactusActivity") {
            intent = Intent(this@LoginActivity, FollowContactusActivity::class.java)
        } else if (redirect == "SettingActivity") {
            intent = Intent(this@LoginActivity, SettingActivity::class.java)
        } else if (redirect == "NoticeActivity") {
            intent = Intent(this@LoginActivity, NoticeActivity::class.java)
        } else if (redirect == "SafetyListActivity") {
            intent = Intent(this@LoginActivity, SafetyListActivity::class.java)
        } else if (redirect == "TaxLoginActivity") {
            intent = Intent(this@LoginActivity, TaxLoginActivity::class.java)
            intent.putExtra("menu", "tax")
        }  else if (redirect == "GarbageLoginActivity") {
            intent = Intent(this@LoginActivity, TaxLoginActivity::class.java)
            intent.putExtra("menu", "garbage")
        } else if (redirect == "DeviceAddActivity") {
            intent = Intent(this@LoginActivity, DeviceAddActivity::class.java)
        }  else if (redirect == "BrandAddActivity") {
            intent = Intent(this@LoginActivity, BrandAddActivity::class.java)
            intent.putExtra("normal_status", normal_status)
        } else if (redirect == "DeviceHistoryActivity") {
            intent = Intent(this@LoginActivity, DeviceHistoryActivity::class.java)
        }

        startActivity(intent)
        // Removes the login screen, so Back from the target does not return here.
        finish()
    }

    /**
     * The password is checked before the username, so when both are empty focusView is last set to
     * username and focus lands there.
     */
    private fun attemptLogin() {
        username.setError(null)
        var cancel = false
        var focusView: View? = null
        password.setError(null)

        val _username = username.text.toString()
        val _password = password.text.toString()

        if (TextUtils.isEmpty(_password)) {
            password.setError(getString(R.string.error_field_required))
            focusView = password
            cancel = true
        }

        if (TextUtils.isEmpty(_username)) {
            username.setError(getString(R.string.error_field_required))
            focusView = username
            cancel = true
        }

        if (cancel) {
            focusView?.requestFocus()
        } else {
            showProgress(true)
            // Uses checkUser's defaults, so the request goes out with type "normal".
            checkUser()
        }
    }

    private fun isEmailValid(email: String): Boolean {
        return email.contains("@") && email.contains(".")
    }

    private fun isPasswordValid(password: String): Boolean {
        return password.length > 5
    }

    /**
     * Forwards unchanged to callGetSync; the Facebook defaults stay empty for a normal login.
     */
    private fun checkUser(type: String = "normal",
                          facebook_id: String = "",
                          facebook_user: String = "",
                          facebook_fullname: String = "",
                          facebook_avatar: String = "") {
        callGetSync(type, facebook_id, facebook_user, facebook_fullname, facebook_avatar)
    }

    private fun callGetSync(type: String, facebook_id: String = "", facebook_user: String = "",
                            facebook_fullname: String = "",
                            facebook_avatar: String = "") {
        // The network call runs in the background and the result is handled on the UI thread. An
        // empty reply only hides the dialog, without a message; a non-empty reply goes to
        // authen_login, which hides it itself.
        doAsync {
            val result = runLongTask(type, facebook_id, facebook_user, facebook_fullname, facebook_avatar)

            uiThread {
                if (result.isNotEmpty()) {
                    authen_login(type, result)
                } else {
                    showProgress(false)
                }
            }
        }
    }

    /**
     * Blocks until HttpServiceCompetition returns, so it must be called off the main thread, as
     * callGetSync does.
     */
    fun runLongTask(type: String, facebook_id: String = "", facebook_user: String = "",
                    facebook_fullname: String = "",
                    facebook_avatar: String = ""): String {
        json = initSync(type, facebook_id, facebook_user, facebook_fullname,facebook_avatar)
        return HttpServiceCompetition(fn_name, json).execute()
    }

    /**
     * For "fb", username falls back to the Facebook id when facebook_user is empty. For example,
     * id "123" and user "" give username "123". The normal branch reads the two text fields at the
     * moment the request is built.
     */
    private fun initSync(type: String, facebook_id: String = "", facebook_user: String = "",
                         facebook_fullname: String = "",
                         facebook_avatar: String = "") : String{
        gsobj.login_type = type

        if(type == "normal"){
            gsobj.username = username.text.toString()
            gsobj.password = password.text.toString()
        } else if(type == "fb"){
            if (facebook_user == "") {
                gsobj.username = facebook_id
            } else {
                gsobj.username = facebook_user
            }

            gsobj.facebook_id = facebook_id
            gsobj.fullname = facebook_fullname
            gsobj.avatar = facebook_avatar
        }

        return gson.toJson(gsobj)
    }


    /**
     * Shows the server's message as a short toast.
     */
    private fun showSnackBar(s: String) {
        Toast.makeText(this@LoginActivity, s, Toast.LENGTH_SHORT).show()
    }

    /**
     * Expects JSON with "status" and "msg". A body that is not JSON or lacks either key, or any
     * status other than "success" or "failed", only hides the progress dialog.
     */
    internal fun authen_login(type: String, message: String) {
        showProgress(false)
        val status: String
        val msg: String
        try {
            val obj = JSONObject(message)
            // Indexing a JSONObject calls get, which throws JSONException for a missing key; that
            // exception is caught below.
            status = obj["status"].toString()
            msg = obj["msg"].toString()
        } catch (e: JSONException) {
            Log.e(LOG, e.toString())
            return
        }

        if (status == "success") {
            // The profile is stored before gotoMain, so the next screen finds the user logged in.
            update_user(type, message)
            gotoMain()
        } else if (status == "failed") {
            showSnackBar(msg)
        }
    }

    private fun update_user(type: String, message: String) {
        // Parses the reply again and reads every key with get. Any missing key throws
        // JSONException, which this method does not catch.
        val obj = JSONObject(message)
        id_2 = obj.get("uid").toString()
        val prefix = obj.get("prefix").toString()
        val local_id = obj.get("local_id").toString()
        val fname = obj.get("fname").toString()
        val lname = obj.get("lname").toString()
        val fullname = obj.get("fullname").toString()
        val avatar = obj.get("avatar").toString()
        val email = obj.get("email").toString()
        val phone = obj.get("phone").toString()
        val address = obj.get("address").toString()
        val tambon = obj.get("tambon").toString()
        val amphur = obj.get("amphur").toString()
        val province = obj.get("province").toString()
        val postcode = obj.get("postcode").toString()
        val userclass = obj.get("userclass").toString()
        val authen_token = obj.get("authen_token").toString()
        val citizen_id = obj.get("citizen_id").toString()
        val countNoti = obj.get("countNoti").toString()

        val bDate = obj.get("bDate").toString()
        val gender = obj.get("gender").toString()

        val position = obj.get("position").toString()
        val government = obj.get("government").toString()

        Log.i("wit local_id", local_id)
        Log.i("wit userclass", userclass)

        // Topic names are built from reply values; for example, a local_id of "12" gives the topic
        // "local.id.12", and a uid of "7" gives "users_7".
        FirebaseMessaging.getInstance().subscribeToTopic("local.id." + local_id)
        FirebaseMessaging.getInstance().subscribeToTopic("users_" + id_2)

        FirebaseMessaging.getInstance().subscribeToTopic(userclass)

        // Register the push token in the background; the result is not used
        doAsync {
            // Runs after id_2 has been assigned above, so the token is registered under this
            // user's id.
            val result = setToken()

            uiThread {
                if (result.isNotEmpty()) {
                }
            }
        }

        // All values are positional strings, so their order must match the parameter order of
        // User.login.
        user.login(type, id_2, fullname, avatar, email, phone, fname, lname, prefix, address, tambon, amphur,
                province, postcode, local_id, userclass, authen_token, citizen_id, countNoti, bDate, gender,
                position, government)
    }

    /**
     * Sends the device token, id_2 and the platform "android" to "setNotiToken" and returns the
     * raw reply. It blocks, so it is called from a background block.
     */
    private fun setToken(): String{
        val token = FirebaseInstanceId.getInstance().token
        val gsb =  GsonObject()
        gsb.token = token
        gsb.uid = id_2
        gsb.platform = "android"
        gsb.key = "YOUR_NOTI_TOKEN_KEY"

        json = gson.toJson(gsb)
        return HttpService("setNotiToken",json).execute()
    }

    /**
     * Same request as setToken, but the uid comes from the caller instead of id_2; it also
     * overwrites the shared json field.
     */
    fun setTokenTmp(id: String): String{
        val token = FirebaseInstanceId.getInstance().token
        val gsb =  GsonObject()
        gsb.token = token
        gsb.uid = id
        gsb.platform = "android"
        gsb.key = "YOUR_NOTI_TOKEN_KEY"

        json = gson.toJson(gsb)
        return HttpService("setNotiToken",json).execute()
    }


    /******************  Navbar Bottom ****************/
    fun customClickBottom(v: View) {
        // Takes a View and passes the id of the tapped view to CustomNavigationBottom for the
        // bottom navigation.
        CustomNavigationBottom(this, v.id)
    }
}
