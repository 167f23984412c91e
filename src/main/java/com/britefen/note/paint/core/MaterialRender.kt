/*
 * Renders note materials into the panel's off-screen canvas and composites the result onto a
 * screen canvas. doReDraw rebuilds the panel canvas from the current page's layers, or from every
 * visible page in continuous mode. It also collects bottom-placed mark pens and per-page highlight
 * matrices, and records the shape matrix it drew with. updateScreen then lays the background, the
 * panel's current bitmap, the bottom mark pens, the laser layer and the working stroke onto the
 * screen canvas; during move or zoom it instead scales the pre-rendered fixed bitmap and draws
 * only page backgrounds it does not cover. Nearly all state lives on PanelManager and is reached
 * through the forwarding properties at the end. updatingScreenLock, set by updateScreen, makes
 * doReDraw wait; stopReDraw lets another caller cut the material loops short.
 */
package com.britefen.note.paint.core

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.ImageBitmapConfig
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.Path

import com.britefen.note.paint.Rect
import com.britefen.note.paint.mapRect
import com.britefen.note.paint.postConcat
import com.britefen.note.paint.postScale
import com.britefen.note.paint.postTranslate
import com.britefen.note.paint.preScale
import com.britefen.note.paint.setMatrix
import com.britefen.note.paint.setTranslate
import com.britefen.note.paint.drawable.AreaSelector
import com.britefen.note.paint.drawable.DocumentSelector
import com.britefen.note.paint.drawable.Image
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.drawable.Pen
import com.britefen.note.paint.drawable.ShapeTool
import com.britefen.note.paint.gson.NoteInfo
import com.britefen.note.paint.misc.AtomicInteger
import com.britefen.note.paint.ui.Colors
import com.britefen.note.paint.utils.PaintView
import com.britefen.note.paint.utils.PanelConstants
import com.britefen.note.paint.utils.PanelUtils
import com.britefen.note.paint.utils.PathDirection
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.XLog
import com.britefen.note.paint.utils.addRect
import com.britefen.note.paint.utils.clean
import com.britefen.note.paint.utils.clipRect
import com.britefen.note.paint.utils.color
import com.britefen.note.paint.utils.createBitmap
import com.britefen.note.paint.utils.createCanvas
import com.britefen.note.paint.utils.destory
import com.britefen.note.paint.utils.drawBitmap
import com.britefen.note.paint.utils.drawColor
import com.britefen.note.paint.utils.getAlphaAbs
import com.britefen.note.paint.utils.int
import com.britefen.note.paint.utils.isRecycled
import com.britefen.note.paint.utils.recycle
import com.britefen.note.paint.utils.size
import com.britefen.note.paint.utils.synchronized
import com.obtenor.paint.core.PanelPluginManager

import kotlin.jvm.Volatile

/**
 * Holds no canvas or matrices of its own beyond the mark-pen cache, the visible-page list and the
 * scroll index; everything else is read from and written to panelManager through the forwarding
 * properties below.
 */
class MaterialRender(val panelManager: PanelManager) {

    /**
     * Set false while doReDraw takes the fixed/move path and true after a completed normal redraw;
     * updateScreen uses its normal compositing branch only while this is true.
     */
    var updateNormalPanel = true

    /**
     * Multimedia materials drawn by the last single-page redraw. Only a full redraw (rect == null)
     * clears it, so a partial redraw appends to what is already there.
     */
    internal val drawedMaterials = mutableListOf<MarkDraw>()

    @Volatile
    private var reDrawingCount = false
    /**
     * Checked inside every material loop; set by stopReDraw() and cleared at the start of each
     * doReDraw, so a stop request only affects the redraw already running.
     */
    internal var stopReDraw = false
    /**
     * While true and a fixed bitmap exists, updateScreen stays on the fast branch and does not
     * commit a pending page change.
     */
    var quickRender = false
    var highlightCount = AtomicInteger(0)
    private var pageIndexTextSize = -1f
    /**
     * Pages found on screen by the last doReDraw or fast updateScreen; both fall back to the
     * current page, so the list is never left empty while a current page exists.
     */
    private var visibilityPages = mutableListOf<Page>()

    val sideShapeMatrix = ShapeMatrix()

    /**
     * The normal branch of updateScreen resets this to false; the fast branch draws page
     * highlights only while it is true.
     */
    var lastUpdateScreenQuick = false

    /**
     * markPens rendered once at panel size and reused by updateScreen. doReDraw discards it under
     * the markPens lock so the next frame rebuilds it from the new list.
     */
    var bottomMarkPensBitmap: ImageBitmap? = null
    /**
     * Target page remembered when updateScreen cannot switch pages yet because the view is busy.
     */
    var lastSetPageIndex = -1

    /**
     * Read by getScrollingPageIndex only while the panel is moving; set to the pending target page
     * or, without one, the current page.
     */
    private var scrollingIndex = 0 //用于记录滑动过程中的页码

    /**
     * Replaced as a whole at the end of doReDraw; readers and writers synchronize on this list
     * object.
     */
    internal var markPens = mutableListOf<MarkDraw>() //置底绘制的批注画笔

    internal var markPensPageIndex = -1
    internal var markPensShapeMatrix = ShapeMatrix()

    /**
     * Reset to -1 at the start of each continuous fast frame and then set to each visited page
     * index; because moveDown is true it ends as the last page iterated.
     */
    private var moveLastIndex = 0
    private val moveDown = true

    /**
     * Time of the last non-quick updateScreen. The gap to it selects the prediction refresh rate
     * and bounds the 2000 ms window in which a page change is committed.
     */
    private var lastUpdateScreenTime = 0L

    /**
     * Returns a copy so callers can iterate while a redraw clears or appends to the live list.
     */
    fun getDrawedMaterialList(): List<MarkDraw> {
        return ArrayList(drawedMaterials)
    }

    /**
     * doReDraw passes the size captured before drawing, so a resize during the single-page
     * material loop stops it.
     */
    fun isSizeChanged(width: Int, height: Int): Boolean {
        return panelManager.width != width || panelManager.height != height
    }

