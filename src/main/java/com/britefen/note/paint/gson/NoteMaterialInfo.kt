/*
 * Serializable holder for an optional link and mind-map target, both null by default.
 */
package com.britefen.note.paint.gson

import com.britefen.note.paint.drawable.MindMapTarget
import kotlinx.serialization.Serializable

@Serializable
class NoteMaterialInfo {
    var link: NoteLinks? = null
    var mind: MindMapTarget? = null
}
