/*
 * Converts an angle from radians to degrees, with Float in and Float out.
 */
package com.britefen.note.paint.utils

object Math {
    fun toDegrees(radians: Float): Float = (radians * 180.0 / kotlin.math.PI).toFloat()
}
