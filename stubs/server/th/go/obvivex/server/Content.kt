// Stand-in for the app's backend: news, item details, comments, documents, e-books and likes.
package th.go.obvivex.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.time.LocalDate

/** The records whose id is one of allId ("1,2,3"); all records when allId isn't sent. */
internal fun byIds(list: List<JsonObject>, req: Request): List<JsonObject> {
    val ids = req.str("allId").split(",").map { it.trim() }.filter { it.isNotEmpty() }
    return if (req.fields.has("allId")) list.filter { it.str("id") in ids } else list
}

/** A record's list field (file, img), [] when it has none. */
private fun arr(rec: JsonObject, name: String): JsonArray =
    rec.get(name)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()

/** A list row of table: the record, with the fields the list rows read that it lacks ("" or 0). */
internal fun row(rec: JsonObject, table: String) = rec.deepCopy().apply {
    remove("img"); remove("file")
    for (k in listOf("link", "location", "description", "uploadKey", "display_image")) if (!has(k)) addProperty(k, "")
    if (!has("table")) addProperty("table", table)
    for (k in listOf("love", "comment", "rating")) if (!has(k)) addProperty(k, "0")
}

/** News items, newest first: by cmd (and noti/pin when sent), or the bookmarked ones (allId), a page at a time. */
fun newsList(req: Request, store: Store) = json(page(
    byIds(filter(store.table("news"), req, fields = listOf("cid", "cmd", "noti", "pin")), req)
        .sortedByDescending { it.str("create_date") }, req).map { row(it, "news") })

/**
 * One record of table by id as a detail: its fields, with file and img ([] when none) and their
 * counts, table_file (getImage's key; the table when none), love and comment ("0" when none), and
 * "" for the other fields the detail screens read that it lacks.
 */
private fun detail(table: String, req: Request, store: Store): String {
    val rec = store.table(table).find { it.str("id") == req.str("id") } ?: return ""
    val out = rec.deepCopy()
    out.add("file", arr(rec, "file")); out.addProperty("filecount", arr(rec, "file").size())
    out.add("img", arr(rec, "img")); out.addProperty("imgcount", arr(rec, "img").size())
    for (k in listOf("link", "uploadKey", "display_image", "description", "location", "working_hours", "phone", "website", "lat", "lng"))
        if (!out.has(k)) out.addProperty(k, "")
    if (!out.has("table_file")) out.addProperty("table_file", table)
    for (k in listOf("love", "comment")) if (!out.has(k)) out.addProperty(k, "0")
    return json(out)
}

fun newsDetail(req: Request, store: Store) = detail("news", req, store)

fun galleryDetail(req: Request, store: Store) = detail("gallery", req, store)

fun documentDetail(req: Request, store: Store) = detail("document", req, store)

fun liveDetail(req: Request, store: Store) = detail("live", req, store)

/** Comments on an item (uploadKey and tid), newest first, a page at a time. */
fun commentList(req: Request, store: Store) = json(page(
    filter(store.table("comment"), req, fields = listOf("uploadKey", "tid")).sortedByDescending { it.str("id").toIntOrNull() ?: 0 }, req))

/** Keeps a comment with its rating; subject, description and name are needed. */
fun commentAdd(req: Request, store: Store): String {
    if (listOf("subject", "description", "name").any { req.str(it).isBlank() })
        return json(mapOf("status" to "failed", "msg" to "กรุณากรอกข้อมูลให้ครบ"))
    val rec = JsonObject()
    for (k in listOf("tid", "uploadKey", "subject", "description", "name", "email", "cmd", "rating")) rec.addProperty(k, req.str(k))
    rec.addProperty("table", req.str("cmd")); rec.addProperty("create_date", LocalDate.now().toString())
    store.save("comment", rec)
    return json(mapOf("status" to "success", "msg" to "แสดงความคิดเห็นเรียบร้อย"))
}

/** Documents by cid and cmd, newest first; link is the file's path when there is exactly one. */
fun documentList(req: Request, store: Store) = json(page(
    filter(store.table("document"), req).sortedByDescending { it.str("create_date") }, req, 15).map { r ->
    val files = arr(r, "file")
    JsonObject().apply {
        addProperty("id", r.str("id").toInt()); addProperty("subject", r.str("subject")); addProperty("fn_name", r.str("fn_name"))
        addProperty("cmd", r.str("cmd")); addProperty("file_len", files.size())
        addProperty("link", if (files.size() == 1) files[0].asJsonObject.str("filepath") else "")
    }
})

/** E-books of cid, a page at a time; num is how many page images each has. */
fun ebookList(req: Request, store: Store) = json(page(filter(store.table("ebook"), req, fields = listOf("cid")), req).map { r ->
    r.deepCopy().apply { remove("img"); addProperty("num", arr(r, "img").size()); addProperty("num_page", arr(r, "img").size().toString()) }
})

/** The page images of e-book id. */
fun ebookDetail(req: Request, store: Store) =
    json(store.table("ebook").find { it.str("id") == req.str("id") }?.let { arr(it, "img") } ?: JsonArray())

/** One more (or one less) like on the record id of table; answers its count. */
private fun love(req: Request, store: Store, by: Int): String {
    val rec = store.table(req.str("table")).find { it.str("id") == req.str("id") }
        ?: return json(mapOf("status" to "failed", "love" to "0"))
    rec.add("love", JsonPrimitive(((rec.str("love").toIntOrNull() ?: 0) + by).coerceAtLeast(0).toString()))
    return json(mapOf("love" to rec.str("love")))
}

fun addLove(req: Request, store: Store) = love(req, store, 1)

fun removeLove(req: Request, store: Store) = love(req, store, -1)