    /**
     * 强制重绘
     */
    fun doReDraw(updateScreen: Boolean,
                 normalDraw: Boolean,
                 rect: Rect?) {
        // The cached bitmap reflects the old markPens list; dropping it under the same lock
        // updateScreen uses forces a rebuild from the list this redraw publishes.
        markPens.synchronized {
            panelManager.materialRender.bottomMarkPensBitmap?.recycle()
            panelManager.materialRender.bottomMarkPensBitmap = null
        }
        resetReDraw() // 重置 stopReDraw 标志，确保能够执行绘图

        // Office mode has its own renderer; nothing below runs and the screen is not updated here.
        if (panelManager.oldOfficeManager.isInOfficeMode) {
            panelManager.oldOfficeManager.drawOffice()
            return
        }
        Image.saveBitmapToCache = true
        // Without a current page there is nothing to draw, and drawScreen is not called either.
        val currentPage = currentPage ?: return

        // Start time later becomes Image.lastBitmapCacheRoundTime and is passed to every plugin
        // render delegate.
        val start = Utils.currentTime()

        // Counts materials actually drawn on the single-page path.
        var cc = 0
        // With no selection, selection state is released before drawing so no stale selector is
        // painted.
        if (!isSelected) {
            panelManager.handleSelectedRelease(null)
        }
        // rect is in image coordinates. For a partial redraw, screenRect is its screen projection,
        // used both to clip the canvas and to limit the final drawScreen.
        val partlyDraw = rect != null
        var screenRect = Rect()
        val canvasRect = Rect()
        val panelRect = Rect(0, 0, panelManager.width, panelManager.height)
        if (partlyDraw) {
            val drawRect = Rect()
            drawRect.set(rect!!)
            screenRect = Rect(drawRect)
            panelManager.rectToScreenPos(screenRect)
        }
        // The whole redraw holds the panel canvas lock, so other code synchronizing on that canvas
        // cannot write into it halfway through a pass.
        panelManager.canvas.synchronized {
            val oldMaterials = ArrayList<Material>(panelManager.materials)
            // Snapshot of the view transform so the whole pass draws with one consistent matrix
            // even if shapeMatrix changes meanwhile.
            val sm = ShapeMatrix(shapeMatrix)
            var canvas: Canvas? = panelManager.canvas
            var alreadyDrawSelector = false
            // On the first redraw during move or zoom the fixed-draw state is initialised, letting
            // the next check choose the fixed path.
            if (!normalDraw && !mFixedInit && panelManager.isMoveOrZoom(panelManager.status)) {
                panelManager.initFixedDraw()
            }
            // Fixed path: during movement materials are not redrawn; pre-rendered bitmaps are
            // scaled onto the canvas instead.
            if (!panelManager.mForceNormalDraw && !normalDraw && mFixedInit) {
                updateNormalPanel = false
                /**
                 * 移动绘制，值绘制部分区域
                 */
                if (panelManager.isMoveLoadPart()) {
                    // In realtime part-loading the rebuild thread is woken through the semaphore;
                    // mBuildingFixedBitmap keeps further frames from releasing it again until that
                    // build finishes.
                    if (panelManager.isMoveRealtime() && !panelManager.mBuildingFixedBitmap) {
                        panelManager.mBuildingFixedBitmap = true
                        panelManager.rebuildSemaphore.release()
                    }
                } else {
                    /**
                     * 开启一个移动方块
                     */
                    if (mMoveBitmap == null && !panelManager.mBuildingMoveBitmap) {
                        Utils.runInNewThread {
                            panelManager.doReDrawMoveBitmapTask()
                        }
                    }
                }
                if (mFixedInit) {
                    mFixedMoveShapeMatrix.set(shapeMatrix)
                    val scaleX = mFixedMoveShapeMatrix.scaleX
                    val scaleY = mFixedMoveShapeMatrix.scaleY
                    canvas = null
                    try {
                        canvas = this@MaterialRender.canvas
                        if (canvas != null && mMoveBitmap != null) {
                            canvas.save()
                            clipCanvas(canvas)
                            // mFixedMoveMatrix1 first maps move-bitmap pixels back to image
                            // coordinates, then applies the current scale and offset. E.g. move
                            // scale 2 with rect.left 100: pixel 0 becomes (0 + 100·2) / 2 = 100;
                            // with scaleX 1.5 and offsetX 30 it lands at 100·1.5 − 30 = 120 on
                            // screen.
                            mFixedMoveMatrix0.reset()
                            mFixedMoveMatrix0.setTranslate(mMoveShapeMatrix.rect.left * mMoveShapeMatrix.scale, mMoveShapeMatrix.rect.top * mMoveShapeMatrix.scale)
                            mFixedMoveMatrix0.postScale(
                                1 / mMoveShapeMatrix.scale,
                                1 / mMoveShapeMatrix.scale
                            )
                            mFixedMoveMatrix1.setMatrix(mFixedMoveMatrix0)
                            mFixedMoveMatrix0.reset()
                            mFixedMoveMatrix0.setTranslate(
                                -mFixedMoveShapeMatrix.offsetX,
                                -mFixedMoveShapeMatrix.offsetY
                            )
                            mFixedMoveMatrix0.preScale(scaleX, scaleY)
                            mFixedMoveMatrix1.postConcat(mFixedMoveMatrix0)
                            canvas.drawBitmap(mMoveBitmap!!, mFixedMoveMatrix1, panelManager.mFixedPaint)
                            canvas.restore()
                        }
                    } finally {
                        // drawScreen runs in finally, so the screen is pushed even if drawing the
                        // move bitmap throws.
                        panelManager.drawScreen()
                    }
                    updateNormalPanel = false
                    // Leaves only the locked block: redrawShapeMatrix and the trailing selector
                    // draw are skipped, but the drawScreen at the end of doReDraw still runs when
                    // updateScreen is true.
                    return@synchronized
                }
            } else {
                // With materials hidden the canvas is only cleared and overlaid with an area or
                // document text selection, each drawn with its own page's matrix. An area
                // selection still being built is not drawn.
                if (!panelManager.isShowMaterials) {
                    val canvas1 = panelManager.canvas
                    if (canvas1 != null) {
                        PanelUtils.cleanCanvas(canvas1)
                        if (panelManager.hasSelectedArea()) {
                            val action = panelManager.areaSelectAction
                            if (action != null && !action.areaSelector.building) {
                                val areaPage = panelManager.getPage(action.areaSelector.selectedPageIndex)
                                if (areaPage != null) {
                                    val psm = areaPage.getShapeMatrix(panelManager)
                                    action.areaSelector.draw(panelManager.canvas, psm)
                                }
                            }
                        }
                        if (panelManager.hasSelectedDocumentText()) {
                            val action = panelManager.documentSelectAction
                            if (action != null) {
                                val documentPage = panelManager.getPage(action.documentSelector.selectedPageIndex)
                                if (documentPage != null) {
                                    val psm = documentPage.getShapeMatrix(panelManager)
                                    action.documentSelector.draw(panelManager.canvas, psm)
                                }
                            }
                        }
                        if (updateScreen)
                            panelManager.drawScreen()
                    }
                    return@synchronized
                }
                // Polls every 5 ms until updateScreen finishes compositing, so the canvas is not
                // cleared while a frame is being copied from it.
                while (updatingScreenLock) {
                    Utils.sleep(5)
                }
                // Captured so isSizeChanged can detect a resize during the material loop.
                val oldPanelWidth = panelManager.width
                val oldPanelHeight = panelManager.height
                // Maps each drawn page to a copy of the matrix it was drawn with; page highlights
                // are painted from this after all materials.
                val highLights = HashMap<Page, ShapeMatrix>()
                panelManager.loadNoteCounter
                // Collected locally during drawing and published to the field only at the end,
                // under its lock.
                val markPens = mutableListOf<MarkDraw>()
                if (rect == null) {
                    drawedMaterials.clear()
                }
                var isSaveCanvas = false
                val visiPages = mutableListOf<Page>()
                panelManager.stopReDrawBitmap()
                panelManager.drawingMaterial = true
                panelManager.materialRender.reDrawingCount = true
                // A partial redraw clips to screenRect, so cleanCanvas and all drawing touch only
                // that area. The save is matched by the isSaveCanvas restore below.
                if (partlyDraw) {
                    canvas!!.save()
                    isSaveCanvas = true
                    canvas.clipRect(screenRect)
                }
                PanelUtils.cleanCanvas(canvas!!)
                // canvasRect is the area to fill, in image coordinates. A full redraw uses the
                // whole panel. A partial redraw outside fixed page mode uses the requested rect
                // cut to the visible panel; fixed page mode takes the rect unchanged.
                if (rect == null) {
                    canvasRect.set(0f, 0f, panelManager.width.toFloat(), panelManager.height.toFloat())
                    rectToImagePos(canvasRect)
                } else {
                    if (!panelManager.isFixedPageMode) {
                        val pageRectTemp = Rect(panelRect)
                        rectToImagePos(pageRectTemp)
                        pageRectTemp.intersect(rect)
                        canvasRect.set(pageRectTemp)
                    } else {
                        canvasRect.set(rect)
                    }
                }
                // Continuous multi-page layout: every page near the current one is drawn with its
                // own matrix.
                if (isContinuousFixedPages && !panelManager.isSinglePageView) {
                    val c: Canvas = canvas
                    val cindex = currentPageIndex
                    val shape = ShapeMatrix(shapeMatrix)
                    val noteInfo = noteInfo
                    val panelRect = Rect(0, 0, width, height)
                    // The runner returns false to keep iterating. Each page uses the matrix
                    // supplied by the iteration, or the page's stored one when none is given.
                    iterateContinuousPages(cindex, true, shape, true, true) { p, paramShape, pindex ->
                        /**连续绘制*/
                        val psm = paramShape ?: p.getShapeMatrix(panelManager)
                        val clipRect = getClipRect(p, psm)
                        // Pages whose clip rect lies entirely outside the panel are skipped and
                        // not recorded as visible.
                        if (clipRect != null && !panelRect.contains(clipRect) && !Rect.intersects(panelRect, clipRect)) {
                            return@iterateContinuousPages false
                        }
                        visiPages.add(p)
                        highLights[p] = ShapeMatrix(psm)
                        // Each page is clipped to its own rect, or its extended rect when the note
                        // has extra width, unless drawing beyond the paper is allowed.
                        val isClip = clipRect != null && !isBeyondPaper
                        if (isClip) {
                            c.save()
                            val rec = if (hasExtendWidth) p.getRect()?.let { getPageExtendRect(noteInfo, it, psm) } else clipRect
                            if (rec != null) {
                                c.clipRect(rec)
                            }
                        }
                        // Iterates a copy so materials can be added or removed elsewhere
                        // meanwhile. stopReDraw breaks only this page's loop; later pages are
                        // still visited, but their loops break at once.
                        for (material in ArrayList(p.allMaterials)) {
                            if (stopReDraw) {
                                break
                            }
                            if (!material.isValid()) {
                                continue
                            }
                            // Bottom-placed mark pens on document pages are deferred to markPens
                            // and composited in updateScreen.
                            if (p.isDocument() && material.isMark && material.isBottom) {
                                markPens.add(MarkDraw(material, p))
                                continue
                            }
                            material.draw(c, psm)
                        }
                        // The selector is drawn only on the current page, with that page's matrix;
                        // alreadyDrawSelector prevents a second draw at the end.
                        if (pindex == cindex && isSelected && isDrawSelector) {
                            panelManager.selectionManager.selector.draw(c, psm)
                            alreadyDrawSelector = true
                        }
                        if (isClip) {
                            c.restore()
                        }
                        false
                    }

                    // In continuous mode with a selection, selected materials whose findSuitPage
                    // result differs from the page they are keyed under are drawn here with that
                    // keyed page's matrix, on the unclipped canvas.
                    if (!panelManager.noteUserData.isBeyondPaper()) {
                        if (panelManager.isContinuous && panelManager.isSelected) {
                            for (p in panelManager.selectAction.selectionMaterials.keys) {
                                val pageIndex = panelManager.pageIndexOf(p)
                                panelManager.selectAction.selectionMaterials.get(p)?.forEach {
                                    if (it.material.isValid() && panelManager.findSuitPage(panelManager.getCurrentPageIndex(), it.material, false) != pageIndex) {
                                        it.material.draw(canvas, p.getShapeMatrix(panelManager))
                                    }
                                }
                            }
                        }
                    }
                    visibilityPages.clear()
                    if (visiPages.isEmpty()) { // 如果没有可见页面，则取当前页为可视页面
                        visiPages.add(currentPage)
                    }
                    visibilityPages.addAll(visiPages)
                } else {
                    // Non-continuous path: only the current page counts as visible.
                    visibilityPages.clear()
                    visibilityPages.add(currentPage)
                    val pageRect = Rect(0, 0, width, height)
                    // In fixed page mode the canvas is clipped to the page (or its extended rect)
                    // and pageRect becomes the whole panel in image coordinates. Otherwise
                    // pageRect is canvasRect, so a partial redraw tests materials only against the
                    // requested area.
                    if (isFixedPageMode) {
                        val page = this@MaterialRender.currentPage ?: return@synchronized
                        val rectF = getClipRect(page, sm)
                        if (rectF != null && !isBeyondPaper) {
                            if (hasExtendWidth) {
                                val pRect = this@MaterialRender.currentPage?.getRect()
                                if (pRect != null) {
                                    val rec = getPageExtendRect(noteInfo, pRect, sm)
                                    if (rec != null) {
                                        // isSaveCanvas is shared with the partial-redraw clip, so
                                        // the canvas is saved at most once and one restore undoes
                                        // both clips.
                                        if (!isSaveCanvas)
                                            canvas.save()
                                        canvas.clipRect(rec)
                                        isSaveCanvas = true
                                    }
                                }
                            } else {
                                if (!isSaveCanvas)
                                    canvas.save()
                                canvas.clipRect(rectF)
                                isSaveCanvas = true
                            }
                        }
                        rectToImagePos(pageRect)
                    } else {
                        pageRect.set(canvasRect)
                    }
                    // When the cover-mark option is on, coverable marks are held back and drawn
                    // last with the cover flag, above all other materials.
                    val covers = mutableListOf<Material>()
                    val isCoverMark = panelManager.noteUserData.isCoverMark()
                    val isDocument = currentPage.isDocument()
                    highLights[currentPage] = ShapeMatrix(currentPage.getShapeMatrix(panelManager))
                    var lyrCounts: List<PageLayer> = ArrayList()
                    // A loaded, non-freed page supplies its layers. Otherwise it is loaded now
                    // with immediate mode off and lyrCounts stays empty, so this pass draws no
                    // layer materials.
                    val pageClone = panelManager.currentPage
                    if (pageClone != null) {
                        if (pageClone.isLoaded() && !pageClone.isFree()) {
                            val lyrs = pageClone.getAllLayers()
                            if (lyrs != null)
                                lyrCounts = ArrayList(lyrs)
                        } else {
                            try {
                                val tmpPage = pageClone
                                tmpPage.setImmediate(false)
                                val res = tmpPage.load(tmpPage.pagePath)
                                if (!res) {
                                    tmpPage.setNoteInfo(panelManager.getNoteInfo())
                                    // If the page file fails to load and no info is loaded, the
                                    // path is rebuilt from the note's resource directory, the page
                                    // id and Page.suffix, and info loading is tried once more.
                                    if (!tmpPage.isLoadedInfo() && !tmpPage.loadInfo() && tmpPage.pagePath != Page.suffix) {
                                        tmpPage.pagePath = panelManager.note.noteInfo.resWithDir + "/" + tmpPage.getId() + Page.suffix
                                        tmpPage.loadInfo()
                                    }
                                }
                            } catch (e: Exception) {
                                XLog.error("load page")
                            } finally {
                                // Immediate mode is restored even when loading throws.
                                pageClone.setImmediate(true)
                            }
                        }
                    }
                    for (layer in lyrCounts) {
                        val ms = ArrayList(layer.materials)
                        for (material in ms) {
                            // Hidden layers are skipped, except area and document selectors, which
                            // draw regardless of layer visibility.
                            if ((!layer.show && material !is AreaSelector && material !is DocumentSelector) || material == null)
                                continue
                            // break leaves only this layer; every following layer checks the same
                            // condition on its first material and stops too.
                            if (stopReDraw || isSizeChanged(oldPanelWidth, oldPanelHeight)) {
                                break
                            }
                            // Only valid materials whose bounds intersect pageRect are drawn.
                            if (material.isValid() && PanelUtils.isRectImpact(material.rect(), pageRect)) {
                                val isMark = material.isMark
                                if (isCoverMark && material.isCanCover && isMark) {
                                    covers.add(material)
                                    continue
                                }
                                if (isDocument && isMark && material.isBottom) { //批注画笔置底
                                    markPens.add(MarkDraw(material, currentPage))
                                    continue
                                }
                                cc++
                                material.draw(canvas, sm)
                                // Multimedia materials are recorded so getDrawedMaterialList can
                                // report what is on screen.
                                if (MultiMediaManager.isMultiMedia(material)) {
                                    drawedMaterials.add(MarkDraw(material, currentPage))
                                }
                            }
                        }
                    }
                    // The cover flag is switched on only for the draw call and reset immediately,
                    // so it does not persist on the material.
                    for (cover in covers) {
                        cover.alpha
                        cover.setCover(true)
                        cover.draw(canvas, sm)
                        cover.setCover(false)
                    }
                }
                // Published under the lock updateScreen uses when compositing or rebuilding the
                // mark-pen bitmap.
                this@MaterialRender.markPens.synchronized {
                    this@MaterialRender.markPens.clear()
                    this@MaterialRender.markPens.addAll(markPens)
                }
                val ni = noteInfo
                // Highlights go on top of the materials, each page with the matrix it was drawn
                // with. HashMap order is unspecified, so overlapping highlights of different pages
                // have no fixed order.
                for (p in highLights.keys) {
                    val matrix = highLights[p]
                    if (matrix != null) {
                        val document = panelManager.getDocument(p)
                        panelManager.drawPageHighLight(document, canvas, ni, p, null, matrix)
                    }
                }
                // Undoes the single save made for the partial or page clip; exceptions from
                // restore are ignored.
                try {
                    if (isSaveCanvas) {
                        canvas.restore()
                    }
                } catch (ignored: Exception) {

                }
                // Records the matrix and page index this canvas content was rendered with.
                panelManager.normalRedrawShapeMatrix.set(shapeMatrix)
                panelManager.redrawPageIndex = panelManager.getCurrentPageIndex()
                panelManager.drawingMaterial = false
                panelManager.materialRender.reDrawingCount = false
                panelManager.isStopReDrawBitmap = false
                updateNormalPanel = true

                Image.lastBitmapCacheRoundTime = start

                // Every registered plugin delegate gets the canvas, the redraw rect (an empty Rect
                // for a full redraw) and the start time.
                PanelPluginManager.getPanelRenderDelegates().forEach {
                    it.afterNormalRedraw(panelManager, canvas, rect ?: Rect(), start)
                }
            }
            // Reached after both the normal path and the hidden-materials path, but not after the
            // fixed early return.
            panelManager.redrawShapeMatrix.set(shapeMatrix)
            // Draws the selector with the pass's snapshot matrix unless the continuous loop
            // already drew it on the current page.
            if (!alreadyDrawSelector && isSelected && isDrawSelector && canvas != null) {
                val selector = panelManager.selectionManager.selector
                selector.draw(canvas, sm)
            }
        }
        // A partial redraw pushes only screenRect to the screen; a full one pushes everything.
        if (updateScreen)
            panelManager.drawScreen(if (partlyDraw) screenRect else null)
    }

