/*
 * A per-page callback used when iterating pages, which paints each page's background into one
 * canvas. It fills the page's clip rect with pa. For a document page with an extension rect, it
 * clips to that rect and fills it with pdfColor; otherwise it clips to the page rect. It then
 * draws the background and restores the canvas, returning false for every page.
 */
package com.britefen.note.paint.core

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Paint

import com.britefen.note.paint.utils.clipRect
import com.britefen.note.paint.utils.drawColor
import com.britefen.note.paint.utils.drawRect

private class PanelManagerDrawBackground(
    private val panelManager: PanelManager,
    private val canvas: Canvas,
    private val pa: Paint,
    private val pdfColor: Int
) : (Page, ShapeMatrix, Int) -> Boolean {

    override fun invoke(
        page: Page,
        sm: ShapeMatrix,
        pindex: Int
    ): Boolean {
        val clip = panelManager.getClipRect(page, sm)
        // The save pairs with the restore at the end, so each page's clip does not leak to the
        // next; errors from restore are ignored.
        canvas.save()
        clip?.let {

            canvas.drawRect(it, pa)

            var hasExtended = false
            if (page.isDocument()) {
                page.getRect()?.let {
                    panelManager.getPageExtendRect(
                        panelManager.getNoteInfo(),
                        it,
                        sm
                    )?.let { nr ->
                        canvas.clipRect(nr)
                        canvas.drawColor(pdfColor)
                        hasExtended = true
                    }
                }
            }

            // The page's own clip applies only when no extension clip was set.
            if (!hasExtended) {
                canvas.clipRect(it)
            }
        }
        panelManager.drawBackgroud(
            panelManager.getDocument(page),
            panelManager.getNoteInfo(),
            canvas,
            page,
            null,
            sm,
            false,
            true
        )
        try {
            canvas.restore()
        } catch (_: Exception) {
        }
        return false
    }

}
