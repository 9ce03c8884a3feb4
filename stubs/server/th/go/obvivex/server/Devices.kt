// Stand-in for the app's backend: blood-pressure monitors (own devices in table device, reference devices in device_refer), brands and models, address look-up, family members, test results.
package th.go.obvivex.server

import com.google.gson.JsonObject
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

private val THAI_DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy")

/** A date as the app shows it: dd-MM-(year + 543). */
private fun thaiDate(d: LocalDate) = d.plusYears(543).format(THAI_DATE)

/** dd-MM-yyyy (or yyyy-MM-dd) as sortable yyyyMMdd text; "" stays "". */
private fun dateKey(s: String): String {
    val p = s.split("-")
    return if (p.size == 3 && p[0].length == 2) p[2] + p[1] + p[0] else s.replace("-", "")
}

private fun category(store: Store, cmd: String) = store.table("category").filter { it.str("cmd") == cmd }

/** The version record of the model named version of the brand named brand, if any. */
private fun versionOf(store: Store, brand: String, version: String): JsonObject? {
    val b = category(store, "brand").find { it.str("subject") == brand } ?: return null
    return category(store, "version").find { it.str("parent_id") == b.str("id") && it.str("subject") == version }
}

/** An own (normal_status "1") or reference ("0") device with every field the lists read. */
private fun deviceRow(d: JsonObject, store: Store, normal: String): Map<String, Any> {
    val v = versionOf(store, d.str("brand"), d.str("version"))
    val keys = listOf("brand", "version", "place", "code", "description", "address", "latitude", "longitude", "phone",
        "phone2", "phone3", "display_image", "uploadKey", "check_tmp_date", "check_tmp_date_next", "check_date",
        "check_date_next", "error_status", "available", "owner", "owner_name", "province_id", "amphur_id", "tambon_id",
        "serial_number", "create_by")
    val row = LinkedHashMap<String, Any>()
    row["id"] = d.str("id").toInt()
    row["table"] = if (normal == "1") "device" else "device_refer"
    keys.forEach { row[it] = d.str(it) }
    if (row["error_status"] == "") row["error_status"] = "0"
    if (row["display_image"] == "") row["display_image"] = v?.str("display_image") ?: ""
    if (row["create_by"] == "") row["create_by"] = d.str("uid")
    if (normal == "1" && row["check_tmp_date"] == "") row["check_tmp_date"] = d.str("check_date")
    if (normal == "1" && row["check_tmp_date_next"] == "") row["check_tmp_date_next"] = d.str("check_date_next")
    row["fn_name"] = ""
    row["normal_status"] = normal
    row["version_description"] = d.str("version_description").ifEmpty { v?.str("detail") ?: "" }
    row["version_normal_status"] = v?.str("normal_status")?.ifEmpty { "0" } ?: "0"
    return row
}

/** Own devices of uid, and those whose family members list the phone of uid's account. */
private fun ownDevices(req: Request, store: Store): List<JsonObject> {
    val phone = accountById(store, req.str("uid"))?.str("phone") ?: ""
    val shared = store.table("device_person").filter { phone.isNotEmpty() && it.str("phone") == phone }.map { it.str("device_id") }
    return store.table("device").filter { req.str("uid").isNotEmpty() && (it.str("uid") == req.str("uid") || it.str("id") in shared) }
}

/** Own devices (normal_status "1") or reference devices, keyword in brand/model/place/code, sorted by sort_by, a page at a time. */
fun deviceList(req: Request, store: Store): String {
    val normal = if (req.str("normal_status") == "1") "1" else "0"
    val list = if (normal == "1") ownDevices(req, store) else store.table("device_refer")
    val found = filter(list, req, fields = listOf(), keywordIn = listOf("brand", "version", "place", "code"))
    val sorted = when (req.str("sort_by")) {
        "2" -> found.sortedBy { dateKey(it.str("check_tmp_date_next").ifEmpty { it.str("check_date_next") }).ifEmpty { "9" } }
        "3" -> found.sortedBy { it.str("brand") + " " + it.str("version") }
        "4" -> found.sortedBy { it.str("place") }
        else -> found.sortedByDescending { dateKey(it.str("check_tmp_date").ifEmpty { it.str("check_date") }) }
    }
    return json(page(sorted, req).map { deviceRow(it, store, normal) })
}

