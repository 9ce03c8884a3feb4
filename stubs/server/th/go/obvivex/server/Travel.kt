// Stand-in for the app's backend: travel and places, maps around a point, water levels and weather.
package th.go.obvivex.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.LocalDate

/** How many comments the item of uploadKey has (table comment, which commentAdd fills). */
private fun comments(store: Store, rec: JsonObject) =
    rec.str("uploadKey").let { key -> if (key.isEmpty()) 0 else store.table("comment").count { it.str("uploadKey") == key } }

/** The list row of a place of table: fn_name names its detail function, table the one addLove counts in. */
private fun placeRow(rec: JsonObject, table: String, detail: String, store: Store) = JsonObject().apply {
    addProperty("id", rec.str("id").toInt())
    for (k in listOf("subject", "display_image", "link", "uploadKey", "location", "description")) addProperty(k, rec.str(k))
    addProperty("fn_name", detail); addProperty("table", table); addProperty("rating", rec.str("rating").toFloatOrNull() ?: 0f)
    addProperty("love", rec.str("love").ifEmpty { "0" }); addProperty("comment", comments(store, rec).toString())
}

/** The places of table (or the bookmarked ones, allId), newest first, a page at a time. */
private fun places(table: String, detail: String, req: Request, store: Store) =
    json(page(byIds(store.table(table), req).sortedByDescending { it.str("id").toInt() }, req).map { placeRow(it, table, detail, store) })

/**
 * One place of table by id: its fields, img ([] when none) with imgcount, file [] and filecount 0,
 * table_info and table_file (the table, for likes and getImage), the comment count, location (an
 * event's place when it has none), and "" for the text fields it lacks. An unknown id answers an empty body.
 */
internal fun placeDetail(table: String, req: Request, store: Store): String {
    val rec = store.table(table).find { it.str("id") == req.str("id") } ?: return ""
    val out = rec.deepCopy()
    if (!out.has("location")) out.addProperty("location", rec.str("place"))
    val img = rec.get("img")?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
    out.add("img", img); out.addProperty("imgcount", img.size())
    out.add("file", JsonArray()); out.addProperty("filecount", 0)
    for (k in listOf("create_date", "working_hours", "phone", "website", "description", "link", "uploadKey",
        "display_image", "lat", "lng")) if (!out.has(k)) out.addProperty(k, "")
    out.addProperty("table_info", table); out.addProperty("table_file", table)
    out.addProperty("love", rec.str("love").ifEmpty { "0" }); out.addProperty("comment", comments(store, rec).toString())
    return json(out)
}

fun onedayList(req: Request, store: Store) = places("oneday", "onedayDetail", req, store)
fun travelList(req: Request, store: Store) = places("travel", "travelDetail", req, store)
fun restList(req: Request, store: Store) = places("rest", "restDetail", req, store)
fun eatList(req: Request, store: Store) = places("eat", "eatDetail", req, store)
fun otopList(req: Request, store: Store) = places("otop", "otopDetail", req, store)
fun foodList(req: Request, store: Store) = places("food", "foodDetail", req, store)
fun importantPlaceList(req: Request, store: Store) = places("important_place", "importantPlaceDetail", req, store)

fun onedayDetail(req: Request, store: Store) = placeDetail("oneday", req, store)
fun travelDetail(req: Request, store: Store) = placeDetail("travel", req, store)
fun restDetail(req: Request, store: Store) = placeDetail("rest", req, store)
fun eatDetail(req: Request, store: Store) = placeDetail("eat", req, store)
fun otopDetail(req: Request, store: Store) = placeDetail("otop", req, store)
fun foodDetail(req: Request, store: Store) = placeDetail("food", req, store)
fun importantPlaceDetail(req: Request, store: Store) = placeDetail("important_place", req, store)
fun eventsDetail(req: Request, store: Store) = placeDetail("travel_event", req, store)

/**
 * Travel events not yet over, by start date, a page at a time: the place row with rating, start and
 * end day, Thai month and Buddhist-era year, and countdown, the days until the start ("0" today or under way).
 */
fun eventsList(req: Request, store: Store) = json(page(byIds(store.table("travel_event"), req)
    .filter { it.str("end_date") >= LocalDate.now().toString() }.sortedBy { it.str("start_date") }, req).map { r ->
    val s = LocalDate.parse(r.str("start_date")); val e = LocalDate.parse(r.str("end_date"))
    placeRow(r, "travel_event", "eventsDetail", store).apply { addThaiDates(s, e) }
})

