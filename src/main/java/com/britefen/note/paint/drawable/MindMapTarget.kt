/*
 * Serializable holder for three identifier strings, each empty until it is assigned.
 */
package com.britefen.note.paint.drawable

import kotlinx.serialization.Serializable

@Serializable
class MindMapTarget {
    var mapUuid = ""
    var cardUuid = ""
    var itemUuid = ""
}
