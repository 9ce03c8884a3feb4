/*
 * Mutable holder for one record with many fields; every field is nullable and starts null except
 * the last seven strings.
 */
package th.go.obvivex.app.library.Object

class InformObject {
    var id: Int? = null
    var cid: String? = null
    var cmd: String? = null
    var subject: String? = null
    var text_near: String? = null
    var near_location: String? = null
    var name: String? = null
    var first_name: String? = null
    var last_name: String? = null
    var gender: String? = null
    var detail: String? = null
    var tel: String? = null
    var fax: String? = null
    var uid: String? = null
    var type_id: Int? = null
    var level_id: Int? = null
    var damage_id: Int? = null
    var emergency1: String? = null
    var emergency_tel1: String? = null
    var emergency2: String? = null
    var emergency_tel2: String? = null
    /**
     * Coordinates are kept as strings here, unlike the Double lat and lng of MapControlObject, so
     * callers must parse them.
     */
    var latitude: String? = null
    var latitude1: String? = null
    var longtitude: String? = null
    var reply: String? = null
    var create_date: String? = null
    var status_int: Int? = null
    var status: String? = null
    var reply_by_admin: String? = null
    var noti: String? = null
    var read_status: String? = null
    var fn_name: String? = null
    /**
     * upload_key and uploadKey are separate properties; writing one leaves the other as it was.
     */
    var upload_key: String? = null
    var uploadKey: String? = null
    var create_by: String? = null
    var password: String? = null
    /**
     * From here on fields are non-null and default to empty strings, so reads need no null check.
     */
    var avatar: String = ""
    var fb_id: String = ""
    var email: String = ""
    var address: String = ""
    var province: String = ""
    var citizen_id: String = ""
    var birth_date: String = ""
}
