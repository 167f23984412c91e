/*
 * Turns the strokes written since the last conversion into recognised text that takes their place
 * on the page as one undoable OcrConvertAction. It remembers the page and the text it made, and
 * tells an optional listener about the upload and the new text. The note, action and status hooks
 * have empty bodies.
 */
package com.britefen.note.paint.core

import com.britefen.note.paint.Rect
import com.britefen.note.paint.action.Action
import com.britefen.note.paint.action.OcrConvertAction
import com.britefen.note.paint.drawable.MultiText

class HandWriteAi(val panelManager: PanelManager) {
    var workingPage: Page? = null
    var onHandWriteAiListener: OnHandWriteAiListener? = null

    fun noteChanged() {
    }

    fun actionChanged(action: Action) {
    }

    fun panelStatusChanged(hasSelectAction: Boolean) {
    }

    var lastAiText: MultiText? = null

    /**
     * Hands the strokes written since the last call (touchEventManager.rms) to the recognizer and
     * replaces them with its text, undoably; an empty answer leaves them as they are.
     */
    fun handleConvert() {
        val pens = ArrayList(panelManager.touchEventManager.rms)
        // The list is cleared before any early return. Strokes skipped because there is no page or
        // no answer are not retried on the next call.
        panelManager.touchEventManager.rms.clear()
        val page = panelManager.currentPage ?: return
        if (pens.isEmpty()) return
        val info = HandWriteRecognizer.recognize(pens)
        if (info.isEmpty()) return
        onHandWriteAiListener?.onUpload(panelManager, pens, info)
        val rect = Rect()
        for (p in pens) rect.union(p.rect())
        val sm = page.getShapeMatrix(panelManager)
        // The text size is 0.8 of the strokes' combined height. The box's top-left corner is
        // converted to a screen position for the insert.
        val text = panelManager.insertText(info, rect.height * 0.8f, panelManager.toScreenPosX(rect.left, sm),
            panelManager.toScreenPosY(rect.top, sm), false, false, false) as? MultiText ?: return
        val action = OcrConvertAction(panelManager, page, panelManager.getCurrentLayerIndex(), pens, text)
        // Adding redo's rect to the strokes' box makes the redraw cover both the removed strokes
        // and the new text.
        rect.union(action.redo(panelManager))
        panelManager.addAction(page, action)
        panelManager.reDrawWidthPadding(rect)
        workingPage = page
        lastAiText = text
        onHandWriteAiListener?.onTextChanged(text, page)
    }
}
