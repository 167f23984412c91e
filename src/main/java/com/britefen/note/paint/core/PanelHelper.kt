/*
 * Works out how far a page sits from where the panel should show it, positions a side panel
 * against the main panel, and renders a list of materials into a thumbnail bitmap. All three
 * functions are stateless companion helpers. They read and change state only through the
 * PanelManager passed in. singlePageCorrectRect maps the page's bounds into panel coordinates and
 * compares them with the panel size. getMaterialsThumb measures the materials' combined bounds on
 * screen, scales a copy of the panel matrix to fit the thumbnail box, then draws the materials
 * with it.
 */
package com.britefen.note.paint.core

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.ImageBitmapConfig

import com.britefen.note.paint.Rect
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.utils.createBitmap
import com.britefen.note.paint.utils.createCanvas
import com.britefen.note.paint.utils.drawColor
import com.britefen.note.paint.utils.Utils

import kotlin.math.max
import kotlin.math.min

class PanelHelper {

    companion object {

        /**
         * 页面矫正
         */
        fun singlePageCorrectRect(
            manager: PanelManager,
            page: Page,
            shapeMatrix: ShapeMatrix? = null,
            toScale: Float? = null
        ): PanelOffset {
            val pageInfo = page.getPageInfo()
            val pageManager = manager.pageManager
            val noteInfo = manager.getNoteInfo()
            val hasExtend = noteInfo.hasExtend()
            // The page's bounds start at the origin, with width from getFixedPageWidth(page, 0)
            // and height from the page info.
            val pageRect = Rect(
                0f, 0f,
                manager.getFixedPageWidth(page, 0),
                pageInfo.height.toFloat()
            )
            var screenRect = Rect(pageRect)
            var sm = shapeMatrix
            // Without an explicit matrix, the page's own matrix for this manager is used.
            if (sm == null) {
                sm = page.getShapeMatrix(manager)
            }
            val shapeMatrix = ShapeMatrix(sm)
            // screenRect is converted into panel coordinates in place, since the call's return
            // value is not used; pageRect keeps the unconverted bounds.
            manager.rectFToScreenPos(screenRect, shapeMatrix)

            val W = manager.width
            val H = manager.height

            val panelOffset = PanelOffset()

            // A page at least as tall as the panel (with 2 px of slack) only has gaps at its edges
            // removed. For example, with H=1000, height 1200 and top=50, y becomes 50; if instead
            // bottom=900, y becomes -100.
            if (screenRect.height + 2 >= H) {
                if (screenRect.top > 0) {
                    panelOffset.y = screenRect.top
                } else if (screenRect.bottom < H) {
                    panelOffset.y = screenRect.bottom - H
                }
            } else {
                // A shorter page is compared with a centred position. With H=1000 and height 600,
                // middleTop is 200 and middleBottom is 800. top=300 gives y=100, and bottom=700
                // gives y=-100.
                val middleTop = (H - screenRect.height) / 2
                val middleBottom = H - middleTop
                if (screenRect.top > middleTop) {
                    panelOffset.y = screenRect.top - middleTop
                } else if (screenRect.bottom < middleBottom) {
                    panelOffset.y = screenRect.bottom - middleBottom
                }
            }

            // The horizontal axis follows the same two cases as the vertical one, using W.
            if (screenRect.width + 2 >= W) {
                if (screenRect.left > 0) {
                    panelOffset.x = screenRect.left
                } else if (screenRect.right < W) {
                    panelOffset.x = screenRect.right - W
                }
            } else {
                val middleLeft = (W - screenRect.width) / 2
                val middleRight = W - middleLeft
                if (screenRect.left > middleLeft) {
                    panelOffset.x = screenRect.left - middleLeft
                } else if (screenRect.right < middleRight) {
                    panelOffset.x = screenRect.right - middleRight
                }
                // When one side has an extension below 0.01, x gets a further shift. If the right
                // extension is above 0.01, half of it is added in screen width; with extendRight
                // 0.4 and page width 1000, that is toScreenWidth(200). Otherwise x is reduced by
                // W/2 minus half the left extension's screen width.
                if (hasExtend) {
                    if (noteInfo.extendRight < 0.01f || noteInfo.extendLeft < 0.01f) {
                        if (noteInfo.extendRight > 0.01f) {
                            panelOffset.x += manager.toScreenWidth(noteInfo.extendRight * pageInfo.width / 2)
                        } else {
                            panelOffset.x -= W / 2 - manager.toScreenWidth(noteInfo.extendLeft * pageInfo.width / 2)
                        }
                    }
                }
            }
            return panelOffset
        }

        fun initSidePanelManagerLocation(
            mainPanelManager: PanelManager,
            sidePanelManager: PanelManager,
            scale: Float? = null,
            offsetX: Float = 0f,
            offsetY: Float = 0f
        ) {
            // An explicit scale always wins. Without one, a side panel that is not link-zoomed is
            // set to 3.0, and a linked one keeps its current scale.
            if (scale != null) {
                sidePanelManager.scale(scale)
            } else if (!mainPanelManager.isLinkZoom()) {
                sidePanelManager.scale(3.0f)
            }

            // The given offset is used only when both components are nonzero. If either one is
            // zero, the offset is derived from the main panel instead.
            if (!Utils.isZero(offsetX) && !Utils.isZero(offsetY)) {
                sidePanelManager.offset(offsetX, offsetY)
            } else if (sidePanelManager.isFixedPageMode) {
                // In fixed-page mode only the vertical offset is set. If the main panel's image
                // origin lies above its top edge, the side panel is offset to the image y shown at
                // that edge; otherwise it starts at 0.
                var y = mainPanelManager.toScreenPosY(0f)
                if (y < 0f) {
                    y = mainPanelManager.toImagePosY(0f)
                    y = sidePanelManager.getOffsetYForPosition(0f, y)
                } else {
                    y = 0f
                }
                sidePanelManager.offset(0f, y)
            } else {
                // In free mode, both axes align the side panel with the image point at the main
                // panel's top-left corner.
                var x = mainPanelManager.toImagePosX(0f)
                var y = mainPanelManager.toImagePosY(0f)
                x = sidePanelManager.getOffsetXForPosition(0f, x)
                y = sidePanelManager.getOffsetYForPosition(0f, y)
                sidePanelManager.offset(x, y)
            }
            // A full re-render follows, so the new scale and offset take effect.
            sidePanelManager.reRenderAll(true)
        }

        @Throws(Exception::class)
        fun getMaterialsThumb(
            panelManager: PanelManager,
            materials: List<Material>,
            thumbWidth: Int = 480,
            thumbHeight: Int = 480
        ): ImageBitmap? {
            // The bounding box is the union of every material's rect, in image coordinates, before
            // it is converted to screen coordinates.
            val rect = Rect()
            for (m in materials) {
                rect.union(m.rect())
            }
            panelManager.rectToScreenPos(rect)

            var screenRect = Rect(rect)
            var width: Float = screenRect.width
            var height: Float = screenRect.height
            var scale = 1f

            val THUMBNAIL_WIDTH = thumbWidth
            val THUMBNAIL_HEIGHT = thumbHeight

            val shapeMatrix =
                ShapeMatrix(panelManager.shapeMatrix)
            if (THUMBNAIL_WIDTH > 0 && THUMBNAIL_HEIGHT > 0) {
                val scaleWidth = THUMBNAIL_WIDTH / width
                val scaleHeight = THUMBNAIL_HEIGHT / height
                // The scale is the smaller of the two ratios, so the bitmap fits inside the box
                // and keeps its aspect ratio. For example, a 240x120 area in a 480x480 box gives
                // min(2, 4)=2 and a 480x240 bitmap. If either box size is not positive, the scale
                // stays 1 and the bitmap uses the screen size.
                if (scaleWidth > 1.0f && scaleHeight > 1.0f) {
                    scale = min(scaleWidth, scaleHeight)
                } else if (scaleWidth < 1f && scaleHeight < 1f) {
                    scale = min(scaleWidth, scaleHeight)
                } else {
                    scale = min(scaleWidth, scaleHeight)
                }
                shapeMatrix.scaleX *= scale
                shapeMatrix.scaleY *= scale
                width *= scale
                height *= scale
            }

            val bitmap = createBitmap(width.toInt(), height.toInt(), ImageBitmapConfig.Argb8888)
            val canvas = createCanvas(bitmap)

            // The rect's top-left is added before multiplying, so that shift is scaled together
            // with the existing offset.
            shapeMatrix.offsetX += screenRect.left
            shapeMatrix.offsetY += screenRect.top
            shapeMatrix.offsetX *= scale
            shapeMatrix.offsetY *= scale

            val page = panelManager.getSelector()?.selectedPage
            // Only a selected plain page fills its background colour first. Document, image and
            // custom pages, or having no selection, draw the materials without a fill.
            if (page != null && !page.isDocument() && !page.isImage() && !page.isCustom()) {
                canvas.drawColor(page.backgroundColor())
            }

            // Materials are drawn in list order, so later ones paint over earlier ones.
            for (material in materials) {
                material.draw(canvas, shapeMatrix)
            }
            return bitmap
        }
    }

}
