/*
 * Function object that calls drawLine with a null canvas once per index.
 */
package com.britefen.note.paint.drawable.pen

import com.britefen.note.paint.core.ShapeMatrix

internal class SteelPenReBuildPathLambda(private val pointSize: Int, private val steelPen: SteelPen, private val sm: ShapeMatrix, private val penWidth: Float) : () -> Unit {
    override fun invoke() {
        // Pairs run forward, so the last end index equals pointSize.
        for (i in 0 until pointSize) {
            steelPen.drawLine(null, i, i + 1, sm, penWidth)
        }
    }
}
