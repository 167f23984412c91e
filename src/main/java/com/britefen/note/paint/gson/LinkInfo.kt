/*
 * Serializable record of a link target inside a note: note and page ids plus one kind of target,
 * either a material id, an image coordinate or a list of points. Each factory fills the ids from
 * NoteInfo and Page, then sets its own target fields.
 */
package com.britefen.note.paint.gson

import com.britefen.note.paint.Rect
import com.britefen.note.paint.core.Page
import com.britefen.note.paint.drawable.Material
import kotlinx.serialization.Serializable

@Serializable
open class LinkInfo {

    var noteId: String = ""
    var pageId: String = ""
    /**
     * Stays 0 for links made by the coordinate or point factories.
     */
    var materialId: Int = 0
    var content: String = ""
    var x = 0f
    var y = 0f
    var points: MutableList<PointF>? = null
    /**
     * True for coordinate and point links, false for material links.
     */
    var position: Boolean = false
    /**
     * None of the factories set this, so it stays null for them.
     */
    var materailRect: Rect? = null

    constructor()

    companion object {
        fun create(noteInfo: NoteInfo, page: Page, material: Material): LinkInfo {
            return LinkInfo().apply {
                noteId = noteInfo.id
                pageId = page.getId()
                materialId = material.id
            }
        }

        fun create(noteInfo: NoteInfo, page: Page, imageX: Float, imageY: Float): LinkInfo {
            return LinkInfo().apply {
                noteId = noteInfo.id
                pageId = page.getId()
                x = imageX
                y = imageY
                position = true
            }
        }

        fun create(noteInfo: NoteInfo, page: Page, points: List<PointF>): LinkInfo {
            return LinkInfo().apply {
                noteId = noteInfo.id
                pageId = page.getId()
                // toMutableList makes a new list, so later changes to the caller's list do not
                // reach this link.
                this.points = points.toMutableList()
                position = true
            }
        }
    }
}
