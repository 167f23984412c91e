/*
 * Draws the same segment from (100, 100) to (200, 200) twice: first through the native Android
 * canvas with a 5-pixel stroke paint, then through Compose with a default Paint.
 */
package com.britefen.note.paint.utils

import android.graphics.Paint
import android.graphics.Path

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.asComposePath
import androidx.compose.ui.graphics.nativeCanvas

fun drawPathTest(canvas: Canvas) {
    val path = Path()

    path.moveTo(100f, 100f)
    path.lineTo(200f, 200f)

    val p = Paint()

    p.setStrokeWidth(5f)
    p.setStyle(Paint.Style.STROKE)
    p.setColor((0xFFFFFF00).toInt())

    canvas.nativeCanvas.drawPath(path, p)
    canvas.drawPath(path.asComposePath(), androidx.compose.ui.graphics.Paint())
}
