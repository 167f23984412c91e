/*
 * Renders note pages into bitmaps and canvases for previews, thumbnails, the on-screen cache and
 * the background layer, and walks the pages of continuous and two-page layouts. getPureBitmap and
 * the two getSuitBitmap overloads size a ShapeMatrix (a scale plus an offset) so that page content
 * fits a target bitmap, then ask each material to draw itself through it. rebuildScreenBitmap and
 * drawBackground rely on iterateContinuousPages. That walker starts from the current page and
 * moves a single matrix page by page: first up (or left), then down (or right). It hands each
 * visible page and its matrix to a runner lambda until the runner returns true. The redraws share
 * panel state: the isStopReDrawBitmap flag, the rebuildScreenThreads registry and the
 * setCompletedDraw flag, which is switched on before material drawing and off again afterwards.
 */
package com.britefen.note.paint.core

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle

import com.britefen.note.paint.Rect
import com.britefen.note.paint.mapRect
import com.britefen.note.paint.preScale
import com.britefen.note.paint.setTranslate
import com.britefen.note.paint.drawable.Image
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.drawable.Pen
import com.britefen.note.paint.drawable.ShapeTool
import com.britefen.note.paint.extends_.setAntiAlias
import com.britefen.note.paint.extends_.setColor
import com.britefen.note.paint.extends_.setDither
import com.britefen.note.paint.gson.NoteInfo
import com.britefen.note.paint.misc.PdfHelp
import com.britefen.note.paint.ui.Colors
import com.britefen.note.paint.utils.clean
import com.britefen.note.paint.utils.clipRect
import com.britefen.note.paint.utils.color
import com.britefen.note.paint.utils.createBitmap
import com.britefen.note.paint.utils.createCanvas
import com.britefen.note.paint.utils.destory
import com.britefen.note.paint.utils.drawBitmap
import com.britefen.note.paint.utils.drawColor
import com.britefen.note.paint.utils.drawRect
import com.britefen.note.paint.utils.synchronized_
import com.britefen.note.paint.utils.PanelConstants
import com.britefen.note.paint.utils.PanelUtils
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.XLog

/**
 * Builds a standalone image of one page. Images keep their look and fully opaque pens are redrawn
 * in the single penColor; pens with any other alpha and all other material types are not drawn. An
 * unloaded page is loaded for this call only, with at most maxMaterialSize materials, and is freed
 * before returning; a failed load returns null. Non-fixed pages are scaled to fit their content,
 * shrinking when the area exceeds 4000×5000. Fixed pages (PDF or image) render at their own size.
 * In the non-fixed case origin, when given, receives the scale and the content rect.
 */
fun PanelManager.getPureBitmap(
    noteInfo: NoteInfo,
    page: Page,
    origin: MoveShape?,
    freeMaterial: Boolean = false,
    maxMaterialSize: Int = 20000
): ImageBitmap? {
    var bitmap: ImageBitmap? = null
    // needFreePage is set before load is called, so freeNow runs both when load throws and after
    // drawing has finished.
    var needFreePage = false
    if (!page.isLoaded()) {
        try {
            // The material cap applies only to this load and is reset to -1 afterwards, so it does
            // not carry over to other loads of this page.
            page.maxLoadMaterialSize = maxMaterialSize
            needFreePage = true
            page.load(page.pagePath)
            page.maxLoadMaterialSize = -1
        } catch (e: Exception) {
            if (needFreePage) page.freeNow()
            XLog.error("get page preview", e)
            return null
        }
    }
    val bgColor = -1
    val penColor = -0x1000000
    // Non-fixed pages: the bitmap covers the panel rect united with the bounds of every valid
    // material, so content drawn outside the panel is kept.
    if (!PanelManager.isFixedPageMode(noteInfo)) { //非固定页面 直接缩放
        val mWidth = this.width
        val mHeight = this.height
        val maxWidth = 4000
        val maxHeight = 5000
        val rect = Rect(0, 0, this.width, this.height)
        val sm = ShapeMatrix()
        val materials = ArrayList(page.allMaterials)
        var index = 0
        for (m in materials) {
            // The counter is checked before it is incremented, so with the default 20000 up to
            // 20001 materials are examined. The drawing loop below uses the same cap over the same
            // copied list, so both loops see the same materials.
            if (index > maxMaterialSize) break
            index++
            if (m.isValid()) rect.union(m.rect())
        }
        var width = rect.width
        var height = rect.height
        val padding = 10
        var scale = 1f
        var ts = 0f
        // Content shrinks only when its area exceeds 4000×5000, and then by the tighter per-axis
        // ratio. For example, a 6000×6000 rect gives 4000/6000≈0.667 and 5000/6000≈0.833, so scale
        // is 0.667 and the bitmap is 4000×4000. A 3900×5100 rect is under the area limit and keeps
        // scale 1, even though its height is above 5000.
        if (width * height > maxWidth * maxHeight) {
            if (width > maxWidth) scale = maxWidth / width
            if (height > maxHeight) {
                ts = maxHeight / height
                if (ts < scale) scale = ts
            }
        }
        // origin receives the unscaled content rect and the scale, which lets the caller convert
        // between bitmap pixels and page coordinates.
        if (origin != null) {
            origin.scale = scale
            origin.rect.set(rect)
        }
        width *= scale
        height *= scale
        // The bitmap is never smaller than the panel. Any scaled size at or below the panel size
        // is replaced by the panel size, so a sparse page still yields a panel-sized image.
        if (width.toInt() <= mWidth) width = mWidth.toFloat()
        if (height.toInt() <= mHeight) height = mHeight.toFloat()
        bitmap = createBitmap(width.toInt(), height.toInt(), BitmapConfig.ARGB_8888)

        val canvas = createCanvas(bitmap)
        canvas.drawColor(bgColor)
        sm.scaleX = scale
        sm.scaleY = scale
        // The offsets are the scaled top-left corner of the content rect. Under the
        // scale-then-subtract-offset mapping that getSuitBitmap spells out as a Matrix, rect.left
        // and rect.top land at pixel 0.
        sm.offsetX = rect.left * scale
        sm.offsetY = rect.top * scale
        var color = 0
        index = 0
        for (m in materials) {
            if (index > maxMaterialSize) break
            index++
            if (m.isValid()) {
                // Images are drawn as they are and then freed whether or not freeMaterial is set;
                // pens are freed only when freeMaterial is set.
                if (m is Image) {
                    m.draw(canvas, sm)
                    m.free()
                    continue
                }
                // Only fully opaque pens are drawn. For this one draw, their color is swapped for
                // penColor and drawing is forced immediate; both values are put back afterwards,
                // so the material's own state is left as it was.
                if (m is Pen && m.alpha == PanelConstants.FULL_ALPHA) {
                    val im = m.isDrawImmediate()
                    m.setDrawImmediate(true)
                    color = m.getColor()
                    m.setColor(penColor)
                    m.setDrawImmediate(true)
                    m.draw(canvas, sm)
                    m.setColor(color)
                    m.setDrawImmediate(im)
                    if (freeMaterial) m.free()
                }
            }
        }
        XLog.dbg(
            "move: " + origin?.scale + ", " + origin?.rect + ", freeMaterial:"
                    + freeMaterial
        )
    } else {
        // pdf 或图片固定页面, 缩放到图片分辨率
        try {
            val sm = ShapeMatrix()
            val width = getFixedPageWidth(page, 0)
            val height = getFixedPageHeight(page, 0)
            // A page without a positive width and height cannot give a bitmap, so null is
            // returned.
            if (width <= 0f || height <= 0f) return null
            val imageRect = Rect(0f, 0f, width, height)
            bitmap = createBitmap(width.toInt(), height.toInt(), BitmapConfig.ARGB_8888)
            val canvas = createCanvas(bitmap)
            canvas.clean()
            val materials = ArrayList(page.allMaterials)
            val scaleX = 1f // 保存图片bitmap下 这里固定分辨率输出
            val scaleY = 1f
            val scale = if (scaleX < scaleY) scaleX else scaleY
            rectToImagePos(imageRect, sm)
            // sm is overwritten with the fit matrix that getSuitFixedPageMatrix returns for this
            // width and height, and the clip below is the page's 0..width × 0..height box
            // converted through it.
            sm.set(getSuitFixedPageMatrix(null, page, 0, width, height))
            val sx = toScreenPosX(0f, sm)
            val ex = toScreenPosX(width, sm)
            val sy = toScreenPosY(0f, sm)
            val ey = toScreenPosY(height, sm)
            // Drawing is clipped to the page box in bitmap space, which cuts off both the
            // background fill and any material lying outside the page.
            canvas.clipRect(sx, sy, ex, ey)
            var color = bgColor
            canvas.drawColor(color)
            for (m in materials) {
                if (m is Image) {
                    m.draw(canvas, sm)
                    m.free()
                    continue
                }
                if (m is Pen && m.alpha == PanelConstants.FULL_ALPHA) {
                    val im = m.isDrawImmediate()
                    m.setDrawImmediate(true)
                    color = m.getColor()
                    m.setColor(penColor)
                    m.draw(canvas, sm)
                    m.setColor(color)
                    m.setDrawImmediate(im)
                    if (freeMaterial) m.free()
                }
            }
        } catch (e: Exception) {
            // Any exception in the fixed-page branch is logged. Whatever has been drawn so far is
            // returned, or null if the bitmap was not yet created.
            XLog.error("getPureImage", e)
        }
    }
    // freeNow runs only when this call did the load, so a page that was already loaded stays
    // loaded.
    if (needFreePage) page.freeNow()
    return bitmap
}

