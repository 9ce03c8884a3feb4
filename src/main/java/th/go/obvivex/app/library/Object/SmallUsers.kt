package th.go.obvivex.app.library.Object

/**
 * The few account fields of a sign-in check (checkUserLogin): username (the phone), password, and
 * the uid once the check has found the account.
 */
class SmallUsers {
    var username: String? = null
    var password: String? = null
    var uid: String? = null
}