    fun stopReDraw() {
        // Cooperative: the material loops check the flag, and it stays set until the next doReDraw
        // clears it.
        stopReDraw = true
    }

    fun resetReDraw() {
        stopReDraw = false
    }

    fun isReDrawing(): Boolean {
        return reDrawingCount
    }

    fun allVisibilityPages(): List<Page> {
        // Copy, so callers are unaffected when the next frame refills the list.
        return ArrayList(visibilityPages)
    }

    /**
     * 绘制笔记内容
     */
    fun updateScreen(canvas: Canvas, rect: Rect?, quick: Boolean = false) {
        // A destroyed or hidden board is painted plain white and nothing else.
        if (panelManager.isDestroy || panelManager.isHideBoard) {
            canvas.drawColor(Color.White.int)
            return
        }
        // While a note is loading the canvas is left untouched.
        if (panelManager.noteFileManager.hasLoadingNote()) {
            return
        }
        val page = currentPage ?: return
        canvas.size = Size(panelManager.width.toFloat(), panelManager.height.toFloat())
        // Matched by the restore at the end, by the one before the quick return, or by the early
        // return for transparent erase.
        canvas.save()
        val now = Utils.currentTime()

        // Frames closer than 10 ms switch path prediction to 120 Hz, otherwise 60 Hz; e.g. an 8 ms
        // gap gives 120, a 16 ms gap gives 60.
        var quickRefresh = false
        var logTime = 10
        val intervalTime = now - lastUpdateScreenTime
        if (intervalTime < 10) {
            PathPrediction.setRefreshRate(120f)
            quickRefresh = true
        } else {
            PathPrediction.setRefreshRate(60f)
            logTime = 20
        }
        // Quick frames leave the timestamp alone, so they don't shorten the interval measured by
        // the next full frame.
        if (!quick)
            lastUpdateScreenTime = now
        val pageBackgroundColor = Colors.pageBackground
        if (!quick) {
            canvas.clipRect(0f, 0f, panelManager.width.toFloat(), panelManager.height.toFloat())
        }
        // Fixed page mode fills the page background color first (except in quick frames); other
        // modes clip to the panel's clip area.
        if (isFixedPageMode) {
            if (!quick)
                canvas.drawColor(pageBackgroundColor)
        } else
            clipCanvas(canvas)
        var pageIndex = currentPageIndex
        val pageRange = PageInScreen()
        // Background drawing counts only in continuous fixed-page mode.
        var drawBackground = inDrawingBackground
        drawBackground = drawBackground && isContinuousFixedPages

        val workingCanvas = panelManager.mWorkingCanvas
        val currentBitmap = panelManager.currentBitmap
        val hasFixedBitmap = panelManager.hasFixedBitmap
        val workingBitmap = panelManager.workingBitmap
        val fixedBitmapHasBackground = panelManager.fixedBitmapHasBackground && !hasExtendWidth
        val fixedBitmapIsSinglePage = panelManager.isSinglePageView
        val visiPages = mutableListOf<Page>()
        try {
            val highLights = mutableMapOf<Page, ShapeMatrix>()
            updatingScreenLock = true
            val iterateSM = shapeMatrix
            // Normal branch: composite the already rendered bitmaps. It needs a non-quick frame, a
            // valid normal panel and resizing allowed; with a fixed bitmap present, also no quick
            // render, background drawing, move animation or move/zoom. Every other case takes the
            // fast fixed-bitmap branch.
            if (!quick && updateNormalPanel && !panelManager.isNoResize && (!hasFixedBitmap || (!quickRender && !drawBackground && !inMoveAnimation && !panelManager.isMoveOrZoom(status)))) {
                panelManager.customBackgroundHelp.freeAllBitmaps()
                lastUpdateScreenQuick = false
                // With a transparent background under hardware acceleration in erase-size status
                // the frame stops here; the finally still clears updatingScreenLock.
                if (panelManager.isTransparentBackground()) {  //透底模式，背景为透明
                    if (PaintView.isAccelerate()) {
                        if (status == Status.erase_size) {
                            canvas.restore()
                            return
                        }
                    }
                } else {
                    if (bgBitmap != null && !bgBitmap!!.isRecycled()) {
                        canvas.drawBitmap(bgBitmap!!, 0f, 0f, null)
                    }
                }
                /**
                 * normal 绘制
                 */
                var isSaveCavas = false
                // Single fixed page: clip to the page. Continuous: clip to the union of all page
                // rects, collected as a path. Either way the cornell cover is drawn per page.
                if (isFixedPageMode) {
                    if (!isContinuousFixedPages) {
                        canvas.save()
                        isSaveCavas = true
                        if (!isBeyondPaper) {
                            if (hasExtendWidth) {
                                val pageRect = currentPage!!.getRect()
                                if (pageRect != null) {
                                    val rec = getPageExtendRect(noteInfo, pageRect, iterateSM)
                                    if (rec != null) {
                                        canvas.clipRect(rec)
                                    }
                                }
                            } else
                                clipCanvas(canvas)
                        }
                        panelManager.cornellCover(canvas, page, iterateSM)
                    } else {
                        canvas.save()
                        isSaveCavas = true
                        val ni = noteInfo
                        if (!isBeyondPaper) {
                            val path = Path()
                            iterateContinuousPages(pageIndex, true, iterateSM, true, false) { p, sm, i ->
                                if (hasExtendWidth) {
                                    val pageRect = p.getRect()
                                    if (pageRect != null) {
                                        val rec = getPageExtendRect(ni, pageRect, sm)
                                        if (rec != null) {
                                            path.addRect(rec, PathDirection.CW)
                                        }
                                    }
                                } else {
                                    val ps = getClipRect(p, sm!!)
                                    if (ps != null) {
                                        path.addRect(ps, PathDirection.CW)
                                    }
                                }
                                false
                            }
                            canvas.clipPath(path)
                        }
                        iterateContinuousPages(pageIndex, true, iterateSM, true, false) { p, sm, i ->
                            panelManager.cornellCover(canvas, p, sm!!)
                            false
                        }
                    }
                }
                // The panel's current bitmap is drawn unscaled at the origin.
                if (currentBitmap != null && !currentBitmap.isRecycled()) {
                    canvas.drawBitmap(currentBitmap, 0f, 0f, null)
                }
                // Bottom mark pens are composited with Darken, which keeps the darker value per
                // channel, so a yellow mark over black text leaves the text black. The bitmap is
                // built once from markPens and reused until doReDraw drops it.
                if (panelManager.isShowMaterials) {
                    markPens.synchronized {
                        val subStartMillis = Utils.currentTime()
                        if (markPens.isNotEmpty()) {
                            val p: Paint = Paint()
                            p.blendMode = BlendMode.Darken
                            if (bottomMarkPensBitmap != null && !bottomMarkPensBitmap!!.isRecycled()) {
                                canvas.drawBitmap(bottomMarkPensBitmap!!, 0f, 0f, p)
                            } else {
                                val bitmap = createBitmap(width, height, ImageBitmapConfig.Argb8888)
                                val subCanvas = createCanvas(bitmap)
                                // Drawn without Darken into the blank cache; the Darken blend is
                                // applied when the cache is composited.
                                drawBottomMarkPens(subCanvas, null, false)
                                canvas.drawBitmap(bitmap, 0f, 0f, p)
                                bottomMarkPensBitmap = bitmap
                            }
                        }
                    }
                }
                // Laser layer alpha is capped at FULL_ALPHA. Once laserAlpha reaches zero the
                // laser canvas is cleared and released and its pending disappear message removed.
                if (panelManager.workingBitmap2 != null) {
                    if (!panelManager.workingBitmap2!!.isRecycled()) {
                        val pr = Paint()
                        if (panelManager.laserAlpha > 0) {
                            if (panelManager.laserAlpha > PanelConstants.FULL_ALPHA)
                                pr.alpha = PanelConstants.FULL_ALPHA.getAlphaAbs()
                            else
                                pr.alpha = panelManager.laserAlpha.getAlphaAbs()
                            canvas.drawBitmap(panelManager.workingBitmap2!!, 0f, 0f, pr)
                        } else {
                            panelManager.workingCanvas2?.clean()
                            panelManager.releaseWorkingCanvas2()
                            panelManager.mHandler.removeDisappearLaser()
                        }
                    }
                }
                // The in-progress stroke goes on top. A translucent nite-writer stroke in paint
                // mode on a bottom-marked document note uses Darken, matching how bottom mark pens
                // are composited.
                if (isDrawWorking && workingCanvas != null && workingBitmap != null && !workingBitmap.isRecycled()) {
                    var paint: Paint? = null
                    if (panelManager.penType == PenType.TYPE_NITE_WRITER && panelManager.isDocumentNote && (panelManager.mode == Mode.PAINT) && panelManager.isMarkBottom && (panelManager.strokeAlpha < PanelConstants.FULL_ALPHA)) {
                        paint = Paint()
                        paint.blendMode = BlendMode.Darken
                    }
                    canvas.drawBitmap(workingBitmap, 0f, 0f, paint)
                }
                // Clip is undone before drawFinger, so the finger indicator is not limited to the
                // page area.
                if (isSaveCavas) {
                    canvas.restore()
                }

                panelManager.drawFinger(canvas)
            } else { /**快速绘制绘制模式**/
                // Fast branch: the laser layer is dropped, and fixedBitmapLock stays set until the
                // fixed bitmap has been drawn.
                panelManager.releaseWorkingCanvas2()
                panelManager.fixedBitmapLock = true
                // Bounds of the fixed bitmap in its own pixels; a zero rect when none exists.
                val boundsFixedImage = Rect(0f, 0f, if (mFixedBitmap == null)
                    0f
                else
                    mFixedBitmap!!.width.toFloat(), if (mFixedBitmap == null)
                    0f
                else
                    mFixedBitmap!!.height * 1.0f)

                // offsetX and offsetY hold the current move matrix's scaleX and scaleY and serve
                // as the preScale factors below.
                val offsetX = mFixedMoveShapeMatrix.scaleX
                val offsetY = mFixedMoveShapeMatrix.scaleY

                // Same mapping as the one built before drawing the fixed bitmap, computed here so
                // boundsFixedImage can be mapped to screen first: fixed-bitmap pixels to image
                // coordinates via mFixedShapeMatrix, then to screen via the current move matrix.
                if (fixedBitmapHasBackground) {
                    mFixedMoveMatrix0.reset()
                    mFixedMoveMatrix0.setTranslate(mFixedShapeMatrix.offsetX, mFixedShapeMatrix.offsetY)
                    mFixedMoveMatrix0.postScale(1 / mFixedShapeMatrix.scaleX, 1 / mFixedShapeMatrix.scaleY)
                    mFixedMoveMatrix1.setMatrix(mFixedMoveMatrix0)
                    mFixedMoveMatrix0.reset()
                    mFixedMoveMatrix0.setTranslate(-mFixedMoveShapeMatrix.offsetX, -mFixedMoveShapeMatrix.offsetY)
                    mFixedMoveMatrix0.preScale(offsetX, offsetY)
                    // With widthEdgeScale 4, width 1000 and fixed scaleX 2, x is shifted by −1000
                    // / 8 / 2 = −62.5 before the current-view transform.
                    if (panelManager.widthEdgeScale > 0) {
                        mFixedMoveMatrix1.postTranslate(-width / (panelManager.widthEdgeScale * 2) / mFixedShapeMatrix.scaleX, -height / (panelManager.edgeScale * 2) / mFixedShapeMatrix.scaleY)
                    }
                    mFixedMoveMatrix1.postConcat(mFixedMoveMatrix0)
                }

                val pageIndexs = mutableListOf<RebuildThread.PageIndexData>()
                // boundsFixedImage now gives the screen area the fixed bitmap covers; a page whose
                // visible part lies inside it can skip drawing its own background.
                mFixedMoveMatrix1.mapRect(boundsFixedImage)
                val panelRect = Rect(0f, 0f, width.toFloat(), height.toFloat()) // 当前窗口范围

                if (!quick) {
                    if (isFixedPageMode) {
                        // The pending page target is read for this frame and cleared.
                        val sIndex = updateSetPageIndex
                        updateSetPageIndex = -1
                        var onlyCurrent = false
                        // Single-page view without auto-center draws only the current page's
                        // background during a two-finger gesture, or when vertical swiping has
                        // moved the view more than 10 from its touch-down matrix.
                        if (fixedBitmapIsSinglePage && !panelManager.noteUserData.isAutoCenter()) {
                            if (panelManager.touchEventManager.currentEvent?.pointerCount == 2) {
                                onlyCurrent = true
                            }
                            val suitMatrix = panelManager.getSuitFixedPageMatrix(panelManager.getDocument(page), page, pageIndex)
                            if (panelManager.isSwipeVerticalSetting && !suitMatrix.nearEquals(panelManager.touchEventManager.downShapeMatrix, 10f)) {
                                onlyCurrent = true
                            }
                        }
                        panelManager.lastUpdatePageHeight = -1f
                        PanelConstants.PDF_BACKGROUND_COLOR
                        val emptyFixedBackground = panelManager.emptyFixedBackground
                        if (isContinuousFixedPages) {
                            val noteInfo = noteInfo
                            val lastI = moveLastIndex
                            moveLastIndex = -1
                            val width = width.toFloat()
                            val height = height.toFloat()
                            val pa = Paint()
                            pa.isAntiAlias = false
                            pa.color = pageBackgroundColor.color
                            pa.style = PaintingStyle.Stroke
                            pa.strokeWidth = Utils.dpiTopixel(panelManager.context, 2f)
                            val panelRect = Rect(0, 0, width.toInt(), height.toInt())

                            pageIndex = currentPageIndex

                            // Iterates a copy of the view matrix so per-page adjustments don't
                            // alter shapeMatrix itself.
                            iterateContinuousPages(pageIndex, true, ShapeMatrix(iterateSM), true, true) { p, sm, pindex ->
                                val paramShape = sm!!
                                val document = panelManager.getDocument(p)
                                panelManager.checkContinueActivatedPage(document, p, pindex, paramShape)
                                var isSaveCanvas = false
                                // The range grows to one page beyond each visited page: visiting
                                // page 5 makes first at most 4 and last at least 6.
                                if (pageRange.first > pindex - 1) {
                                    pageRange.first = pindex - 1
                                }
                                if (pageRange.last < pindex + 1) {
                                    pageRange.last = pindex + 1
                                }
                                if (moveLastIndex < 0 && !moveDown) { //记录显示的最后页面
                                    moveLastIndex = pindex
                                } else if (moveDown) {
                                    moveLastIndex = pindex
                                }
                                canvas.save()

                                val clipRect = getClipRect(p, paramShape)

                                var isInRange = false
                                // Non-document pages are clipped to their rect, document pages are
                                // not. The preload range is the number of whole pages that fit on
                                // screen, e.g. 2000 / 800 gives 2.
                                if (clipRect != null) { //剪切页面背景矩形
                                    if (!p.isDocument()) {  //如果不是文档
                                        canvas.clipRect(clipRect)
                                        isSaveCanvas = true
                                    }
                                    var sh = panelManager.getFixedPageHeight(p, pindex)
                                    sh = panelManager.toScreenWidth(sh, paramShape)
                                    val count = (height / sh).toInt()
                                    preloadManager.setPreloadRange(count)
                                    if (panelRect.contains(clipRect) || Rect.intersects(panelRect, clipRect)) {
                                        isInRange = true
                                        visiPages.add(p)
                                    }
                                } else {
                                    isInRange = true
                                }
                                var isDraw = true
                                if (fixedBitmapIsSinglePage && onlyCurrent && pindex != pageIndex) {
                                    isDraw = false
                                }
                                if (isInRange)
                                    highLights[p] = ShapeMatrix(paramShape)
                                if (isDraw && isInRange) {
                                    // For document pages r is the visible part of the page. Its
                                    // background is redrawn when the fixed bitmap lacks
                                    // background, is empty, does not fully cover r, or a touch
                                    // began under 300 ms ago.
                                    if (p.isDocument()) {
                                        val r = Rect(panelRect)
                                        var b = false
                                        if (clipRect != null) {
                                            b = r.setIntersect(r, clipRect)
                                        }
                                        var filter = true
                                        val currentEvent = panelManager.touchEventManager.currentEvent
                                        if (currentEvent != null) {
                                            if (currentEvent.eventTime - currentEvent.downTime < 300 && panelManager.isTouching) {
                                                filter = false
                                            }
                                        }
                                        if (emptyFixedBackground || !filter || !fixedBitmapHasBackground || !b || !boundsFixedImage.contains(r)) {
                                            panelManager.drawExtendBackground(noteInfo, p, paramShape, canvas)

                                            var rect2: Rect? = null
                                            if (clipRect != null) {
                                                rect2 = Rect(clipRect)
                                                canvas.save()
                                                canvas.clipRect(rect2)
                                            }
                                            panelManager.drawPdfScaleBackground(canvas, paramShape, pindex, false)
                                            if (rect2 != null) {
                                                canvas.restore()
                                            }
                                        }
                                    } else if (p.isCustom()) {
                                        panelManager.drawCustomScaleBackground(p, canvas, paramShape)
                                    } else {
                                        //需要画背景
                                        XLog.dbg("draw move")
                                        panelManager.drawBackgroud(document, noteInfo, canvas, p, null, paramShape, false, true)
                                    }
                                    if (clipRect != null) {
                                        // Screen rects of drawn pages are passed to showPageIndex.
                                        pageIndexs.add(RebuildThread.PageIndexData(pindex, Rect(clipRect)))
                                    }
                                }
                                // Other pages get their stored matrix replaced with the one just
                                // computed, so later getShapeMatrix calls for them match where
                                // they were drawn.
                                if (pindex != pageIndex) {
                                    p.getShapeMatrix(panelManager).set(paramShape)
                                }
                                if (isSaveCanvas)
                                    canvas.restore()
                                false
                            }
                        } else {
                            // Single fixed page: same background rules without the touch-time
                            // check; only non-document pages are clipped.
                            val p = currentPage
                            canvas.save()
                            val clipRect = getClipRect(p!!)
                            val sm = shapeMatrix
                            if (!p.isDocument()) { // 如果是文档，则不剪切
                                if (clipRect != null) {
                                    canvas.clipRect(clipRect)
                                }
                            }
                            highLights[p] = ShapeMatrix(sm)
                            if (p.isDocument()) {
                                //需要画背景
                                val r = Rect(panelRect)
                                var b = false
                                if (clipRect != null) {
                                    b = r.setIntersect(r, clipRect)
                                }
                                if (!fixedBitmapHasBackground || !b || !boundsFixedImage.contains(r)) {
                                    panelManager.drawPdfScaleBackground(canvas, sm, pageIndex)
                                }
                            } else if (p.isCustom()) {
                                panelManager.drawCustomScaleBackground(p, canvas, sm)
                            } else {
                                panelManager.drawBackground(canvas)
                            }
                            canvas.restore()
                        }
                    } else {
                        // Outside fixed page mode a static background bitmap is drawn as is; a
                        // movable background is redrawn for the current view.
                        if (!backgroundManager.isBackgroundMovable) {
                            if (bgBitmap != null && !bgBitmap!!.isRecycled()) {
                                canvas.drawBitmap(bgBitmap!!, 0f, 0f, null)
                            }
                        } else {
                            val p = currentPage
                            val sm = shapeMatrix
                            if (p != null) {
                                highLights[p] = ShapeMatrix(sm)
                            }
                            var draw = false
                            panelManager.drawBackground(canvas)
                        }
                    }
                }
                if (!quick) {
                    preloadManager.preloadPageCache(currentPageIndex)
                }
                // During move animation anti-aliasing and dithering are turned off for the fixed
                // bitmap; otherwise both are on.
                val pa = Paint()
                if (panelManager.inMoveAnimation) {
                    pa.isAntiAlias = false
                    pa.asFrameworkPaint().isDither = false
                } else {
                    pa.isAntiAlias = true
                    pa.asFrameworkPaint().isDither = true
                }
                // Rebuilt unconditionally because the earlier copy exists only when
                // fixedBitmapHasBackground is true.
                mFixedMoveMatrix0.reset()
                mFixedMoveMatrix0.setTranslate(mFixedShapeMatrix.offsetX, mFixedShapeMatrix.offsetY)
                mFixedMoveMatrix0.postScale(1 / mFixedShapeMatrix.scaleX, 1 / mFixedShapeMatrix.scaleY)
                mFixedMoveMatrix1.setMatrix(mFixedMoveMatrix0)
                mFixedMoveMatrix0.reset()
                mFixedMoveMatrix0.setTranslate(-mFixedMoveShapeMatrix.offsetX, -mFixedMoveShapeMatrix.offsetY)
                mFixedMoveMatrix0.preScale(offsetX, offsetY)
                if (panelManager.widthEdgeScale > 0) {
                    mFixedMoveMatrix1.postTranslate(-width / (panelManager.widthEdgeScale * 2) / mFixedShapeMatrix.scaleX, -height / (panelManager.edgeScale * 2) / mFixedShapeMatrix.scaleY)
                }
                mFixedMoveMatrix1.postConcat(mFixedMoveMatrix0)

                if (!panelManager.isNoResize) {
                    // Drawn under the bitmap's own lock, the same object the page-change commit
                    // below synchronizes on.
                    panelManager.mFixedBitmap?.let { myBitmap ->
                        myBitmap.synchronized {
                            if (!myBitmap.isRecycled()) {
                                canvas.drawBitmap(myBitmap, mFixedMoveMatrix1, pa)
                            }
                        }
                    }
                }
                // In no-resize mode the current bitmap is stretched into noResizeRect projected
                // with the current matrix.
                if (panelManager.isNoResize && currentBitmap != null && !currentBitmap.isRecycled()) {
                    val cr = shapeMatrix
                    val tempRect = Rect()
                    tempRect.set(panelManager.noResizeRect)
                    panelManager.rectFToScreenPos(tempRect, cr)
                    canvas.drawBitmap(currentBitmap, null, tempRect, null)
                }
                panelManager.fixedBitmapLock = false
                pa.isAntiAlias = true
                // The working stroke is skipped during move animation.
                if (!panelManager.inMoveAnimation && isDrawWorking && workingCanvas != null && workingBitmap != null && !workingBitmap.isRecycled()) {
                    val paint: Paint? = null
                    canvas.drawBitmap(workingBitmap, 0f, 0f, paint)
                }
                var showPageIndex = true
                // The page index overlay appears only 250 ms after the move touch went down.
                if (!panelManager.isNoResize && (now - panelManager.touchEventManager.moveTouchDownTime) > 250) {
                    showPageIndex(canvas, pageIndexs)
                }
                visibilityPages.clear()
                if (visiPages.isEmpty()) {
                    val currentPage = panelManager.currentPage
                    if (currentPage != null)
                        visiPages.add(currentPage)
                }
                visibilityPages.addAll(visiPages)
                if (lastUpdateScreenQuick) {
                    val ni = noteInfo
                    for (p in highLights.keys) {
                        val sm = highLights[p]
                        if (sm != null) {
                            val document = panelManager.getDocument(p)
                            panelManager.drawPageHighLight(document, canvas, ni, p, null, sm)
                        }
                    }
                }
                // Quick frames end here after restoring; they never commit page changes or draw
                // the touch flag.
                if (quick) {
                    canvas.restore()
                    canvas.destory()
                    return
                }
                // During move animation each frame is pushed straight to the screen.
                if (panelManager.isInMoveAnimation())
                    panelManager.drawScreen()
            }
        } finally {
            // Cleared even on an early return or exception, so doReDraw's wait always ends.
            updatingScreenLock = false
        }

        val setPageIndex = updateSetPageIndex
        if (setPageIndex >= 0) {
            scrollingIndex = setPageIndex
        } else {
            scrollingIndex = panelManager.getCurrentPageIndex()
        }

        // A pending page change is committed only in continuous multi-page mode, within 2000 ms of
        // the previous full frame, and when the target differs from the page this frame started
        // on.
        if (isContinuousFixedPages && !panelManager.isSinglePageView && intervalTime < 2000 && setPageIndex >= 0 && setPageIndex != pageIndex) {
            // When nothing is moving, selecting or otherwise blocking, the page switch happens
            // now. Otherwise only preloading, remembering the target and a temporary page-change
            // event take place.
            if (!quickRender && !inMoveAnimation && !panelManager.isStatusCanNotSetPage(status) && !isSelected && !panelManager.hasSelectedDocumentText()) {
                val lock: ImageBitmap = mFixedBitmap ?: createBitmap(1, 1)
                lock.synchronized {
                    // Starts from updatePageShapeMatrix and is replaced by the target page's
                    // matrix if the iteration reaches it; that runner returns true to stop.
                    val iterateSM = ShapeMatrix(panelManager.updatePageShapeMatrix)
                    // 找到目标页面对应的矩阵
                    iterateContinuousPages(pageIndex, true, shapeMatrix, true, false) { _, sm, pindex ->
                        if (pindex == setPageIndex && sm != null) {
                            iterateSM.set(sm)
                            true
                        } else {
                            false
                        }
                    }
                    panelManager.setPageAndDirty(setPageIndex)
                    updateSetPageIndex = -1
                    // mFixedShapeMatrix is rebased to the new page unless a background build is
                    // using it.
                    if (!inDrawingBackground) {
                        mFixedShapeMatrix.set(iterateSM)
                    }
                }
                panelManager.triggerPageChangeEvent(false)
            } else {
                preloadManager.preloadPageCache(setPageIndex)
                lastSetPageIndex = setPageIndex
                scrollingIndex = lastSetPageIndex
                NoteEventManager.triggerTempPageChangeEvent(setPageIndex, panelManager)
            }
        }
        canvas.restore()
        canvas.destory()
        // Drawn after the final restore, so the touch flag is not clipped.
        touchEventManager.drawFlag(canvas)
        if (Utils.currentTime() - lastUpdateScreenTime > logTime) {}
    }