/**
 * Draws page id scaled to fit toWidth×toHeight, centred, over the page background color. It draws
 * into bitmap, or into a new bitmap when that is null, and returns the result; it returns null
 * when no page has that id. For the current page it can also outline the visible screen area,
 * paste currentBitmap into that area when the page is too large to draw in full, and outline the
 * content area. Page highlights are drawn last.
 */
fun PanelManager.getSuitBitmap(
    id: Int, bitmap: ImageBitmap?, toWidth: Int, toHeight: Int,
    full: Boolean, showScreen: Boolean
): ImageBitmap? {
    val mWidth = this.width
    val mHeight = this.height
    var result = bitmap
    val minWidth = toWidth
    val minHeight = toHeight
    val rect = Rect(0, 0, mWidth, mHeight)
    val sm = ShapeMatrix()
    val page = getPage(id) ?: return null
    val materials = ArrayList(page.getCurrentLayerMaterials())
    rect.set(page.materialRect)
    // A material rect narrower than the panel gets its right edge set to the panel width. For
    // example, left 0 and right 300 with a 1080-wide panel becomes 0..1080, so a sparse page is
    // shown at panel scale instead of being zoomed in.
    if (rect.width < mWidth) {
        rect.right = mWidth.toFloat()
    }
    if (rect.height < mHeight) {
        rect.bottom = mHeight.toFloat()
    }
    var width = rect.width
    var height = rect.height
    var scale = 1f
    var ts = 0f
    // The fit is uniform, taking the smaller axis ratio. For example, 1000×1000 content into
    // 200×300 gives 0.2 and 0.3, so scale is 0.2 and the scaled content is 200×200.
    scale = toWidth / width
    ts = toHeight / height
    if (ts < scale) scale = ts
    // With fewer than 3500 materials, every drawable material is drawn. Otherwise the current page
    // draws no materials at all, and when showScreen is set it shows the cached currentBitmap
    // instead; any other page draws only the materials inside drawScreen.
    val showAll = materials.size < 3500
    width *= scale
    height *= scale
    sm.scaleX = scale
    sm.scaleY = scale
    // Subtracting half of the unused space centres the content. Continuing the example, offsetY =
    // top×0.2 − (300−200)/2 = top×0.2 − 50, which places the content top at pixel 50 and leaves
    // equal 50 px bands above and below.
    sm.offsetX = rect.left * scale - (toWidth - width) / 2
    sm.offsetY = rect.top * scale - (toHeight - height) / 2
    // A zero-width or zero-height rect makes the division infinite or NaN. In that case the scale
    // falls back to 1 and a NaN offset falls back to 0.
    if (sm.scaleX.isNaN() || sm.scaleX.isInfinite()) {
        sm.scaleX = 1f
    }
    if (sm.scaleY.isNaN() || sm.scaleY.isInfinite()) {
        sm.scaleY = 1f
    }
    if (sm.offsetX.isNaN()) {
        sm.offsetX = 0f
    }
    if (sm.offsetY.isNaN()) {
        sm.offsetY = 0f
    }
    width = toWidth.toFloat()
    height = toHeight.toFloat()
    if (result == null) result =
        createBitmap(width.toInt(), height.toInt(), BitmapConfig.ARGB_8888)
    val canvas = createCanvas(result)
    canvas.drawColor(page.backgroundColor())
    val isSelected = false
    // 全局绘制标志位
    setCompletedDraw(true)

    val screen = Rect(0, 0, mWidth, mHeight)
    val imageRect = Rect(screen)
    rectToImagePos(imageRect, sm)
    // screen is converted with the overload that takes no matrix. It is later mapped through the
    // thumbnail transform as page coordinates, both for the culling area and for the outline.
    rectToImagePos(screen)
    val drawScreen = Rect(screen)
    // drawScreen grows by two-thirds of its width on every side. For example, a 900-wide screen
    // gains 600 per side and becomes 2100 wide, so materials just outside the visible area are
    // still drawn when the page is large.
    drawScreen.outset(drawScreen.width * 2 / 3) //加缓存尺寸
    if (id != getCurrentPageIndex() || showAll) for (m in materials) {
        if (m.isValid() && m.canDrawForScreenShot() && (showAll || drawScreen.contains(m.rect()))) {
            m.setDrawImmediate(true)
            m.draw(canvas, sm)
        }
    }
    setCompletedDraw(false)
    val paint = Paint()
    if (id == getCurrentPageIndex() && showScreen) {
        paint.color = Colors.PRIMARY.color
        paint.style = PaintingStyle.Stroke
        paint.strokeWidth = 1f
        val matrix = Matrix()

        // Calling preScale after setTranslate means points are scaled first and then shifted by
        // −offset, giving bitmap = page × scale − offset, built from the same fields as sm.
        matrix.setTranslate(-sm.offsetX, -sm.offsetY)
        matrix.preScale(sm.scaleX, sm.scaleY)
        val rf = Rect()
        PanelUtils.rectToRectF(screen, rf, 0f)

        matrix.mapRect(rf)
        // The mapped float rect is copied back into screen, so the outline and the pasted cache
        // share one box in thumbnail pixels.
        PanelUtils.rectFtoRect(rf, screen, 0f)

        canvas.drawRect(screen, paint) //屏幕范围
        if (!showAll) {
            // currentBitmap is stretched into the outlined screen box, in place of the materials
            // this call skipped for the current page.
            currentBitmap?.let {
                canvas.drawBitmap(it, null, screen, null) //已绘制部分
            }
        }
        // A second outline, in another color, marks the full source rect from which the scale was
        // computed.
        if (!showAll) {
            paint.color = (-1474256).color
            rf.setEmpty()
            PanelUtils.rectToRectF(rect, rf, 0f)
            matrix.mapRect(rf)
            PanelUtils.rectFtoRect(rf, screen, 0f)
            canvas.drawRect(screen, paint) //实际页内容范围
        }
    }
    // Highlights are drawn after the materials and outlines, using the same source rect and
    // matrix.
    drawPageHighLight(
        getDocument(page), canvas, getNoteInfo(),
        page, rect, sm
    )
    return result
}

/**
 * Uses the same fit-and-centre rendering as the id overload, but for a given Page and without a
 * screen outline, cache paste or highlights. Here the material loop runs for every page, so a page
 * with 3500 or more materials draws only the materials whose bounds lie inside drawScreen.
 */
fun PanelManager.getSuitBitmap(
    page: Page, bitmap: ImageBitmap?,
    toWidth: Int, toHeight: Int, fix: Boolean = false
): ImageBitmap? {
    val mWidth = this.width.toFloat()
    val mHeight = this.height.toFloat()
    var result = bitmap
    val minWidth = toWidth
    val minHeight = toHeight
    val rect = Rect(0f, 0f, mWidth, mHeight)
    val sm = ShapeMatrix()
    val materials = ArrayList(page.getCurrentLayerMaterials())
    rect.set(page.materialRect)
    if (rect.width < mWidth) {
        rect.right = mWidth
    }
    if (rect.height < mHeight) {
        rect.bottom = mHeight
    }
    // When the last parameter is true, the source rect becomes the union of the bounds of every
    // current-layer material, valid or not, instead of the panel-extended materialRect. An empty
    // layer leaves the rect empty, and the infinite scale that results falls back to 1 further
    // down.
    if (fix) {
        rect.setEmpty()
        for (m in materials) {
            val r = m.rect()
            // The first material's rect seeds the result instead of being united with the cleared
            // rect.
            if (rect.isEmpty) rect.set(r)
            else rect.union(r)
        }
    }
    var width = rect.width
    var height = rect.height
    var scale = 1f
    var ts = 0f
    scale = toWidth / width
    ts = toHeight / height
    if (ts < scale) scale = ts
    val showAll = materials.size < 3500
    width *= scale
    height *= scale
    sm.scaleX = scale
    sm.scaleY = scale
    sm.offsetX = rect.left * scale - (toWidth - width) / 2
    sm.offsetY = rect.top * scale - (toHeight - height) / 2
    if (sm.scaleX.isNaN() || sm.scaleX.isInfinite()) {
        sm.scaleX = 1f
    }
    if (sm.scaleY.isNaN() || sm.scaleY.isInfinite()) {
        sm.scaleY = 1f
    }
    if (sm.offsetX.isNaN()) {
        sm.offsetX = 0f
    }
    if (sm.offsetY.isNaN()) {
        sm.offsetY = 0f
    }
    width = toWidth.toFloat()
    height = toHeight.toFloat()
    if (result == null) result =
        createBitmap(width.toInt(), height.toInt(), BitmapConfig.ARGB_8888)
    val canvas = createCanvas(result)
    canvas.drawColor(page.backgroundColor())
    val isSelected = false
    // 全局绘制标志位
    setCompletedDraw(true)

    val screen = Rect(0f, 0f, mWidth, mHeight)
    val imageRect = Rect(screen)
    rectToImagePos(imageRect, sm)
    rectToImagePos(screen)
    val drawScreen = Rect(screen)
    drawScreen.outset(drawScreen.width * 2 / 3) //加缓存尺寸
    for (m in materials) {
        if (m.isValid() && m.canDrawForScreenShot() && (showAll || drawScreen.contains(m.rect()))) {
            m.setDrawImmediate(true)
            m.draw(canvas, sm)
        }
    }
    setCompletedDraw(false)

    return result
}

