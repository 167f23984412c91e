/*
 * Renders the manager's current bitmap into a 297x421 thumbnail and writes it as thumb.png in the
 * note's resource directory. When the manager has no current bitmap, it returns early and writes
 * nothing. The canvas is first filled with the current page's background color, or with -1 when
 * there is no page, and the scaled bitmap is drawn on top.
 */
package com.britefen.note.paint.utils

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.ImageBitmapConfig
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Paint

import com.britefen.note.paint.core.Page
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.gson.Note
import com.britefen.note.paint.extends_.setAntiAlias
import com.britefen.note.paint.setScale

internal class ThumbnailRenderer(private val manager: PanelManager, private val note: Note) :
    () -> Unit {
    override fun invoke() {
        val thumb: ImageBitmap = createBitmap(
            297,
            421,
            ImageBitmapConfig.Argb8888
        )

        val currentBitmap = manager.currentBitmap ?: return

        val b: ImageBitmap = currentBitmap
        val w = b.width
        val h = b.height
        val trh = thumb.height
        val trw = thumb.width
        var scale = 1f
        // The scale fits the shorter side. A 2000x1000 bitmap gives 421/1000 = 0.421, and a
        // 1000x2000 one gives 297/1000 = 0.297.
        if (w > h) {
            scale = trh * 1f / h
        } else {
            scale = trw * 1f / w
        }
        val c: Canvas = createCanvas(thumb)
        val m: Matrix = Matrix()
        m.setScale(scale, scale)
        val page: Page? = manager.currentPage
        if (null != page) c.drawColor(page.getPageInfo().backgroundColor)
        else c.drawColor(-1)
        val p: Paint = Paint()
        p.setAntiAlias(true)

        // Vẽ nội dung ảnh
        val bm: ImageBitmap? = manager.currentBitmap
        // A recycled bitmap is skipped, so the thumbnail keeps only the background.
        if (bm != null && !bm.isRecycled()) {
            c.drawBitmap(bm,m,p)
        }

        // Lưu thumbnail
        BitmapUtils.saveBitmapToPngFile(
            thumb,
            NoteFileUtils.getResDir(note.notePath) + "/thumb.png"
        )

        // Giải phóng bộ nhớ
        thumb.recycle()
    }
}
