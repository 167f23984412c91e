package com.britefen.note.paint.gson

import kotlinx.serialization.Serializable

/**
 * One pen of the pen box. width is in dp and type is a PenType ordinal.
 */
@Serializable
class PenBoxPenInfo {
    var type: Int = 0
    var color: Int = 0
    var alpha: Int = 255
    var width: Float = 2f
    var autoShape: Boolean = true
    var markBottom: Boolean = true
}
