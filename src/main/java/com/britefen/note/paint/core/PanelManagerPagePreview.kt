/*
 * Renders page thumbnails into an ImageBitmap, drawing into a caller's Canvas or creating a bitmap
 * and canvas when none is passed. getPagePreview branches on fixed-page mode: fixed pages are
 * clipped to their screen bounds and get a background (or PDF rendering plus highlights), the
 * previous page's materials in continuous mode, then visible layer materials. Other pages get a
 * width-based scale matrix and the page background colour. getPdfPagePreview follows the
 * fixed-page path for PDF pages and can widen the page by the note's left and right extension.
 * setAlphaToSelection clamps an alpha, applies it to the selection and redraws the affected area.
 */
package com.britefen.note.paint.core

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Matrix
import com.britefen.note.paint.Rect
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.gson.NoteInfo
import com.britefen.note.paint.postScale
import com.britefen.note.paint.utils.PanelConstants
import com.britefen.note.paint.utils.PanelUtils
import com.britefen.note.paint.utils.XLog
import com.britefen.note.paint.utils.createBitmap
import com.britefen.note.paint.utils.createCanvas
import com.britefen.note.paint.utils.drawColor
import com.britefen.note.paint.utils.isRecycled
import com.britefen.note.paint.utils.setMatrix

fun PanelManager.getPagePreview(
    document: NoteDocument?,
    noteInfo: NoteInfo,
    page: Page?,
    pageIndex: Int,
    canvas: Canvas?,
    bitmap: ImageBitmap?,
    bitmapWidth: Int,
    bitmapHeight: Int,
    pageLeft: Int,
    pageTop: Int,
    pageWidth: Int,
    pageHeight: Int,
    shapeMatrix: ShapeMatrix?
): ImageBitmap? {
    // Kotlin parameters are read-only, so these local copies let the method replace the bitmap and
    // canvas.
    var bitmap = bitmap
    var canvas: Canvas? = canvas
    val sm = ShapeMatrix()
    if (page == null) return null

    //load page if page isn't loaded
    var isLoadPage = false
    // isLoadPage records that this call did the loading, so only such pages are freed at the end
    // and a page the caller already loaded stays loaded.
    if (!page.isLoaded()) {
        try {
            page.load(page.pagePath)
            isLoadPage = true
        } catch (e: Exception) {
            XLog.error("get page preview", e)
            return null
        }
    }

    // For example, left 10, top 20, width 100 and height 200 give (10, 20, 110, 220).
    var pageRect = Rect(pageLeft, pageTop, pageLeft + pageWidth, pageTop + pageHeight)

    //create image and canvas if canvas is null
    if (canvas == null) {
        // A bitmap is created only when no canvas is passed; if the caller passes a canvas, the
        // returned value is the caller's bitmap, which may be null.
        if (bitmap == null || bitmap.isRecycled()) bitmap = createBitmap(
            bitmapWidth, bitmapHeight, BitmapConfig.ARGB_8888
        )
        canvas = createCanvas(bitmap!!)
    }
    PanelUtils.cleanCanvas(canvas)

    //draw page

    var ms: ArrayList<Material>? = ArrayList<Material>(page.getCurrentLayerMaterials())

    // For example, a 200x300 bitmap and a 400x400 page give 0.5 and 0.75, so scaleForPreView is
    // the smaller 0.5 and the whole page fits.
    val scaleXForPreView = bitmapWidth.toFloat() / pageWidth
    val scaleYForPreView = bitmapHeight.toFloat() / pageHeight

    val scaleForPreView = if (scaleXForPreView < scaleYForPreView) scaleXForPreView
    else scaleYForPreView

    if (PanelManager.isFixedPageMode(noteInfo)) {
        //draw work area
        rectToImagePos(pageRect, sm)
        // A caller-supplied matrix takes precedence over the fitted fixed-page matrix.
        if (shapeMatrix == null) sm.set(
            getSuitFixedPageMatrix(
                document, page, pageIndex, bitmapWidth,
                bitmapHeight, true
            )
        )
        else sm.set(shapeMatrix)

        // Screen-space corners of the fixed page under sm, used to clip all later drawing to the
        // page.
        val left = toScreenPosX(0f, sm)
        val right =
            toScreenPosX(getFixedPageWidth(document, page, pageIndex), sm)
        val top = toScreenPosY(0f, sm)
        val bottom = toScreenPosY(
            getFixedPageHeight(
                document, page,
                pageIndex
            ), sm
        )

        // Each bitmap side divided by its own scale maps back to page units, e.g. 200 / 0.5 = 400.
        val panelAreaRect = Rect(
            0, 0, (bitmapWidth / scaleXForPreView).toInt(),
            (bitmapHeight / scaleYForPreView).toInt()
        )

        canvas.clipRect(left, top, right, bottom)

        // Document pages have no drawBackgroud call; they are filled with the page colour, then
        // the PDF is rendered and highlights drawn. document!! throws if a document page arrives
        // with a null document.
        if (!page.isDocument()) {
            drawBackgroud(
                document, noteInfo, canvas, page, null, sm,
                false, true
            )
        } else {
            canvas.drawColor(PanelConstants.PAGE_BACKGROUND_COLOR)
            this.pdfHelp.drawPdfBackground(
                canvas,
                noteInfo,
                page,
                document!!,
                pageIndex,
                bitmapWidth,
                bitmapHeight,
                panelAreaRect,
                sm
            )
            drawPageHighLight(document, canvas, noteInfo, page, null, sm)
        }

        //draw continuous page bottom
        if (pageIndex > 0 && isContinuous) {
            val p = getPage(pageIndex - 1)
            if (p != null) {
                if (!p.isLoaded()) {
                    p.load(p.pagePath)
                }
                if (p.isLoaded()) {
                    // sm2 is a copy so the current page's matrix is untouched; its offsetY is
                    // shifted by the screen y of the previous page's height h, and pRect is moved
                    // down by h to match.
                    val sm2 = ShapeMatrix(sm)
                    val h = getFixedPageHeight(p, 0)

                    sm2.offsetY =
                        (sm2.offsetY + toScreenPosY(h, sm2))
                    val pRect = Rect(pageRect)
                    pRect.offset(0f, h)
                    drawMaterials(
                        canvas, sm2, p.getCurrentLayerMaterials(), pRect,
                        false, p
                    )
                }
            }
        }

        //draw layer materials
        for (layer in page.getAllLayers()) {
            // The snapshot is taken before the visibility check, and hidden layers are skipped.
            ms = ArrayList(layer.materials)
            if (!layer.show) continue
            drawMaterials(canvas, sm, ms, null, true, page)
        }
    } else {
        // Without a caller matrix the page's own matrix is used and pageRect is converted to image
        // positions; with one, offsets come from the page position, e.g. pageTop 100 at scale 0.5
        // gives offsetY 50, and offsetX changes only for a negative pageLeft.
        if (shapeMatrix == null) {
            sm.set(page.getShapeMatrix(this))
            pageRect = rectToImagePos(pageRect, sm)
        } else {
            sm.set(shapeMatrix)

            sm.offsetY = (pageTop * scaleForPreView)
            if (pageLeft < 0) sm.offsetX = (pageLeft * scaleForPreView)
        }

        val mat = Matrix()
        // Both axes use the horizontal ratio, so the bitmap width alone sets the zoom.
        mat.postScale(scaleXForPreView, scaleXForPreView)
        canvas.setMatrix(mat)

        canvas.drawColor(page.backgroundColor())
        for (layer in page.getAllLayers()) {
            ms = ArrayList(layer.materials)
            if (!layer.show) continue
            drawMaterials(canvas, sm, ms, pageRect, false, page)
        }
    }
    if (isLoadPage) page.freeNow()
    return bitmap
}

