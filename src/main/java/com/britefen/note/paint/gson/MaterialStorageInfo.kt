/*
 * Serializable record of a stored material's name, start, count and info text, which can be
 * converted into the short-named form.
 */
package com.britefen.note.paint.gson

import kotlinx.serialization.Serializable

@Serializable
class MaterialStorageInfo {
    var name = ""
    var start: Long = 0
    var count: Long = 0
    var info = ""

    /**
     * Copies each field one-to-one into a new object: count to c, info to i, name to n and start
     * to s.
     */
    fun toShort() : MaterialStorageInfoShort {
        val s = MaterialStorageInfoShort()
        s.c = count
        s.i = info
        s.n = name
        s.s = start
        return s
    }

    companion object {
        /** Version of the material storage layout, written after Flag.NCC_GSON_FILE_FLAG. */
        fun getVerison(): Int = 1
    }
}
