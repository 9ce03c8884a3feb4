// Stand-in for the app's backend: service content and tour pages, service forms and icons, citizen service and guide, the service chat and service points.
package th.go.obvivex.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date

/** A content page as the paged screens read it: HTML, its files and its pictures with their counts. */
private fun contentPage(rec: JsonObject?): String {
    if (rec == null) return ""
    val file = rec.getAsJsonArray("file") ?: JsonArray()
    val img = rec.getAsJsonArray("img") ?: JsonArray()
    return json(mapOf("description" to rec.str("description"), "file" to file, "filecount" to file.size(),
        "img" to img, "imgcount" to img.size()))
}

/** How many pages of service content category cid has (table service_content; no cid = all). */
fun contentServiceCount(req: Request, store: Store) =
    json(mapOf("count" to filter(store.table("service_content"), req, fields = listOf("cid")).size))

/** Page number page (from 1) of category cid's service content; "" past the last. */
fun contentServiceList(req: Request, store: Store) =
    contentPage(filter(store.table("service_content"), req, fields = listOf("cid")).getOrNull(req.int("page", 1) - 1))

/** How many tour-programme pages there are (table tour). */
fun tourCount(req: Request, store: Store) = json(mapOf("count" to store.table("tour").size))

/** Page number page (from 1) of the tour programmes of category cid; "" past the last. */
fun tourList(req: Request, store: Store) =
    contentPage(filter(store.table("tour"), req, fields = listOf("cid")).getOrNull(req.int("page", 1) - 1))

/**
 * Keeps a service request (table service_form, status 0 = waiting) with its uploaded photos img0..;
 * the detail is needed.
 */
fun serviceFormAdd(req: Request, store: Store): String {
    if (req.str("detail").isBlank()) return json(mapOf("status" to "error", "msg" to "กรุณากรอกรายละเอียด"))
    val cate = store.table("category").find { it.str("cmd") == "service_form" && it.str("id") == req.str("cid") }
    val rec = JsonObject().apply {
        addProperty("uid", req.str("uid")); addProperty("cid", req.str("cid"))
        addProperty("subject", cate?.str("subject") ?: "คำร้องทั่วไป"); addProperty("description", req.str("detail"))
        addProperty("status", "รอดำเนินการ"); addProperty("status_int", "0")
        addProperty("uploadKey", "sf" + System.currentTimeMillis())
        addProperty("create_date", SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date()))
        add("img", JsonArray().apply { req.fields.keySet().filter { it.matches(Regex("img\\d+")) }.forEach { k -> add(req.str(k)) } })
    }
    store.save("service_form", rec)
    return json(mapOf("status" to "success", "id" to rec.str("id")))
}

/**
 * iconList serves two callers: the service-icon menu asks a page (rows) of table service_icon,
 * keyword in subject; the home screen (no rows) gets the member's devices as Home.kt answers.
 */
fun serviceIconList(req: Request, store: Store) =
    if (req.str("rows").isEmpty()) iconList(req, store)
    else json(page(filter(store.table("service_icon"), req, fields = emptyList()), req, 20))

/** The citizen-guide categories (table category, cmd citizen_guide) with their icons. */
private fun guideCategories(store: Store) = store.table("category").filter { it.str("cmd") == "citizen_guide" }
    .map { mapOf("id" to it.get("id"), "subject" to it.str("subject"), "display_image" to it.str("display_image")) }

/** Categories of the list cmd asked (only citizen_guide has icons), for the category hub. */
fun categoryListService(req: Request, store: Store) =
    json(if (req.str("cmd") == "citizen_guide") guideCategories(store) else emptyList())

/** The citizen-service icon grid: the citizen-guide categories. */
fun iconCitizenList(req: Request, store: Store) = json(guideCategories(store))

/** A guide document's file count and its link (the one file's address when it has one). */
private fun guideRow(rec: JsonObject): Map<String, Any?> {
    val files = rec.getAsJsonArray("file") ?: JsonArray()
    val link = if (files.size() == 1) files[0].asJsonObject.str("filepath") else rec.str("link")
    return mapOf("id" to rec.get("id"), "subject" to rec.str("subject"), "link" to link, "file_len" to files.size(),
        "fn_name" to "citizenGuideDetail")
}

