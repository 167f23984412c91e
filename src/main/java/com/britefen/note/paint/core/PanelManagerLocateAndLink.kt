package com.britefen.note.paint.core

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import com.britefen.note.paint.Rect
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.drawable.Pen
import com.britefen.note.paint.drawable.Text
import com.britefen.note.paint.gson.LinkInfo
import com.britefen.note.paint.gson.PointF
import com.britefen.note.paint.utils.PanelConstants
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.XLog
import com.britefen.note.paint.utils.clean
import com.britefen.note.paint.utils.createBitmap
import com.britefen.note.paint.utils.createCanvas
import com.britefen.note.paint.utils.drawColor
import com.britefen.note.paint.utils.drawRoundRect
import com.britefen.note.paint.utils.getAlphaAbs
import com.britefen.note.paint.utils.getColor

fun showTostOnUi(any: Any) {
    // 不做任何处理
}

/**
 * Each call advances to the next entry of the current page's highLightRects and scrolls so that
 * the first label point of that entry sits one third of the way across and down the view. It does
 * nothing in fixed page mode, when there is no current page, or when the list is null or empty.
 * The index advances whether or not a scroll happened, so repeated calls cycle through the
 * entries.
 */
internal fun PanelManager.locateHighLight() {
    if (isFixedPageMode) {
        return
    }
    val page = currentPage ?: return
    val info = getNoteInfo()
    val rects = page.highLightRects
    val matrix = shapeMatrix
    if (rects == null || rects.isEmpty()) {
        return
    }
    // The index wraps to the start once it runs past the end; with 3 rects, index 3 becomes 0.
    if (page.highLightIndex >= rects.size) {
        page.highLightIndex = 0
    }
    // A null entry is skipped by advancing the index, so the next call tries the following entry.
    val hl = rects[page.highLightIndex] ?: run {
        page.highLightIndex++
        return
    }
    if (hl.infos.isNotEmpty()) {
        val rect = Rect(hl.imageRect)
        var dx = 0F
        var dy = 0F
        for (ri in hl.infos) {
            if (ri.labelPoints.size >= 1) {
                val path = Path()
                val x = ri.labelPoints[0].x
                val y = ri.labelPoints[0].y
                // The label point is scaled into screen units before the one-third offset is
                // subtracted; for example a width of 900 gives 300, and x 200 at scale 2 gives dx
                // 100.
                val screenX = width / 3
                val screenY = height / 3
                dx = x * scale - screenX
                dy = y * scale - screenY
                // The index is bumped before returning, so the next call moves on to the next
                // entry.
                page.highLightIndex++
                offset(dx, dy)
                reDrawBackground()
                reDraw()
                return
            }
        }
    }
    // This is reached when no info has a label point, and it still advances so the same entry is
    // not retried forever.
    page.highLightIndex++
}

/**
 * Scrolls so that the content point (x, y) lands at the view centre, after clearing any selection,
 * and then re-renders everything.
 */
internal fun PanelManager.locatePosition(x: Float, y: Float, onlyY: Boolean = false) {
    val screenX = width / 2
    val screenY = height / 2
    var dx = x * scale - screenX
    if (onlyY) {
        // With onlyY, the horizontal value passed to offset is the current offsetX instead of a
        // centring value.
        dx = offsetX
    }
    val dy = y * scale - screenY
    unselectAllAndMaterial()
    offset(dx, dy)
    reRenderAll(true)
}

/**
 * Scrolls to the centre of the material's bounds and, if isHighlightMaterialJump is set, briefly
 * flashes those bounds.
 */
internal fun PanelManager.locateMaterial(m: Material) {
    if (m is Pen) {
        // For Pen materials, checkBuildPath is called before rect is read.
        m.checkBuildPath()
    }
    val r = m.rect()
    val x = r.centerX
    val y = r.centerY
    val screenX = width / 2
    val screenY = height / 2
    val dx = x * scale - screenX
    val dy = y * scale - screenY

    unselectAllAndMaterial()
    // In fixed page mode the view moves only when the material's screen rect crosses a view edge;
    // a material already fully visible leaves the offset unchanged.
    if (isFixedPageMode) {
        val screenRect = rectToScreenPos(r)
        if (screenRect.left < 0 || screenRect.top < 0 ||
            screenRect.right > width || screenRect.bottom > height
        ) {
            offset(dx, dy)
            // 处于固定页模式
            val page = currentPage ?: return
            val pageIndex = getCurrentPageIndex()
            val locationRect = getClipRect() ?: return
            val pageWidth = getFixedPageWidth(page, pageIndex)
            val pageHeight = getFixedPageHeight(page, pageIndex)
            // After the centring offset, the clip rect decides a second offset. When its left and
            // top are both positive, a page narrower than it is tall keeps only dx; any other page
            // keeps only dy.
            if (locationRect.left > 0 && locationRect.top > 0) {
                if (pageWidth < pageHeight) {
                    offset(dx, 0F)
                } else {
                    offset(0F, dy)
                }
            } else if (locationRect.right < width && locationRect.bottom < height) {
                if (pageWidth < pageHeight) {
                    // The value is the page's scaled overflow past the view, for example
                    // pageHeight 1000 at scale 1.5 against height 1200 gives 300.
                    val edgeDY = pageHeight * scale - height
                    offset(dx, edgeDY)
                } else {
                    val edgeDX = pageWidth * scale - width
                    offset(edgeDX, dy)
                }
            }
        }
    } else {
        offset(dx, dy)
    }
    // The redraw runs in both modes, even when fixed page mode did not move the view.
    reDrawBackground()
    reDraw()
    if (isHighlightMaterialJump()) {
        // The rect is read again after the redraw and converted with rectToScreenPos before it is
        // highlighted.
        val screenRect = m.rect()
        rectToScreenPos(screenRect)
        highlightRect(screenRect)
    }
}

