/*
 * Runs a loop that redraws the fixed screen bitmap each time PanelManager's rebuild semaphore is
 * released. Each pass copies the shape matrix and page index, and decides whether to include the
 * page background. It then renders into mFixedBitmapTmp and paces itself. The result is swapped
 * into mFixedBitmap only during quick render, a move animation, zoom or move, and only if the page
 * has not changed in the meantime.
 */
package com.britefen.note.paint.core

import androidx.compose.ui.graphics.ImageBitmap

import com.britefen.note.paint.Rect
import com.britefen.note.paint.utils.Thread
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.XLog

import kotlin.math.abs
import kotlin.math.min

class RebuildThread(val panelManager:PanelManager):Thread() {
	class PageIndexData(val index: Int, val rect: Rect)

	var renderPdfTime = 0f
	var renderPdfCount = 0

	private var rebuildTime:Long = 0
	private var rebuildLastOffsetX = 0f
	private var rebuildLastOffsetY = 0f
	private var rebuildLastScale = 0f
	private var lastRebuildTime = 0L

	/**
	 * Keeps a running mean by multiplying the old mean by the count, adding the new elapsed time
	 * and dividing by the new count. For example, a mean of 10 over 2 samples plus a new sample of
	 * 40 gives (20+40)/3 = 20.
	 */
	fun updateRenderTime(s:Long){
		renderPdfTime *= renderPdfCount
		renderPdfCount++
		renderPdfTime = (renderPdfTime + (Utils.currentTime() - s)) / renderPdfCount
	}

	var TT = 0L
	//移动和缩放时,更新一次固定图
	override suspend fun run() {

		XLog.dbg("run rebuild")

		while (true){
			if(panelManager.isDestroy){
				//app 已经退出了，直接退出线程，该rebuild线程不可能再使用
				break;
			}

			try{
				// Blocks until a rebuild is requested, then drains any extra permits so that a
				// burst of requests causes only one rebuild.
				panelManager.rebuildSemaphore.acquire()

				//把lock里面的残留信号清空
				while (panelManager.rebuildSemaphore.tryAcquire()){}

				// Copies the matrix so that rendering and the later swap both use the same view,
				// even if panning continues.
				val tsm = ShapeMatrix(panelManager.shapeMatrix)
				val index = panelManager.getCurrentPageIndex()
				val ss = Utils.currentTime()
				var withBg = false
				val isDoc = panelManager.isDocumentNote
				val isCon = panelManager.isContinuousFixedPages()

				if(!panelManager.inFastMove && isDoc){
					val currentPage = panelManager.currentPage;
					if(currentPage == null){
						continue
					}

					val page = currentPage

					val ph = panelManager.getFixedPageHeight(page,0)
					val pw = panelManager.getFixedPageWidth(page,0)
					val screenPageHeight = panelManager.toScreenWidth(ph)
					val screenPageWidth = panelManager.toScreenWidth(pw)

					withBg = true

					// When the last rebuild took over 100 ms, the background is kept only if the
					// view moved less than a quarter of the page's smaller screen side and the
					// scale rose by less than 2.5. For example, a 600x800 page allows 150 px.
					if (panelManager.isInMoveAnimation() && !panelManager.inFastMove){
						val offsetX = abs(tsm.offsetX - rebuildLastOffsetX)
						val offsetY = abs(tsm.offsetY - rebuildLastOffsetY)
						val offsetScale = tsm.scaleX - rebuildLastScale
						val ps = min(screenPageHeight,screenPageWidth)/4

						if(rebuildTime > 100){
							if(offsetX < ps && offsetY < ps && offsetScale < 2.5){
								withBg = true
							}else{
								withBg = false
							}
						}
					}
				}

				// Only background renders reset the reference point that later movement is
				// measured against.
				if(withBg){
					rebuildLastOffsetX = tsm.offsetX
					rebuildLastOffsetY = tsm.offsetY
					rebuildLastScale = tsm.scaleX
				}

				var result: ImageBitmap? = null
				var useTime = 0L
				try {
					// drawingMaterial is cleared on both the success path and the exception path.
					panelManager.drawingMaterial = true
					result = panelManager.rebuildScreenBitmap(index,withBg, ShapeMatrix(tsm), panelManager.mFixedBitmapTmp)
					panelManager.materialRender.lastUpdateScreenQuick = true
					panelManager.emptyFixedBackground = false
					panelManager.drawingMaterial = false
					useTime = Utils.currentTime()- ss

					var delay = false
					if(isCon && isDoc){
						if(panelManager.inMoveAnimation){
							//动画执行时把渲染线程程让路一下
							Utils.sleep(50L)
							delay = true
						}else if (panelManager.isTouching){
							Utils.sleep(10L)
							delay = true
						}
					}

					//控制渲染频率为30毫秒为最高速度
					if(!delay){
						// Pads each cycle to 30 ms. A 12 ms render sleeps 18 ms, while a 27 ms
						// render leaves 3 ms and skips the sleep.
						val rt = 30 - useTime
						if(rt > 5){
							Utils.sleep(rt)
						}
					}

					rebuildTime = useTime
					lastRebuildTime = Utils.currentTime()
				}catch (e:Exception){
					panelManager.drawingMaterial = false
				}

				panelManager.mBuildingFixedBitmap = false

				//在快速渲染、动画执行、zoom和move下才替换
				if(!panelManager.isStopReDrawBitmap && result != null){
					val status = panelManager.status
					if (panelManager.materialRender.quickRender || panelManager.inMoveAnimation || status == Status.zoom || status == Status.move){
						// Polls every millisecond until fixedBitmapLock is released before
						// touching the shared buffers.
						while (panelManager.fixedBitmapLock){
							Utils.sleep(1L)
							if(panelManager.isStopReDrawBitmap){
							}
						}
						if(index == panelManager.getCurrentPageIndex()){
							panelManager.mFixedBitmapPdfPath = panelManager.getCurrentPdf()
							panelManager.fixedBitmapHasBackground = withBg

							// Swaps the front and back buffers so the old front becomes the next
							// render target.
							val tmp = panelManager.mFixedBitmap
							panelManager.mFixedBitmap = panelManager.mFixedBitmapTmp
							panelManager.mFixedBitmapTmp = tmp
							panelManager.mFixedShapeMatrix.set(tsm)
							panelManager.mBuildingFixedBitmap = false
							panelManager.hasFixedBitmap = true

							Utils.sleep(if(useTime < 30) 15L else 5L)
						}else{
							// If the page changed during rendering, the result is not swapped in,
							// and the current matrix is stored as the move matrix instead.
							tsm.set(panelManager.shapeMatrix)
							panelManager.mFixedMoveShapeMatrix.set(tsm)
							panelManager.hasFixedBitmap = true
						}
					}
				}
			}catch (e:Exception){
				continue
			}
		}
	}
}
