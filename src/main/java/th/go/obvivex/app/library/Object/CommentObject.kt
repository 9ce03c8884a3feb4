/*
 * Mutable holder for one comment's fields; all start null except rating, which defaults to 0.
 */
package th.go.obvivex.app.library.Object

class CommentObject {
    var uploadKey: String? = null
    var subject: String? = null
    var name: String? = null
    var email: String? = null
    var description: String? = null
    var rating: Int = 0
    var id: Int? = null
    var cmd: String? = null
    var tid: String? = null
}
