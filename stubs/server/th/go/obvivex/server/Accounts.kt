// Stand-in for the app's backend: accounts (log in, Facebook link, OTP registration, staff activation, password reset, profile).
package th.go.obvivex.server

import com.google.gson.JsonObject

private fun failed(msg: String) = json(mapOf("status" to "failed", "msg" to msg))

internal fun accountByPhone(store: Store, phone: String) =
    store.table("account").find { phone.isNotEmpty() && it.str("phone") == phone }

internal fun accountById(store: Store, uid: String) = store.table("account").find { uid.isNotEmpty() && it.str("id") == uid }

/** The account as the app stores it after a log in: status, msg and the profile fields the callers read. */
private fun loginReply(rec: JsonObject, store: Store): String {
    val out = linkedMapOf<String, Any>("status" to "success", "msg" to "เข้าสู่ระบบเรียบร้อย", "uid" to rec.str("id"), "id" to rec.str("id"))
    for (k in listOf("prefix", "local_id", "fname", "lname", "fullname", "avatar", "email", "phone", "address", "tambon",
            "amphur", "province", "postcode", "userclass", "citizen_id", "bDate", "gender", "position", "government",
            "userclass_id", "userclass_name")) out[k] = rec.str(k)
    out["authen_token"] = "token-" + rec.str("id") + "-" + rec.str("password").hashCode().toUInt().toString(16)
    out["countNoti"] = store.table("notification").count { it.str("uid") == rec.str("id") && it.str("read") != "1" }
    return json(out)
}

/** Phone (the username) and password of an account with a password set; login_type "fb" matches facebook_id. */
fun userLogin(req: Request, store: Store): String {
    val rec = if (req.str("login_type") == "fb") store.table("account").find { req.str("facebook_id").isNotEmpty() && it.str("facebook_id") == req.str("facebook_id") }
    else accountByPhone(store, req.str("username"))?.takeIf { it.str("password").isNotEmpty() && it.str("password") == req.str("password") }
    return if (rec == null) failed("เบอร์โทรศัพท์หรือรหัสผ่านไม่ถูกต้อง") else loginReply(rec, store)
}

/** Whether an account is linked to facebook_id. */
fun checkFacebookID(req: Request, store: Store): String {
    val rec = store.table("account").find { req.str("facebook_id").isNotEmpty() && it.str("facebook_id") == req.str("facebook_id") }
    return json(mapOf("status" to if (rec == null) "failed" else "success", "uid" to rec?.str("id").orEmpty()))
}

/**
 * A registration OTP for phone: a phone no account has, or a staff account not yet activated (no password),
 * gets one (status success); on the Facebook route an account already linked to Facebook (a Facebook
 * member's has no password), or one not linked yet, gets one too, to sign in or link it (synce_fb_only);
 * any other known phone is already registered.
 */
private fun otpRegister(req: Request, store: Store, fb: Boolean): String {
    val phone = req.str("phone")
    val rec = accountByPhone(store, phone)
    val status = when {
        phone.isEmpty() -> return failed("กรุณาระบุเบอร์โทรศัพท์")
        fb && rec != null && rec.str("facebook_id").isNotEmpty() -> "synce_fb_only"
        rec == null || rec.str("password").isEmpty() -> "success"
        fb && rec.str("facebook_id").isEmpty() -> "synce_fb_only"
        else -> return json(mapOf("status" to "existing", "msg" to "เบอร์โทรศัพท์ดังกล่าวได้ลงทะเบียนแล้ว"))
    }
    store.makeOtp(phone)
    return json(mapOf("status" to status, "msg" to "ส่งรหัส OTP แล้ว"))
}

fun setOtpRegister(req: Request, store: Store) = otpRegister(req, store, false)

fun setOtpRegisterFb(req: Request, store: Store) = otpRegister(req, store, true)

/** The OTP of phone: a known account answers with its profile, a new phone with userclass "member". */
fun checkOtpRegister(req: Request, store: Store): String {
    if (!store.checkOtp(req.str("phone"), req.str("otp"))) return failed("รหัส OTP ไม่ถูกต้อง")
    val rec = accountByPhone(store, req.str("phone"))
    return rec?.let { loginReply(it, store) } ?: json(mapOf("status" to "success", "msg" to "", "userclass" to "member"))
}

