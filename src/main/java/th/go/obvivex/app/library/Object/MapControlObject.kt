/*
 * Mutable holder for one map item; every field starts null, position is two Double values, and
 * distance and the pass counts are strings.
 */
package th.go.obvivex.app.library.Object

class MapControlObject {
    var id: Int? = null
    var cid: Int? = null
    var tid: Int? = null
    var subject: String? = null
    var fn: String? = null
    var display_image: String? = null
    var lat: Double? = null
    var lng: Double? = null
    var location: String? = null
    var level: Int? = null
    var distance: String? = null
    var description: String? = null
    var province: String? = null
    var num_pass: String? = null
    var num_not_pass: String? = null
}
