// Stand-in for the app's backend: admin reports (incident map pins) and tax (payer identification, citizen id, latest tax year).
package th.go.obvivex.server

private fun refused(msg: String, vararg more: Pair<String, String>) = json(mapOf("status" to "failed", "msg" to msg) + more)

/**
 * Reported incidents (table inform) as map pins: cid is a type id (type_id), status an informStatus
 * choice of table category (matched by its status_int); blank = all. Records without coordinates are left out.
 */
fun mangerMapMarker(req: Request, store: Store): String {
    val status = store.table("category").find { it.str("cmd") == "informStatus" && it.str("id") == req.str("status") }
    return json(store.table("inform").filter {
        (req.str("cid").isEmpty() || it.str("type_id") == req.str("cid")) &&
            (req.str("status").isEmpty() || it.str("status_int") == status?.str("status_int")) &&
            it.str("latitude").toDoubleOrNull() != null && it.str("longtitude").toDoubleOrNull() != null
    }.map { r ->
        val key = r.str("upload_key").ifEmpty { r.str("uploadKey") }
        mapOf("id" to r.get("id"), "cid" to (r.str("type_id").toIntOrNull() ?: 0), "subject" to r.str("subject"), "fn" to "informDetail",
            "display_image" to (store.table("inform_image").find { key.isNotEmpty() && it.str("upload_key") == key }?.str("filepath") ?: ""),
            "lat" to r.str("latitude").toDouble(), "lng" to r.str("longtitude").toDouble(),
            "location" to r.str("near_location").ifEmpty { r.str("latitude") + ", " + r.str("longtitude") }, "distance" to "",
            "province" to r.str("province"), "description" to r.str("detail"),
            "num_pass" to r.str("num_pass").ifEmpty { "0" }, "num_not_pass" to r.str("num_not_pass").ifEmpty { "0" })
    })
}

/**
 * A tax payer by telephone: that account's first and last name must match, and its citizen id when it
 * has one (else the one given is kept). An OTP goes to the phone; the answer carries what the app signs in with.
 */
fun checkHaveUsers(req: Request, store: Store): String {
    val phone = req.str("telephone")
    val rec = accountByPhone(store, phone)
        ?: return refused("ไม่พบข้อมูลผู้ใช้งานของเบอร์โทรศัพท์นี้")
    if (rec.str("fname") != req.str("first_name").trim() || rec.str("lname") != req.str("last_name").trim())
        return refused("ชื่อหรือนามสกุลไม่ตรงกับข้อมูลในระบบ")
    if (rec.str("citizen_id").isNotEmpty() && rec.str("citizen_id") != req.str("citizen_id"))
        return refused("เลขบัตรประชาชนไม่ตรงกับข้อมูลในระบบ")
    if (rec.str("citizen_id").isEmpty()) rec.addProperty("citizen_id", req.str("citizen_id"))
    store.makeOtp(phone)
    return json(mapOf("status" to "success", "msg" to "ส่งรหัส OTP ไปที่ $phone แล้ว", "uid" to rec.str("id"),
        "fullname" to rec.str("fullname"), "local_id" to rec.str("local_id"), "userclass" to rec.str("userclass"), "telephone" to phone,
        "authen_token" to "token-" + rec.str("id") + "-" + rec.str("password").hashCode().toUInt().toString(16),
        "citizen_id" to rec.str("citizen_id")))
}

/** Keeps citizen_id (13 digits) on account uid. */
fun updateCitizenID(req: Request, store: Store): String {
    val rec = accountById(store, req.str("uid"))
        ?: return refused("ไม่พบบัญชีผู้ใช้", "citizen_id" to "")
    if (!req.str("citizen_id").matches(Regex("\\d{13}"))) return refused("เลขบัตรประชาชนต้องเป็นตัวเลข 13 หลัก", "citizen_id" to "")
    rec.addProperty("citizen_id", req.str("citizen_id"))
    return json(mapOf("status" to "success", "msg" to "บันทึกเลขบัตรประชาชนแล้ว", "citizen_id" to req.str("citizen_id")))
}

/** The latest year of table tax_year for cid: its textYear. */
fun getTaxYearLast(req: Request, store: Store): String {
    val last = store.table("tax_year").filter { it.str("cid") == req.str("cid") }.maxByOrNull { it.str("year").toIntOrNull() ?: 0 }
        ?: return refused("ไม่พบปีภาษี", "textYear" to "")
    return json(mapOf("status" to "success", "msg" to "", "textYear" to last.str("textYear")))
}