/**
 * Draws a rounded rect with radius 4 in FLAG_COLOR at the given alpha on the working canvas and
 * shows it. After 1000 ms the canvas is released and the screen redrawn, but only if the status is
 * then nc or the selected status. In any other status the overlay stays.
 */
internal fun PanelManager.highlightRect(rect: Rect, alpha: Int = 125) {
    val holding = getWorkingCanvas() ?: return
    val paint = Paint()
    paint.color = PanelConstants.FLAG_COLOR.getColor()
    paint.alpha = alpha.getAlphaAbs()
    holding.drawRoundRect(rect, 4F, 4F, paint)
    drawScreen()
    Utils.runInUIThread(1000) {
        if (status == Status.nc || status.ordinal == Material.getSTATUS_SELECTED()) {
            releaseWorkingCanvas()
            drawScreen()
        }
    }
}

/**
 * Draws a polyline through the points on a cleared working canvas. Fewer than two points draw
 * nothing.
 */
internal fun PanelManager.highlightPoints(points: List<PointF>, alpha: Int = 200, color: Int = PanelConstants.FLAG_COLOR) {
    if (points.size < 2) {
        return
    }
    val holding = getWorkingCanvas() ?: return
    holding.clean()
    val paint = Paint()
    paint.color = color.getColor()
    paint.alpha = alpha.getAlphaAbs()
    paint.strokeCap = StrokeCap.Round
    paint.strokeJoin = StrokeJoin.Round
    val path = Path()
    path.moveTo(points.first().x, points.first().y)
    for (index in 1 until points.size) {
        points.getOrNull(index)?.apply { path.lineTo(x, y) }
    }
    holding.drawPath(path, paint)
    drawScreen()
    // highlightCount lets highlights overlap: each call adds one and each delayed task removes
    // one. Only the task that brings the count to 0 clears the overlay. For example, with two
    // calls 300 ms apart, the first timer leaves 1 and the second clears.
    materialRender.highlightCount.incrementAndGet()
    Utils.runInUIThread(700) {
        val count = materialRender.highlightCount.decrementAndGet()
        if (count == 0) {
            if (status == Status.nc || status.ordinal == Material.getSTATUS_SELECTED()) {
                releaseWorkingCanvas()
                drawScreen()
            }
        }
    }
}

/**
 * Builds a LinkInfo for the material on the current page and stores it in the shared
 * PanelManager.linkInfo, replacing any earlier one. It then notifies the link listener and returns
 * false only when there is no current page.
 */
internal fun PanelManager.createMaterialLink(m: Material): Boolean {
    val page = currentPage ?: return false
    val link = LinkInfo()
    link.noteId = getNoteInfo().id
    link.pageId = page.getId()
    link.materialId = m.id
    var pageName = page.name
    if (pageName.isEmpty()) {
        // An unnamed page is labelled by its 1-based position in getCurrentPages(); a page missing
        // from that list would give "0".
        pageName = "${getCurrentPages().indexOf(page) + 1}"
    }

    if (m is Text) {
        link.content = m.content
        // Text longer than 15 characters keeps only its first 14, so 20 characters become 14,
        // while exactly 15 stay as they are.
        if (link.content.length > 15) {
            link.content = link.content.substring(0, 14)
        }
    } else {
        link.content = noteName + "-" + pageName
    }
    PanelManager.linkInfo = link
    handleLinkCreated()
    return true
}

private fun handleLinkCreated() {
    // With no listener registered, the link is stored without any notification.
    PanelManager.mOnLinkListener?.onLinkEvent(true)
}

/**
 * This works like createMaterialLink but leaves materialId unset, and an unnamed page is labelled
 * index + 1, so index 0 gives "1".
 */
internal fun PanelManager.createPageLink(index: Int): Boolean {
    val page = getPage(index) ?: return false
    val link = LinkInfo()
    link.noteId = getNoteInfo().id
    link.pageId = page.getId()
    var pageName = page.name
    if (pageName.isEmpty()) {
        pageName = "${index + 1}"
    }
    link.content = noteName + "-" + pageName
    PanelManager.linkInfo = link
    handleLinkCreated()
    return true
}