/**
 * When the note has width extension, fills the strips between the full clip (which includes the
 * extension) and the content clip with documentColor. The left strip runs from clip.left to
 * inner.left and the right strip from inner.right to clip.right, both at the full clip height.
 * sort() reorders the edges, so a side with no extension still gives a well-formed rect.
 */
fun PanelManager.drawExtendBackground(
    noteInfo: NoteInfo, page: Page,
    shape: ShapeMatrix, canvas: Canvas
) {
    val clip = getClipRect(page, shape)
    if (noteInfo.hasExtend() && clip != null) {
        val inner = getClipRectWithoutExtend(page, shape)
        if (inner != null) {
            val p = Paint()
            p.setColor(noteInfo.documentColor)
            val r1 = Rect(
                clip.left, clip.top, inner.left,
                clip.bottom
            )
            r1.sort()
            val r2 = Rect(
                inner.right, clip.top, clip.right,
                clip.bottom
            )
            r2.sort()
            p.style = PaintingStyle.Fill
            canvas.drawRect(r1, p)
            canvas.drawRect(r2, p)
        }
    }
}

/**
 * Redraws the screen cache for page id into bitmap and returns it. The bitmap is reallocated when
 * it is missing or has a different size. The method returns null when the redraw is stopped,
 * allocation fails or the page is missing. The bitmap is larger than the panel by
 * outWidth×outHeight, and every matrix is shifted by half of that, so a border of content around
 * the panel is cached too. Without continuous fixed pages, one page is drawn with the shifted
 * shape. With them, backgrounds and PDF content are drawn for every visible page in a first walk,
 * and materials for the collected pages in a second pass.
 */
