/*
 * Serializable record whose fields all have defaults, so decoding accepts input that omits any of
 * them.
 */
package com.britefen.note.paint.gson

import kotlinx.serialization.Serializable

@Serializable
class PageFileInfo {
    var id:String = ""
    var usn:Long = 0
    var customPage:String = ""
    var res:String = ""
    var di:Int = -2
    var pdf:String = ""
}
