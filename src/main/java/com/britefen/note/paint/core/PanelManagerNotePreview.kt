/*
 * Draws note pages and their PDF backgrounds onto Compose canvases, and builds preview bitmaps for
 * note files, as extension functions on PanelManager. The PDF background drawer uses a cached page
 * bitmap when one exists, renders the page when not, and fills a placeholder colour when neither
 * is available. The two page drawers load the page on demand and paint its materials through a
 * ShapeMatrix: one scales all content to fit a target size, the other starts from a caller's
 * matrix. The note preview prefers a saved thumbnail and otherwise reads the note's first page and
 * renders it through getPagePreview, copying the result into a caller-supplied bitmap when one is
 * usable.
 */
package com.britefen.note.paint.core

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import com.britefen.note.paint.Rect
import com.britefen.note.paint.extends_.setColor
import com.britefen.note.paint.gson.NoteInfo
import com.britefen.note.paint.misc.PdfHelp
import com.britefen.note.paint.storage.File
import com.britefen.note.paint.storage.NoteByteInputStream
import com.britefen.note.paint.utils.BitmapUtils
import com.britefen.note.paint.utils.NoteFileUtils
import com.britefen.note.paint.utils.PaintView
import com.britefen.note.paint.utils.PanelConstants
import com.britefen.note.paint.utils.XLog
import com.britefen.note.paint.utils.clean
import com.britefen.note.paint.utils.clipRect
import com.britefen.note.paint.utils.createCanvas
import com.britefen.note.paint.utils.drawBitmap
import com.britefen.note.paint.utils.drawColor
import com.britefen.note.paint.utils.drawRect
import com.britefen.note.paint.utils.isRecycled
import com.britefen.note.paint.utils.recycle

/**
 * Returns without drawing when no document or page exists at index; fromFile sets anti-aliasing on
 * the cached-bitmap path and is passed to the PDF renderer on the other.
 */
fun PanelManager.drawPdfScaleBackground(canvas: Canvas, sm: ShapeMatrix, index: Int, fromFile: Boolean = true) {
    val document = getDocument(index) ?: return
    val page = getPage(index) ?: return
    val noteInfo = this.getNoteInfo()
    // Use the cached PDF page bitmap when available
    val bitmap = pdfHelp.inCache(document.getPath(), index)
    // The whole cached bitmap is the source, and the destination is the fixed page size mapped to
    // screen coordinates, so the bitmap is stretched to the page's on-screen area.
    if (bitmap != null) {
        val pdfRect = Rect(0, 0, bitmap.width, bitmap.height)
        val pageWidth = getFixedPageWidth(document, page)
        val pageHeight = getFixedPageHeight(document, page)
        val rect = Rect(0, 0, pageWidth.toInt(), pageHeight.toInt())
        rectToScreenPos(rect, sm)

        val clipRect = getClipRect(page)
        // The clip area is filled with the note's document colour first, so any part the bitmap
        // does not cover shows that colour.
        clipRect?.also { cr -> canvas.drawRect(cr, Paint().also { pt -> pt.setColor(noteInfo.documentColor); pt.isAntiAlias = fromFile }) }

        var restore = false
        // The restore flag records whether save was called, keeping save and restore balanced when
        // there is no clip rect.
        getClipRectWithoutExtend(page)?.also { cr ->
            restore = true
            canvas.save()
            canvas.clipRect(cr)
        }

        // A recycled bitmap is skipped, and any exception from drawing it is swallowed so the rest
        // of the page still draws.
        if (!bitmap.isRecycled())
            try {
                canvas.drawBitmap(bitmap, pdfRect, rect, Paint().also { pt -> pt.isAntiAlias = fromFile })
            } catch (_: Exception) {}

        if (restore) canvas.restore()
    } else {
        val obm = pdfHelp.getPdfPageOriginBitmap(document, noteInfo.pdfPath, page, false, true, fromFile)

        if (obm != null) {
            val pdfRect = Rect(0, 0, obm.width, obm.height)

            val pageWidth = getFixedPageWidth(document, page)
            val pageHeight = getFixedPageHeight(document, page)
            val rect = Rect(0, 0, pageWidth.toInt(), pageHeight.toInt())
            rectToScreenPos(rect, sm)

            // The extended page area is filled with the document colour only when the page has a
            // rect and an extend rect is returned.
            page.rect()?.also { pr -> getPageExtendRect(noteInfo, pr, sm)?.also { er -> canvas.drawRect(er, Paint().also { it.setColor(noteInfo.documentColor) }) } }

            if (!obm.isRecycled())
                // Anti-aliasing is turned off while a move animation runs.
                canvas.drawBitmap(obm, pdfRect, rect, Paint().also { pt -> pt.isAntiAlias = !inMoveAnimation })
        } else {
            // No PDF bitmap available: fill the page area with the placeholder color
            var rect = Rect()
            page.rect()?.also { pr ->
                getPageExtendRect(noteInfo, pr, sm)?.also { er -> rect.set(er) }
            }
            // When no extend rect was found, the page clip rect is used instead; if both are
            // missing, an empty rect is drawn.
            if (rect.isEmpty)
                getClipRect(page, sm)?.also { cr -> rect.set(cr) }

            canvas.drawRect(rect, Paint().also { pt -> pt.setColor(PanelConstants.PDF_BACKGROUND_COLOR) })
        }
    }
}

