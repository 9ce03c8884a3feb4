// Stand-in for the app's backend: its records, seeded from stubs/server/data.json, and the helpers handlers share.
package th.go.obvivex.server

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.Random

/** A field as text: "" when missing or null. */
fun JsonObject.str(name: String): String {
    val v = get(name)
    return if (v == null || v.isJsonNull) "" else if (v.isJsonPrimitive) v.asString else v.toString()
}

/** A reply's text. */
fun json(value: Any?): String = GsonBuilder().disableHtmlEscaping().create().toJson(value)

/** One page of list: the app sends start as a page index counted from 0, and rows as its size. */
fun page(list: List<JsonObject>, req: Request, rows: Int = 10): List<JsonObject> {
    val size = req.int("rows", rows).coerceAtLeast(1)
    return list.drop(req.int("start", 0).coerceAtLeast(0) * size).take(size)
}

/**
 * The records that match the request: each of fields the request gives a value for is equal, the
 * keyword (if any) is within one of keywordIn, and dateField (if named) lies between start_date and
 * end_date, compared as yyyy-MM-dd text; a blank value in the request doesn't filter.
 */
fun filter(
    list: List<JsonObject>, req: Request, fields: List<String> = listOf("cid", "cmd", "uid"),
    keywordIn: List<String> = listOf("subject"), dateField: String? = null
): List<JsonObject> {
    val keyword = req.str("keyword")
    val from = req.str("start_date")
    val to = req.str("end_date")
    return list.filter { r ->
        val date = dateField?.let { r.str(it).take(10) }
        fields.all { req.str(it).isEmpty() || r.str(it) == req.str(it) } &&
            (keyword.isEmpty() || keywordIn.any { r.str(it).contains(keyword, ignoreCase = true) }) &&
            (date == null || ((from.isEmpty() || date >= from) && (to.isEmpty() || date <= to)))
    }
}

/** The records by table name. */
class Store(val tables: MutableMap<String, MutableList<JsonObject>>) {
    private val otps = HashMap<String, String>()
    private val random = Random()

    fun table(name: String): MutableList<JsonObject> = tables.getOrPut(name) { mutableListOf() }

    /** Updates the record of table whose id rec names with rec's fields, else adds rec under a new id. */
    fun save(name: String, rec: JsonObject): JsonObject {
        val list = table(name)
        val old = list.find { rec.str("id").isNotEmpty() && it.str("id") == rec.str("id") }
        if (old != null) {
            rec.entrySet().forEach { (k, v) -> old.add(k, v) }
            return old
        }
        rec.addProperty("id", (list.maxOfOrNull { it.str("id").toIntOrNull() ?: 0 } ?: 0) + 1)
        list.add(rec)
        return rec
    }

    /** Stands in for the SMS gateway: a new random code for phone on each call, printed on the console. */
    fun makeOtp(phone: String): String {
        val code = String.format("%06d", random.nextInt(1000000))
        otps[phone] = code
        println("SMS to $phone: OTP $code")
        return code
    }

    /** True when code is the last one made for phone. */
    fun checkOtp(phone: String, code: String) = code.isNotEmpty() && otps[phone] == code

    companion object {
        const val DATA = "stubs/server/data.json"

        /** Reads DATA from the working folder (the project root), else from the class path. */
        fun load(): Store {
            val file = File(DATA)
            val text = if (file.isFile) file.readText() else Store::class.java.getResource("data.json")!!.readText()
            // Gson reads leniently, so the file's first-line comment is allowed.
            val root = JsonParser.parseString(text).asJsonObject
            return Store(root.entrySet().associateTo(LinkedHashMap()) { (name, rows) ->
                name to rows.asJsonArray.map { it.asJsonObject }.toMutableList()
            })
        }
    }
}
