// Stand-in for the app's backend: events, calendar, activities, gallery, video, live, personnel and polls.
package th.go.obvivex.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.LocalDate
import java.time.temporal.ChronoUnit

private val THAI_MONTHS = listOf("ม.ค.", "ก.พ.", "มี.ค.", "เม.ย.", "พ.ค.", "มิ.ย.", "ก.ค.", "ส.ค.", "ก.ย.", "ต.ค.", "พ.ย.", "ธ.ค.")

/** "2026-12-05" as "ธ.ค. 2569": the Thai month and the Buddhist-era year. */
private fun thaiMonth(date: LocalDate) = THAI_MONTHS[date.monthValue - 1] + " " + (date.year + 543)

private fun JsonObject.date(name: String): LocalDate = LocalDate.parse(str(name).take(10))

/** Adds the calendar fields of a run from s to end: day, Thai month and Buddhist-era year of each, and the days until s ("0": today or begun). */
internal fun JsonObject.addThaiDates(s: LocalDate, end: LocalDate) {
    addProperty("countdown", ChronoUnit.DAYS.between(LocalDate.now(), s).coerceAtLeast(0).toString())
    addProperty("sdate", s.dayOfMonth.toString()); addProperty("smonth", THAI_MONTHS[s.monthValue - 1]); addProperty("syear", (s.year + 543).toString())
    addProperty("edate", end.dayOfMonth.toString()); addProperty("emonth", THAI_MONTHS[end.monthValue - 1]); addProperty("eyear", (end.year + 543).toString())
}

/** The events (table event) sorted by event_date. */
private fun events(store: Store) = store.table("event").sortedBy { it.str("event_date") }

/** A row of an event list: the record's fields with header "" (a detail row) and its detail function. */
private fun eventRow(e: JsonObject) = e.deepCopy().apply {
    addProperty("header", ""); addProperty("fn_name", "eventsDetail"); addProperty("title_detail", "กิจกรรม")
    addProperty("table", "event")
}

/**
 * Events between start_date and end_date (yyyy-MM-dd) with the keyword in subject, description or
 * place, by date; a header row (its month) comes before the first event of each month. A page of rows.
 */
fun eventsList2(req: Request, store: Store): String {
    val rows = ArrayList<JsonObject>()
    filter(events(store), req, emptyList(), listOf("subject", "description", "place"), "event_date").forEach { e ->
        val month = thaiMonth(e.date("event_date"))
        if (rows.lastOrNull { it.str("header").isNotEmpty() }?.str("header") != month) {
            rows.add(JsonObject().apply {
                listOf("subject", "event_date", "table", "description", "uploadKey", "fn_name", "link", "title_detail",
                    "from", "place", "cost").forEach { addProperty(it, "") }
                addProperty("id", 0); addProperty("header", month)
            })
        }
        rows.add(eventRow(e))
    }
    return json(page(rows, req))
}

/** The headline: the latest event, with its month as label (curr_date) and as "M-YYYY" (curr_date1). */
fun eventsMain(req: Request, store: Store): String {
    val e = events(store).lastOrNull() ?: return "[]"
    val d = e.date("event_date")
    return json(eventRow(e).apply { addProperty("curr_date", thaiMonth(d)); addProperty("curr_date1", "${d.monthValue}-${d.year}") })
}

/** The events of the month start_date names ("M-YYYY"), or the bookmarked ones (allId), a page at a time. */
fun events2List(req: Request, store: Store): String {
    val (m, y) = (req.str("start_date").split("-") + "").map { it.toIntOrNull() ?: 0 }
    val chosen = if (req.fields.has("allId")) byIds(events(store), req)  // the bookmarked ones (favourites)
        else events(store).filter { val d = it.date("event_date"); d.monthValue == m && d.year == y }
    return json(page(chosen.map { row(eventRow(it), "event").apply { addProperty("fn_name", "events2Detail"); addProperty("location", it.str("place")) } }, req))
}

/** One event of the monthly calendar (table event) as its detail screens read it, with its place as location. */
fun events2Detail(req: Request, store: Store) = placeDetail("event", req, store)

/**
 * The events of table travel_event (the one eventsDetail answers, as for the travel screen's events tab) as
 * calendar rows, by start date: start and end day, Thai month and Buddhist year, days until the start ("0": today or begun).
 */
fun calendarList(req: Request, store: Store): String = json(page(store.table("travel_event").sortedBy { it.str("start_date") }.map { e ->
    eventRow(e).apply {
        addProperty("table", "travel_event"); addProperty("comment", e.str("comment").ifEmpty { "0" })
        addThaiDates(e.date("start_date"), e.date("end_date"))
    }
}, req))

/** Activities (table activity) newest first, a page at a time. */
fun activityFrontList(req: Request, store: Store) = json(page(store.table("activity").sortedByDescending { it.str("event_date") }, req))

/** Photo albums (table gallery) newest first, or the bookmarked ones (allId), a page at a time. */
fun galleryList(req: Request, store: Store) = json(page(byIds(store.table("gallery"), req).sortedByDescending { it.str("create_date") }, req).map { row(it, "gallery") })

/** Videos (table video) newest first, a page at a time. */
fun videoList(req: Request, store: Store) = json(page(store.table("video").sortedByDescending { it.str("create_date") }, req))

/** Live broadcasts (table live), a page at a time. */
fun liveVideoList(req: Request, store: Store) = json(page(store.table("live"), req))

/** Personnel (table personal_board) of the branch cid; cid "0" or none: every branch. */
fun personalBoardList(req: Request, store: Store) =
    json(page(store.table("personal_board").filter { req.str("cid") in listOf("", "0") || it.str("cid") == req.str("cid") }, req))

/** The polls (table poll) with their options, each option with the votes it has had (table vote). */
fun pollList(req: Request, store: Store): String = json(store.table("poll").map { p ->
    p.deepCopy().apply {
        getAsJsonArray("option").forEach { o ->
            o.asJsonObject.addProperty("count", store.table("vote").count { it.str("cid") == p.str("id") && it.str("option_id") == o.asJsonObject.str("id") })
        }
    }
})

/** A vote for option id of poll cid: kept when the poll has that option, else "failed". */
fun voteAdd(req: Request, store: Store): String {
    val poll = store.table("poll").find { it.str("id") == req.str("cid") }
    val options = poll?.get("option") as? JsonArray
    if (options == null || options.none { it.asJsonObject.str("id") == req.str("id") }) {
        return json(mapOf("status" to "failed", "msg" to "ไม่พบแบบประเมินหรือตัวเลือกนี้"))
    }
    store.save("vote", JsonObject().apply {
        addProperty("cid", req.str("cid")); addProperty("option_id", req.str("id")); addProperty("uploadKey", req.str("uploadKey"))
    })
    return json(mapOf("status" to "success", "msg" to "บันทึกผลการประเมินแล้ว"))
}