fun PanelManager.rebuildScreenBitmap(
    id: Int, withBg: Boolean,
    shape: ShapeMatrix,
    bitmap: ImageBitmap?
): ImageBitmap? {
    // 固定页面 偏移屏幕面板大小
    val outWidth = (width / widthEdgeScale).toInt()
    // For example, width 1000 with widthEdgeScale 4 gives outWidth 250: the bitmap is 1250 wide
    // and the content is moved 125 px right on each matrix.
    val outHeight = (height / edgeScale).toInt()
    val mWidth = width + outWidth
    val mHeight = height + outHeight
    var result = bitmap

    val sm = ShapeMatrix(shape)
    val pdfColor = PanelConstants.PDF_BACKGROUND_COLOR
    val current = Utils.currentTime()
    val pdfPath = getNoteInfo().pdfPath
    try {
        // The caller's bitmap is reused only when it already has the enlarged size; otherwise a
        // new one is made and returned, so callers must use the return value.
        if (result == null) {
            result = createBitmap(mWidth, mHeight, BitmapConfig.ARGB_8888)
        } else if (result.width != mWidth || result.height != mHeight) {
            result = createBitmap(mWidth, mHeight, BitmapConfig.ARGB_8888)
        }
    } catch (e: Exception) {
        return null
    }
    val canvas = createCanvas(result!!)
    canvas.clean()

    // 全局绘制标志位
    setCompletedDraw(true)

    val screenRect = Rect(0, 0, mWidth, mHeight)
    val screenRectF = Rect(0f, 0f, mWidth.toFloat(), mHeight.toFloat())
    val imageRect = Rect(screenRect)
    val page = getPage(id) ?: return null
    val materials = ArrayList(page.getCurrentLayerMaterials())
    val singlePage = isSinglePageView
    val paint = Paint()
    paint.isAntiAlias = true
    paint.setDither(true)

    // 自定义提前退出绘制
    val shouldStopRender = object : PdfHelp.StopRender() {
        override fun shouldStop(): Boolean {
            return isStopReDrawBitmap || r?.stop == true
        }

        override fun updateOnePart() {
        }

        override fun updateOnePartAndAll(): Boolean {
            return true
        }
    }

    // 子线程互斥的退出标志
    val r = RebuildScreenThread()
    // r is attached after the object is built; until then r?.stop reads as false. Registering r in
    // rebuildScreenThreads under that list's lock lets other code reach this redraw's stop flag.
    // It is removed again once page content has been drawn or the drawing is aborted.
    shouldStopRender.r = r
    synchronized_(rebuildScreenThreads) {
        rebuildScreenThreads.add(r)
    }
    val edgePaint = Paint()
    edgePaint.isAntiAlias = false
    // 绘制每页边缘的边缘线
    val pageBackgroundColor = PanelConstants.PDF_BACKGROUND_COLOR
    edgePaint.color = pageBackgroundColor.color
    edgePaint.style = PaintingStyle.Stroke
    // This 1 dp stroke outlines the current page in single-page continuous view.
    edgePaint.strokeWidth = Utils.dpiTopixel(context, 1f)
    if (!isContinuousFixedPages()) {
        // The matrix is shifted by half the extra margin so the panel area sits in the middle of
        // the enlarged bitmap. Dividing by the scale and then multiplying by it leaves the amount
        // in screen pixels. For example, height 2000 with an edgeScale of 4 moves the content 250
        // px down.
        sm.offsetY = sm.offsetY - height / (edgeScale * 2) / sm.scaleY * sm.scaleY
        sm.offsetX = sm.offsetX - width / (widthEdgeScale * 2) / sm.scaleX * sm.scaleX

        // imageRect covers the whole enlarged bitmap. It is converted with the shifted matrix and
        // used to skip materials that do not intersect it.
        rectToImagePos(imageRect, sm)
        // The order matters. The page background fills everything, the extension strips are
        // painted over it, and only then is the content clip filled with the PDF base color. After
        // that, the PDF itself is rendered straight into result.
        if (withBg) {
            val clip = getClipRectWithoutExtend(page, sm)
            if (clip != null) {
                canvas.save()

                canvas.drawColor(page.backgroundColor()) // 内容背景
                if (page.isDocument() && hasExtendWidth()) drawExtendBackground(
                    getNoteInfo(), page, sm, canvas
                )
                canvas.clipRect(clip)
                canvas.drawColor(pdfColor)
                canvas.restore()
            }
            val doc = currentDocument
            if (doc != null) {
                pdfHelp.renderPdf(
                    result!!, getNoteInfo(), page, doc,
                    getCurrentPageIndex(), mWidth, mHeight, null, sm,
                    shouldStopRender
                )
            }
        }

        // 固定页模式下 cornell笔记布局
        var saveCanvas = false
        // In fixed page mode the cornell layout is drawn first. Materials are then clipped to the
        // page, or to the page widened by its extension, unless isBeyondPaper lets them spill
        // over. saveCanvas records that a restore is owed.
        if (isFixedPageMode) {
            cornellCover(canvas, page, sm)
            saveCanvas = true
            canvas.save()
            val clip = getClipRect(page, sm)
            if (!isBeyondPaper) {
                if (hasExtendWidth()) {
                    val pageRect = page.getRect()
                    if (pageRect != null) {
                        val nr = getPageExtendRect(getNoteInfo(), pageRect, sm)
                        if (nr != null) canvas.clipRect(nr)
                    }
                } else if (clip != null) {
                    canvas.clipRect(clip)
                }
            }
        }

        // 绘制材料
        if (isShowMaterials) {
            // Materials are drawn layer by layer over copies of the lists, skipping hidden layers.
            // When coverMark is on, markable cover materials are held back and drawn after
            // everything else at full alpha, so they end up on top.
            val marks = ArrayList<Material>()
            val coverMark = noteUserData.coverMark
            for (layer in ArrayList(page.getAllLayers())) {
                val ms = ArrayList(layer.materials)
                if (!layer.show) continue
                for (m in ms) {
                    if (m.isValid() && m.canDrawForScreenShot() && m.intersect(imageRect)) {
                        if (coverMark && m.isCanCover && m.isMark) {
                            marks.add(m)
                        } else {
                            m.draw(canvas, sm)
                        }
                    }
                    // The stop flag is checked after every material. On a stop, the flag is
                    // cleared so a later rebuild starts unstopped, the clip is undone, the
                    // registration is dropped and null is returned, leaving result partly drawn.
                    if (isStopReDrawBitmap) {
                        // 重绘页面有退出可能 此时退出标志
                        setCompletedDraw(false)
                        isStopReDrawBitmap = false
                        if (saveCanvas) canvas.restore()
                        synchronized_(rebuildScreenThreads) {
                            rebuildScreenThreads.remove(r)
                        }
                        return null
                    }
                } // for material
            } // for layer
            // Alpha is raised only for this draw and then put back, so the material's stored alpha
            // is unchanged.
            for (m in marks) {
                val a = m.alpha
                m.alpha = PanelConstants.FULL_ALPHA
                m.draw(canvas, sm)
                m.alpha = a
            }
        }
        if (saveCanvas) canvas.restore()
        synchronized_(rebuildScreenThreads) {
            rebuildScreenThreads.remove(r)
        }
    } //end fixed page mode

    // Darken blending is set on paint, which is the paint later passed to Pen.getPaint for bottom
    // marks on document pages.
    paint.blendMode = BlendMode.Darken
    if (isContinuousFixedPages()) {
        val noteInfo = getNoteInfo()
        val datas = ArrayList<ContinuousPageData>()
        var stopRender = false
        // These limits are one pixel under the panel size, so with a 1080 panel a page counts as
        // smaller only up to 1078 px.
        val panelWidth = width - 1
        val panelHeight = height - 1
        var pageWidth = width
        var pageHeight = height
        var onlyCurrent = false
        pageWidth = toScreenWidth(page.getPageInfo().width).toInt()
        pageHeight = toScreenWidth(page.getPageInfo().height).toInt()
        // In single-page view without auto-centring, only the current page is drawn in two cases:
        // during a two-finger gesture, or while a vertical swipe has moved the page matrix beyond
        // the 10 tolerance from where the touch began.
        if (singlePage && !noteUserData.autoCenter) {
            val event = touchEventManager.currentEvent
            if (event?.pointerCount == 2) {
                onlyCurrent = true
            }
            val pageShape = getSuitFixedPageMatrix(getDocument(page), page, id)
            if (isSwipeVerticalSetting &&
                !pageShape.nearEquals(touchEventManager.downShapeMatrix, 10f)
            ) {
                onlyCurrent = true
            }
        }

        materialRender.allVisibilityPages()
        // First walk, with inverse on, the enlarged preload area and the bitmap size. Each visited
        // page is loaded and recorded with a copy of its matrix, because the walker keeps changing
        // one ShapeMatrix; its background is then drawn. Returning false moves on to the next
        // page; returning true ends the walk.
        iterateContinuousPages(
            id, true, sm, true,
            true, mWidth, mHeight
        ) { p, s, pindex ->
            // 1. pre condition
            if (singlePage && (pageWidth < panelWidth &&
                        pageHeight < panelHeight || onlyCurrent) && pindex != id
            ) {
                // In single-page view, when pages are smaller than the panel in both directions or
                // onlyCurrent is set, every page but the current one is skipped and not recorded.
                return@iterateContinuousPages false
            }
            // A page whose load throws is still recorded. The material pass tries to load it again
            // and skips it when load returns false.
            if (!p.isLoaded()) {
                try {
                    p.load(p.pagePath)
                } catch (e: Exception) {
                    XLog.error("load page", e)
                }
            }
            datas.add(ContinuousPageData(p, ShapeMatrix(s), pindex))

            // 2. 是否需要绘制背景
            var tryBackground = false
            // Without withBg, a document page still gets its background when pdfHelp already has
            // this page cached, so cached PDF content is shown again.
            if (!withBg && p.isDocument()) {
                val curDoc = getDocument(pindex)
                if (curDoc != null) tryBackground = pdfHelp.inCache(curDoc.getPath(), pindex) != null
            }
            if (withBg || tryBackground) { // 3. draw page
                val ss = ShapeMatrix(s)
                // This is the same half-margin shift as in the single-page branch, applied to
                // another copy, so the matrix stored in datas keeps its unshifted values until the
                // material pass shifts it.
                ss.offsetX = ss.offsetX - width / (widthEdgeScale * 2) / ss.scaleX * ss.scaleX
                ss.offsetY = ss.offsetY - height / (edgeScale * 2) / ss.scaleY * ss.scaleY
                val clip = getClipRect(p, ss)
                canvas.save()
                val saveCanvas = true
                if (clip != null) {
                    // A page whose clip misses the enlarged bitmap is skipped, but the walk goes
                    // on.
                    if (!PanelUtils.isRectFImpact(clip, screenRectF)) {
                        return@iterateContinuousPages false
                    }
                    // On document pages, the full clip (including the extension) gets the page
                    // background and the content box gets the PDF base color, after which
                    // renderPdf draws into result within clip. Pages with no document rendered
                    // fall back to drawBackgroud.
                    if (p.isDocument()) {
                        canvas.clipRect(clip)
                        canvas.drawColor(p.backgroundColor()) // 内容背景
                        val contentRect = getClipRectWithoutExtend(p, ss)
                        if (contentRect != null) {
                            val backPaint = Paint()
                            backPaint.setColor(pdfColor)
                            canvas.drawRect(contentRect, backPaint)
                        }
                    } else {
                        canvas.clipRect(clip)
                    }
                }
                var alreadyDraw = false
                stopRender = false
                if (p.isDocument()) {
                    val document = getDocument(page)
                    if (document != null) {
                        val progressive = if (isSinglePageView) true else true
                        drawExtendBackground(noteInfo, p, ss, canvas)
                        pdfHelp.renderPdf(
                            result!!, noteInfo, p, document,
                            pindex, mWidth, mHeight, clip, ss,
                            shouldStopRender
                        )
                        alreadyDraw = true
                    }
                }
                if (!alreadyDraw) {
                    drawBackgroud(
                        null, noteInfo, canvas, p, null, ss, false,
                        true
                    )
                }
                // Only in single-page view is the current page outlined with edgePaint, after its
                // content so the outline stays visible.
                if (singlePage && pindex == id && clip != null) canvas.drawRect(
                    clip, edgePaint
                )
                canvas.restore()
                // The stop hook is polled after each page; a true result ends the walk, and the
                // check below then discards the bitmap.
                if (shouldStopRender.shouldStop()) {
                    return@iterateContinuousPages true
                }
                if (isStopReDrawBitmap && stopRender) {
                    return@iterateContinuousPages true
                }
            } // need render
            false
        }
        synchronized_(rebuildScreenThreads) {
            rebuildScreenThreads.remove(r)
        }
        // Any stop signal throws this pass away: the canvas is cleared and released and null is
        // returned, so the half-drawn background is not returned.
        if (isStopReDrawBitmap || stopRender || shouldStopRender.shouldStop()) {
            setCompletedDraw(false)
            canvas.clean()
            canvas.destory()
            return null
        }
        if (isShowMaterials) {
            val quickDraw = inMoveAnimation && !inFastMove
            for (data in datas) {
                val p = data.page
                val s = data.sm
                // Pages are loaded again if they were freed since the first walk; a page whose
                // load returns false is skipped.
                if (!p.isLoaded() && !p.load(p.pagePath)) continue
                // Each recorded matrix gets the half-margin shift once. data.sm is this call's own
                // copy, so the change does not reach any other page.
                s.offsetX = s.offsetX - width / (widthEdgeScale * 2) / s.scaleX * s.scaleX
                s.offsetY = s.offsetY - height / (edgeScale * 2) / s.scaleY * s.scaleY
                val pindex = data.pindex
                // pageRect is the enlarged bitmap box in this page's coordinates and is used to
                // skip materials that do not intersect it.
                val pageRect = Rect(0, 0, mWidth, mHeight)
                rectToImagePos(pageRect, s)
                val saveCanvas = true
                canvas.save()
                cornellCover(canvas, p, s)
                if (!isBeyondPaper) {
                    if (hasExtendWidth()) {
                        val pr = p.getRect()
                        if (pr != null) {
                            val nr = getPageExtendRect(noteInfo, pr, s)
                            if (nr != null) canvas.clipRect(nr)
                        }
                    } else {
                        val clip = getClipRect(p, s)
                        if (clip != null) canvas.clipRect(clip)
                    }
                }
                // Three groups set the stacking order for each page. Ordinary materials come
                // first. Bottom marks on document pages come next: pens use paint through
                // Pen.getPaint, and shape tools use their own flag. Cover marks come last, at full
                // alpha.
                val marks = ArrayList<Material>()
                val bottomMarks = ArrayList<Material>()
                val coverMark = noteUserData.coverMark
                val isDocument = p.isDocument()
                try {
                    for (layer in ArrayList(p.getAllLayers())) {
                        val ms = ArrayList(layer.materials)
                        if (!layer.show) continue
                        for (m in ms) {
                            if (m != null) {
                                if (m.isValid() && m.intersect(pageRect)) {
                                    // If the page is freed while drawing, the rest of that layer
                                    // is skipped.
                                    if (!p.isLoaded()) break
                                    val isMark = m.isMark
                                    if (coverMark && m.isCanCover && isMark) {
                                        marks.add(m)
                                    } else if (isDocument && isMark && m.isBottom) {
                                        bottomMarks.add(m)
                                    } else {
                                        val oi = m.isDrawImmediate()
                                        m.setDrawImmediate(true) // 一定是立即绘制 不然空页面不会立即出来
                                        m.draw(canvas, s)
                                        m.setDrawImmediate(oi)
                                    }
                                }
                                // Stopping here clears the flag, undoes the clip while ignoring a
                                // failing restore, clears and releases the canvas, and returns
                                // null. r needs no removal here, because it was removed right
                                // after the first walk.
                                if (isStopReDrawBitmap) {
                                    // 重绘页面有退出可能 此时退出标志
                                    setCompletedDraw(false)
                                    isStopReDrawBitmap = false
                                    try {
                                        canvas.restore()
                                    } catch (e: Exception) {
                                    }
                                    canvas.clean()
                                    canvas.destory()
                                    return null
                                }
                            }
                        } // for material
                    } // for layer
                    for (m in bottomMarks) {
                        if (m is Pen) {
                            Pen.getPaint(m.penInfo, paint)
                            m.draw(canvas, s, paint)
                            continue
                        }
                        if (m is ShapeTool) {
                            m.draw(canvas, s, true)
                        }
                    }
                    for (m in marks) {
                        val a = m.alpha
                        m.alpha = PanelConstants.FULL_ALPHA
                        m.draw(canvas, s)
                        m.alpha = a
                    }
                } catch (e: NullPointerException) {
                    // 页面在绘制过程中被释放时跳过
                }
                try {
                    canvas.restore()
                } catch (e: Exception) {
                }
            } // for page datas

            // 连续模式最后绘制跨页的选中材料
            val panelManager = this
            // In continuous mode within the paper, selected materials whose findSuitPage result
            // differs from the page they are recorded under are drawn again. They use that
            // recorded page's matrix, shifted like the others, and are drawn after all pages, so
            // they appear on top.
            if (!panelManager.noteUserData.beyondPaper && panelManager.isContinuous &&
                panelManager.isSelected
            ) for (page2 in panelManager.selectAction.selectionMaterials.keys) {
                val pageIndex = panelManager.pageIndexOf(page2)
                val s = ShapeMatrix(page2.getShapeMatrix(panelManager))
                s.offsetX = s.offsetX - width / (widthEdgeScale * 2) / s.scaleX * s.scaleX
                s.offsetY = s.offsetY - height / (edgeScale * 2) / s.scaleY * s.scaleY
                val records = panelManager.selectAction.selectionMaterials[page2]
                if (records != null) for (record in records) {
                    if (record.material.isValid()) {
                        val index = panelManager.findSuitPage(panelManager.getCurrentPageIndex(), record.material, false)
                        if (index != pageIndex) {
                            record.material.draw(canvas, s)
                        }
                    }
                }
            }
        } // end render materials

    } // end continuous mode

    // On success the canvas wrapper is released, and result, which it drew into, is returned to
    // the caller.
    canvas.destory()
    // 全局绘制 提前退出标志互斥
    setCompletedDraw(false)
    return result
}

