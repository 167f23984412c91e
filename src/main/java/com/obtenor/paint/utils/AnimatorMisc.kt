/*
 * Time-driven animator that ticks on a repeating interval through Utils.runInterval and works out
 * progress from elapsed wall-clock time rather than by counting frames. start() installs a default
 * interpolator if none is set and passes four lambdas. The one that sets isRunning also records
 * startTime, and both the tick and getAnimatedValue depend on those values. cancelAnimator is the
 * shared stop flag, set by the tick once duration has elapsed or by cancel().
 */
package com.obtenor.paint.utils

import com.britefen.note.paint.animator.DefaultAnimatorInterpolator
import com.britefen.note.paint.core.Context
import com.britefen.note.paint.utils.Utils

class AnimatorMisc(context: Context) : ValueAnimator() {
    private var isDisableSystemAnimatorScale = true
    private var animatorUpdateListener: AnimatorUpdateListener? = null
    private var animatorListener: AnimatorListener? = null
    private var isRunning = false
    private var startTime: Long = 0
    var startDelay: Long = 0
    var duration: Long = 1000 // 设置默认执行时间为1s
    private var cancelAnimator = false
    override fun addUpdateListener(listener: AnimatorUpdateListener?) {
        this.animatorUpdateListener = listener
    }

    override fun addListener(listener: AnimatorListener?) {
        this.animatorListener = listener
    }

    /**
     * Progress is elapsed divided by duration, so 500 ms into a 1000 ms run gives 0.5 for the
     * interpolator; with no interpolator the result is -1.0f.
     */
    override fun getAnimatedValue(): Any? {
        // 根据时间、开始时间以及持续时间，来计算当前属性值。
        return if (interpolator != null) interpolator!!.updateValue((Utils.currentTime() - startTime) * 1.0f / duration) else -1.0f
    }

    override fun start() {
        cancelAnimator = false

        // 添加默认插值器
        if (interpolator == null) {
            interpolator = DefaultAnimatorInterpolator()
        }

        // The interval is 1000/refreshRate truncated, so 60f gives 16 ms.
        Utils.runInterval(
            (1000 / refreshRate).toLong(),
            startDelay,
            -1,
            {
                if (isRunning) {
                    if (animatorUpdateListener != null) {
                        animatorUpdateListener!!.onAnimationUpdate(this)
                    }
                    if (Utils.currentTime() - startTime >= duration) {
                        cancelAnimator = true
                    }
                } else {
                    cancel()
                }
            },
            {
                isRunning = true
                startTime = Utils.currentTime()
                if (animatorListener != null) {
                    animatorListener!!.onAnimationStart(this)
                }
            },
            {
                // wasRunning prevents a second onAnimationEnd after cancel() has already cleared
                // isRunning and reported the end.
                val wasRunning = isRunning
                isRunning = false
                if (wasRunning && animatorListener != null) {
                    animatorListener!!.onAnimationEnd(this)
                }
            },
            { cancelAnimator })
    }

    override fun cancel() {
        if (isRunning) {
            isRunning = false
            if (animatorListener != null) {
                animatorListener!!.onAnimationEnd(this)
            }
            cancelAnimator = true
        }
    }

    companion object {
        var refreshRate = 60f
    }
}
