/*
 * Eases progress so change is fast at first and slows near the end: factor 1 maps 0.5 to 0.75, and
 * larger factors flatten sooner.
 */
package com.britefen.note.paint.animator

import kotlin.math.pow
import com.britefen.note.paint.utils.Utils

class DecelerateInterpolator(var factor: Float = 1.0f): DefaultAnimatorInterpolator() {

    override fun updateValue(value: Float): Float {
        var result = 0.0f
        if (Utils.isFloatEqual(factor, 1.0f)) {
            result = 1.0f - (1.0f - value) * (1.0f - value)
        } else {
            result = (1.0 - (1.0 - value).pow(2.0 * factor)).toFloat()
        }
        return result
    }
}