/**
 * Widens rect by the note's extendLeft and extendRight fractions of its width, keeping top and
 * bottom. For example, a 600-wide page with extendLeft 0.5 and extendRight 0 gains 300 on the
 * left. It returns null when Utils.isFloatEqual finds both fractions equal to 0. When shape is
 * given, the result is converted to screen coordinates.
 */
fun PanelManager.getPageExtendRect(
    noteInfo: NoteInfo,
    rect: Rect, shape: ShapeMatrix? = null
): Rect? {
    if (Utils.isFloatEqual(noteInfo.extendLeft, 0f) && Utils.isFloatEqual(
            noteInfo.extendRight, 0f
        )
    ) return null
    val extendLeft = rect.width * noteInfo.extendLeft
    val extendRight = rect.width * noteInfo.extendRight
    val target = Rect()
    target.left = rect.left - extendLeft
    target.right = rect.right + extendRight
    target.top = rect.top
    target.bottom = rect.bottom
    if (shape != null) rectFToScreenPos(target, shape)
    return target
}

/**
 * 绘制默认背景: 页面纸张背景
 */
fun PanelManager.drawBackground() {
    // The redraw time is stamped first, even when no background canvas exists and the method
    // returns at once. setStopDrawBackground2(true) is called only after a canvas has been
    // obtained.
    lastReDrawBackground = Utils.currentTime()
    val canvas = getBackgroundCanvas() ?: return
    setStopDrawBackground2(true)
    val rectF = getClipRect()
    val bgColor = PanelConstants.PAGE_BACKGROUND_COLOR
    val pa = Paint()
    pa.setAntiAlias(true)
    pa.setColor(bgColor)
    pa.style = PaintingStyle.Stroke
    pa.strokeWidth = 0f
    val pdfColor = PanelConstants.PDF_BACKGROUND_COLOR
    val pdfBackgroundPaint = Paint()
    pdfBackgroundPaint.setColor(pdfColor)
    pdfBackgroundPaint.style = PaintingStyle.Fill
    // Continuous view with several pages: while holding a lock on the canvas, the canvas is wiped
    // and each page the walker visits (inverse, no preload area) is clipped, given the PDF base
    // color if it is a document, and drawn by drawBackgroud. The page is then outlined outside the
    // clip. The runner returns false, so it never cuts the walk short.
    if (isContinuousFixedPages() && !isSinglePageView) {
        val index = getCurrentPageIndex()
        synchronized_(canvas) {
            PanelUtils.cleanCanvas(canvas)
            iterateContinuousPages(
                index, true, shapeMatrix, true, false
            ) { p, s, pindex ->
                val clip = getClipRect(p, s)
                canvas.save()
                if (clip != null) canvas.clipRect(clip)
                if (p.isDocument()) {
                    val pdfPaint = Paint()
                    pdfPaint.setColor(pdfColor)
                    val contentRect = getClipRectWithoutExtend(p, s)
                    if (contentRect != null) canvas.drawRect(contentRect, pdfPaint)
                }
                drawBackgroud(getDocument(p), getNoteInfo(), canvas, p, null, s, false, true)
                canvas.restore()
                // 页面边框
                if (clip != null) canvas.drawRect(clip, pa)
                false
            }
            if (isDocumentNote) {
                inDrawingBackground = true
                reDrawBackgroundThread.release()
            }
        }
    } else {
        // Any other view draws only the current page, using a copy of shapeMatrix; a null current
        // page ends the call. An exception from drawBackgroud is caught and ignored.
        val page = currentPage ?: return
        synchronized_(canvas) {
            PanelUtils.cleanCanvas(canvas)
            canvas.save()
            // 有文件背景时不裁剪
            if (!page.isDocument() && rectF != null) canvas.clipRect(rectF)
            val sm = ShapeMatrix(shapeMatrix)
            try {
                drawBackgroud(
                    getDocument(page),
                    getNoteInfo(),
                    canvas,
                    page,
                    null,
                    sm,
                    false,
                    true
                )
                canvas.restore()
            } catch (e: Exception) {
            }
        }
        if (isFixedPageMode && page.isDocument()) {
            // 处理异步加载的pdf等资源
            reDrawBackgroundThread.release()
        }
    }
}

/**
 * 获取页面的实际应该绘制的区域
 * original 表示是否包含页面原始的方框区域(通常作为坐标系参考)
 */
fun PanelManager.getPageRect(index: Int, original: Boolean = true): Rect {
    val mWidth = width
    val mHeight = height
    // With original set, the result starts as the panel rect and grows to cover every valid
    // current-layer material. Without it, only material bounds count, and a page with no valid
    // materials still gets the panel rect. An unknown index gives an empty Rect.
    var rect: Rect? = null
    if (original) {
        rect = Rect(0, 0, mWidth, mHeight)
    }
    val page = getPage(index) ?: return Rect()
    val materials = ArrayList(page.getCurrentLayerMaterials())
    for (m in materials) {
        if (!m.isValid()) continue
        if (rect == null) {
            rect = Rect(m.rect())
        } else {
            rect.union(m.rect())
        }
    }
    if (rect == null) {
        rect = Rect(0, 0, mWidth, mHeight)
    }
    return rect
}

