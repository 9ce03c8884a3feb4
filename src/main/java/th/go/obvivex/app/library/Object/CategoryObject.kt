/*
 * Plain mutable holder for a category; every field starts null.
 */
package th.go.obvivex.app.library.Object

class CategoryObject {
    var id: Int? = null
    var subject: String? = null
    var cmd: String? = null
}
