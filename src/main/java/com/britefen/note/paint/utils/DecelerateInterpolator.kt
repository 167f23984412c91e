/*
 * Wraps a single float value, zero by default, on Interpolator.
 */
package com.britefen.note.paint.utils

class DecelerateInterpolator (value:Float = 0f): Interpolator(){
    val value: Float
    init {
        this.value = value
    }
}