/**
 * Sets the password and/or the Facebook id of account uid. With current_password (changing it while
 * signed in) that must be the account's password.
 */
fun updatePass(req: Request, store: Store): String {
    val rec = accountById(store, req.str("uid")) ?: return failed("ไม่พบบัญชีผู้ใช้")
    if (req.fields.has("current_password") && req.str("current_password") != rec.str("password")) return failed("รหัสผ่านเดิมไม่ถูกต้อง")
    if (req.str("password").isNotEmpty()) rec.addProperty("password", req.str("password"))
    if (req.str("fb_id").isNotEmpty()) rec.addProperty("facebook_id", req.str("fb_id"))
    return json(mapOf("status" to "success", "msg" to "บันทึกเรียบร้อย"))
}

/**
 * Registration (multipart): a new member account from the form, its picture the img0 upload; with uid, the
 * profile of that account is updated instead (fields sent replace the kept ones). Answers as a log in does.
 */
fun userRegistAdd(req: Request, store: Store): String {
    val uid = req.str("uid")
    val old = accountById(store, uid)
    if (uid.isNotEmpty() && old == null) return failed("ไม่พบบัญชีผู้ใช้")
    if (old == null && accountByPhone(store, req.str("phone"))?.str("password")?.isNotEmpty() == true) {
        return failed("เบอร์โทรศัพท์ดังกล่าวได้ลงทะเบียนแล้ว")
    }
    val rec = JsonObject()
    old?.let { rec.addProperty("id", it.str("id")) } ?: rec.apply {
        addProperty("userclass", "member"); addProperty("local_id", "1")
    }
    val name = req.str("name").trim()
    if (name.isNotEmpty()) {
        rec.addProperty("fullname", name)
        rec.addProperty("fname", name.substringBefore(" "))
        rec.addProperty("lname", name.substringAfter(" ", "").trim())
    }
    for (k in listOf("phone", "password", "address", "citizen_id", "gender", "province", "email")) {
        if (req.fields.has(k)) rec.addProperty(k, req.str(k))
    }
    if (req.str("facebook_id").isNotEmpty()) rec.addProperty("facebook_id", req.str("facebook_id"))
    if (req.str("img0").isNotEmpty()) rec.addProperty("avatar", req.str("img0"))
    return loginReply(store.save("account", rec), store)
}

/** Whether phone (telephone) has an account; if so a reset OTP is sent to it. */
fun checkHavePhone(req: Request, store: Store): String {
    accountByPhone(store, req.str("telephone")) ?: return failed("ไม่พบเบอร์โทรศัพท์นี้ในระบบ")
    store.makeOtp(req.str("telephone"))
    return json(mapOf("status" to "success", "msg" to "ส่งรหัส OTP แล้ว"))
}

fun checkOtp(req: Request, store: Store) =
    if (store.checkOtp(req.str("telephone"), req.str("otp"))) json(mapOf("status" to "success", "msg" to "")) else failed("รหัส OTP ไม่ถูกต้อง")

/** The new password of the account of telephone, given that phone's last OTP. */
fun changePasswordOtp(req: Request, store: Store): String {
    val rec = accountByPhone(store, req.str("telephone")) ?: return failed("ไม่พบเบอร์โทรศัพท์นี้ในระบบ")
    if (!store.checkOtp(req.str("telephone"), req.str("otp"))) return failed("รหัส OTP ไม่ถูกต้อง")
    rec.addProperty("password", req.str("password"))
    return json(mapOf("status" to "success", "msg" to "เปลี่ยนรหัสผ่านเรียบร้อยแล้ว"))
}

/** A reset link for the account of email: printed on the console, standing in for the mail gateway. */
fun forgotPassword(req: Request, store: Store): String {
    val rec = store.table("account").find { req.str("email").isNotEmpty() && it.str("email").equals(req.str("email"), true) }
        ?: return failed("ไม่พบอีเมลนี้ในระบบ")
    println("MAIL to ${rec.str("email")}: reset link reset?uid=${rec.str("id")}")
    return json(mapOf("status" to "success", "msg" to "ส่งลิงก์ตั้งรหัสผ่านใหม่ไปที่ ${rec.str("email")} แล้ว"))
}
