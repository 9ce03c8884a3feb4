package th.go.obvivex.app.library.Object

/**
 * Body of the contact-us message (contactusAdd). Property names are the JSON keys; null ones are
 * left out by Gson.
 */
class ContactusObject {
    var subject: String? = null
    var contactname: String? = null
    var contacttel: String? = null
    var contactfax: String? = null
    var contactemail: String? = null
    var contactdetail: String? = null
    var pass: String? = null
    var password: String? = null
    var uid: String? = null
}
