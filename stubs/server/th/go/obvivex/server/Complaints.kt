// Stand-in for the app's backend: complaints, contact-us messages, incident reports, service-form requests and the guest account checks of their forms.
package th.go.obvivex.server

import com.google.gson.JsonObject
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

private fun now() = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

private const val WAITING = "รอการตรวจสอบ"

/** The account whose phone or email is name. */
private fun accountOf(store: Store, name: String) =
    store.table("account").find { name.isNotEmpty() && (it.str("phone") == name || it.str("email") == name) }

/** An account as the forms sign it in: uid and the profile fields they read. */
private fun userRecord(rec: JsonObject): String {
    val out = linkedMapOf<String, String>("status" to "success", "uid" to rec.str("id"))
    for (k in listOf("local_id", "fname", "lname", "fullname", "avatar", "email", "phone", "address", "userclass")) out[k] = rec.str(k)
    return json(out)
}

/**
 * The sender of a form: the account uid when given; else the account of the phone or email with that
 * password; else, for a phone or email no account has, a new member account with the password.
 * Null for a known account and a wrong password, or when no password was given.
 */
private fun sender(store: Store, uid: String, names: List<String>, password: String, fullname: String): JsonObject? {
    // A guest's app sends its stored default uid "0".
    if (uid.isNotEmpty() && uid != "0") return accountById(store, uid)
    val known = names.firstNotNullOfOrNull { accountOf(store, it) }
    if (known != null) return known.takeIf { password.isNotEmpty() && it.str("password") == password }
    if (password.isEmpty()) return null
    val parts = fullname.trim().split(Regex("\\s+"), limit = 2)
    return store.save("account", JsonObject().apply {
        addProperty("phone", names[0]); addProperty("email", names.getOrElse(1) { "" }); addProperty("password", password)
        addProperty("fullname", fullname); addProperty("fname", parts[0]); addProperty("lname", parts.getOrElse(1) { "" })
        addProperty("local_id", "1"); addProperty("userclass", "member"); addProperty("avatar", ""); addProperty("address", "")
    })
}

/** The uploaded img0.. of the request (their URLs), in order. */
private fun images(req: Request) =
    req.fields.keySet().filter { it.matches(Regex("img\\d+")) }.sortedBy { it.removePrefix("img").toInt() }.map { req.str(it) }

/** A row of the follow lists (complaints, contact-us messages). */
private fun followRow(r: JsonObject) = listOf("id", "subject", "detail", "reply", "create_date", "status", "status_int", "read_status")
    .associateWith { r.str(it) }

/** The provinces (rows of category cmd "province"). */
fun provinceList(req: Request, store: Store) =
    json(store.table("category").filter { it.str("cmd") == "province" }.map { mapOf("id" to it.str("id"), "subject" to it.str("subject")) })

/** The districts of province_id (table amphur). */
fun amphurList(req: Request, store: Store) =
    json(store.table("amphur").filter { it.str("province_id") == req.str("province_id") }.map { mapOf("id" to it.str("id"), "subject" to it.str("subject")) })

/** A complaint (multipart) of member uid: its category, subject, detail, address, map point and photos. */
fun complainAdd(req: Request, store: Store): String {
    if (req.str("uid").isEmpty()) return json(mapOf("status" to "failed", "msg" to "กรุณาเข้าสู่ระบบ"))
    val cate = store.table("category").find { it.str("cmd") == "complain" && it.str("id") == req.str("cid") }
    val rec = JsonObject()
    for (k in listOf("uid", "cid", "title", "fname", "lname", "address", "tambon", "numberpost", "province", "amphur", "tel", "email",
            "wantCall", "contact2", "latitude", "longtitude")) rec.addProperty(k, req.str(k))
    rec.addProperty("subject", req.str("sendName").ifEmpty { cate?.str("subject").orEmpty() })
    rec.addProperty("detail", req.str("sendText"))
    rec.addProperty("reply", ""); rec.addProperty("status", WAITING); rec.addProperty("status_int", 0)
    rec.addProperty("create_date", now()); rec.addProperty("images", json(images(req)))
    store.save("complain", rec)
    return json(mapOf("status" to "success", "id" to rec.str("id")))
}

/** The complaints of uid, newest first, a page at a time. */
fun complainList(req: Request, store: Store) =
    json(page(store.table("complain").filter { it.str("uid") == req.str("uid") }.sortedByDescending { it.str("create_date") }, req).map(::followRow))

/** Marks complaint (or, for a contact fn_name, message) id read. */
fun followUpdateRead(req: Request, store: Store): String {
    val table = if (req.str("fn_name").contains("contact", ignoreCase = true)) "contactus" else "complain"
    val rec = store.table(table).find { it.str("id") == req.str("id") } ?: return json(mapOf("status" to "failed"))
    rec.addProperty("read_status", "1")
    return json(mapOf("status" to "success"))
}

/** The contact-us messages of uid, newest first, a page at a time. */
fun contactusList(req: Request, store: Store) =
    json(page(store.table("contactus").filter { it.str("uid") == req.str("uid") }.sortedByDescending { it.str("create_date") }, req).map(::followRow))

