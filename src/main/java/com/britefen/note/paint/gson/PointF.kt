package com.britefen.note.paint.gson

import kotlinx.serialization.Serializable

/**
 * A mutable float point, stored as x and y in the note json.
 */
@Serializable
class PointF() {
    var x: Float = 0f
    var y: Float = 0f

    constructor(x: Float, y: Float) : this() {
        this.x = x
        this.y = y
    }

    // Copies the coordinates, so later changes to p do not show here.
    constructor(p: PointF) : this(p.x, p.y)
}
