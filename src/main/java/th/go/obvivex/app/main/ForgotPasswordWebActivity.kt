package th.go.obvivex.app.main

/**
 * Password reset for accounts that sign in with an e-mail address (the safety-mail form): the
 * e-mail reset screen, ForgotPasswordActivity, which sends forgot_password with that address.
 */
typealias ForgotPasswordWebActivity = ForgotPasswordActivity