/**
 * 页面之间的边距
 */
fun PanelManager.getPageMargin(): Int {
    // The continuousPageLine dp value is converted to pixels and truncated. It is then doubled in
    // continuous view within the paper, or halved with integer division in single-page view; for
    // example, 9 px becomes 18 or 4.
    var margin: Int = Utils.dpiTopixel(context, PanelManager.continuousPageLine).toInt()
    if (!isBeyondPaper && isContinuous) {
        margin *= 2
    } else if (isSinglePageView) {
        margin /= 2
    }
    return margin
}

/**
 * 计算连续模式下的页面矩阵
 *
 * @param currentIndex       当前页下标
 * @param includeCurrent     循环中是否处理当前页
 * @param currentShapeMatrix 下标页的面板缩放偏移矩阵
 * @param inverse            是否做矩阵偏移反方向
 * @param more               是否扩大屏幕范围 预加载临近页面
 * @param runner             参数为页面, 页面矩阵, 页面下标; 返回true时停止遍历
 */
fun PanelManager.iterateContinuousPages(
    currentIndex: Int,
    includeCurrent: Boolean,
    currentShapeMatrix: ShapeMatrix,
    inverse: Boolean,
    more: Boolean,
    runner: (Page, ShapeMatrix, Int) -> Boolean
) {
    // Uses the panel's own width and height as the screen size.
    iterateContinuousPages(
        currentIndex, includeCurrent, currentShapeMatrix, inverse, more,
        width, height, runner
    )
}

/**
 * Visits pages around currentIndex in a continuous layout, giving runner each page with a matrix
 * placed relative to currentShapeMatrix. Earlier pages come first, nearest first, then the current
 * page when includeCurrent is set, then later pages, nearest first. A page is passed when its
 * screen box touches screenRect. In vertical layouts and for the current page, holding the
 * selected page index also qualifies a page. With includeCurrent, so does being the page just
 * before the current one. One ShapeMatrix is changed between calls, so runners that keep it must
 * copy it.
 */
fun PanelManager.iterateContinuousPages(
    currentIndex: Int,
    includeCurrent: Boolean,
    currentShapeMatrix: ShapeMatrix,
    inverse: Boolean,
    more: Boolean,
    screenWidth: Int,
    screenHeight: Int,
    runner: (Page, ShapeMatrix, Int) -> Boolean
) {
    if (isDoublePageMode) {
        iterateContinuousPagesDoublePage(
            currentIndex, includeCurrent, currentShapeMatrix, inverse,
            more, screenWidth, screenHeight, runner
        )
        return
    }
    val continuousMargin = showContinuousMargin()
    val shapeMatrix = ShapeMatrix(currentShapeMatrix)
    val currentPage = getPage(currentIndex) ?: return
    val rectF = getClipRect(currentPage)
    val currentRect = Rect(rectF)
    val rect = Rect(currentRect)
    var runIndex = currentIndex
    var top = rect.top
    var left = rect.left
    val margin: Float = getPageMargin() * shapeMatrix.scaleX
    var sm = ShapeMatrix(shapeMatrix)
    val height = screenHeight
    val width = screenWidth
    val pageHeight: Float = toScreenWidth(currentPage.getPageInfo().height)
    val pageWidth: Float = toScreenWidth(currentPage.getPageInfo().width)
    val swipeVertical = actualSwipeVertical()
    var scaleMore: Float
    // scaleMore sets how far beyond the screen pages are still visited when more is set. Vertical
    // layouts use page height over screen height, clamped to 0.4..4. Horizontal layouts use page
    // width over screen width, raised to at least 0.4, multiplied by 1.3 above 2 and capped at 4.
    // For example, a 2500 px page on a 1000 px screen gives 2.5, then 3.25, so 3250 px of extra
    // width is split between the two sides.
    if (swipeVertical) {
        scaleMore = pageHeight / height
        if (scaleMore < 0.4f) scaleMore = 0.4f
        if (scaleMore > 4f) scaleMore = 4f
    } else {
        scaleMore = pageWidth / width
        if (scaleMore < 0.4f) scaleMore = 0.4f
        if (scaleMore > 2f) scaleMore *= 1.3f
        if (scaleMore > 4f) scaleMore = 4f
    }
    val moreHeight = if (more) height * scaleMore else 0f
    val moreWidth = if (more) width * scaleMore else 0f
    val topHeight = if (more) height * scaleMore else 0f
    val singlePage = isSinglePageView

    // Vertically, the visit area reaches moreHeight below the screen and moreHeight plus topHeight
    // above it. Horizontally, it reaches half of moreWidth on each side.
    val screenRect = if (swipeVertical) Rect(
        0f,
        -moreHeight - topHeight,
        width.toFloat(),
        height + moreHeight
    ) else Rect(
        -moreWidth / 2,
        0f,
        width + moreWidth / 2,
        height.toFloat()
    )
    var h = 0f
    var w = 0f
    val panelWidth = this.width
    val panelHeight = this.height
    val hasSelected = isSelected
    val selectedPageIndex = getSelector().getSelectedPageIndex()
    if (swipeVertical) {
        // 向上找
        while (top >= continuousMargin - 3 - moreHeight - topHeight
            || hasSelected && selectedPageIndex <= runIndex - 1
        ) {
            // In the upward walk, top tracks the screen top edge reached so far and falls by each
            // page's screen height. The loop runs while top is at least continuousMargin − 3 −
            // moreHeight − topHeight, or while the selection lies above. It stops at the first
            // missing page or failed info load.
            val drawIndex = runIndex - 1
            val p = getPage(drawIndex) ?: break
            if (!p.isLoadedInfo()) {
                try {
                    p.loadInfo()
                } catch (e: Exception) {
                    XLog.error("iterator pages", e)
                    break
                }
            }
            h = getFixedPageHeight(p, drawIndex)
            // A page above is placed by shifting the matrix by that page's own screen height plus
            // margin. In single-page view each page takes at least a full panel height. inverse
            // flips the sign of the shift.
            var pageScreenH = toScreenWidth(h, sm) + margin
            if (singlePage && pageScreenH < panelHeight) {
                pageScreenH = panelHeight.toFloat()
            }
            if (inverse) sm.offsetY = sm.offsetY + pageScreenH
            else sm.offsetY = sm.offsetY - pageScreenH
            h = getFixedPageHeight(p, drawIndex)
            val t = toScreenPosY(0f, sm)
            val b = toScreenPosY(h, sm)
            val r = Rect(0f, t, width.toFloat(), b)
            if ((PanelUtils.isRectFImpact(r, screenRect)
                        || selectedPageIndex == runIndex - 1
                        || includeCurrent && drawIndex + 1 == currentIndex)
                && runner(p, sm, drawIndex)
            ) {
                return
            }
            top -= pageScreenH // 这个要尽量准确 不然浮点数损失
            runIndex--
        }
    } else {
        // 向左找
        while (left >= continuousMargin - 3 - moreWidth
            || hasSelected && selectedPageIndex >= runIndex - 1
        ) {
            val drawIndex = runIndex - 1
            val p = getPage(drawIndex) ?: break
            if (!p.isLoadedInfo()) {
                try {
                    XLog.dbg("#load info: $drawIndex")
                    p.loadInfo()
                } catch (e: Exception) {
                    XLog.error("iterator pages", e)
                    break
                }
            }
            w = pageManager.getPageWidthWithExtend(p)
            var pageScreenW = toScreenWidth(w, sm) + margin
            if (singlePage && pageScreenW < panelWidth + 1) {
                pageScreenW = panelWidth.toFloat()
            }
            if (inverse) {
                sm.offsetX = sm.offsetX + pageScreenW
            } else {
                sm.offsetX = sm.offsetX - pageScreenW
            }
            val l = toScreenPosX(0f, sm)
            val r = toScreenPosX(w, sm)
            val rect1 = Rect(l, 0f, r, height.toFloat())
            if ((PanelUtils.isRectFImpact(rect1, screenRect)
                        || includeCurrent && drawIndex + 1 == currentIndex)
                && runner(p, sm, drawIndex)
            ) {
                return
            }
            left -= pageScreenW // 这个要尽量准确 不然浮点数损失
            runIndex--
        }
    } //end left pages

    // 处理当前页
    rect.set(currentRect)
    if (swipeVertical) {
        // h is set from the current page even when includeCurrent is false, because the downward
        // walk uses it as the distance to the first page below.
        h = getFixedPageHeight(currentPage, currentIndex)
        if (includeCurrent) {
            sm.set(shapeMatrix)
            val t = toScreenPosY(0f, sm)
            val b = toScreenPosY(h, sm)
            val r = Rect(0f, t, width.toFloat(), b)
            if ((PanelUtils.isRectFImpact(r, screenRect)
                        || hasSelected && selectedPageIndex == currentIndex)
                && runner(currentPage, sm, currentIndex)
            ) {
                return
            }
        }
    } else {
        w = pageManager.getPageWidthWithExtend(currentPage)
        if (includeCurrent) {
            sm.set(shapeMatrix)
            val l = toScreenPosX(0f, sm)
            val r = toScreenPosX(w, sm)
            val rect1 = Rect(l, 0f, r, height.toFloat())
            if ((PanelUtils.isRectFImpact(rect1, screenRect)
                        || hasSelected && selectedPageIndex == currentIndex)
                && runner(currentPage, sm, currentIndex)
            ) {
                return
            }
        }
    }

    // 向下找
    runIndex = currentIndex
    var bottom = rect.bottom
    var right = rect.right
    sm = ShapeMatrix(shapeMatrix)
    if (swipeVertical) {
        while (bottom < height - continuousMargin + moreHeight
            || hasSelected && selectedPageIndex >= runIndex + 1
        ) {
            val drawIndex = runIndex + 1
            // Running out of pages, or failing to load page info, ends the whole method here,
            // since nothing follows the vertical walk.
            val p = getPage(drawIndex) ?: return
            if (!p.isLoadedInfo()) {
                try {
                    p.loadInfo()
                } catch (e: Exception) {
                    XLog.error("iterator pages", e)
                    return
                }
            }
            val bh = h
            // A downward step shifts by the height of the page just passed, which h still holds. h
            // is then updated to this page's height for its box and for the next step. Upward
            // steps use the new page's own height instead.
            var pageScreenH = toScreenWidth(h, sm) + margin
            if (singlePage && pageScreenH < panelHeight) {
                pageScreenH = panelHeight.toFloat()
            }
            if (inverse) sm.offsetY = sm.offsetY - pageScreenH
            else sm.offsetY = sm.offsetY + pageScreenH
            h = getFixedPageHeight(p, drawIndex)
            val t = toScreenPosY(0f, sm)
            val b = toScreenPosY(h, sm)
            val r = Rect(0f, t, width.toFloat(), b)
            if ((PanelUtils.isRectFImpact(r, screenRect) || selectedPageIndex == runIndex + 1)
                && runner(p, sm, drawIndex)
            ) {
                return
            }
            bottom += pageScreenH // 这个要尽量准确 不然浮点数损失
            runIndex++
        }
        return
    }

    // 向右找
    while (right < width - continuousMargin + moreWidth
        || hasSelected && selectedPageIndex >= runIndex + 1
    ) {
        // This mirrors the downward walk horizontally: w carries the width of the page just
        // passed, starting from the current page. A selection to the right keeps the loop going
        // but does not by itself make a page visible.
        val drawIndex = runIndex + 1
        val p = getPage(drawIndex) ?: break
        if (!p.isLoadedInfo()) {
            try {
                p.loadInfo()
            } catch (e: Exception) {
                XLog.error("iterator pages", e)
                break
            }
        }
        var pageScreenW = toScreenWidth(w, sm) + margin
        if (singlePage && pageScreenW < panelWidth) {
            pageScreenW = panelWidth.toFloat()
        }
        if (inverse) sm.offsetX = sm.offsetX - pageScreenW
        else sm.offsetX = sm.offsetX + pageScreenW
        w = pageManager.getPageWidthWithExtend(p)
        val l = toScreenPosX(0f, sm)
        val r = toScreenPosX(w, sm)
        val rect1 = Rect(l, 0f, r, height.toFloat())
        if (PanelUtils.isRectFImpact(rect1, screenRect) && runner(p, sm, drawIndex)) {
            return
        }
        right += pageScreenW // 这个要尽量准确 不然浮点数损失
        runIndex++
    } //end bottom panel
}

