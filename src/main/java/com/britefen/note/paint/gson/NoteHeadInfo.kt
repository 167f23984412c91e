/*
 * Mutable serializable header whose defaulted fields let decoding skip absent keys.
 */
package com.britefen.note.paint.gson

import kotlinx.serialization.Serializable

@Serializable
class NoteHeadInfo {
    var version = 0
    var info: NoteInfo? = null
    var password = ""
    var pageCount = 0
    var index = 0
}
