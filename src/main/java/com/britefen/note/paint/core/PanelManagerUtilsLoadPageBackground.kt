/*
 * A task that loads one page's data from the note's resource folder and reapplies the given matrix
 * in fixed-page mode. It then either redraws the panel or, in PDF mode, loads the page's PDF
 * bitmap, and finally frees pages out of view.
 */
package com.britefen.note.paint.core

import com.britefen.note.paint.gson.NoteInfo
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.XLog

internal class loadPageBackground(
    private val page: Page,
    private val noteInfo: NoteInfo,
    private val manager: PanelManager,
    private val sm: ShapeMatrix,
    private val draw: Boolean) : () -> Unit {
    override fun invoke() {
        try {
            page.setImmediate(true)
            page.load(noteInfo.resWithDir + "/" + page.getPageInfo().id + Page.suffix)
            if (manager.isFixedPageMode) {
                page.getShapeMatrix(manager).set(sm)
            }
            if (draw) {
                manager.stopReDrawBitmap()
                Utils.sleep(10L)
                manager.reDraw()
            } else if (manager.isPdfPageMode()) {
                manager.pdfHelp.loadPdfPageOriginBitmap(manager.getDocument(page), noteInfo.pdfPath, page)
            }
            manager.pageManager.freeAwayPages()
        } catch (e: Exception) {
            XLog.error("load page", e)
        } finally {
            // busy is cleared only for drawing runs, even after a failure.
            if (draw) {
                manager.busy = false
            }
        }
    }
}