fun PanelManager.getPdfPagePreview(
    noteDocument: NoteDocument?,
    noteInfo: NoteInfo?,
    page: Page?,
    pageIndex: Int,
    canvas: Canvas?,
    bitmap: ImageBitmap?,
    bitmapWidth: Int,
    bitmapHeight: Int
): ImageBitmap? {
    var bitmap = bitmap
    var canvas = canvas
    // Unlike getPagePreview, a null document also yields null here.
    if (noteDocument == null || page == null) return null
    var isLoadPage = false
    if (!page.isLoaded()) {
        try {
            // The page is put into immediate mode before the load.
            page.setImmediate(true)
            page.load(page.pagePath)
            isLoadPage = true
        } catch (e: Exception) {
            XLog.error("getPdfPagePreview", e)
            return null
        }
    }

    val pdfPageW = pdfHelp.getSuitPdfPageWidth(noteDocument, page)
    val pdfPageH = pdfHelp.getSuitPdfPageHeight(noteDocument, page)

    val shapeMatrix = ShapeMatrix()

    val scaleXForPreView = bitmapWidth / pdfPageW
    val scaleYForPreView = bitmapHeight / pdfPageH

    val scaleForPreView = if (scaleXForPreView < scaleYForPreView)
        scaleXForPreView
    else
        scaleYForPreView

    shapeMatrix.scaleY = scaleForPreView
    shapeMatrix.scaleX = shapeMatrix.scaleY
    shapeMatrix.set(
        getSuitFixedPageMatrix(
            noteDocument,
            page,
            pageIndex,
            bitmapWidth,
            bitmapHeight
        )
    )

    val pageRect = Rect(0, 0, pdfPageW.toInt(), pdfPageH.toInt())
    var extend = false
    // The extension applies only when a canvas is supplied. For example, extendLeft 0.5, pdfPageW
    // 600 and scale 0.5 give pageRect.left and offsetX of -150.
    if (noteInfo != null && noteInfo.hasExtend() && canvas != null) {
        if (noteInfo.extendLeft > 0) {
            shapeMatrix.offsetX = -(noteInfo.extendLeft * pdfPageW * scaleForPreView)
        }

        extend = true
        pageRect.left = -(noteInfo.extendLeft * pdfPageW * scaleForPreView)
        pageRect.right += noteInfo.extendRight * pdfPageW * scaleForPreView
    }

    //create image and canvas if canvas is null
    if (canvas == null) {
        // When the bitmap is wider than the scaled page, offsetX centres it: width 400, pdfPageW
        // 600 and scale 0.5 give -(400 - 300) / 2 = -50.
        if (scaleXForPreView > scaleYForPreView) {
            shapeMatrix.offsetX = -(bitmapWidth - pdfPageW * scaleForPreView) / 2
        }
        if (bitmap == null) bitmap = createBitmap(
            bitmapWidth, bitmapHeight, BitmapConfig.ARGB_8888
        )
        canvas = createCanvas(bitmap)
    }
    PanelUtils.cleanCanvas(canvas)

    // Visible layers' materials are merged into one list drawn last, above the previous page's
    // materials.
    val materials = ArrayList<Material>()
    for (layer in page.getAllLayers()) {
        if (!layer.show) continue
        val ms = ArrayList(layer.materials)
        materials.addAll(ms)
    }
    rectToImagePos(pageRect, shapeMatrix)
    val left = toScreenPosX(0f, shapeMatrix)
    val right = toScreenPosX(
        getFixedPageWidth(
            noteDocument, page,
            pageIndex
        ), shapeMatrix
    )
    val top = toScreenPosY(0f, shapeMatrix)
    val bottom = toScreenPosY(
        getFixedPageHeight(
            noteDocument,
            page, pageIndex
        ), shapeMatrix
    )

    // Without extension the whole canvas is clipped to the page; with extension it is filled with
    // documentColor and the page clip lasts only inside save and restore, so materials may draw
    // outside the page bounds.
    if (!extend) canvas.clipRect(left, top, right, bottom)
    val color = PanelConstants.PAGE_BACKGROUND_COLOR

    val panelAreaRect =
        Rect(0f, 0f, bitmapWidth / scaleXForPreView, bitmapHeight / scaleYForPreView)
    if (extend) {
        canvas.drawColor(noteInfo!!.documentColor)
        canvas.save()
        canvas.clipRect(left, top, right, bottom)
        canvas.drawColor(color)
    } else canvas.drawColor(color)
    // The PDF background and highlights are drawn only when noteInfo is present.
    if (noteInfo != null)
        this.pdfHelp.drawPdfBackground(
            canvas,
            noteInfo,
            page,
            noteDocument,
            pageIndex,
            bitmapWidth,
            bitmapHeight,
            panelAreaRect,
            shapeMatrix
        )
    if (extend) canvas.restore()

    if (noteInfo != null) drawPageHighLight(noteDocument, canvas, noteInfo, page, null, shapeMatrix)

    if (pageIndex > 0 && isContinuous) {
        val p = getPage(pageIndex - 1)
        if (p != null) {
            if (!p.isLoaded()) {
                p.load(p.pagePath)
            }
            if (p.isLoaded()) {
                val sm2 = ShapeMatrix(shapeMatrix)
                val h = getFixedPageHeight(p, 0)

                sm2.offsetY = (sm2.offsetY + toScreenPosY(h, sm2))
                val pRect = Rect(pageRect)
                pRect.offset(0f, h)
                drawMaterials(
                    canvas, sm2, p.getCurrentLayerMaterials(), pRect, false,
                    p
                )
            }
        }
    }
    drawMaterials(canvas, shapeMatrix, materials, pageRect, true, page)

    // Only a page loaded by this call is freed.
    if (isLoadPage) page.freeNow()
    return bitmap
}

fun PanelManager.setAlphaToSelection(alpha: Int) {
    var alpha = alpha
    // Clamps to the 0..255 range, e.g. 300 becomes 255 and -5 becomes 0.
    if (alpha > 0xff) alpha = 0xff
    else if (alpha < 0) alpha = 0
    val list = this.getSelectedMaterials()
    if (list != null) {
        // r accumulates the union of rectangles of the materials whose alpha changed; with none it
        // keeps its initial value and the redraw still runs.
        val r = Rect()
        for (m in list) {
            if (m.isSupportsAlpha()) {
                m.alpha = alpha
                r.union(m.rect())
            }
        }
        this.reDrawWidthPadding(r)

        // The other panel manager, when present, redraws the same area.
        this.otherPanelManager?.reDrawWidthPadding(r)
    }
}