/** Highlighted guide documents (hilight "1" in table citizen_guide). */
private fun highlights(store: Store) = store.table("citizen_guide").filter { it.str("hilight") == "1" }

/** The citizen-service slider: highlighted guide documents. */
fun iconCitizenHiList(req: Request, store: Store) = json(highlights(store).map(::guideRow))

/** The guide hub's slider: highlighted documents with their category's name. */
fun citizenGuideSlide(req: Request, store: Store) = json(highlights(store).map { rec ->
    val cate = store.table("category").find { it.str("cmd") == "citizen_guide" && it.str("id") == rec.str("cid") }
    mapOf("id" to rec.get("id"), "cid" to rec.str("cid"), "subject" to rec.str("subject"), "cate_name" to (cate?.str("subject") ?: ""),
        "display_image" to rec.str("display_image"))
})

/** Guide documents of category cid (none = all), newest first, 15 a page. */
fun citizenGuideList(req: Request, store: Store) = json(page(
    filter(store.table("citizen_guide"), req, fields = listOf("cid")).sortedByDescending { it.str("create_date") }, req, 15).map(::guideRow))

/** One guide document by id with its files and pictures; "" when there is none. */
fun citizenGuideDetail(req: Request, store: Store): String {
    val rec = store.table("citizen_guide").find { it.str("id") == req.str("id") } ?: return ""
    val file = rec.getAsJsonArray("file") ?: JsonArray()
    val img = rec.getAsJsonArray("img") ?: JsonArray()
    return json(mapOf("subject" to rec.str("subject"), "create_date" to rec.str("create_date"), "description" to rec.str("description"),
        "link" to rec.str("link"), "file" to file, "filecount" to file.size(), "img" to img, "imgcount" to img.size(),
        "table_file" to "citizen_guide", "uploadKey" to rec.str("uploadKey")))
}

/** The chat's greeting: the newest record of table service_welcome. */
fun serviceWelcome(req: Request, store: Store) = json(mapOf("message" to store.table("service_welcome").lastOrNull()?.str("message")))

/**
 * Answers from table service_qa: by id, that answer; by keyword, the one question holding it gives
 * its answer, several give their questions to choose from (by id); none gives a not-found line.
 */
fun serviceDescription(req: Request, store: Store): String {
    val qa = store.table("service_qa")
    val found = if (req.str("id").isNotEmpty()) qa.filter { it.str("id") == req.str("id") }
    else filter(qa, req, fields = emptyList(), keywordIn = listOf("subject", "keywords"))
    val result = when (found.size) {
        0 -> listOf(mapOf("id" to 0, "message" to "ขออภัย ไม่พบคำตอบสำหรับ \"${req.str("keyword")}\" กรุณาลองคำอื่น"))
        1 -> listOf(mapOf("id" to found[0].get("id"), "message" to found[0].str("message")))
        else -> found.map { mapOf("id" to it.get("id"), "message" to it.str("subject")) }
    }
    return json(mapOf("result" to result))
}

/** Questions of table service_qa holding the keyword, for the chat's autocomplete. */
fun getServiceSubject(req: Request, store: Store) = json(mapOf("result" to
    if (req.str("keyword").isBlank()) emptyList() else filter(store.table("service_qa"), req, fields = emptyList()).map { it.str("subject") }))

/** The kinds of service point (table service_center_kind), each with how many points it has (len). */
fun serviceCenterCategory(req: Request, store: Store) = json(store.table("service_center_kind").map { k ->
    mapOf("id" to k.get("id"), "subject" to k.str("subject"), "display_image" to k.str("display_image"),
        "len" to store.table("service_point").count { it.str("cid") == k.str("id") })
})

/** The points of kind cid (table service_point), nearest first when the position is sent, with their distance in km. */
fun serviceCenterMarkers(req: Request, store: Store): String {
    val lat = req.str("latitude").toDoubleOrNull()
    val lng = req.str("longtitude").toDoubleOrNull()
    val points = store.table("service_point").filter { it.str("cid") == req.str("cid") }.map { p ->
        val km = if (lat != null && lng != null) km(lat, lng, p.str("lat").toDouble(), p.str("lng").toDouble()) else null
        p.deepCopy().apply { addProperty("distance", km?.let { String.format("%.1f", it) } ?: "") } to (km ?: 0.0)
    }
    return json(points.sortedBy { it.second }.map { it.first })
}
