package com.britefen.note.paint.drawable

import com.britefen.note.paint.Rect

/**
 * One point of a pen stroke. rect covers the segment from the previous point, padded by the
 * stroke width; the first point's rect is empty.
 */
class PenDataPoint() {
    var x = 0f
    var y = 0f
    var rect: Rect? = null

    constructor(x: Float, y: Float) : this() {
        this.x = x
        this.y = y
    }
}
