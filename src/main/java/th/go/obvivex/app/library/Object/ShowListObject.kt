/*
 * Holds one record's values as independent mutable properties with no methods, so any code can set
 * or read any field in any order. Every property except version_description starts as null, so
 * readers must handle null for each field that was never assigned.
 */
package th.go.obvivex.app.library.Object

class ShowListObject {
    var hits: String? = null
    var version_normal_status: String? = null
    var normal_status: String? = null
    /**
     * A nullable Boolean has three states (true, false and null when unset), so a condition needs
     * an explicit test such as show_faq == true.
     */
    var show_faq: Boolean? = null

    var id: Int? = null
    var damage_id: String? = null
    var title: String? = null
    var img: String? = null
    var title_detail: String? = null
    var detail: String? = null
    var header: String? = null
    var description: String? = null
    /**
     * uploadKey and upload_key are separate properties, and setting one leaves the other
     * unchanged, so writers and readers must agree on which one they use.
     */
    var uploadKey: String? = null
    var upload_key: String? = null
    var file_len: Int? = null
    /**
     * displayImage and display_image are likewise independent, and nothing copies a value between
     * them.
     */
    var displayImage: String? = null
    var display_image: String? = null
    var date: String? = null
    var name: String? = null
    var code: String? = null
    var code_tmp: String? = null
    var latitude: String? = null
    var longitude: String? = null
    var position: String? = null
    var TmpSm: String? = null
    var TmpEm: String? = null
    /**
     * temp is a Float, unlike the text properties around it, so it holds a number with no parsing
     * needed.
     */
    var temp: Float? = null
    var water: String? = null
    var owner: String? = null
    var tel: String? = null
    var time: String? = null
    var error_status: String? = null
    var from: String? = null
    var youtube_id: String? = null
    var tocontact: String? = null
    var phone: String? = null
    var user_type_class: String? = null
    var address: String? = null
    var status: String? = null
    var link: String? = null
    var link_video: String? = null
    var status_int: String? = null
    var station: String? = null
    var owner_name: String?= null
    var index_color: String? = null
    /**
     * rating is also a nullable Float rather than text.
     */
    var rating: Float? = null
    var comment: String? = null
    var len: String? = null
    var create_date: String? = null
    var create_by: String? = null
    /**
     * longtitude is a separate property from longitude above, so a value stored in one is not
     * visible through the other.
     */
    var longtitude: String? = null
    var amphur_id: String? = null
    var province_id: String? = null
    var tambon_id: String? = null
    var tel1: String? = null
    var email: String? = null
    var imgcount: String? = null
    var version: String? = null
    var icon: String? = null
    var available: String? = null
    var read_status: String? = null
    var subject: String? = null
    var type: String? = null
    var phone2: String? = null
    var phone3: String? = null
    var location: String? = null
    var cate_name: String? = null
    var love: String? = null
    var discount: String? = null
    var cost: String? = null
    var place: String? = null
    var eventTmpSDate: String? = null
    var eventTmpEDate: String? = null
    var fn_name: String? = null
    var type_id: String? = null
    var brand: String? = null
    var level_id: String? = null
    var table: String? = null
    var sDay: String? = null
    var sMonth: String? = null
    var sYear: String? = null
    var eDay: String? = null
    var eMonth: String? = null
    var eYear: String? = null
    /**
     * version_description is the only non-null property: it starts as an empty string, so it can
     * be read without a null check and can never be set to null.
     */
    var version_description: String = ""
    var cid: String? = null
    var cmd: String? = null
    var event_date: String? = null
    var check_date: String? = null
    var check_date_next: String? = null
    var check_tmp_date: String? = null
    var check_tmp_date_next: String? = null
    var emergency_tel1: String? = null
    var emergency_tel2: String? = null
    var emergency1: String? = null
    var emergency2: String? = null
    var image_after: String? = null
    var work_place: String? = null
    var num_page: String? = null
    /**
     * num is an Int while num_page is a String, so comparing or combining them needs a conversion.
     */
    var num: Int? = null
    var image_reply: String? = null
    var serial_number: String? = null
    var reply: String? = null
    var reply_by_admin: String? = null

    var controller: String? = null
    var form: String? = null
    var fullname: String? = null
    var countdown: String? = null
    var near_location: String? = null


}
