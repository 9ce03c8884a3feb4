// Stand-in for the app's backend: the notification inbox and the FAQ of the home and navigation screens.
package th.go.obvivex.server

/**
 * The notifications of uid (or of the whole userclass, when a record names one), newest first, a
 * page at a time; the member has now seen them, so notiCount counts them read afterwards.
 */
fun notiList(req: Request, store: Store): String {
    val mine = store.table("notification").filter {
        (req.str("uid").isNotEmpty() && it.str("uid") == req.str("uid")) ||
            (it.str("userclass").isNotEmpty() && it.str("userclass") == req.str("userclass"))
    }.sortedByDescending { it.str("create_date") }
    mine.forEach { it.addProperty("read", "1") }
    return json(page(mine, req, 15))
}

/** Questions whose subject or answer holds the keyword (all on a blank keyword), a page at a time. */
fun faqList(req: Request, store: Store) =
    json(page(filter(store.table("faq"), req, fields = emptyList(), keywordIn = listOf("subject", "description")), req))
