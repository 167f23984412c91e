/*
 * Called for each visited page with that page's ShapeMatrix and index. Converts the selection
 * segment and the action rect from screen to that page's image coordinates. Each unselected
 * material in the page's current layer that meets the rect and is crossed by the segment is added
 * to the SelectAction. A material from a page other than currentPage is moved into currentPage's
 * current layer and shifted by the offset between the pages. It returns false on every call.
 */
package com.britefen.note.paint.action

import com.britefen.note.paint.Rect
import com.britefen.note.paint.core.Page
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.core.ShapeMatrix
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.drawable.Pen
import com.obtenor.paint.core.SelectState

/**
 * 目标page中选中选框穿过的材料
 */
class SelectMaterialsInRect(
    private val manager: PanelManager,
    private val screenX1: Float,
    private val screenY1: Float,
    private val screenX2: Float,
    private val screenY2: Float,
    private val screenActionRect: Rect,
    private val selectAction: SelectAction,
    private val isPad: Boolean,
    private val currentPage: Page,//当前选中的page
    private val currentShapeMatrix: ShapeMatrix,//当前选中page的 shapeMatrix
) : (Page, ShapeMatrix, Int) -> Boolean {

    override fun invoke(page: Page, sm: ShapeMatrix, pageIndex: Int): Boolean {
        val mSelectedRecords: MutableList<SelectionMaterialRecord> = mutableListOf()

        // The visited page's sm is used, not currentShapeMatrix, so hit tests run in that page's
        // own image space.
        val imagePosX1 = manager.toImagePosX(screenX1, sm)
        val imagePosY1 = manager.toImagePosY(screenY1, sm)
        val imagePosX2 = manager.toImagePosX(screenX2, sm)
        val imagePosY2 = manager.toImagePosY(screenY2, sm)
        val imageRect = Rect(screenActionRect).apply {
            manager.rectToImagePos(this, sm)
        }
        // Iterates over a copy because crossing materials may be removed from this same list
        // below.
        for (material in page.getCurrentLayerMaterials().toList()) {
            //已选中的不在重复处理
            if (material.isSelected()) {
                continue
            }

            // Plugins decide first: CanNotSelect skips the material, while Ignore or Pending fall
            // through to the default checks below; any other state bypasses those checks.
            val selectCheckState = selectAction.canCrossingSelectForPlugins(
                manager,
                page,
                manager.getCurrentPageIndex(),
                material,
            )

            if (selectCheckState == SelectState.CanNotSelect) {
                continue
            }

            if (selectCheckState == SelectState.Ignore || selectCheckState == SelectState.Pending) {
                // On a pad, pen strokes are never picked up by crossing selection.
                if (isPad && material is Pen) {
                    continue
                }
                if (!material.isValid()) {
                    continue
                }
                if (!manager.canBeSelected(material)) {
                    continue
                }
            }

            // The cheap bounds test runs before the more exact crossing test.
            if (!material.intersect(imageRect)) {
                continue
            }

            val cross = material.isCross(
                imagePosX1,
                imagePosY1,
                imagePosX2,
                imagePosY2
            )

            if (cross) {
                //强制刷新
                selectAction.mRefresh = true

                val offsetShapeMatrix = ShapeMatrix()
                var materialIndex = -1
                var offsetY = 0f
                var offsetX = 0f
                val panelManager = selectAction.panelManager
                // materialIndex keeps the material's position on its source page and stays -1 when
                // the material is already on currentPage.
                if (currentPage != page && null != panelManager) {
                    materialIndex =
                        page.getCurrentLayerMaterials().indexOf(material)
                    page.getCurrentLayerMaterials().remove(material)
                    currentPage.getCurrentLayerMaterials()?.add(material)
                    page.setDirty(true)

                    // In single-page mode only the scroll axis is offset: Y for vertical swiping,
                    // X otherwise. Double-page mode shifts both. If sm.offsetY is 1200 and
                    // currentShapeMatrix.offsetY is 0, the shift is -1200, converted to image
                    // units by toImageWidth.
                    if (!panelManager.isDoublePageMode) {
                        if (panelManager.actualSwipeVertical()) {
                            offsetShapeMatrix.offsetY -= (sm.offsetY - currentShapeMatrix.offsetY)
                            offsetShapeMatrix.offsetY =
                                manager.toImageWidth(offsetShapeMatrix.offsetY)
                            offsetY = offsetShapeMatrix.offsetY
                        } else {
                            offsetShapeMatrix.offsetX -= (sm.offsetX - currentShapeMatrix.offsetX)
                            offsetShapeMatrix.offsetX =
                                manager.toImageWidth(offsetShapeMatrix.offsetX)
                            offsetX = offsetShapeMatrix.offsetX
                        }
                    } else {
                        offsetShapeMatrix.offsetY -= (sm.offsetY - currentShapeMatrix.offsetY)
                        offsetShapeMatrix.offsetY = manager.toImageWidth(offsetShapeMatrix.offsetY)

                        offsetShapeMatrix.offsetX -= (sm.offsetX - currentShapeMatrix.offsetX)
                        offsetShapeMatrix.offsetX = manager.toImageWidth(offsetShapeMatrix.offsetX)

                        offsetX = offsetShapeMatrix.offsetX
                        offsetY = offsetShapeMatrix.offsetY
                    }

                    //如果支持页视图，而且到了上一页或者下一页，材料需要进行移动
                    material.doTransform(offsetShapeMatrix)
                }

                // Offsets are zero and the index is -1 when the material did not change pages.
                selectAction.addSelection(
                    material,
                    page,
                    offsetX,
                    offsetY,
                    materialIndex,
                )
                val rect = material.rect()
                manager.rectToScreenPos(rect)
                manager.rectToImagePos(rect, currentShapeMatrix)

            }
        }


        return false
    }

}