/** The devices of uid (own and shared with uid's phone) for the pick-my-monitor list. */
fun deviceMemberList(req: Request, store: Store) = json(ownDevices(req, store).map { deviceRow(it, store, "1") })

/** categoryList cmd deviceHistory: the devices of parent_id (a uid) as choices. */
fun deviceChoices(req: Request, store: Store) = json(store.table("device").filter { it.str("uid") == req.str("parent_id") }
    .map { mapOf("id" to it.get("id"), "subject" to "${it.str("brand")} รุ่น ${it.str("version")} (${it.str("code")})") })

/** Province, district and sub-district ids of the sub-district nearest latitude/longitude (category rows of cmd tambon). */
fun getAddressID(req: Request, store: Store): String {
    val lat = req.str("latitude").toDoubleOrNull()
    val lng = req.str("longitude").toDoubleOrNull()
    val t = if (lat == null || lng == null) null else category(store, "tambon").minByOrNull {
        val dy = it.str("latitude").toDouble() - lat
        val dx = it.str("longitude").toDouble() - lng
        dx * dx + dy * dy
    }
    val a = t?.let { category(store, "amphur").find { a -> a.str("id") == it.str("parent_id") } }
    return json(mapOf("province_id" to (a?.str("parent_id") ?: ""), "amphur_id" to (a?.str("id") ?: ""), "tambon_id" to (t?.str("id") ?: "")))
}

private fun choices(rows: List<JsonObject>) = json(rows.map { mapOf("id" to it.get("id"), "subject" to it.str("subject")) })

fun getProvinceSelect(req: Request, store: Store) = choices(category(store, "province"))

fun getAmphurSelect(req: Request, store: Store) = choices(category(store, "amphur").filter { it.str("parent_id") == req.str("province_id") })

fun getTambonSelect(req: Request, store: Store) = choices(category(store, "tambon").filter { it.str("parent_id") == req.str("amphur_id") })

/** A full 10-digit phone must belong to an account to look after a reference device; anything shorter waits. */
fun checkPhonePermission(req: Request, store: Store): String {
    val phone = req.str("phone")
    val known = store.table("account").any { it.str("phone") == phone }
    return if (phone.length == 10 && !known) json(mapOf("status" to "failed", "msg" to "หมายเลข $phone ยังไม่ได้ลงทะเบียนในระบบ"))
    else json(mapOf("status" to "success", "msg" to ""))
}

/** The category record of cmd whose subject is name (under parent), made when missing. */
private fun categoryRow(store: Store, cmd: String, name: String, parent: String, extra: Map<String, String> = mapOf()): Pair<JsonObject, Boolean> {
    val old = category(store, cmd).find { it.str("subject") == name && (parent.isEmpty() || it.str("parent_id") == parent) }
    if (old != null) return old to false
    val rec = JsonObject().apply {
        addProperty("cmd", cmd); addProperty("subject", name)
        if (parent.isNotEmpty()) addProperty("parent_id", parent)
        extra.forEach { (k, v) -> addProperty(k, v) }
    }
    return store.save("category", rec) to true
}

/**
 * Adds a brand and model (new ones become category rows; detail and the picture img0 go with the model),
 * then: with owner, adds or (device_id) edits a reference device; with normal_status "1", registers
 * a new own device of uid under a new code (a model new here is also kept as a request, dId).
 */
