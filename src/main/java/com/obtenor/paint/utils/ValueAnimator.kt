/*
 * Open pass-through layer over Animator: every override just calls super, so behaviour stays the
 * base no-ops until a subclass such as AnimatorMisc replaces these methods.
 */
package com.obtenor.paint.utils

open class ValueAnimator: Animator() {
    override fun addUpdateListener(listener: AnimatorUpdateListener?) {
        super.addUpdateListener(listener)
    }

    override fun getAnimatedValue(): Any? {
        return super.getAnimatedValue()
    }

    override fun addListener(listener: AnimatorListener?) {
        super.addListener(listener)
    }

    override fun start() {
        super.start()
    }

    override fun cancel() {
        super.cancel()
    }
}
