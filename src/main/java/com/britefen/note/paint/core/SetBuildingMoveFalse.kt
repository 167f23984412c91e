/*
 * Clears mBuildingMoveBitmap; MoveBitmapUpdate runs it after building a move bitmap.
 */
package com.britefen.note.paint.core

internal class SetBuildingMoveFalse(private val render: MaterialRender) : () -> Unit {
    override fun invoke() {
            render.panelManager.mBuildingMoveBitmap = false
    }

}
