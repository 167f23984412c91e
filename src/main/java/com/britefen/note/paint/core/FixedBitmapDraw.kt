/*
 * A no-argument callback that draws the renderer's fixed bitmap onto a canvas through its fixed
 * move matrix, turning anti-aliasing off on the given paint in quick mode.
 */
package com.britefen.note.paint.core

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint

import com.britefen.note.paint.utils.drawBitmap
import com.britefen.note.paint.utils.isRecycled

internal class FixedBitmapDraw(private val bitmap: ImageBitmap?, private val quick:Boolean, private val pa: Paint,
                               private val canvas:Canvas, private val render:MaterialRender)
                                : () -> Unit {
    override fun invoke() {
        // Skips drawing only when the given bitmap is non-null and recycled; a null bitmap still
        // draws.
        if (this.bitmap?.isRecycled() != true) {
            if (this.quick) pa.isAntiAlias = false
            this.canvas.drawBitmap(this.render.mFixedBitmap, this.render.mFixedMoveMatrix1, pa)
        }
    }

}
