/*
 * Serializable page storage record whose properties are all mutable and default to zero, false, an
 * empty string or an empty list.
 */
package com.britefen.note.paint.gson

import kotlinx.serialization.Serializable

@Serializable
class PageStorageInfo {
    var start = 0L
    var count = 0L
    var customBackgroundStart = 0L
    var customBackgroundInfoStart = 0L
    var customBackgroundEnd = 0L
    var id = ""
    var isDocument = false
    var docIndex = 0
    var pdfPath = ""
    var materials: MutableList<MaterialStorageInfo> = java.util.ArrayList()
}
