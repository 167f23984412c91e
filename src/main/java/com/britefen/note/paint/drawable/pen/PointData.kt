/*
 * Pairs a path with a rect, plus an optional pen and a counter.
 */
package com.britefen.note.paint.drawable.pen

import androidx.compose.ui.graphics.Path

import com.britefen.note.paint.Rect

class PointData(p: Path, r: Rect) {
    var pen: BasePen? = null
    var path: Path
    var rect: Rect
    var count = 0

    init {
        path = p
        rect = r
    }
}
