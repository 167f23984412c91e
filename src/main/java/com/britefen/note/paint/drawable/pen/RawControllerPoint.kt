/*
 * Snapshot of a `ControllerPoint`'s position, rect and width; `rawWidth` stays at `SET_INVALID`
 * until captured.
 */
package com.britefen.note.paint.drawable.pen

import com.britefen.note.paint.Rect

class RawControllerPoint {
    var rawX = 0f
    var rawY = 0f
    var rawRect: Rect? = null
    var rawWidth = ControllerPoint.SET_INVALID
    constructor() {}
    constructor(point: ControllerPoint) {
        rawX = point.x
        rawY = point.y
        // Uses `getRect()`, so a point without a stored rect yields its computed square.
        rawRect = Rect(point.getRect())
        rawWidth = point.width
    }

    constructor(other: RawControllerPoint) {
        rawRect = Rect(other.rawRect)
        rawWidth = other.rawWidth
        rawX = other.rawX
        rawY = other.rawY
    }
}
