/*
 * Adds and removes materials on the current layer of pages reached through the panel manager,
 * which supplies the current page, page geometry and view mode. Lookups and removals act on the
 * current page's current-layer list. When the panel is continuous, addMaterial may send a material
 * to a better-suited page, shift it by the page sizes and margins between the two pages, and load
 * that page first. Mark materials are inserted at a position worked out from the pens, texts and
 * images they overlap, not simply appended.
 */
package com.britefen.note.paint.core

import androidx.compose.ui.graphics.Color
import com.britefen.note.paint.Rect
import com.britefen.note.paint.action.Action
import com.britefen.note.paint.drawable.Image
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.drawable.MultiText
import com.britefen.note.paint.drawable.Pen
import com.britefen.note.paint.drawable.Selector
import com.britefen.note.paint.drawable.ShapeTool
import com.britefen.note.paint.utils.PanelConstants
import com.britefen.note.paint.utils.XLog
import com.britefen.note.paint.utils.int

open class MaterialManager(val panelManager: PanelManager) {

    val context: Context
        get() = panelManager.context

    /**
     * A linear scan of the current layer returns the first material with a matching id. It returns
     * null when nothing matches or there is no current page.
     */
    fun getMaterial(id: Int): Material? {
        val materials = getMaterials()
        var m: Material? = null
        val size = materials.size
        var i = 0
        while (i < size) {
            m = materials[i]
            if (m.id == id) return m
            i++
        }

        return null
    }

    fun getLastMaterial(): Material? {
        val page = panelManager.currentPage ?: return null
        return page.getCurrentLayerMaterials().lastOrNull()
    }

    /**
     * With no current page this returns a fresh list, so anything added to it is kept on no page.
     */
    fun getMaterials(): MutableList<Material> {
        val page = panelManager.currentPage ?: return ArrayList()
        return page.getCurrentLayerMaterials()
    }

