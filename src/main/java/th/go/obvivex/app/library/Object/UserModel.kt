/*
 * Pairs a ValueArea-annotated nullable name with a counter starting at zero.
 */
package th.go.obvivex.app.library.Object

import com.volcaniccoder.volxfastscroll.ValueArea

class UserModel

{

    @ValueArea var name:String?=null

    var counter:Int=0
}
