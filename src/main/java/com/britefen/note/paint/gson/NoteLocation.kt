package com.britefen.note.paint.gson

import com.britefen.note.paint.core.ShapeMatrix
import kotlinx.serialization.Serializable

@Serializable
class NoteLocation() {
    /**
     * Empty defaults let decoding succeed when these fields are absent.
     */
    var noteId: String = ""//笔记
    var pageId: String = ""//笔记的第几页
    var shapeMatrix = ShapeMatrix()//位置信息
    var name: String = ""// 笔记的名称

    // The name is not part of equality; only note, page and position are compared.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        // Null or any non-NoteLocation value is never equal.
        if (other != null && other is NoteLocation) {
            return (noteId == other.noteId) && (pageId == other.pageId) && (shapeMatrix == other.shapeMatrix)
        } else {
            return false
        }
    }


}
