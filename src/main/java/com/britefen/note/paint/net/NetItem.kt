package com.britefen.note.paint.net

import com.britefen.note.paint.storage.File
import com.britefen.note.paint.utils.Utils
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding fills in any field absent from the input.
 */
@Serializable()
class NetItem() {
    // The argument is not applied; all fields keep their defaults.
    constructor(path: String) : this()

    // The argument is not applied; all fields keep their defaults.
    constructor(file: File) : this()

    var modified: Long = 0
    var name: String = ""
    /**
     * Defaults to the literal text "displayName", not null, although the type allows null.
     */
    var displayname: String? = "displayName"
    var creation: Long = 0
    var length: Long = 0
    var contentType: String = ""
    var path: String = ""
    var isDirectory: Boolean = false
    var id: String = ""
    var recycled: Boolean = false


    override fun toString(): String {
        return Utils.gsonToString(this)
    }


}
