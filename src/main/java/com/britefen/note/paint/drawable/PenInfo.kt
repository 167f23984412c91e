/*
 * Serializable pen settings with an id, color, width, alpha, angle and bottom flag. The defaults
 * are white, width 2 and alpha 255. set copies every field from another PenInfo into this one.
 */
package com.britefen.note.paint.drawable

import android.graphics.Color
import kotlinx.serialization.Serializable

@Serializable
open class PenInfo {
    var id: Int = 0
    var color: Int = Color.WHITE
    var width = 2f
    var alpha = 255
    var angle: Int = 0
    var bottom: Boolean = false
    fun set(info: PenInfo) {
        id = info.id
        color = info.color
        width = info.width
        alpha = info.alpha
        angle = info.angle
        bottom = info.bottom
    }
}