    fun getScrollingPageIndex(): Int {
        // While moving, reports the page tracked during scrolling rather than the committed
        // current page.
        if (panelManager.isMoving) {
            return scrollingIndex
        }
        return panelManager.getCurrentPageIndex()
    }

    /**
     * 绘制置底的批注画笔
     */
    fun drawBottomMarkPens(canvas: Canvas, shapeMatrix: ShapeMatrix? = null, darken: Boolean = true) {
        // Works on a copy. Each Pen gets the shared Paint set up from its own info and a copy of
        // its page's matrix; a ShapeTool draws with its own paint. Other material types are
        // skipped.
        val pens = ArrayList(markPens)
        if (pens.isNotEmpty()) {
            val p = Paint()
            if (darken)
                p.blendMode = BlendMode.Darken
            for (m in pens) {
                if (m == null)
                    continue
                val pen = m.pen
                if (pen is Pen) {
                    Pen.getPaint(pen.penInfo, p)
                    val ss = ShapeMatrix(m.page.getShapeMatrix(panelManager))
                    pen.draw(canvas, ss, p)
                } else if (pen is ShapeTool) {
                    pen.draw(canvas, m.page.getShapeMatrix(panelManager), true)
                }
            }
        }
    }

    fun getMarkPens(): List<MarkDraw> {
        return ArrayList(markPens)
    }