fun addTool(req: Request, store: Store): String {
    if (req.str("brand").isEmpty() || req.str("version").isEmpty())
        return json(mapOf("status" to "failed", "msg" to "กรุณาระบุยี่ห้อและรุ่น"))
    val brand = categoryRow(store, "brand", req.str("brand"), "").first
    val (version, isNew) = categoryRow(store, "version", req.str("version"), brand.str("id"),
        mapOf("detail" to req.str("detail"), "display_image" to req.str("img0"), "normal_status" to "1"))
    if (req.fields.has("owner")) {
        val rec = JsonObject()
        if (req.str("device_id").isNotEmpty()) rec.addProperty("id", req.str("device_id"))
        listOf("brand", "version", "serial_number", "place", "address", "phone", "phone2", "phone3", "province_id",
            "amphur_id", "tambon_id", "latitude", "longitude", "owner", "available").filter { req.fields.has(it) }
            .forEach { rec.addProperty(it, req.str(it)) }
        rec.addProperty("description", req.str("suggestion"))
        if (req.fields.has("check_date")) rec.addProperty("check_tmp_date", req.str("check_date"))
        val saved = if (rec.has("id")) store.save("device_refer", rec) else {
            rec.addProperty("create_by", req.str("uid")); rec.addProperty("error_status", "1")
            rec.addProperty("owner_name", accountById(store, req.str("uid"))?.str("fullname") ?: "")
            rec.addProperty("code", String.format("REF-%04d", store.table("device_refer").size + 1))
            store.save("device_refer", rec)
        }
        return json(mapOf("status" to "success", "device_id" to saved.str("id"), "code" to saved.str("code")))
    }
    if (req.str("normal_status") != "1")
        return json(mapOf("status" to "success", "brand" to brand.str("subject"), "version" to version.str("subject")))
    val dev = store.save("device", JsonObject().apply {
        addProperty("uid", req.str("uid")); addProperty("brand", brand.str("subject")); addProperty("version", version.str("subject"))
        addProperty("serial_number", req.str("serial_number")); addProperty("province_id", req.str("province_id"))
        addProperty("display_image", version.str("display_image")); addProperty("error_status", "0"); addProperty("available", "1")
    })
    dev.addProperty("code", String.format("BP-%04d", dev.str("id").toInt()))
    val dId = if (isNew) store.save("device_request", JsonObject().apply {
        addProperty("uid", req.str("uid")); addProperty("version_id", version.str("id")); addProperty("noti", "1")
    }).str("id") else ""
    return json(mapOf("dId" to dId, "device_id" to dev.str("id"), "code" to dev.str("code"), "brand" to dev.str("brand"),
        "version" to dev.str("version"), "version_description" to version.str("detail"), "serial_number" to dev.str("serial_number")))
}

/** Whether the member wants news of the model request request_device_id (noti 1/0). */
fun setNotiRequestDevice(req: Request, store: Store): String {
    val rec = store.table("device_request").find { it.str("id") == req.str("request_device_id") }
        ?: return json(mapOf("status" to "failed", "msg" to "ไม่พบคำขอ"))
    rec.addProperty("noti", req.str("noti"))
    return json(mapOf("status" to "success"))
}

/** A usable reference device by its code: brand, model and the model's description. */
fun checkCode(req: Request, store: Store): String {
    val d = store.table("device_refer").find { it.str("code").equals(req.str("code"), true) && it.str("available") != "0" }
        ?: return json(mapOf("status" to "failed", "msg" to "ไม่พบเครื่องอ้างอิง"))
    return json(mapOf("status" to "success", "brand" to d.str("brand"), "version" to d.str("version"),
        "detail" to (versionOf(store, d.str("brand"), d.str("version"))?.str("detail") ?: "")))
}

/**
 * Keeps a test of the own device code against the reference code_tmp and judges it as the screens do:
 * calibration (cal "1") passes with both leaks at most 12 and the largest error (result) within 2;
 * normal mode (cal "2") with the diastolic difference (result) within 10. A pass is good for a year.
 */