/** The images (URLs) of the record whose table_file (else its table's name) is the sent table and whose uploadKey is sent. */
fun getImage(req: Request, store: Store) = json(store.tables.firstNotNullOfOrNull { (name, list) ->
    list.find { req.str("uploadKey").isNotEmpty() && it.str("uploadKey") == req.str("uploadKey") && it.str("table_file").ifEmpty { name } == req.str("table") }
}?.get("img") ?: JsonArray())

/** Kilometres between two points on the earth (haversine). */
internal fun km(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1); val dLng = Math.toRadians(lng2 - lng1)
    val a = Math.sin(dLat / 2).let { it * it } +
        Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2).let { it * it }
    return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
}

/** The table each marker function shows. */
private val MARKER_TABLES = mapOf("travelMarkers" to ("travel" to "travelDetail"), "restMarkers" to ("rest" to "restDetail"),
    "eatMarkers" to ("eat" to "eatDetail"))

/** How far from the sent point (latitude, longtitude) a place still counts as near, in km. */
private const val NEAR_KM = 50.0

/** The places of table with a position within NEAR_KM of the request's point, nearest first, with their distance. */
private fun near(table: String, req: Request, store: Store): List<Pair<JsonObject, Double>> {
    val lat = req.str("latitude").toDoubleOrNull() ?: return emptyList()
    val lng = req.str("longtitude").toDoubleOrNull() ?: return emptyList()
    return store.table(table).mapNotNull { r ->
        val d = km(lat, lng, r.str("lat").toDoubleOrNull() ?: return@mapNotNull null, r.str("lng").toDoubleOrNull() ?: return@mapNotNull null)
        if (d <= NEAR_KM) r to d else null
    }.sortedBy { it.second }
}

/** How many pages of rows the marker function func (in the query) has around the point: {round}. */
fun countMarkerList(req: Request, store: Store): String {
    val n = MARKER_TABLES[req.str("func")]?.let { near(it.first, req, store).size } ?: 0
    val rows = req.int("rows", 10).coerceAtLeast(1)
    return json(mapOf("round" to (n + rows - 1) / rows))
}

/** One page of the places of the marker function's table near the point, as map pins. */
private fun markers(req: Request, store: Store): String {
    val (table, detail) = MARKER_TABLES.getValue(req.fn)
    val all = near(table, req, store).map { (r, d) ->
        JsonObject().apply {
            addProperty("id", r.str("id").toInt()); addProperty("lat", r.str("lat")); addProperty("lng", r.str("lng"))
            for (k in listOf("subject", "location", "display_image", "working_hours", "phone")) addProperty(k, r.str(k))
            addProperty("distance", String.format("%.1f กม.", d)); addProperty("fn", detail)
        }
    }
    return json(page(all, req))
}

fun travelMarkers(req: Request, store: Store) = markers(req, store)
fun restMarkers(req: Request, store: Store) = markers(req, store)
fun eatMarkers(req: Request, store: Store) = markers(req, store)

/** The office's place on the map: lat, lng, subject and photo (img). */
fun contactusLocation(req: Request, store: Store) =
    store.table("office_location").firstOrNull()?.let { r -> json(listOf("lat", "lng", "subject", "img").associateWith { r.str(it) }) } ?: ""

/** Status "success" when the point (lat, lng) lies within the municipality's area (table municipality_area). */
fun provinceByGoogle(req: Request, store: Store): String {
    val lat = req.str("lat").toDoubleOrNull(); val lng = req.str("lng").toDoubleOrNull()
    val inside = lat != null && lng != null && store.table("municipality_area").any {
        lat in it.str("lat_min").toDouble()..it.str("lat_max").toDouble() && lng in it.str("lng_min").toDouble()..it.str("lng_max").toDouble()
    }
    return json(mapOf("status" to if (inside) "success" else "failed"))
}

/** Water levels of the stations (of cid, when sent), a page at a time. */
fun waterList(req: Request, store: Store) = json(page(filter(store.table("water_level"), req, fields = listOf("cid")), req).map { r ->
    JsonObject().apply { addProperty("id", r.str("id").toInt()); addProperty("station", r.str("station")); addProperty("water", r.str("water")) }
})

/** The weather service's forecast (json.php?type=forecast): the days of list fnList (of city id, when sent), in date order. */
fun weatherForecast(req: Request, store: Store) = json(store.table("forecast")
    .filter { it.str("fnList") == req.str("fnList") && (req.str("id").isEmpty() || it.str("city") == req.str("id")) }
    .sortedBy { it.str("date") }.map { r ->
        JsonObject().apply {
            for (k in listOf("description", "date", "icon", "title")) addProperty(k, r.str(k))
            addProperty("temp", r.str("temp").toFloat())
        }
    })
