/*
 * A page-iteration callback that redraws the area around one material once it reaches the page
 * holding it. It returns true on that page and false on every other page.
 */
package com.britefen.note.paint.core

import com.britefen.note.paint.Rect
import com.britefen.note.paint.drawable.Material

internal class PanelManagerReDrawAroundMaterial(
    private val material: Material,
    private val panelManager: PanelManager,
    private val currentSm: ShapeMatrix
) : (Page, ShapeMatrix, Int) -> Boolean {

    override fun invoke(
        page: Page,
        sm: ShapeMatrix,
        pageIndex: Int
    ): Boolean {
        if (page.allMaterials.contains(material)) {
            val rect = Rect(material.rect())
            // The rect goes to the screen through that page's matrix, then back to image space
            // through currentSm, so that reDrawWidthPadding gets coordinates under the panel's
            // current matrix.
            panelManager.rectToScreenPos(rect, sm)
            panelManager.rectToImagePos(rect, currentSm)
            panelManager.reDrawWidthPadding(rect)
            return true
        }
        return false
    }

}
