package com.britefen.note.paint.core

import com.britefen.note.paint.action.Action
import com.britefen.note.paint.drawable.MultiText

class HandWriteAi(val panelManager: PanelManager) {
    var workingPage: Page? = null
    var onHandWriteAiListener: OnHandWriteAiListener? = null

    /**
     * These hooks have empty bodies, so calling them has no effect.
     */
    fun noteChanged() {
    }

    fun actionChanged(action: Action) {
    }

    fun panelStatusChanged(hasSelectAction: Boolean) {
    }

    var lastAiText: MultiText? = null

    fun handleConvert() {
        TODO("Not yet implemented")
    }
}