/** Whether username (phone or email) has an account, and with that password: existing, success (with the account) or new. */
fun checkUserLogin(req: Request, store: Store): String {
    val rec = accountOf(store, req.str("username")) ?: return json(mapOf("status" to "new"))
    return if (req.str("password").isNotEmpty() && rec.str("password") == req.str("password")) userRecord(rec)
    else json(mapOf("status" to "existing"))
}

/**
 * A contact-us message; its sender (see sender) is signed in by the reply. A guest without a password
 * (the OTP form) gets status success and an empty uid; a wrong password is refused.
 */
fun contactusAdd(req: Request, store: Store): String {
    val acc = sender(store, req.str("uid"), listOf(req.str("contacttel"), req.str("contactemail")), req.str("password"), req.str("contactname"))
    if (acc == null && req.str("password").isNotEmpty()) return json(mapOf("status" to "failed", "msg" to "รหัสผ่านไม่ถูกต้อง"))
    val rec = JsonObject()
    for (k in listOf("contactname", "contacttel", "contactfax", "contactemail")) rec.addProperty(k, req.str(k))
    rec.addProperty("uid", acc?.str("id").orEmpty()); rec.addProperty("subject", req.str("subject"))
    rec.addProperty("detail", req.str("contactdetail")); rec.addProperty("reply", "")
    rec.addProperty("status", WAITING); rec.addProperty("status_int", 0); rec.addProperty("create_date", now())
    store.save("contactus", rec)
    return if (acc != null) userRecord(acc) else json(mapOf("status" to "success", "uid" to ""))
}

/** A staff message to the developers (table contact_city). */
fun contactCityAdd(req: Request, store: Store): String {
    val rec = JsonObject()
    for (k in listOf("uid", "subject", "contactname", "contacttel", "contactemail", "contactdetail")) rec.addProperty(k, req.str(k))
    rec.addProperty("create_date", now())
    store.save("contact_city", rec)
    return json(mapOf("status" to "success", "id" to rec.str("id")))
}

/** Texts a code to telephone (printed: the SMS gateway). */
fun setOtp(req: Request, store: Store): String {
    if (req.str("telephone").isEmpty()) return json(mapOf("status" to "failed", "msg" to "กรุณาระบุเบอร์โทรศัพท์"))
    store.makeOtp(req.str("telephone"))
    return json(mapOf("status" to "success", "msg" to "ส่งรหัส OTP แล้ว"))
}

/**
 * An incident report (multipart) with its photos (kept in inform_image under a new upload key). It
 * answers with the reporter's account (see sender), which signs a guest in; a wrong password is refused.
 */
fun informAdd(req: Request, store: Store): String {
    val acc = sender(store, req.str("uid"), listOf(req.str("tel"), req.str("email")), req.str("password"), req.str("name"))
        ?: return json(mapOf("status" to "failed", "msg" to "รหัสผ่านไม่ถูกต้อง"))
    val key = "EM-" + String.format("%04d", store.table("inform").size + 1)
    val rec = JsonObject()
    for (k in listOf("subject", "near_location", "detail", "email", "name", "tel", "latitude", "longtitude")) rec.addProperty(k, req.str(k))
    for (k in listOf("type_id", "level_id", "damage_id")) rec.addProperty(k, req.int(k, 0))
    rec.addProperty("status", WAITING); rec.addProperty("status_int", 0); rec.addProperty("upload_key", key)
    rec.addProperty("create_by", acc.str("id")); rec.addProperty("create_date", now())
    store.save("inform", rec)
    images(req).forEach { url ->
        store.save("inform_image", JsonObject().apply { addProperty("upload_key", key); addProperty("attact_type", "i"); addProperty("filepath", url) })
    }
    return userRecord(acc)
}

/** Incident reports, newest first, a page at a time; with uid only those it made. */
fun informList(req: Request, store: Store) = json(page(store.table("inform")
    .filter { req.str("uid").isEmpty() || it.str("create_by") == req.str("uid") }.sortedByDescending { it.str("id").toIntOrNull() ?: 0 }, req)
    .map { r ->
        val out = linkedMapOf<String, Any>()
        for (k in listOf("id", "subject", "name", "email", "tel", "near_location", "emergency1", "emergency_tel1", "emergency2",
                "emergency_tel2", "latitude", "longtitude", "type_id", "level_id", "damage_id", "status", "status_int", "create_by",
                "create_date")) out[k] = r.str(k)
        out["description"] = r.str("detail"); out["uploadKey"] = r.str("upload_key")
        out["fn_name"] = "informDetail"; out["title_detail"] = "รายละเอียดการแจ้งเหตุ"
        out
    })

/** Service-form requests: with id that one request; else those of uid (all without it), newest first, a page at a time. */
fun serviceFormList(req: Request, store: Store): String {
    val forms = store.table("service_form")
    if (req.str("id").isNotEmpty()) return forms.find { it.str("id") == req.str("id") }?.let { json(it) } ?: ""
    return json(page(forms.filter { req.str("uid").isEmpty() || it.str("uid") == req.str("uid") }
        .sortedByDescending { it.str("create_date") }, req).map { r ->
        listOf("id", "subject", "description", "status", "status_int", "uploadKey", "create_date").associateWith { r.str(it) } +
            mapOf("fn_name" to "serviceForm", "title_detail" to "รายละเอียดคำร้อง")
    })
}