    /**
     * Returns the page the material ended up on, or null when there is no current page or the
     * target page cannot be found. On the current page an index outside the list appends. On
     * another page a negative index hands placement to addNormalOrMarkPen.
     */
    fun addMaterial(index: Int, material: Material): Page? {
        val currentIndex = panelManager.getCurrentPageIndex()
        var suitIndex = currentIndex
        // Only continuous mode looks for another page. With auto convert to text on, non-mark pens
        // and multi texts stay on the current page, while mark pens and all other materials are
        // still checked.
        if (panelManager.isContinuous) {
            if (panelManager.isAutoCovertToText) {
                if (material is Pen) {
                    if (material.isMark) suitIndex = panelManager.findSuitPage(currentIndex, material)
                } else if (material !is MultiText) {
                    suitIndex = panelManager.findSuitPage(currentIndex, material)
                }
            } else {
                suitIndex = panelManager.findSuitPage(currentIndex, material)
            }
        }

        val swipeVertical = panelManager.actualSwipeVertical()
        val margin = panelManager.getPageMargin()
        val currentPage = panelManager.currentPage ?: return null
        // A negative, unchanged or too large suitIndex keeps the material on the current page
        // untransformed. For example, findSuitPage returning 5 with 5 pages lands here.
        if (suitIndex < 0 || suitIndex == currentIndex || suitIndex >= panelManager.pageCount()) {
            val materials = getMaterials()
            if (index >= 0 && index < materials.size) {
                materials.add(index, material)
            } else {
                materials.add(material)
            }
            currentPage.unionRect(material.rect())
            return currentPage
        }

        val offsetIndex = suitIndex - currentIndex
        val tpage = panelManager.currentPage ?: return null
        panelManager.getFixedPageHeight(tpage, currentIndex)
        var offsetY = 0f
        var offsetX = 0f
        var sm = ShapeMatrix(panelManager.shapeMatrix)
        val document = panelManager.getDocument(index)

        // In double-page mode the offset is the difference between the two pages' shape matrix
        // offsets, with both axes converted through toImageWidth.
        if (panelManager.isDoublePageMode) {
            panelManager.iterateContinuousPages(currentIndex, true, sm, true, true) { _, _, _ -> false }

            panelManager.getPage(suitIndex)?.run {
                val sm1 = getShapeMatrix(panelManager)
                val sm2 = tpage.getShapeMatrix(panelManager)
                offsetX = panelManager.toImageWidth(sm1.offsetX - sm2.offsetX)
                offsetY = panelManager.toImageWidth(sm1.offsetY - sm2.offsetY)
            }

        } else {
            // The target lies before the current page, so each page from suitIndex to currentIndex
            // - 1 adds margin plus its size. For example, with suitIndex 2 and currentIndex 4 in
            // vertical mode, offsetY = (margin + height of page 2) + (margin + height of page 3),
            // with each height looked up using index i + 1.
            if (suitIndex < currentIndex) {
                for (i in suitIndex until currentIndex) {
                    var tp: Page = panelManager.getPage(i) ?: continue
                    if (swipeVertical) {
                        offsetY += (margin + panelManager.getFixedPageHeight(
                            document,
                            tp,
                            i + 1
                        ))
                    } else {
                        offsetX += (margin + panelManager.pageManager.getPageWidthWithExtend(tp))
                    }
                }
            } else {
                // The target lies after the current page, so pages currentIndex to suitIndex - 1
                // subtract margin plus size, giving a negative offset. A page that cannot be found
                // is skipped and adds nothing.
                for (i in suitIndex - 1 downTo currentIndex) {
                    var tp: Page = panelManager.getPage(i) ?: continue
                    if (swipeVertical) {
                        offsetY -= (margin + panelManager.getFixedPageHeight(
                            document,
                            tp,
                            i
                        ))
                    } else {
                        offsetX -= (margin + panelManager.pageManager.getPageWidthWithExtend(tp))
                    }
                }
            }
        }

        val p = panelManager.getPage(suitIndex) ?: return null
        // The offsets are written after reset, so the reset cannot clear them before doTransform.
        sm.reset()
        sm.offsetY = offsetY
        sm.offsetX = offsetX
        material.doTransform(sm)
        // An unloaded target page is loaded from its path first. If loading throws, the error is
        // logged and the current page is set and marked dirty, but the material is still inserted
        // into p.
        if (!p.isLoaded()) {
            try {
                p.load(p.pagePath)
            } catch (e: Exception) {
                XLog.error("set page temp", e)
                panelManager.setPageAndDirty(currentIndex)
            }

        }
        val materials = p.getCurrentLayerMaterials()

        // An index past the end appends. An index equal to size also appends, through add(index).
        if (index >= 0) {
            if (index > materials.size) {
                materials.add(material)
            } else {
                materials.add(index, material)
            }
        } else {
            addNormalOrMarkPen(material, p)
        }

        // The receiving page's rect grows to cover the moved material.
        p.unionRect(material.rect())
        return p
    }

    fun addMaterialOrMark(material: Material): Page? {
        return if (material is Pen && material.isMark) {
            addMarkPen(material)
        } else {
            addMaterial(material)
        }

    }

    fun addMaterial(material: Material): Page? {
        return addMaterial(-1, material)
    }

    /**
     * A non-mark material is appended first, so the contains check then skips it; only mark
     * materials reach the position search. The search walks from the top of the list down. Each
     * overlapping pen or multi text moves index to its own position, and the first overlapping
     * image sets index just above itself and stops the search. For example, with [image A, pen B]
     * both overlapping, B sets 1, then A sets 1 and stops, so the mark goes between them.
     */
    fun addMaterial(page: Page, material: Material) {
        val ms = page.getCurrentLayerMaterials()
        if (!material.isMark) {
            ms.add(material)
        }
        val materials = ms ?: java.util.ArrayList()
        if (!materials.contains(material)) {
            val rect = material.rect()
            var index = materials.size
            run {
                var i = materials.size - 1
                while (i >= 0) {
                    val m = materials[i]
                    if ((m is Pen || m is MultiText)) {
                        if (m.intersect(rect)) {
                            index = i
                        }

                    }
                    if ((m is Image)) {
                        if (m.intersect(rect)) {
                            index = i + 1
                            break
                        }

                    }

                    i--
                }
            }

            if (index == materials.size) {
                materials.add(material)
            } else {
                materials.add(index, material)
            }
        }
    }

