/*
 * Function object that passes its canvas to drawLine once per index.
 */
package com.britefen.note.paint.drawable.pen

import androidx.compose.ui.graphics.Canvas

import com.britefen.note.paint.core.ShapeMatrix

internal class SteelPenDrawPenLambda(private val pointSize: Int, private val steelPen: SteelPen, private val canvas: Canvas, private val shapeMatrix: ShapeMatrix, private val penWidth: Float) : () -> Unit {
    override fun invoke() {
        // Pairs each index with the previous one, so the first call gets start -1.
        for (i in 0 until pointSize) {
            steelPen.drawLine(canvas, i - 1, i, shapeMatrix, penWidth)
        }
    }
}
