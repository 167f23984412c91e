/*
 * Lets a touch gesture select a run of characters in the text of a PDF-mode page, and stores the
 * page index, start offset and text in a DocumentSelector bound to the panel manager. Each touch
 * opens the document page, maps the touch into page image coordinates, asks for the character
 * index there, and closes the page again.
 */
package com.britefen.note.paint.action

import androidx.compose.ui.graphics.ImageBitmap
import com.britefen.note.paint.core.PanelEvent
import com.britefen.note.paint.core.PanelGlobalSettings
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.drawable.DocumentSelector

class DocumentSelectAction(panelManager: PanelManager) : Action(null) {
    val documentSelector = DocumentSelector()

    var ocrInBackground = false

    init {
        this.panelManager = panelManager
        documentSelector.setManager(panelManager)
    }

    companion object {
        var rightSelect: ImageBitmap? = null
    }

    // Indexes of the first and last selected characters in the page's text.
    private var startIndex = -1
    private var endIndex = -1

    /**
     * Down picks the character under the touch, moves and up extend the selection to the one
     * under them; selectedText is the page text between. A down on no character is not handled
     * while isReturnIfDocumentSelectNothing is set.
     */
    override fun onTouch(panelManager: PanelManager, event: PanelEvent): Boolean {
        val pageIndex = panelManager.getTouchDownPage()
        val page = panelManager.getPage(pageIndex) ?: return false
        val document = panelManager.getDocument(page) ?: return false
        if (!panelManager.isPdfPageMode(page)) return false
        // A move or up is ignored after a down that hit no character, because that down left
        // startIndex at -1.
        if (!event.isDown && startIndex < 0) return false
        val sm = page.getShapeMatrix(panelManager)
        val x = panelManager.toImagePosX(event.x, sm).toDouble()
        val y = panelManager.toImagePosY(event.y, sm).toDouble()
        val width = panelManager.getFixedPageWidth(document, page).toDouble()
        val height = panelManager.getFixedPageHeight(document, page).toDouble()
        val dp = document.openPage(page.getDocumentIndex()) ?: return false
        try {
            val index = dp.getCharIndexAtCoord(width, height, x, y)
            if (event.isDown) {
                // startIndex is cleared first so a down on empty space ends any earlier selection;
                // the early return below still passes through the finally block and closes the
                // page.
                startIndex = -1
                if (index < 0) return !PanelGlobalSettings.instance.isReturnIfDocumentSelectNothing
                startIndex = index
            }
            if (index >= 0) endIndex = index
            if (startIndex >= 0) {
                documentSelector.selectedPageIndex = pageIndex
                // The two ends may come in either order: start 10 and end 4 give start offset 4
                // and substring(4, 11), which is characters 4 to 10 inclusive.
                documentSelector.selectedStartIndex = minOf(startIndex, endIndex)
                documentSelector.selectedText = dp.text.substring(documentSelector.selectedStartIndex, maxOf(startIndex, endIndex) + 1)
            }
        } finally {
            document.closePage(dp)
        }
        return true
    }

    fun release() {
    }

    fun handling(): Boolean {
        return false
    }
}
