package th.go.obvivex.app.setting

import android.app.ProgressDialog
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_change_password.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.service.HttpService
import th.go.obvivex.app.library.utils.User

/**
 * Changes the signed-in member's password, opened from SettingActivity's change_pass. The new
 * password follows registration's rules (required, at least 6 characters, typed twice) and is
 * sent with updatePass, as registration sets one, together with the current password.
 */
class ChangePasswordActivity : AppCompatActivity() {

    private val functionName = "updatePass"
    private val gson = Gson()
    private lateinit var user: User
    private lateinit var pd: ProgressDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        user = User(this)
        if (!user.logInState) {
            finish()
            return
        }
        save_password.setOnClickListener { checkInput() }
    }

    /**
     * Checks run in order and the last failure takes the focus, as on the registration form.
     */
    private fun checkInput() {
        val current = current_password.text.toString()
        val password = new_password.text.toString()
        var focusView: View? = null
        current_password.error = null
        new_password.error = null
        new_password_again.error = null

        if (TextUtils.isEmpty(current)) {
            current_password.error = getString(R.string.error_field_required)
            focusView = current_password
        }
        if (password != new_password_again.text.toString()) {
            new_password_again.error = getString(R.string.error_password_not_match)
            focusView = new_password_again
        }
        if (password.length < 6) {
            new_password.error = getString(R.string.error_invalid_password)
            focusView = new_password
        }

        if (focusView != null) {
            focusView.requestFocus()
        } else {
            sendPassword(current, password)
        }
    }

    private fun sendPassword(current: String, password: String) {
        val gs = GsonObject()
        gs.uid = user.userId
        gs.current_password = current
        gs.password = password
        val service = HttpService(functionName, gson.toJson(gs))
        pd = ProgressDialog.show(this, "", getString(R.string.sending), true)
        doAsync {
            val result = service.execute()
            uiThread { afterSend(result) }
        }
    }

    /**
     * Any reply acceptedReply lets through means the password was changed; status "failed" is a
     * wrong current password.
     */
    internal fun afterSend(result: String) {
        pd.dismiss()
        acceptedReply(result) ?: return
        Toast.makeText(this, getString(R.string.message_success), Toast.LENGTH_SHORT).show()
        finish()
    }
}
