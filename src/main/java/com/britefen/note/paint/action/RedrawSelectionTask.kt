/*
 * A callable that redraws the selector's selected rect with padding, keeping manager.busy true
 * during the redraw.
 */
package com.britefen.note.paint.action

import com.britefen.note.paint.core.PanelManager

class RedrawSelectionTask(private val manager: PanelManager, private val selectAction: SelectAction) :
    () -> Unit {
    override fun invoke() {
        manager.busy = true
        manager.reDrawWidthPadding(selectAction.mSelector!!.selectedRect())
        manager.busy = false
    }
}
