/*
 * Holds a storage record under one-letter serialized keys, and toFull copies its four values into
 * a new MaterialStorageInfo.
 */
package com.britefen.note.paint.gson

import kotlinx.serialization.Serializable

@Serializable
class MaterialStorageInfoShort {
    var i: String = "" //info
    var n: String = "" //name
    var s: Long = 0 //start
    var c: Long = 0 //count

    /**
     * Each call builds a separate object.
     */
    fun toFull(): MaterialStorageInfo {
        val m = MaterialStorageInfo()
        m.count = c; m.info = i; m.name = n; m.start = s
        return m
    }
}