/**
 * 获取适合当前板面的位图(页面尺寸固定的情况下按页面的尺寸生成)
 */
internal fun PanelManager.getSuitBitmap(
    id: Int,
    withBg: Boolean,
    bitmap: ImageBitmap?,
    maxWidth: Int,
    maxHeight: Int,
    origin: MoveShape?
): ImageBitmap? {

    // The caller's bitmap may be reused or replaced; the returned bitmap is the one to keep.
    var native = bitmap
    val screenWidth = width
    val screenHeight = height

    if (isFixedPageMode) {
        // 固定页模式
        val page = getPage(id) ?: return null
        var pageWidth = getFixedPageWidth(page, id)
        var pageHeight = getFixedPageHeight(page, id)
        // 小页面放大
        if (pageWidth < maxWidth && pageHeight < maxHeight) {
            val scaleX = maxWidth / pageWidth
            val scaleY = maxHeight / pageHeight
            val scale = minOf(scaleX, scaleY)
            pageWidth *= scale
            pageHeight *= scale
        }
        if (pageWidth <= 0 || pageHeight <= 0) {
            return null
        }
        // Any exception from getPagePreview becomes a null result.
        native = try {
            getPagePreview(page, id, native, pageWidth.toInt(), pageHeight.toInt())
        } catch (e: Exception) {
            return null
        }
        return native
    } else {
        // The bounds start as the screen rect at the origin and grow to include every valid
        // material, so the bitmap covers at least one screen.
        val rect = Rect(0, 0, screenWidth, screenHeight)
        val sm = ShapeMatrix()
        val page = getPage(id) ?: return null
        val materials = ArrayList(page.getCurrentLayerMaterials())
        for (m in materials) {
            if (m.isValid()) {
                rect.union(m.rect())
            }
        }

        var width = rect.width
        var height = rect.height
        val padding = 10

        var scale = 1F
        var ts = 0F
        // The content is shrunk only when its area exceeds the maximum area, and then by the
        // smallest ratio of any axis that overflows. For example, 4000x1500 with a 2000x2000
        // maximum gives scale 0.5.
        if (width * height > maxWidth * maxHeight) {
            if (width > maxWidth) {
                scale = maxWidth.toFloat() / width
            }
            if (height > maxHeight) {
                ts = maxHeight.toFloat() / height
                if (ts < scale) {
                    scale = ts
                }
            }
        }

        // origin receives the scale and the bounds before padding is added.
        origin?.apply {
            this.scale = scale
            this.rect.set(rect)
        }

        width *= scale
        height *= scale

        // A scaled side no larger than the screen becomes the screen size. A larger side gets 10
        // px of padding on each edge when withBg is set, so a scaled width of 2000 becomes 2020.
        if (width.toInt() <= screenWidth) {
            width = screenWidth.toFloat()
        } else if (withBg) {
            width += padding * 2
            rect.left -= padding
            rect.right += padding
        }
        if (height.toInt() <= screenHeight) {
            height = screenHeight.toFloat()
        } else if (withBg) {
            height += padding * 2
            rect.top -= padding
            rect.bottom += padding
        }

        // A bitmap of matching size is reused and cleared. Failure logs the error, resets
        // setCompletedDraw, and returns null.
        try {
            if (native == null) {
                native = createBitmap(width.toInt(), height.toInt(), BitmapConfig.ARGB_8888)
            } else {
                if (native.width != width.toInt() || native.height != height.toInt()) {
                    native = createBitmap(width.toInt(), height.toInt(), BitmapConfig.ARGB_8888)
                }
                createCanvas(native).clean()
            }
        } catch (e: Exception) {
            XLog.error("Get board bitmap failed: ${Utils.getStackTrace(e)}")
            setCompletedDraw(false)
            return null
        }

        val holding = createCanvas(native)
        // 按缩放比例和内容区域设置绘制矩阵
        sm.scaleX = scale
        sm.scaleY = scale
        // The offset is the bounds origin in scaled units, so left -10 at scale 0.5 gives offsetX
        // -5.
        sm.offsetX = rect.left * scale
        sm.offsetY = rect.top * scale
        var s = false
        // The background is painted only when it is not transparent and withBg is set. Only pages
        // whose grid is movable also draw the grid through the same matrix.
        if (!isTransparentBackground() && withBg) {
            if (page.isBackgroundGridMovable()) {
                holding.drawColor(page.backgroundColor())
                drawBackgroud(currentDocument, getNoteInfo(), holding, page, null, sm, false, false)
            } else {
                holding.drawColor(page.backgroundColor())
            }
        }

        // setCompletedDraw is true only while the materials are drawn.
        setCompletedDraw(true)
        for (m in materials) {
            if (m.isValid()) {
                // Selection is cleared for the draw and then restored, so materials render
                // unselected and keep their selection afterwards.
                s = m.isSelected()
                m.setSelected(false)
                m.draw(holding, sm)
                m.setSelected(s)
            }
        }
        setCompletedDraw(false)
    }
    return native
}
