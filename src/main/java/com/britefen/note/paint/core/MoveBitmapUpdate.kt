/*
 * A callback that builds the bitmap shown while the page is moved or zoomed. It sets
 * mBuildingMoveBitmap, renders the current page with the move matrix, then clears the flag before
 * publishing the result as render.mMoveBitmap.
 */
package com.britefen.note.paint.core

import com.britefen.note.paint.utils.synchronized_

internal class MoveBitmapUpdate(private val render: MaterialRender) : () -> Unit {
    override fun invoke() {
        synchronized_(
            render.panelManager.mBuildingMoveBitmap,
            SetBuildingMoveTrue(render)
        )
        try {
            val bm = render.panelManager.getSuitBitmap(
                render.panelManager.getCurrentPageIndex(),
                false, null, render.panelManager.mMoveShapeMatrix
            )
            // When zoomed out below 0.99 and fewer than MAX_COUNT_OF_DRAW points are on screen,
            // the bitmap is dropped and normal drawing is forced; for example, scale 0.5 with few
            // points returns here.
            if (render.panelManager.mMoveShapeMatrix.scale < 0.99f) {

                val count = render.panelManager.pointsInScreen()

                if (count < PanelManager.Companion.MAX_COUNT_OF_DRAW) {
                    render.panelManager.mForceNormalDraw = true
                    return
                }
            }
            synchronized_(
                render.panelManager.mBuildingMoveBitmap,
                SetBuildingMoveFalse(render)
            )
            // The bitmap is kept only if the panel is still moving or zooming; otherwise it is
            // discarded.
            if (render.panelManager.status === Status.move || render.panelManager.status === Status.zoom) {
                render.mMoveBitmap = bm

            }

        } catch (e: Exception) {
        }
    }

}
