/*
 * Carries a shape's width, colors, flags and point count as one serializable record, which
 * ShapeTool writes as a string just before its point coordinates.
 */
package com.britefen.note.paint.drawable

import android.graphics.Color
import com.britefen.note.paint.ui.Colors
import kotlinx.serialization.Serializable

@Serializable
class ShapeToolInfo {
    var width = 0f
    var color = Color.BLACK
    var fillColor: Int = Colors.TRANSPARENT
    var dotted = false
    var closePath = true
    var alpha = 255
    /**
     * Count of x, y float pairs that readObject reads after this record.
     */
    var pointSize : Int = 0
    var square = false
    var bottom = true
    var arrow : Int = 0
    var mapUuid : String = ""
    var cardUuid : String = ""
    var itemUuid : String = ""
}
