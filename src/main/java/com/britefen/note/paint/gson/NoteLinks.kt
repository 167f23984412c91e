/*
 * Serializable container holding a mutable, initially empty list of LinkInfo entries.
 */
package com.britefen.note.paint.gson

import kotlinx.serialization.Serializable

@Serializable
class NoteLinks() {
    var links: MutableList<LinkInfo> = mutableListOf()
}
