/*
 * Hit-tests a Compose Path by turning it into a Region clipped to its rounded-out bounds, then
 * testing the point with its coordinates truncated to integers.
 */
package com.britefen.note.paint.utils

import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asAndroidPath

fun Path.contains(x : Float, y: Float) : Boolean{
    val region = Region()
    val path = this.asAndroidPath()
    val bound = RectF()
    path.computeBounds(bound, true)
    region.setPath(this.asAndroidPath(), Region(Rect().apply {bound.roundOut(this)}))
    return region.contains(x.toInt(), y.toInt())
}
