/*
 * Redraws the panel's page background in a worker loop: each release() call queues a request on a
 * semaphore, and run() merges queued requests, waits while the user is touching, then redraws
 * either every visible page of a continuous layout or only the current page. Both paths draw into
 * manager.backgroundBitmap2 while holding that bitmap's lock. They run only when the manager's
 * stop-draw flag is set, clear it while working, and abort when it is set again. PDF pages are
 * drawn by pdfHelp.renderPdf with shouldStopRender, so a long render can be cancelled and refresh
 * the screen part by part. A finished frame is copied onto the background canvas only if the view
 * matrix it was drawn for still matches, and then the screen is redrawn.
 */
package com.britefen.note.paint.core

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint

import com.britefen.note.paint.Rect
import com.britefen.note.paint.extends_.PaintStyle
import com.britefen.note.paint.extends_.setAntiAlias
import com.britefen.note.paint.extends_.setColor
import com.britefen.note.paint.gson.NoteInfo
import com.britefen.note.paint.misc.PdfHelp
import com.britefen.note.paint.utils.Thread
import com.britefen.note.paint.utils.PanelConstants
import com.britefen.note.paint.utils.PanelUtils
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.XLog
import com.britefen.note.paint.utils.clipRect
import com.britefen.note.paint.utils.createBitmap
import com.britefen.note.paint.utils.createCanvas
import com.britefen.note.paint.utils.destory
import com.britefen.note.paint.utils.drawBitmap
import com.britefen.note.paint.utils.drawColor
import com.britefen.note.paint.utils.drawRect
import com.britefen.note.paint.utils.isRecycled
import com.britefen.note.paint.utils.recycle
import com.britefen.note.paint.utils.synchronized_

import kotlinx.coroutines.sync.Semaphore

class ReDrawBackgroundThread(val manager: PanelManager) : Thread() {
    /**
     * Starts with all 10 permits free, so the first acquire in run() succeeds at once and a first
     * redraw happens; at most 10 requests can be pending.
     */
    val semaphore: Semaphore = Semaphore(10, 0)

    /**
     * Tells renderPdf to stop once the manager's stop-draw flag is set, and to redraw the screen
     * after each part it renders.
     */
    val shouldStopRender: PdfHelp.StopRender =
        object : PdfHelp.StopRender() {
            override fun shouldStop(): Boolean {
                return manager.isStopDrawBackground2()
            }

            override fun updateOnePart() {
                manager.drawScreen()
            }

            override fun updateOnePartAndAll(): Boolean {
                return true
            }
        }

    /**
     * Queues one redraw request. When all 10 permits are already free, the kotlinx Semaphore
     * throws IllegalStateException, which is ignored, so surplus requests merge into the ones
     * already pending.
     */
    fun release() {
        try {
            semaphore.release()
        } catch (e: IllegalStateException) {
        }
    }

