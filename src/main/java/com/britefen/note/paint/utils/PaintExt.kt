/*
 * Builds a new Compose Paint by copying each listed property of the given one, so the copy can be
 * restyled separately.
 */
package com.britefen.note.paint.utils

import androidx.compose.ui.graphics.Paint

fun createPaint(paint: Paint): Paint {
    // A fresh Paint starts with defaults, and any property not copied below keeps its default.
    val p = Paint()
    p.strokeJoin = paint.strokeJoin
    p.alpha = paint.alpha
    p.isAntiAlias = paint.isAntiAlias
    p.strokeCap = paint.strokeCap
    p.style = paint.style
    p.blendMode = paint.blendMode
    p.color = paint.color
    p.colorFilter = paint.colorFilter
    p.filterQuality = paint.filterQuality
    p.pathEffect = paint.pathEffect
    p.shader = paint.shader
    p.strokeWidth = paint.strokeWidth
    p.strokeMiterLimit = paint.strokeMiterLimit
    return p
}
