/*
 * Per-tick callback; AnimatorMisc calls it while running so the listener can read
 * getAnimatedValue.
 */
package com.obtenor.paint.utils

interface AnimatorUpdateListener {
    fun onAnimationUpdate(animation: ValueAnimator)
}