    /**
     * Draws each page that iterateContinuousPages yields, starting from the current index, into
     * the shared background bitmap, using a copy of the view matrix taken at the start.
     */
    private fun drawContinuePages() {
        if (manager == null || manager.context == null) {
            return
        }

        val normalPageBackgroundColor: Int = PanelConstants.PAGE_BACKGROUND_COLOR
        val pdfBackgroundColor: Int = PanelConstants.PDF_BACKGROUND_COLOR
        val pa = Paint()
        pa.setAntiAlias(true)
        pa.setColor(normalPageBackgroundColor)
        pa.style = PaintStyle.STROKE
        pa.strokeWidth = 0f
        val pdfBackgroundPaint = Paint()
        pdfBackgroundPaint.setColor(pdfBackgroundColor)
        pdfBackgroundPaint.style = PaintStyle.FILL

        val singlePage = manager.isSinglePageView
        var currentPageChanged = false
        val currentPage: Page? = manager.currentPage
        if (currentPage != null) {
            // In single-page view without auto-centering, swiping vertically while the current
            // page's matrix differs from its fitted matrix limits the draw to the current page.
            if (singlePage && !manager.noteUserData.autoCenter) {
                val curShapeMat: ShapeMatrix = manager.getSuitFixedPageMatrix(
                    manager.getDocument(currentPage),
                    currentPage,
                    manager.getCurrentPageIndex()
                )
                if (manager.isSwipeVerticalSetting && !curShapeMat.nearMathEquals(currentPage.getShapeMatrix(manager))) {
                    currentPageChanged = true
                }
            }
        }
        val bk: ImageBitmap? = manager.backgroundBitmap2
        if (bk == null) {
            return
        }
        // The lock keeps the two draw paths from writing the same bitmap at once. A set stop flag
        // means no other draw is running; clearing it below marks this draw as running.
        synchronized_(bk) {
            if (!manager.isStopDrawBackground2()) {
                return@synchronized_
            }
            manager.inDrawingBackground = true

            Utils.currentTime()
            manager.setStopDrawBackground2(false)
            val noteInfo: NoteInfo? = manager.getNoteInfo()
            // Each early exit inside the lock restores both flags so the next request can start.
            if (noteInfo == null) {
                manager.inDrawingBackground = false
                manager.setStopDrawBackground2(true)
                return@synchronized_
            }
            val width = manager.width
            val height = manager.height

            // Copy of the matrix, so that changes made while drawing can be detected afterwards.
            val shapeMat = ShapeMatrix(manager.shapeMatrix)
            if (bk.isRecycled()) {
                manager.inDrawingBackground = false
                manager.setStopDrawBackground2(true)
                return@synchronized_
            }

            val c: Canvas = createCanvas(bk)
            c.drawColor(normalPageBackgroundColor)
            // Held for the whole page iteration and released after it, however the callback
            // returns.
            PdfHelp.lockMaster()

            val currentIndex: Int = manager.getCurrentPageIndex()

            manager.iterateContinuousPages(
                currentIndex,
                true,
                shapeMat,
                true,
                false
            ) { page: Page, shapeMatrix: ShapeMatrix, index: Int ->
                if (manager.isStopDrawBackground2()) {
                    // The callback returns true only when the stop flag is set again; every other
                    // path returns false.
                    return@iterateContinuousPages true
                }

                //单页视图且当前页矩阵已变化时只绘制当前页
                if (singlePage && currentPageChanged && index != currentIndex) {
                    return@iterateContinuousPages false
                }

                val currentClipRect: Rect? = manager.getClipRect(page, shapeMatrix)

                c.save()

                if (!page.isLoadedInfo()) {
                    val result = page.loadInfo()
                    // When loading fails, the page path is rebuilt from the note's resource
                    // directory, the page id and Page.suffix, and loading is tried once more.
                    if (!result && page.pagePath != Page.suffix) {
                        page.pagePath = ((manager.note.noteInfo.resWithDir)
                                + "/" + page.getId() + Page.suffix)
                        page.loadInfo()
                    }
                }
                if (page.isDocument()) {
                    var hasExtend = false
                    val documentColor = noteInfo.documentColor
                    if (currentClipRect != null) {
                        val pageRect = page.rect()
                        if (pageRect != null) {
                            //填充页面
                            val pageExtendRect: Rect? = manager.getPageExtendRect(
                                noteInfo,
                                pageRect,
                                shapeMatrix
                            )
                            if (pageExtendRect != null) {
                                // The extended area around the page is filled with the document
                                // color before the clip is narrowed to the page itself.
                                c.clipRect(pageExtendRect)
                                c.drawColor(documentColor)
                                hasExtend = true
                            }
                        }
                    }
                    // Falls back to the full clip rect when the page has no clip without the
                    // extension.
                    var clipRectNoExtend: Rect? = manager.getClipRectWithoutExtend(page, shapeMatrix)
                    if (clipRectNoExtend == null) {
                        clipRectNoExtend = currentClipRect
                    }
                    if (clipRectNoExtend != null) {
                        c.clipRect(clipRectNoExtend)
                    }
                    c.drawColor(pdfBackgroundColor)
                    var s: Long = Utils.currentTime()

                    val doc: NoteDocument? = manager.getDocument(page)
                    if (doc == null) {
                        return@iterateContinuousPages false
                    }
                    //文档加载太慢先绘制缩放后的图
                    var drawScale = false
                    // With a load time of 450, for example, the scaled image is drawn first and
                    // the fallback after a failed render is skipped.
                    if (manager.pdfHelp.loadMainPdfTime > 300L) {
                        manager.drawPdfScaleBackground(c, shapeMatrix, index)
                        drawScale = true
                    }
                    if (!doc.isOpened() || doc.isClosing()) {
                        return@iterateContinuousPages false
                    }

                    if (manager.noteFileManager.hasLoadingNote()) {
                        return@iterateContinuousPages false
                    }

                    val r = manager.pdfHelp.renderPdf(
                        bk,
                        noteInfo,
                        page,
                        doc,
                        index,
                        width,
                        height,
                        currentClipRect,
                        shapeMatrix,
                        shouldStopRender
                    )
                    //绘图失败使用备用图片
                    if (!r && !drawScale) {
                        manager.drawPdfScaleBackground(c, shapeMatrix, index)
                    }
                    // Passes the render start time to the rebuild thread.
                    manager.rebuildThread.updateRenderTime(s)
                    s = Utils.currentTime()
                } else {
                    if (currentClipRect != null) {
                        // Outlines the clip rect with a zero-width stroke in the page background
                        // color before clipping and drawing the non-PDF background.
                        c.drawRect(currentClipRect, pa)
                        c.clipRect(currentClipRect)
                    }
                    //非pdf模式绘图
                    manager.drawBackgroud(
                        null,
                        noteInfo,
                        c,
                        page,
                        null,
                        shapeMatrix,
                        false,
                        true
                    )
                }

                try {
                    c.restore()
                } catch (e: Exception) {
                }
                // False lets the iteration move on to the next page.
                false
            }

            PdfHelp.releaseMaster()

            if (!manager.isStopDrawBackground2()) {
                var updateGlobalBackground = false
                val lineSizeTmp: Int = Utils.dpiTopixel(
                    manager.context,
                    PanelManager.continuousPageLine
                ).toInt()
                //与当前状态矩阵有差异时不再更新图片
                if (currentIndex != manager.getCurrentPageIndex()) {
                    // The current page changed during the draw, so the frame is kept only if the
                    // starting page's own matrix exactly equals the snapshot.
                    val page: Page? = manager.getPage(currentIndex)
                    if (page != null) {
                        val mat: ShapeMatrix? = page.getShapeMatrix(manager)
                        if (mat != null) {
                            updateGlobalBackground = mat.mathEquals(shapeMat)
                        }
                    }
                } else {
                    // Same page, so a near match with the live matrix is enough to keep the frame.
                    updateGlobalBackground = shapeMat.nearMathEquals(manager.shapeMatrix)
                }
                if (updateGlobalBackground) {
                    var sleepCount: Int = 50
                    // Waits for an ongoing screen update, but at most 50 one-step sleeps.
                    while (manager.updatingScreenLock.get() && sleepCount > 0) {
                        sleepCount--
                        Utils.sleep(1)
                    }
                    if (!manager.isStopDrawBackground2()) {
                        val backgroundCanvas: Canvas? = manager.getBackgroundCanvas()
                        if (backgroundCanvas != null && !bk.isRecycled()) {
                            backgroundCanvas.drawBitmap(
                                bk,
                                0f,
                                0f,
                                null
                            )
                        }
                    }
                } else {
                    // A stale frame is not shown; a new redraw is requested instead, but only when
                    // no move animation is running and the status is nc.
                    if (!manager.inMoveAnimation) {
                        if (manager.status == Status.nc) {
                            manager.reDrawBackground()
                        }
                    }
                }

                manager.drawScreen()
                // Redraws now and once more through the UI thread.
                Utils.runInUIThread(8) { manager.drawScreen() }
                c.destory()
            } else {
                manager.drawScreen()
                Utils.runInUIThread(8) { manager.drawScreen() }
            }
            // Marks the draw finished and the worker idle again.
            manager.inDrawingBackground = false
            manager.setStopDrawBackground2(true)
        }
    }


