/*
 * Base animation contract whose members are all open no-ops returning null, so subclasses override
 * only what they support.
 */
package com.obtenor.paint.utils

import com.britefen.note.paint.animator.DefaultAnimatorInterpolator

abstract class Animator {

    var interpolator: DefaultAnimatorInterpolator? = null

    open fun getAnimatedValue(): Any? {
        return null
    }

    open fun addUpdateListener(listener: AnimatorUpdateListener?) {

    }

    open fun addListener(listener: AnimatorListener?) {
    }

    open fun start() {
    }

    open fun cancel() {

    }
}