    fun clearMarkPens() {
        // Empties the list in place; bottomMarkPensBitmap is not touched here.
        markPens.clear()
    }

    private fun showPageIndex(canvas: Canvas, pageIndexs: List<RebuildThread.PageIndexData>) {
    }

    /**
     * The properties and helpers below forward to panelManager, so reads see its live state and
     * writes land there.
     */
    private val isDrawWorking: Boolean
        get() = panelManager.mDrawWorking

    /**
     * Backed by an atomic flag on panelManager, shared between updateScreen and doReDraw.
     */
    var updatingScreenLock: Boolean
        get() = panelManager.updatingScreenLock.get()
        set(value) {
            panelManager.updatingScreenLock.set(value)
        }

    private val inDrawingBackground: Boolean
        get() = panelManager.inDrawingBackground

    /**
     * Pending page target, set outside this class and consumed by updateScreen.
     */
    private var updateSetPageIndex: Int
        get() = panelManager.updateSetPageIndex
        set(updateSetPageIndex) {
            panelManager.updateSetPageIndex = updateSetPageIndex
        }

    private val inMoveAnimation: Boolean
        get() = panelManager.inMoveAnimation

    private val mFixedShapeMatrix: ShapeMatrix
        get() = panelManager.mFixedShapeMatrix

