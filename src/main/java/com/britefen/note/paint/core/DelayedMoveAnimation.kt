/*
 * A callable that, when run later, starts a panel move animation from a fixed start point, but
 * only while the manager's moveAnimationTime still equals the time captured when it was built.
 */
package com.britefen.note.paint.core

import com.britefen.note.paint.utils.Interpolator
import kotlin.jvm.internal.Ref

// Runs the move animation only if no newer animation was scheduled since `time`
internal class DelayedMoveAnimation(
    private val time: Long,
    private val manager: TouchEventManager,
    private val fromX: Float, private val fromY: Float,
    private val toX: Ref.FloatRef, private val toY: Ref.FloatRef,
    private val duration: Ref.IntRef, private val interpolator: Ref.ObjectRef<Interpolator>,
) : () -> Unit {
    override fun invoke() {
        if (time == manager.moveAnimationTime) {
            // Target, duration and interpolator are read from the Ref holders only at this point,
            // so values the caller writes after scheduling are the ones used.
            manager.panelManager.moveAnimation(
                fromX,
                fromY,
                toX.element,
                toY.element,
                -1f,
                -1f,
                false,
                duration.element.toLong(),
                true,
                interpolator.element
            )
        }
    }
}
