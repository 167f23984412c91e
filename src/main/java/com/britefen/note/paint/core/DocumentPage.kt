/*
 * Declares the page of an opened document, whose subclasses supply its size, links, text and
 * annotation count, draw it into a bitmap and map points to character indices and character rects.
 * The text-rect pair returns no rects unless a subclass overrides it.
 */
package com.britefen.note.paint.core

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Matrix
import com.britefen.note.paint.Rect
import com.britefen.note.paint.core.pdf.Link

abstract class DocumentPage {
    abstract fun render(destination: ImageBitmap, destClip: Rect?, transform: Matrix?, withAnnotate: Boolean = true)

    abstract val width: Int
    abstract val height: Int
    abstract val links: List<Link>
    abstract val text: String

    // 获取页面索引
    abstract val pageIndex: Int

    /// annotation count
    abstract fun getAnnotCount(): Int

    /// get char at point (x,y)
    abstract fun getCharIndexAtCoord(
        width: Double, height: Double, x: Double, y: Double,
        xTolerance: Double = 10.0, yTolerance: Double = 10.0
    ): Int

    /// get char rect
    abstract fun getCharRect(index: Int, width: Double, height: Double): Rect

    /**
     * The default count of 0 makes a caller that loops from 0 until this count get no rects.
     */
    open fun getTextRectCount(startIndex: Int, count: Int): Int {
        return 0
    }

    /**
     * The default gives no rect for any index, and mapNotNull callers drop it.
     */
    open fun getTextRect(rectIndex: Int, width: Int, height: Int): Rect? {
        return null
    }
}
