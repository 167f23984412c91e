/*
 * Extension functions give Compose Path calls that take the note's Rect and a PathDirection. They
 * convert to the Compose geometry Rect and hand off to addRect, addOval, addArc,
 * quadraticBezierTo, reset, addPath and getBounds.
 */
@file:JvmName("PathExtKt")

package com.britefen.note.paint.utils

import androidx.compose.ui.graphics.Path
import com.britefen.note.paint.Rect
import com.britefen.note.paint.toRect

fun Path.addRect(
    rect: Rect,
    direction: PathDirection = PathDirection.CW
) {
    addRect(androidx.compose.ui.geometry.Rect(rect.left, rect.top, rect.right, rect.bottom))
}

fun Path.quadTo(
    x1: Float,
    y1: Float,
    x2: Float,
    y2: Float
) {
    quadraticBezierTo(x1, y1, x2, y2)
}

fun Path.addOval(
    rect: Rect,
    direction: PathDirection
) {
    addOval(rect.toGRect())
}

fun Path.addCircle(
    x: Float,
    y: Float,
    radius: Float,
    direction: PathDirection
) {
    // The direction sets the sign of the sweep: +360 degrees from angle 0 for CW, -360 for CCW.
    if (direction == PathDirection.CW) {
        addArc(Rect.makeFromCenter(x, y, radius).toGRect(), 0f,360f)
    } else {
        addArc(Rect.makeFromCenter(x, y, radius).toGRect(), 0f,-360f)
    }
}

fun Path.rewind(){
    reset()
}

fun Path.Companion.createFrom(
    path: Path
): Path {
    // Builds a new Path by appending path's segments to an empty one.
    val p = Path()
    p.addPath(path)
    return p
}

fun Path.computeBounds(
    rect: Rect,
    b: Boolean
) {
    // Overwrites rect with the path's bounds; nothing is returned.
    rect.set(getBounds().toRect())
}
