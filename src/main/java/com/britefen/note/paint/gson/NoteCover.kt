/*
 * Serializable cover record for a note path, holding the cover string, an illustration flag and
 * colours. clone() copies it deeply by round-tripping through a JSON string.
 */
package com.britefen.note.paint.gson

import com.britefen.note.paint.utils.Utils
import kotlinx.serialization.Serializable

@Serializable
class NoteCover() {
    var notePath: String = "" // 笔记路径
    var cover: String = "" // 封面
    var isIllustCover: Boolean = false // 是否插图

    /**
     * 深度克隆
     */
    fun clone(): NoteCover {
        val jsonString: String = Utils.gsonToString(this)
        // If parsing yields null, a fresh empty cover is returned instead.
        return Utils.stringToGson(jsonString, NoteCover()) ?: NoteCover()
    }

    constructor(notePath: String, cover: String) : this() {
        this.notePath = notePath
        this.cover = cover
    }

    var color: Int = 0 // 颜色
    var colorList: MutableList<Int> = arrayListOf() // 颜色列表

    companion object {
        fun decodeCover(cover: String): Any {
            // Hands back the same string, with no decoding.
            return cover
        }
    }
}