    /**
     * This uses the same placement as addMaterial(page, material), but returns right after
     * appending a non-mark material and tests overlap by a non-null rect intersection. A mark
     * already in the list stays where it is.
     */
    fun addNormalOrMarkPen(material: Material, page: Page) {
        val materials = page.getCurrentLayerMaterials()
        if (!material.isMark) {
            materials.add(material)
            return
        }
        if (materials.contains(material)) return

        val rect = material.rect()

        var index = materials.size
        for (i in materials.size - 1 downTo 0) {
            val m = materials[i]
            if ((m is Pen || m is MultiText)) if (m.rect().intersect(rect) != null) index = i
            if ((m is Image)) if (m.rect().intersect(rect) != null) {
                index = i + 1
                break
            }
        }

        XLog.dbg("index=" + index + ", " + materials.size)
        if (index == materials.size) {
            materials.add(material)
        } else {
            materials.add(index, material)
        }
    }

    fun addMarkPen(material: Material): Page? {
        // In continuous fixed-page mode outside single page view, the list comes from the suited
        // page. If that page is missing, or in any other mode, the current page's list is used.
        val materials = (if (panelManager.isContinuousFixedPages() && !panelManager.isSinglePageView) {
            panelManager.getPage(panelManager.findSuitPage(panelManager.getCurrentPageIndex(), material))?.getCurrentLayerMaterials()
        } else {
            null
        }) ?: getMaterials()

        // judge mark text position
        if (!materials.contains(material)) {
            val rect = material.rect()

            var index = materials.size
            // The scan runs from the top down. An overlapping pen, or a multi text with a
            // transparent fill, puts a non-bottom mark just above itself and stops the scan. For a
            // bottom mark it only lowers index and the scan goes on, so a bottom mark over pens at
            // 3 and 1 ends at 1. Any other overlapping material except a shape tool puts the mark
            // just above it and stops the scan.
            for (i in materials.size - 1 downTo 0) {
                val m = materials[i]
                if (m is Pen || (m is MultiText && m.getFillColor() == Color.Transparent.int)) {
                    if (m.rect().intersect(rect) != null) {
                        index = i
                        if (!material.isBottom) {
                            index += 1
                            break
                        }
                    }
                } else if (m is ShapeTool) {
                    // shapes never decide the position
                } else if (m.rect().intersect(rect) != null) {
                    index = i + 1
                    break
                }
            }

            // A bottom mark that overlapped nothing is passed on with -1. Otherwise the index
            // found is passed to addMaterial, which works out the target page again on its own.
            return if (index == materials.size && material.isBottom) {
                addMaterial(-1, material) // mark pen
            } else {
                addMaterial(index, material)
            }
        }
        // A material already in the list is not added again, and null is returned.
        return null
    }

    /**
     * Only the current page's current layer is touched, so materials on other pages or layers
     * stay.
     */
    fun removeMaterials(materials: List<Material>) {
        getMaterials().removeAll(materials)
    }

    /**
     * Removing a selector also releases the panel's selection.
     */
    fun removeMaterial(material: Material) {
        getMaterials().remove(material)
        if (material is Selector) {
            panelManager.handleSelectedRelease(null)
        }
    }

    fun addActionAndMaterial(
        action: Action,
        material: Material,
        checkOffice: Boolean,
        outRect: Rect?
    ): Page? {
        // A pen counts as a mark pen only with the TYPE_NITE_WRITER pen type, and a shape tool
        // only when its alpha is below full. The action is then registered with whichever page
        // took the material, which may be null. If outRect is given, it receives the material's
        // rect.
        var isMarkPen = false
        if (material is Pen) {
            if (panelManager.penType == PenType.TYPE_NITE_WRITER) isMarkPen = true
        } else if (material is ShapeTool) {
            if (material.alpha < PanelConstants.FULL_ALPHA) {
                isMarkPen = true
            }
        }

        val p: Page? = if (isMarkPen) addMarkPen(material) else addMaterial(material)
        panelManager.addAction(p, action)
        outRect?.set(material.rect())

        // With auto convert to text on, each non-mark material is also added to the touch event
        // manager's rms list.
        if (panelManager.isAutoCovertToText && !material.isMark) {
            panelManager.touchEventManager.rms.add(material)
        }

        return p
    }
}
