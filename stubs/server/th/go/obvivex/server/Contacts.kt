// Stand-in for the app's backend: the functions of the officials directory, phone book, hotlines and emergency-report review.
package th.go.obvivex.server

import com.google.gson.JsonObject

/** Official categories (table contact_category), keyword in subject, 20 a page. */
fun callCategory(req: Request, store: Store) =
    json(page(filter(store.table("contact_category"), req, fields = emptyList()), req, 20))

/** Contacts of category cid (table contact), a page at a time. */
fun callList(req: Request, store: Store) = json(page(filter(store.table("contact"), req, fields = listOf("cid")), req))

/** One contact by id: name, position, "/"-separated numbers and picture; "" when there is none. */
fun callDetail(req: Request, store: Store): String {
    val rec = store.table("contact").find { it.str("id") == req.str("id") } ?: return ""
    return json(listOf("subject", "position", "tel", "mobile", "display_image").associateWith { rec.str(it) })
}

/** The whole contact card by id; "" when there is none. */
fun callDetail2(req: Request, store: Store) = store.table("contact").find { it.str("id") == req.str("id") }?.let { json(it) } ?: ""

/** Hotline numbers (table hotline), keyword in subject or number, 20 a page. */
fun callPhone(req: Request, store: Store) =
    json(page(filter(store.table("hotline"), req, fields = emptyList(), keywordIn = listOf("subject", "tel")), req, 20))

/** The choices of list cmd (table category): id and subject. */
fun categoryList(req: Request, store: Store) = if (req.str("cmd") == "deviceHistory") deviceChoices(req, store) else
    json(store.table("category").filter { it.str("cmd") == req.str("cmd") && (it.str("parent_id").isEmpty() || it.str("parent_id") == req.str("parent_id")) }
        .map { mapOf("id" to it.get("id"), "subject" to it.str("subject"), "display_image" to it.str("display_image")) })

/**
 * Photos of a report (table inform_image, by upload_key): the report's own ("i") and the replies ("i_reply");
 * with cmd service_form, the photos kept with the service request of that uploadKey ("i").
 */
fun informImage(req: Request, store: Store) = json(if (req.str("cmd") == "service_form")
    store.table("service_form").filter { req.str("upload_key").isNotEmpty() && it.str("uploadKey") == req.str("upload_key") }
        .flatMap { form -> form.getAsJsonArray("img").map { mapOf("attact_type" to "i", "filepath" to it.asString) } }
else
    store.table("inform_image").filter { req.str("upload_key").isNotEmpty() && it.str("upload_key") == req.str("upload_key") }
        .map { mapOf("attact_type" to it.str("attact_type"), "filepath" to it.str("filepath")) })

/** Keeps the uploaded img0.. as reply photos of the report whose key is uploadKey. */
fun informAdminReply(req: Request, store: Store): String {
    val key = req.str("uploadKey")
    if (key.isEmpty()) return json(mapOf("status" to "error", "msg" to "ไม่พบรหัสรูปภาพ"))
    val urls = req.fields.keySet().filter { it.matches(Regex("img\\d+")) }.map { req.str(it) }
    urls.forEach { url ->
        store.save("inform_image", JsonObject().apply {
            addProperty("upload_key", key); addProperty("attact_type", "i_reply"); addProperty("filepath", url)
        })
    }
    return json(mapOf("status" to "success", "count" to urls.size))
}

/** The admin's review of report id: type, level, damage and status (0 waiting, 1 in progress, 3 done). */
fun informUpdate(req: Request, store: Store): String {
    val rec = store.table("inform").find { it.str("id") == req.str("id") }
        ?: return json(mapOf("status" to "error", "msg" to "ไม่พบรายการแจ้งเหตุ"))
    listOf("type_id", "level_id", "damage_id").forEach { rec.addProperty(it, req.int(it, 0)) }
    val status = req.int("status", 0)
    rec.addProperty("status_int", status)
    rec.addProperty("status", STATUS[status] ?: rec.str("status"))
    return json(mapOf("status" to "success", "msg" to "บันทึกข้อมูลเรียบร้อยแล้ว"))
}

private val STATUS = mapOf(0 to "รอการตรวจสอบ", 1 to "กำลังดำเนินการ", 3 to "ดำเนินการเรียบร้อยแล้ว")
