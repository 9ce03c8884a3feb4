package th.go.obvivex.app.contactus

/**
 * The staff's "contact the developer" form of the full menu (shown to admin classes instead of
 * contact-us): the same form, sent under contactCityAdd; back on the menu once sent.
 */
class ContactCityActivity : ContactusOtpActivity() {

    override val fn_name = "contactCityAdd"

    override fun afterSend() {
        finish()
    }
}
