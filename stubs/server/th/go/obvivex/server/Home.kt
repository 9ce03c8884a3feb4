// Stand-in for the app's backend: the functions the splash and the home screen call on start.
package th.go.obvivex.server

import com.google.gson.JsonObject

/** The member's devices (table device, by uid); the home card shows the first. */
fun iconList(req: Request, store: Store) = json(filter(store.table("device"), req, fields = listOf("uid")))

/** Announcements for the home marquee, a page at a time. */
fun messageList(req: Request, store: Store) = json(page(store.table("message"), req))

/** Knowledge items: the news records of cmd "knowledge", a page at a time. */
fun knowladgeList(req: Request, store: Store) =
    json(page(store.table("news").filter { it.str("cmd") == "knowledge" }, req))

/** How many notifications of uid are unread. */
fun notiCount(req: Request, store: Store) =
    json(mapOf("countNoti" to store.table("notification").count { it.str("uid") == req.str("uid") && it.str("read") != "1" }))

/** Keeps the push token of uid ("" stops pushes to it). */
fun setNotiToken(req: Request, store: Store): String {
    val old = store.table("noti_token").find { it.str("uid") == req.str("uid") }
    val rec = JsonObject().apply {
        old?.let { addProperty("id", it.str("id")) }
        addProperty("uid", req.str("uid")); addProperty("token", req.str("token")); addProperty("platform", req.str("platform"))
    }
    store.save("noti_token", rec)
    return json(mapOf("status" to "success"))
}