/**
 * Returns false for a null page or a failed load, otherwise true after drawing every valid,
 * screenshot-drawable material scaled to fit toWidth by toHeight.
 */
fun PanelManager.drawPageToCanvas(page: Page?, canvas: Canvas, toWidth: Int, toHeight: Int): Boolean {
    val pageWidth = getFixedPageWidth(page, 0)
    val pageHeight = getFixedPageHeight(page, 0)
    val rect = Rect(0, 0, pageWidth.toInt(), pageHeight.toInt())
    val sm = ShapeMatrix()

    if (page == null) return false
    if (!page.isLoaded())
        try {
            page.setImmediate(true)
            page.load(page.pagePath)
        } catch (e: Exception) {
            XLog.error("draw page to canvas", e)
            return false
        }

    // The bounds start as the fixed page size and grow to include every valid material, so content
    // outside the page is still fitted.
    var materials = page.allMaterials.toMutableList()
    for (m in materials) {
        if (m.isValid())
            rect.union(m.rect())
    }
    // Fit the content bounds into the target size, keeping the aspect ratio
    var w = rect.width.toFloat()
    var h = rect.height.toFloat()
    // The smaller ratio wins so both sides fit, and the offsets centre the result: bounds
    // 1000x2000 into 200x200 give 0.1, scaled size 100x200, and offsetX 0*0.1 - (200-100)/2 = -50
    // for left 0.
    val scale = if (toHeight / h < toWidth / w) toHeight / h else toWidth / w
    w *= scale
    h *= scale

    sm.scaleX = scale
    sm.scaleY = scale
    sm.offsetX = rect.left * scale - (toWidth - w) / 2
    sm.offsetY = rect.top * scale - (toHeight - h) / 2

    // Empty bounds divide by zero and give an infinite or NaN scale, which falls back to 1; the
    // offsets are checked only for NaN.
    if (sm.scaleX.isNaN() || sm.scaleX.isInfinite()) sm.scaleX = 1f
    if (sm.scaleY.isInfinite() || sm.scaleY.isNaN()) sm.scaleY = 1f
    if (sm.offsetX.isNaN()) sm.offsetX = 0f
    if (sm.offsetY.isNaN()) sm.offsetY = 0f

    canvas.clean()

    canvas.drawColor(page.backgroundColor())

    val rectCache = Rect(0, 0, toWidth, toHeight)
    drawMovableBackground(null, getNoteInfo(), canvas, page, rectCache, toWidth, toHeight, sm, false, true)

    var selected = false
    // The completed-draw flag is set only around the material loop and cleared again before
    // returning.
    setCompletedDraw(true)
    for (mat in materials) {
        if (mat.isValid() && mat.canDrawForScreenShot()) {
            // On a pad, each material draws with its immediate flag set; elsewhere its selected
            // state is cleared while drawing and the earlier value is put back afterwards.
            if (PaintView.isPad()) {
                mat.setDrawImmediate(true)
                mat.draw(canvas, sm)
                mat.setDrawImmediate(false)
            } else {
                selected = mat.isSelected()
                mat.setSelected(false)
                mat.draw(canvas, sm)
                mat.setSelected(selected)
            }
        }
    }
    setCompletedDraw(false)
    return true
}

/**
 * Draws with a new ShapeMatrix built from shapeMatrix; returns false when page or canvas is null
 * or loading fails.
 */
fun PanelManager.drawPageToCanvas(page: Page?, canvas: Canvas?, shapeMatrix: ShapeMatrix): Boolean {
    if (page == null || canvas == null) return false
    val sm = ShapeMatrix(shapeMatrix)
    if (!page.isLoaded())
        try {
            page.setImmediate(true)
            page.load(page.pagePath)
        } catch (e: Exception) {
            XLog.error("draw page to canvas", e)
            return false
        }

    // Only the current layer's materials are drawn here, unlike the fitting overload, which draws
    // all materials.
    val materials = page.getCurrentLayerMaterials()
    canvas.drawColor(page.backgroundColor())

    drawBackgroud(getDocument(page), getNoteInfo(), canvas, page, null, sm, false, true)

    // The panel's width and height are mapped to image coordinates, and materials outside that
    // area are skipped.
    val rect = Rect(0, 0, width, height)
    rectToImagePos(rect, sm)
    for (mat in materials) {
        if (mat != null && mat.isValid() && mat.intersect(rect)) {
            mat.draw(canvas, sm)
        }
    }

    return true
}

