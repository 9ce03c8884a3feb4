/*
 * Holds a flat, mutable set of properties with no methods or logic of its own. Every property is a
 * var with a default value, so an instance comes from the no-argument constructor and is filled in
 * field by field. Most fields are nullable and start as null; the Int? fields hold numbers and the
 * rest hold strings. A smaller group of String fields is non-null and starts as an empty string.
 */
package th.go.obvivex.app.library.Object

//Gson(Gson Object)
class GsonObject{
    var code: String? = null
    var name: String? = null
    var password: String? = null
    var id: Int? = null
    var status: String? = null
    var type: String? = null
    var start_date: String? = null
    var end_date: String? = null
    var assign_sdate: String? = null
    var check_date: String? = null
    var img_path: String? = null
    var fullname: String? = null
    var title: String? = null
    var owner: String? = null
    var hash_key: String? = null
    var username: String? = null
    var wantCall: String? = null
    var telephone: String? = null
    var email: String? = null
    var fax: String? = null
    var address: String? = null
    var rating: String? = null
    var description: String? = null
    /**
     * user_class and userclass are separate fields with no link between them, so setting one
     * leaves the other null.
     */
    var user_class: String? = null
    var userclass: String? = null
    var parent_id: String? = null
    var fb_id: String? = null
    var line_id: String? = null
    var login_type: String? = null
    var facebook_id: String? = null
    var citizen_id: String? = null
    var tel: String? = null
    var phone: String? = null
    var otp: String? = null
    var device_id: String? = null
    var token: String? = null
    /**
     * Unlike device_id above, this field is non-null and starts as an empty string, so readers
     * never need a null check but cannot tell an unset value from an empty one.
     */
    var request_device_id: String = ""
    /**
     * lat/lng, latitude/longitude and longtitude are five independent fields; writing one leaves
     * the others untouched, so the code that fills an instance and the code that reads it must
     * agree on which name carries a coordinate.
     */
    var lat: String? = null
    var lng: String? = null
    var longitude: String? = null
    var latitude: String? = null
    var longtitude: String? = null
    var platform: String? = null
    var version: String? = null
    var last_name: String? = null
    var first_name: String? = null
    var cnumber: String? = null
    var serial_number: String? = null
    var brand: String? = null
    var pin: Int? = null
    var key: String? = null
    var uploadKey: String? = null
    var available: String? = null
    /**
     * The paging and count fields are Int?, so null means not set; startpage and numberpost below
     * hold similar values as strings.
     */
    var limit: Int? = null
    var maxRows: Int? = null
    var rows: Int? = null
    var start: Int? = null
    var page: Int? = null
    var startpage: String? = null
    var numberpost: String? = null
    var keyword: String? = null
    var sort_by: String? = null
    var detail: String? = null
    var fn_name: String? = null
    var fname: String? = null
    var lname: String? = null
    var phone2: String? = null
    var phone3: String? = null
    var lang: String? = null
    var notification: String? = null
    var noti: Int? = null
    var current_password: String? = null
    var new_password: String? = null
    var p_new_password: String? = null
    var avatar: String? = null
    var front: String? = null
    var sendText: String? = null
    var sendName: String? = null
    var area: String? = null
    var recommend: String? = null
    var place: String? = null
    var confirm_password: String? = null
    var allId: String? = null
    var cid: String? = null
    var tid: String? = null
    var uid: String? = null
    var cityid: String? = null
    var edit_name: String? = null
    var edit_tel: String? = null
    var subject: String? = null
    var suggestion: String? = null
    var filter_cid: String? = null
    var filter_gov: String? = null
    var contact2: String? = null
    var device_search: String? = null
    var reason: String? = null
    var cmd: String? = null
    /**
     * From here to person_id every field is a non-null String defaulting to empty, so a fresh
     * instance carries empty strings rather than nulls for these.
     */
    var normal_status: String = ""
    var code_tmp: String = ""
    var leak_first: String = ""
    var leak_second: String = ""
    var sys_a: String = ""
    var sys_b: String = ""
    var dia_a: String = ""
    var dia_b: String = ""
    var pulse_a: String = ""
    var pulse_b: String = ""
    var gender: String = ""
    var weight: String = ""
    var age: String = ""
    var cal: String = ""
    var result: String = ""
    var person_id: String = ""
    /**
     * Nullable fields resume here, and each starts as null.
     */
    var local_id: String? = null
    var amphur_id: String? = null
    var tambon_id: String? = null
    var province_id: String? = null
    var tambon: String? = null
    var table: String? = null
}