fun addDeviceResult(req: Request, store: Store): String {
    val dev = store.table("device").find { it.str("code") == req.str("code") }
        ?: return json(mapOf("status" to "failed", "msg" to "ไม่พบเครื่อง"))
    val r = Math.abs(req.int("result", 0))
    val pass = if (req.str("cal") == "1") req.int("leak_first", 0) <= 12 && req.int("leak_second", 0) <= 12 && r <= 2 else r <= 10
    val today = LocalDate.now()
    val rec = JsonObject()
    listOf("cal", "code", "code_tmp", "description", "result", "uid", "sys_a", "sys_b", "dia_a", "dia_b", "pulse_a", "pulse_b",
        "leak_first", "leak_second", "weight", "age", "gender").forEach { rec.addProperty(it, req.str(it)) }
    rec.addProperty("device_id", dev.str("id"))
    rec.addProperty("error_status", if (pass) "1" else "2")
    rec.addProperty("time", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")))
    rec.addProperty("check_tmp_date", thaiDate(today))
    rec.addProperty("check_tmp_date_next", if (pass) thaiDate(today.plusYears(1)) else "")
    val saved = store.save("device_result", rec)
    dev.addProperty("error_status", rec.str("error_status")); dev.addProperty("description", req.str("description"))
    dev.addProperty("check_date", rec.str("check_tmp_date")); dev.addProperty("check_date_next", rec.str("check_tmp_date_next"))
    return json(mapOf("status" to "success", "id" to saved.str("id"), "error_status" to rec.str("error_status")))
}

/** Tests of uid's devices (device_search: one device id), newest first, a page at a time. */
fun deviceHistoryList(req: Request, store: Store): String {
    val mine = store.table("device").filter { it.str("uid") == req.str("uid") }
        .filter { req.str("device_search").isEmpty() || it.str("id") == req.str("device_search") }.associateBy { it.str("id") }
    val rows = store.table("device_result").filter { it.str("device_id") in mine }.sortedByDescending { it.str("time") }
    return json(page(rows, req).map { t ->
        val d = mine.getValue(t.str("device_id"))
        val ref = store.table("device_refer").find { it.str("code") == t.str("code_tmp") }
        mapOf("id" to t.get("id"), "table" to "device_result", "brand" to d.str("brand"), "version" to d.str("version"),
            "place" to (ref?.str("place") ?: ""), "code" to d.str("code"), "code_tmp" to t.str("code_tmp"), "time" to t.str("time"),
            "description" to t.str("description"), "display_image" to d.str("display_image"), "uploadKey" to "",
            "check_tmp_date" to t.str("check_tmp_date"), "check_tmp_date_next" to t.str("check_tmp_date_next"),
            "error_status" to t.str("error_status"), "normal_status" to "1")
    })
}

/** Own device in use ("1") or cancelled ("0"). */
fun changeStatusTool(req: Request, store: Store): String {
    val dev = store.table("device").find { it.str("id") == req.str("device_id") }
        ?: return json(mapOf("status" to "failed"))
    dev.addProperty("available", req.str("status"))
    return json(mapOf("status" to "success"))
}

/** Family members who may use device device_id. */
fun personList(req: Request, store: Store) = json(store.table("device_person").filter { it.str("device_id") == req.str("device_id") }
    .map { mapOf("id" to it.get("id"), "name" to it.str("name"), "phone" to it.str("phone")) })

/** Adds the member whose account has phone to device_id of uid; an unknown phone or a repeat answers "[]". */
fun addPersonDeviceNormal(req: Request, store: Store): String {
    val acc = store.table("account").find { it.str("phone") == req.str("phone") }
    val dev = store.table("device").find { it.str("id") == req.str("device_id") && it.str("uid") == req.str("uid") }
    if (acc == null || dev == null || store.table("device_person").any { it.str("device_id") == dev.str("id") && it.str("phone") == acc.str("phone") })
        return "[]"
    val rec = store.save("device_person", JsonObject().apply {
        addProperty("device_id", dev.str("id")); addProperty("uid", req.str("uid"))
        addProperty("name", acc.str("fullname")); addProperty("phone", acc.str("phone"))
    })
    return json(mapOf("status" to "success", "id" to rec.str("id")))
}

/** Removes family member person_id from device_id of uid. */
fun delPersonDeviceNormal(req: Request, store: Store): String {
    val gone = store.table("device_person").removeIf { it.str("id") == req.str("person_id") && it.str("device_id") == req.str("device_id") &&
        store.table("device").any { d -> d.str("id") == req.str("device_id") && d.str("uid") == req.str("uid") } }
    return json(mapOf("status" to if (gone) "success" else "failed"))
}

/**
 * Devices (reference and own) by code: one match (or one at place) answers its record with status
 * "success"; matches at several places answer "more_than_1" with the places; none "failed".
 */
fun searchDeviceNew(req: Request, store: Store): String {
    val all = store.table("device_refer").map { it to "0" } + store.table("device").map { it to "1" }
    val found = all.filter { it.first.str("code").equals(req.str("code"), true) && req.str("code").isNotEmpty() }
        .filter { req.str("place").isEmpty() || it.first.str("place") == req.str("place") }
    return json(when {
        found.isEmpty() -> listOf(mapOf("status" to "failed", "msg" to "ไม่พบข้อมูล"))
        found.size > 1 -> listOf(mapOf("status" to "more_than_1", "place" to found.joinToString(",") { it.first.str("place") },
            "msg" to "พบเครื่องรหัสนี้หลายสถานที่ กรุณาเลือกสถานที่"))
        else -> listOf(deviceRow(found[0].first, store, found[0].second) + ("status" to "success"))
    })
}