/**
 * Returns null when the file is missing, password protected or unreadable, and may throw from
 * reading the note.
 */
@Throws(Exception::class)
fun PanelManager.getNotePreview(filePath: String, bitmap: ImageBitmap?, bitmapWidth: Int, bitmapHeight: Int, pageWidth: Int, pageHeight: Int): ImageBitmap? {
    val file = File(filePath)
    if (file.exists()) {
        var nin: NoteByteInputStream? = null
        var bm: ImageBitmap? = null
        try {
            if (NoteFileUtils.noteFileHasPassword(filePath)) return null

            // A saved thumbnail is used as the preview when present
            try {
                val resDir = NoteInfo.getResDir(filePath)
                if (File(resDir).exists())
                    bm = BitmapUtils.getBitmapFromFile("$resDir/thumb.png")
                // A usable caller bitmap receives a copy of the thumbnail, which is then recycled
                // and the caller's bitmap is returned; otherwise the thumbnail itself is returned.
                if (bm != null) {
                    if (bitmap != null && !bitmap.isRecycled()) {
                        createCanvas(bitmap).drawBitmap(bm, 0f, 0f, Paint().also { pt -> pt.isAntiAlias = true })
                        bm.recycle()
                        bm = bitmap
                    }
                    return bm
                }
            } catch (_: Exception) {}
            // Resets bm so a partly loaded thumbnail does not carry into the full render.
            bm = null
            nin = NoteByteInputStream(filePath)
            val pages = mutableListOf<Page>()
            // The open note's password is passed only when filePath resolves to the same absolute
            // path as the current note; an empty string is passed for any other file.
            val noteInfo: NoteInfo? = NoteFileUtils.readNote(this, nin, if (File(filePath).absolutePath == File(getNotePath()).absolutePath) note.password else "", pages, 0, false)
            if (noteInfo != null) {
                with(noteInfo) {
                    setNotePath(filePath)
                    setNotePath(filePath)
                }
                // Only the first page is read and previewed.
                val page: Page? = pages[0]
                if (page != null) {
                    // PDF rendering is tried only for document pages in notes that are neither
                    // infinite nor limited; if opening or rendering throws, the page is rendered
                    // without a document.
                    if (noteInfo.type != NoteInfo.NoteType.infinite && noteInfo.type != NoteInfo.NoteType.limited && page.isDocument())
                        try {
                            val document = PdfHelp.openDocument(File(noteInfo.pdfPath), noteInfo.pdfPassword)
                            try {
                                bm = getPdfPagePreview(document, noteInfo, page, 0, null, bitmap, bitmapWidth, bitmapHeight)
                            } finally {
                                // The PDF document is closed even when rendering throws.
                                document?.close()
                            }
                        } catch (e: Exception) {
                            XLog.error("PDF RENDER", e)
                            bm = getPagePreview(null, noteInfo, page, 0, null, bitmap, bitmapWidth, bitmapHeight, 0, 0, pageWidth, pageHeight, null)
                        }
                    else
                        bm = getPagePreview(null, noteInfo, page, 0, null, bitmap, bitmapWidth, bitmapHeight, 0, 0, pageWidth, pageHeight, null)

                    // The page is freed right after rendering, since it is used only for this
                    // preview.
                    page.freePageNow = true
                    page.free()
                    // Same copy step as for the thumbnail: the render is drawn into the caller's
                    // bitmap, recycled, and the caller's bitmap is returned.
                    if (bm != bitmap && bitmap != null && bm != null && !bitmap.isRecycled()) {
                        createCanvas(bitmap).drawBitmap(bm, 0f, 0f, Paint().also { pt -> pt.isAntiAlias = true })
                        bm.recycle()
                        bm = bitmap
                    }
                    return bm
                }
            }
        } finally {
            // The note stream is closed on every exit, including the early returns.
            nin?.close()
        }
    } else {
        XLog.error("note file not exists: $filePath")
    }
    return null
}

/**
 * Previews the whole page, taking the area from the page's own width and height.
 */
fun PanelManager.getPagePreview(page: Page, pageIndex: Int, bitmap: ImageBitmap?, bitmapWidth: Int, bitmapHeight: Int): ImageBitmap? {
    return getPagePreview(page, pageIndex, bitmap, bitmapWidth, bitmapHeight, 0, 0, page.getPageInfo().width.toInt(), page.getPageInfo().height.toInt())
}

/**
 * Fills in the current document and note info and passes null for the optional arguments.
 */
fun PanelManager.getPagePreview(page: Page?, pageIndex: Int, bitmap: ImageBitmap?, bitmapWidth: Int, bitmapHeight: Int, pageLeft: Int, pageTop: Int, pageWidth: Int, pageHeight: Int): ImageBitmap? {
    return getPagePreview(currentDocument, getNoteInfo(), page, pageIndex, null, bitmap, bitmapWidth, bitmapHeight, pageLeft, pageTop, pageWidth, pageHeight, null)
}
