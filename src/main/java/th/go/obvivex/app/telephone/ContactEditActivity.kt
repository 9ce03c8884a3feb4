/*
 * Shows a contact form for the id and full name passed in the intent, completes it from the
 * server's detail of that id, and on Save hands the trimmed fields to the phone's contact-insert
 * screen. The detail request runs on a background thread and fills only fields that are still
 * empty, so the passed name and anything typed before the reply arrives are kept. Save does not
 * wait for the reply.
 */
package th.go.obvivex.app.telephone

import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

import th.go.obvivex.app.R
import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.service.HttpService

/**
 * Edits a phone-book contact ("id", name in "fullname") before saving it to the phone's own
 * contacts: the form is filled from callDetail2, and Save hands the edited fields to the contacts
 * app's insert screen.
 */
class ContactEditActivity : AppCompatActivity() {

    /**
     * 0 when the intent carries no id; the detail request is still sent with it.
     */
    private var id = 0
    var fn_name = "callDetail2"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_edit)

        val title_text: TextView = findViewById(R.id.title_text)
        title_text.text = "แก้ไขรายชื่อ"

        id = intent.getIntExtra("id", 0)
        // Filled before the request, so the passed name wins over the server's subject, which fill
        // skips once the field has text.
        findViewById<EditText>(R.id.edit_name).setText(intent.getStringExtra("fullname") ?: "")

        findViewById<LinearLayout>(R.id.back).setOnClickListener { finish() }
        findViewById<Button>(R.id.save).setOnClickListener { save() }

        setupDetail()
    }

    private fun setupDetail() {
        val gsobj = GsonObject()
        gsobj.id = id
        val json = Gson().toJson(gsobj)
        findViewById<ProgressBar>(R.id.progressing).visibility = View.VISIBLE
        doAsync {
            val result = HttpService(fn_name, json).execute()
            uiThread {
                findViewById<ProgressBar>(R.id.progressing).visibility = View.GONE
                // An empty reply (a failed request) or an empty array leaves the form as the
                // intent set it.
                if (result.isNotEmpty() && result != "[]") {
                    detail(JSONObject(result))
                }
            }
        }
    }

    /** Fills the fields the user has not typed in yet; "", "-" and null stay empty. */
    private fun detail(jo: JSONObject) {
        fill(R.id.edit_name, jo.optString("subject"))
        fill(R.id.edit_position, jo.optString("position"))
        fill(R.id.edit_mobile, jo.optString("call_mobile"))
        fill(R.id.edit_tel, jo.optString("call_tel"))
        fill(R.id.edit_email, jo.optString("email"))
    }

    private fun fill(viewId: Int, value: String) {
        val field = findViewById<EditText>(viewId)
        // optString gives "" for a missing key and the text "null" for a JSON null, so both count
        // as no value, as does "-".
        if (field.text.isEmpty() && value != "" && value != "-" && value != "null") field.setText(value)
    }

    private fun save() {
        val intent = Intent(ContactsContract.Intents.Insert.ACTION)
        intent.type = ContactsContract.RawContacts.CONTENT_TYPE
        intent.putExtra(ContactsContract.Intents.Insert.NAME, text(R.id.edit_name))
        intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, text(R.id.edit_position))
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, text(R.id.edit_mobile))
        // The mobile number is stored as a mobile phone, and edit_tel as a work phone.
        intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
        intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, text(R.id.edit_tel))
        intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, text(R.id.edit_email))
        // Finished right after the hand-off, so leaving the contacts screen returns to the screen
        // before this one.
        startActivity(intent)
        finish()
    }

    /**
     * Trimmed; an empty field is passed as empty text.
     */
    private fun text(viewId: Int): String = findViewById<EditText>(viewId).text.toString().trim()
}
