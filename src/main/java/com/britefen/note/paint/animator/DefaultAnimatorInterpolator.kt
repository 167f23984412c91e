/*
 * Base interpolator that maps progress to itself; subclasses override updateValue to reshape the
 * curve.
 */
package com.britefen.note.paint.animator

open class DefaultAnimatorInterpolator {

    open fun updateValue(value: Float): Float {
        return value
    }
}
