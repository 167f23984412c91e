/*
 * Serializable outline node holding a title, page index and native pointer, with child nodes
 * forming a tree.
 */
package com.britefen.note.paint.core.pdf

import kotlinx.serialization.Serializable

@Serializable
class Bookmark {
    val children: MutableList<Bookmark> = mutableListOf()
    var title: String? = null
    var pageIdx: Long = 0
    var nativePtr: Long = 0

    fun hasChildren(): Boolean {
        return children.isNotEmpty();
    }
}
