/*
 * Lifecycle callbacks for an animation; the two-argument overloads forward to the single-argument
 * forms by default and ignore isReverse.
 */
package com.obtenor.paint.utils

interface AnimatorListener {
    fun onAnimationStart(animation: Animator, isReverse: Boolean) {
        onAnimationStart(animation)
    }

    fun onAnimationEnd(animation: Animator?, isReverse: Boolean) {
        onAnimationEnd(animation)
    }

    fun onAnimationStart(animation: Animator?)
    fun onAnimationEnd(animation: Animator?)
    fun onAnimationCancel(animation: Animator?)
    fun onAnimationRepeat(animation: Animator?)
}