    private val status: Status
        get() = panelManager.status

    private val bgBitmap: ImageBitmap?
        get() = panelManager.backgroundBitmap

    val isFixedPageMode: Boolean
        get() = panelManager.isFixedPageMode

    val mFixedBitmap: ImageBitmap?
        get() = panelManager.mFixedBitmap

    val backgroundManager: BackgroundManager
        get() = panelManager.backgroundManager

    val touchEventManager: TouchEventManager
        get() = panelManager.touchEventManager

    val preloadManager: PreloadManager
        get() = panelManager.preloadManager

    val mFixedMoveShapeMatrix: ShapeMatrix
        get() = panelManager.mFixedMoveShapeMatrix

    var mFixedInit: Boolean
        get() = panelManager.mFixedInit
        set(init) {
            panelManager.mFixedInit = init
        }

    val mFixedMoveMatrix1: Matrix
        get() = panelManager.mFixedMoveMatrix1

    val mFixedMoveMatrix0: Matrix
        get() = panelManager.mFixedMoveMatrix0

    private val isContinuousFixedPages: Boolean
        get() = panelManager.isContinuousFixedPages()

    internal val isSelected: Boolean
        get() = panelManager.isSelected

    internal val isDrawSelector: Boolean
        get() = panelManager.isDrawSelector

