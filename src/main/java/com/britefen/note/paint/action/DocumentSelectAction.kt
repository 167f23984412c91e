package com.britefen.note.paint.action

import androidx.compose.ui.graphics.ImageBitmap
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.drawable.DocumentSelector

/**
 * The panel manager is set here because the base constructor is given no material.
 */
class DocumentSelectAction(panelManager: PanelManager) : Action(null) {
    val documentSelector = DocumentSelector()

    var ocrInBackground = false

    init {
        this.panelManager = panelManager
    }

    companion object {
        /**
         * Kept in the companion, so one bitmap is shared by every instance.
         */
        var rightSelect: ImageBitmap? = null
    }

    fun release() {
    }

    fun handling(): Boolean {
        return false
    }
}