/**
 * 双页模式
 */
fun PanelManager.iterateContinuousPagesDoublePage(
    currentIndex: Int,
    includeCurrent: Boolean,
    currentShapeMatrix: ShapeMatrix,
    inverse: Boolean,
    more: Boolean,
    screenWidth: Int,
    screenHeight: Int,
    runner: (Page, ShapeMatrix, Int) -> Boolean
) {
    // Pages are paired into rows of a left and a right page, and each row moves vertically by the
    // taller of its two pages plus margin. Both pages of a row are offered to runner, left first.
    val continuousMargin = showContinuousMargin()
    val shapeMatrix = ShapeMatrix(currentShapeMatrix)
    val currentPage = currentPage ?: return
    val rectF = getClipRect(currentPage)
    val currentRect = Rect(rectF)
    val rect = Rect(currentRect)
    var runIndex = currentIndex
    var top = rect.top
    val left = rect.left
    val margin: Float = getPageMargin() * shapeMatrix.scaleX
    var sm = ShapeMatrix(shapeMatrix)
    val height = screenHeight
    val width = screenWidth
    // The preload area is one full screen on each side, not scaled by page size as in the
    // single-column walk.
    val moreHeight = if (more) height.toFloat() else 0f
    val moreWidth = if (more) width.toFloat() else 0f
    val singlePage = isSinglePageView
    val hasSelected = isSelected
    val selectedPageIndex = getSelector().getSelectedPageIndex()
    val swipeVertical = actualSwipeVertical()
    val screenRect = if (swipeVertical) Rect(
        0f,
        -moreHeight,
        width.toFloat(),
        height + moreHeight
    ) else Rect(
        -moreWidth,
        0f,
        width + moreWidth,
        height.toFloat()
    )
    var h = 0f
    var w = 0f
    val panelWidth = this.width
    val panelHeight = this.height
    val leftPage = isLeftPage(currentIndex)
    var lh = 0f
    var rh = 0f
    var lw = 0f
    var rw = 0f
    // offsetX is the current page's horizontal offset. Every row reuses it for the page in the
    // same column as the current page.
    val offsetX = sm.offsetX
    // runIndex starts at the right page of the previous row: one back when the current page is a
    // left page, two back when it is a right page.
    if (leftPage) {
        runIndex--
    } else {
        runIndex -= 2
    }
    val noteInfo = getNoteInfo()
    val hasLeftExtend = noteInfo.extendLeft > 0.01f
    val hasRightExtend = noteInfo.extendRight > 0.01f
    val rightExtendWidth = noteInfo.extendRight
    lh = getFixedPageHeight(currentPage, currentIndex)
    if (leftPage) {
        val rp = getPage(currentIndex + 1)
        if (rp != null) rh = getFixedPageHeight(rp, currentIndex + 1)
    } else {
        val rp = getPage(currentIndex - 1)
        if (rp != null) rh = getFixedPageHeight(rp, currentIndex - 1)
    }
    // The current row's heights are kept for the downward walk, which shifts by the taller page of
    // the row just passed.
    val clh = lh
    val crh = rh

    // 向上找
    while ((top >= continuousMargin - 3 - moreHeight || hasSelected && selectedPageIndex >= runIndex - 1)
        && runIndex >= 1
    ) {
        // The runIndex >= 1 guard keeps leftIndex at 0 or above. A missing page or a failed info
        // load on either side ends the upward walk.
        val leftIndex = runIndex - 1
        val lp = getPage(leftIndex) ?: break
        val rightIndex = runIndex
        val rp = getPage(rightIndex) ?: break
        if (!lp.isLoadedInfo()) {
            try {
                lp.loadInfo()
            } catch (e: Exception) {
                XLog.error("iterator pages", e)
                break
            }
        }
        if (!rp.isLoadedInfo()) {
            try {
                rp.loadInfo()
            } catch (e: Exception) {
                XLog.error("iterator pages", e)
                break
            }
        }
        lw = pageManager.getPageWidthWithExtend(lp)
        rw = pageManager.getPageWidthWithExtend(rp)
        lh = getFixedPageHeight(lp, leftIndex)
        rh = getFixedPageHeight(rp, rightIndex)
        h = Math.max(lh, rh)
        val pageScreenH = toScreenWidth(h, sm) + margin
        var pageScreenW = toScreenWidth(lw, sm) + margin
        // When the current page is a left page, left pages reuse offsetX and right pages are moved
        // by subtracting a page width plus margin. When it is a right page, left pages are moved
        // by adding that step and right pages reset to offsetX. The step also includes the right
        // page's extension width when a document right page sits next to a non-document left page.
        if (leftPage) {
            sm.offsetX = offsetX
        } else if (rp.isDocument() && !lp.isDocument() && hasRightExtend) {
            // 加上中间页的扩展宽度
            sm.offsetX = sm.offsetX + (pageScreenW + toScreenWidth(rp.getPageInfo().width * rightExtendWidth, sm))
        } else {
            sm.offsetX = sm.offsetX + pageScreenW
        }
        if (inverse) sm.offsetY = sm.offsetY + pageScreenH
        else sm.offsetY = sm.offsetY - pageScreenH
        var t = toScreenPosY(0f, sm)
        var b = toScreenPosY(h, sm)
        var r = Rect(0f, t, width.toFloat(), b)
        if ((PanelUtils.isRectFImpact(r, screenRect) || hasSelected && selectedPageIndex == leftIndex)
            && runner(lp, sm, leftIndex)
        ) {
            return
        }
        pageScreenW = toScreenWidth(lw, sm) + margin
        if (leftPage) {
            if (rp.isDocument() && !lp.isDocument() && hasLeftExtend) {
                sm.offsetX = sm.offsetX - (pageScreenW + toScreenWidth(rp.getPageInfo().width * rightExtendWidth, sm))
            } else {
                sm.offsetX = sm.offsetX - pageScreenW
            }
        } else {
            sm.offsetX = offsetX
        }
        t = toScreenPosY(0f, sm)
        b = toScreenPosY(h, sm)
        r = Rect(0f, t, width.toFloat(), b)
        if ((PanelUtils.isRectFImpact(r, screenRect) || hasSelected && selectedPageIndex == rightIndex)
            && runner(rp, sm, rightIndex)
        ) {
            return
        }
        top -= pageScreenH // 这个要尽量准确 不然浮点数损失
        runIndex -= 2
    }

    // 处理当前页
    if (includeCurrent) {
        // The current row may lack a right page at the end of the document. In that case only the
        // left page is offered, and the row height is the left page's height.
        val leftIndex = if (leftPage) currentIndex else currentIndex - 1
        val lp = getPage(leftIndex) ?: return
        val rightIndex = if (leftPage) currentIndex + 1 else currentIndex
        val rp = getPage(rightIndex)
        if (!lp.isLoadedInfo()) {
            try {
                lp.loadInfo()
            } catch (e: Exception) {
                XLog.error("iterator pages", e)
                return
            }
        }
        if (rp != null && !rp.isLoadedInfo()) {
            try {
                rp.loadInfo()
            } catch (e: Exception) {
                XLog.error("iterator pages", e)
                return
            }
        }
        lh = getFixedPageHeight(lp, leftIndex)
        lw = pageManager.getPageWidthWithExtend(lp)
        if (rp != null) {
            rh = getFixedPageHeight(rp, rightIndex)
            rw = pageManager.getPageWidthWithExtend(rp)
        } else {
            rh = 0f
            rw = 0f
        }
        h = Math.max(lh, rh)
        sm.set(shapeMatrix)
        var pageScreenW = toScreenWidth(lw, sm) + margin
        if (!leftPage) {
            if (rp != null && rp.isDocument() && !lp.isDocument() && hasRightExtend) {
                sm.offsetX = sm.offsetX + (pageScreenW + toScreenWidth(rp.getPageInfo().width * rightExtendWidth, sm))
            } else {
                sm.offsetX = sm.offsetX + pageScreenW
            }
        }
        var t = toScreenPosY(0f, sm)
        var b = toScreenPosY(h, sm)
        var r = Rect(0f, t, width.toFloat(), b)
        if ((PanelUtils.isRectFImpact(r, screenRect) || hasSelected && selectedPageIndex == leftIndex)
            && runner(lp, sm, leftIndex)
        ) {
            return
        }
        pageScreenW = toScreenWidth(lw, sm) + margin
        if (leftPage) {
            if (rp != null && rp.isDocument() && !lp.isDocument() && hasLeftExtend) {
                sm.offsetX = sm.offsetX - (pageScreenW + toScreenWidth(rp.getPageInfo().width * rightExtendWidth, sm))
            } else {
                sm.offsetX = sm.offsetX - pageScreenW
            }
        } else {
            sm.set(shapeMatrix)
        }
        if (rp != null) {
            t = toScreenPosY(0f, sm)
            b = toScreenPosY(h, sm)
            r = Rect(0f, t, width.toFloat(), b)
            if ((PanelUtils.isRectFImpact(r, screenRect) || hasSelected && selectedPageIndex == rightIndex)
                && runner(rp, sm, rightIndex)
            ) {
                return
            }
        }
    }

    // 向下找 跟上面的一样 除了方向相反
    runIndex = if (leftPage) currentIndex + 2 else currentIndex + 1
    lh = clh
    rh = crh
    var bottom = rect.bottom
    val right = rect.right
    sm = ShapeMatrix(shapeMatrix)
    while (bottom < height - continuousMargin + moreHeight || hasSelected && selectedPageIndex >= runIndex + 1) {
        val leftIndex = runIndex
        val lp = getPage(leftIndex) ?: break
        val rightIndex = runIndex + 1
        val rp = getPage(rightIndex)
        if (!lp.isLoadedInfo()) {
            try {
                lp.loadInfo()
            } catch (e: Exception) {
                XLog.error("iterator pages", e)
                return
            }
        }
        if (rp != null && !rp.isLoadedInfo()) {
            try {
                rp.loadInfo()
            } catch (e: Exception) {
                XLog.error("iterator pages", e)
                return
            }
        }
        // h is the taller page of the row just passed (the current row on the first step) and sets
        // the vertical shift. lh and rh are then refreshed for the next step, and h is reset to
        // the left page's height, which sizes both boxes of this row.
        h = Math.max(lh, rh)
        lw = pageManager.getPageWidthWithExtend(lp)
        lh = getFixedPageHeight(lp, leftIndex)
        if (rp != null) {
            rh = getFixedPageHeight(rp, rightIndex)
            rw = pageManager.getPageWidthWithExtend(rp)
        } else {
            rh = 0f
            rw = 0f
        }
        val pageScreenH1 = toScreenWidth(h, sm) + margin
        var pageScreenW = toScreenWidth(lw, sm) + margin
        if (leftPage) {
            sm.offsetX = offsetX
        } else if (rp != null && rp.isDocument() && !lp.isDocument() && hasRightExtend) {
            sm.offsetX = sm.offsetX + (pageScreenW + toScreenWidth(rp.getPageInfo().width * rightExtendWidth, sm))
        } else {
            sm.offsetX = sm.offsetX + pageScreenW
        }
        if (inverse) sm.offsetY = sm.offsetY - pageScreenH1
        else sm.offsetY = sm.offsetY + pageScreenH1
        h = getFixedPageHeight(lp, leftIndex)
        val t = toScreenPosY(0f, sm)
        val b = toScreenPosY(h, sm)
        val r = Rect(0f, t, width.toFloat(), b)
        if ((PanelUtils.isRectFImpact(r, screenRect) || hasSelected && selectedPageIndex == leftIndex)
            && runner(lp, sm, leftIndex)
        ) {
            return
        }
        // 绘制右边的页面
        pageScreenW = toScreenWidth(lw, sm) + margin
        if (leftPage) {
            if (rp != null && rp.isDocument() && !lp.isDocument() && hasLeftExtend) {
                sm.offsetX = sm.offsetX - (pageScreenW + toScreenWidth(rp.getPageInfo().width * rightExtendWidth, sm))
            } else {
                sm.offsetX = sm.offsetX - pageScreenW
            }
        } else {
            sm.offsetX = offsetX
        }
        if (rp != null) {
            val t1 = toScreenPosY(0f, sm)
            val b1 = toScreenPosY(h, sm)
            val r1 = Rect(0f, t1, width.toFloat(), b1)
            if ((PanelUtils.isRectFImpact(r1, screenRect)
                        || hasSelected && selectedPageIndex == rightIndex)
                && runner(rp, sm, rightIndex)
            ) {
                return
            }
        }
        bottom += pageScreenH1 // 这个要尽量准确 不然浮点数损失
        runIndex += 2
    }
}

/**
 * 调整宽扩展比例
 */
fun PanelManager.setExtendPageWidth(
    leftPercent: Float,
    rightPercent: Float
) {
    // Stores the new extension fractions on the note and marks the note dirty through
    // setNoteDirtyOnly(true).
    val noteInfo = getNoteInfo()
    if (noteInfo != null) {
        if (noteInfo.extendLeft.isZero() && noteInfo.extendRight.isZero()) {
        }
        noteInfo.extendLeft = leftPercent
        noteInfo.extendRight = rightPercent
        setNoteDirtyOnly(true)
    }
}

fun Float.isZero(): Boolean {
    // Compares with Utils.isFloatEqual instead of exact ==, so a value counts as zero by that
    // helper's comparison.
    return Utils.isFloatEqual(this, 0f)
}

fun PanelManager.drawCustomScaleBackground(
    page: Page,
    canvas: Canvas, shape: ShapeMatrix
) {
}