    internal val width: Int
        get() = panelManager.width

    internal val height: Int
        get() = panelManager.height

    var mMoveBitmap: ImageBitmap?
        get() = panelManager.mMoveBitmap
        set(value) {
            panelManager.mMoveBitmap = value
        }

    private fun rectToImagePos(rect: Rect): Rect {
        return panelManager.rectToImagePos(rect)
    }

    fun rectToImagePos(rect: Rect, sm: ShapeMatrix?): Rect {
        return panelManager.rectToImagePos(rect, sm)
    }

    private fun getClipRect(page: Page?): Rect? {
        return panelManager.getClipRect(page)
    }

    fun getClipRect(page: Page, sm: ShapeMatrix): Rect? {
        return panelManager.getClipRect(page, sm)
    }

    private val currentPage: Page?
        get() = panelManager.currentPage

    internal val isBeyondPaper: Boolean
        get() = panelManager.isBeyondPaper

    internal val hasExtendWidth: Boolean
        get() = panelManager.hasExtendWidth()

    private val noteInfo: NoteInfo
        get() = panelManager.getNoteInfo()

    internal val currentPageIndex: Int
        get() = panelManager.getCurrentPageIndex()

    fun getPageExtendRect(noteInfo: NoteInfo, rect: Rect, shape: ShapeMatrix? = null): Rect? {
        return panelManager.getPageExtendRect(noteInfo, rect, shape)
    }

    internal val shapeMatrix: ShapeMatrix
        get() = panelManager.shapeMatrix

    /**
     * The runner receives the page, its matrix (possibly null) and its index. Only updateScreen's
     * target search ever returns true; every other runner here returns false.
     */
    private fun iterateContinuousPages(currentIndex: Int,
                                       includeCurrent: Boolean,
                                       currentShapeMatrix: ShapeMatrix,
                                       inverse: Boolean,
                                       more: Boolean,
                                       runner: (Page, ShapeMatrix?, Int) -> Boolean) {
        panelManager.iterateContinuousPages(currentIndex, includeCurrent, currentShapeMatrix, inverse, more, runner)
    }

    private val canvas: Canvas?
        get() = panelManager.canvas

    private val mMoveShapeMatrix: MoveShape
        get() = panelManager.mMoveShapeMatrix

    private fun clipCanvas(canvas: Canvas) {
        panelManager.clipCanvas(canvas)
    }

    /**
     * Pairs a material with the page whose matrix must be used to draw it.
     */
    class MarkDraw(val pen: Material, val page: Page)

    companion object {
        val uncoverMaterials: MutableList<Material> = ArrayList()
    }
}