    /**
     * Redraws only the current page. It renders into a temporary bitmap first and copies it into
     * the background bitmap only if the draw was not stopped and the matrix has not changed.
     */
    private fun drawNormalPage() {
        XLog.dbg("drawnormal")
        manager.hasExtendWidth()
        val normalPageBackgroundColor: Int = PanelConstants.PAGE_BACKGROUND_COLOR
        val pdfBackgroundColor: Int = PanelConstants.PDF_BACKGROUND_COLOR
        val bk: ImageBitmap? = manager.backgroundBitmap2
        if (bk == null) {
            return
        }
        synchronized_(bk) {
            if (!manager.isStopDrawBackground2()) {
                return@synchronized_
            }
            // No drawing while a note is loading; returns before either flag is touched.
            if (manager.noteFileManager.hasLoadingNote()) {
                return@synchronized_
            }

            manager.inDrawingBackground = true
            val currentPage: Page? = manager.currentPage
            if (currentPage == null) {
                manager.inDrawingBackground = false
                return@synchronized_
            }

            // Compared exactly with the live matrix after rendering to detect zooming or panning
            // during the render.
            val curMatrix = ShapeMatrix(manager.shapeMatrix)
            manager.setStopDrawBackground2(false)

            val shapeMat = ShapeMatrix(manager.shapeMatrix)
            val currentIndex: Int = manager.getCurrentPageIndex()
            val noteInfo: NoteInfo = manager.getNoteInfo()

            val c = createCanvas(bk)
            PanelUtils.cleanCanvas(c)

            val bgColor: Int = PanelConstants.PAGE_BACKGROUND_COLOR
            c.drawColor(bgColor)

            val currentClipRect: Rect? = manager.getClipRect(currentPage, shapeMat)

            c.save()

            var hasExtend = false
            if (currentClipRect != null) {
                // A document page is clipped to its extended rect when one exists, otherwise to
                // the page clip rect.
                if (currentPage.isDocument()) {
                    val pageRect = currentPage.rect()
                    //填充页面
                    if (pageRect != null) {
                        val pageExtendRect =
                            manager.getPageExtendRect(noteInfo, pageRect, shapeMat)
                        if (pageExtendRect != null) {
                            c.clipRect(pageExtendRect)
                            hasExtend = true
                        }
                    }
                }
                if (!hasExtend) {
                    c.clipRect(currentClipRect)
                }
            }

            // Fills the extended area with the document color.
            if (hasExtend) {
                val documentColor: Int = noteInfo!!.documentColor
                c.drawColor(documentColor)
            }

            val width = manager.width
            val height = manager.height
            // The flag was just cleared, so it is set here only if a cancel arrived while setting
            // up.
            if (manager.isStopDrawBackground2()) {
                manager.inDrawingBackground = false
                return@synchronized_
            }
            // Rendering goes to a separate bitmap so that a cancelled or stale render never
            // reaches the shared one.
            val bm = createBitmap(
                bk.width, bk.height,
                BitmapConfig.ARGB_8888
            )
            val c2 = createCanvas(bm)
            //重绘pdf
            if (currentClipRect != null) {
                // Narrows the clip to the page rect, so the copy below only covers the page.
                c.clipRect(currentClipRect)
            }

            c2.drawColor(pdfBackgroundColor)
            // The temporary bitmap gets the PDF background color and the extended background
            // before the PDF is rendered over them.
            manager.drawExtendBackground(noteInfo, currentPage, shapeMat, c2)
            val document: NoteDocument? = manager.getDocument(currentPage)
            if (document != null) {
                manager.pdfHelp.renderPdf(
                    bm,
                    noteInfo,
                    currentPage,
                    document,
                    currentIndex,
                    width, height,
                    null,
                    shapeMat,
                    shouldStopRender
                )
            }

            // If the user panned during the render, for example, the matrices no longer match, so
            // the render is discarded and the flags are reset.
            if (manager.isStopDrawBackground2() || !curMatrix.mathEquals(manager.shapeMatrix)) {
                bm.recycle()
                manager.inDrawingBackground = false
                manager.setStopDrawBackground2(true)
                return@synchronized_
            }

            // The temporary bitmap is composited through the page clip and then recycled.
            c.drawBitmap(bm, 0f, 0f, null)
            bm.recycle()
            c.restore()

            if (!manager.isStopDrawBackground2()) {
                var sleepCount: Int = 50
                while (manager.updatingScreenLock.get() && sleepCount > 0) {
                    sleepCount--
                    Utils.sleep(1)
                }
                // Copies the shared bitmap onto the background canvas after a bounded wait for any
                // screen update in progress.
                val backgroundCanvas: Canvas? = manager.getBackgroundCanvas()
                if (backgroundCanvas != null) {
                    val bm = manager.backgroundBitmap2
                    if (bm != null && !bm.isRecycled()) {
                        backgroundCanvas.drawBitmap(bm, 0f, 0f, null)
                    }
                }
                manager.drawScreen()
                Utils.runInUIThread(8) { manager.drawScreen() }
            } else {
                manager.drawScreen()
                Utils.runInUIThread(8) { manager.drawScreen() }
            }
            // Setting the flag again lets the next redraw request run.
            manager.setStopDrawBackground2(true)

            manager.inDrawingBackground = false
        }
    }

    /**
     * Runs until the manager is destroyed, handling one merged redraw per pass.
     */
    override suspend fun run() {
        while (!manager.isDestroy) {
            // Suspends until release() has queued at least one request.
            semaphore.acquire()

            //合并等待中的重绘请求，触摸状态等待
            while (semaphore.tryAcquire() || manager.isTouching) {
                if (manager.isTouching) {
                    Utils.sleep(20)
                }
            }

            // The continuous path is used only for continuous fixed pages outside single-page
            // view; every other layout redraws just the current page.
            if (manager.isContinuousFixedPages() && !manager.isSinglePageView) {
                drawContinuePages()
            } else {
                drawNormalPage()
            }
        }
    }
}
