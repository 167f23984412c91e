/*
 * Sets mBuildingMoveBitmap; MoveBitmapUpdate runs it before building a move bitmap.
 */
package com.britefen.note.paint.core

internal class SetBuildingMoveTrue(private val render: MaterialRender) : () -> Unit {
    override fun invoke() {
        render.panelManager.mBuildingMoveBitmap = true
    }

}
