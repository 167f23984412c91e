/*
 * Holds a text selection on a document page: the page index, the selected text, and the position
 * where that text starts. newInstance gives an empty selector, and rectWithSelector returns an
 * empty Rect.
 */
package com.britefen.note.paint.drawable

import com.britefen.note.paint.Rect
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.core.ShapeMatrix

open class DocumentSelector : Material() {
    var selectedPageIndex: Int = 0
    var selectedText: String = ""
    // Index of selectedText's first character in the page's text.
    var selectedStartIndex: Int = 0

    open override fun newInstance(manager: PanelManager): Material {
        return DocumentSelector()
    }

    fun rectWithSelector(shapeMatrix: ShapeMatrix): Rect {
        return Rect()
    }
}
