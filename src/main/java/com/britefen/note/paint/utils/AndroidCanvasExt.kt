/*
 * Adds Compose Canvas helpers that call straight through to the Android canvas.
 */
package com.britefen.note.paint.utils

import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PorterDuff
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.nativeCanvas

fun Canvas.drawColor(color: Int) {
    // OR-ing in 0xff000000 forces full alpha, so 0x80FF0000 paints opaque red.
    this.nativeCanvas.drawColor(color or 0xff000000.toInt())
}

fun Canvas.clean() {
    this.nativeCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
}

fun Canvas._resetMatrix() {
    this.nativeCanvas.setMatrix(Matrix())
}
