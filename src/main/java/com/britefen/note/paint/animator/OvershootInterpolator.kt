/*
 * Maps progress 0 to 0 and 1 to 1 but rises above 1 in between; with tension 1, 0.75 gives about
 * 1.031.
 */
package com.britefen.note.paint.animator

class OvershootInterpolator(var mTension: Float = 1.0f): DefaultAnimatorInterpolator() {

    override fun updateValue(value: Float): Float {
        var t = value
        t -= 1.0f
        return t * t * ((mTension + 1) * t + mTension) + 1.0f
    }
}
