/*
 * Extends PanelManager with three insertImage overloads and insertLink, which share one sequence:
 * set busy, work out a position, build an Image or MultiText, add it to a page through
 * materialManager and record an insert action with addAction. Each then optionally makes the new
 * item the only selection, redraws, clears busy and fires an insert event. The path-based
 * overloads and insertLink clear busy inline on their early returns. The centre helpers supply
 * default positions. whichPageWithMaterial searches pages around an index for the one holding a
 * material.
 */
package com.britefen.note.paint.core

import androidx.compose.ui.graphics.ImageBitmap
import com.britefen.note.paint.Rect
import com.britefen.note.paint.action.InsertImageAction
import com.britefen.note.paint.action.InsertTextAction
import com.britefen.note.paint.action.MoveAndZoomAction
import com.britefen.note.paint.drawable.Image
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.drawable.MultiText
import com.britefen.note.paint.gson.LinkInfo
import com.britefen.note.paint.utils.PaintView
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.XLog
import kotlin.math.abs

// PanelManager helper functions that insert images and links into the panel
// and find the centre of the panel and the page that owns a given material.

fun PanelManager.insertImage(
    path: String,
    selected: Boolean,
    tx: Float,
    ty: Float,
): Boolean {
    var x = 0f
    var y = 0f
    // Set before any work; each early return in this function resets it before leaving.
    busy = true
    // The default vertical position sits below the selection icons: select_icon_width plus 10,
    // passed through toImagePosY.
    val iconHeight = PanelGlobalSettings.select_icon_width + 10
    // A negative tx or ty means no position was given, so the fallback is 50 on x and iconHeight
    // on y.
    x = if (tx >= 0) {
        tx
    } else {
        toImagePosX(50f)
    }
    y = if (ty >= 0) {
        ty
    } else {
        toImagePosY(iconHeight)
    }

    // Shift the new image when it would sit almost on top of an existing one
    var rf: Rect? = null
    val distance = 20f
    // Checks run in list order on the already shifted point, so images at (100,100) then (120,120)
    // move a new image from (105,105) to (120,120) and then to (140,140).
    for (m in materialManager.getMaterials()) {
        if (m is Image) {
            rf = m.actualRectF
            if (abs(x - rf.left) < distance && abs(y - rf.top) < distance) {
                x = rf.left + distance
                y = rf.top + distance
            }
        }
    }

    val page = currentPage ?: run { busy = false; return false }
    val image = Image(this, page.resPath, path, x, y, 0f, 0f)
    // addMaterial returns the page that received the image, and the undo action is recorded
    // against that page; null aborts before anything is recorded.
    val p = materialManager.addMaterial(image) ?: run { busy = false; return false }

    val action = InsertImageAction(image)
    addAction(p, action)
    // Replaces any existing selection: reset the select action and clear all selections, then pass
    // a one-item list to both the select action and the selection manager.
    if (selected) {
        val selector = getSelector()
        val selectAction = selectAction
        selectAction?.reset()
        unselectAllAndMaterial()

        val ml = arrayListOf<Material>()
        image.setSelected(true)
        ml.add(image)

        selectAction?.setSelect(ml)
        selector?.showRect(true)
        setMode(Mode.SELECTION)
        selectionManager.setSelectedMaterials(ml, true)
        handleSelectedRelease(selector?.selectedRect())
    }
    MoveAndZoomAction.release()
    reDraw()
    busy = false
    // The event fires after busy is cleared, so listeners see the panel idle.
    panelActionCollection.eventInsertImage()
    return true
}

/**
 * In fixed-page mode this is the middle of the page width mapped to screen through the page's
 * shape matrix; otherwise it is half the view width. It returns -1 when there is no current page.
 */
fun PanelManager.getPanelManagerCenterX(): Float {
    val p = currentPage ?: return -1f
    var x = -1f
    var sm = p.getShapeMatrix(this)
    if (isFixedPageMode) {
        x = toScreenPosX(p.getPageInfo().width / 2, sm)
    } else {
        x = width / 2f
    }
    return x
}

/**
 * Vertical counterpart of getPanelManagerCenterX, with the same -1 result when no page is current.
 */
fun PanelManager.getPanelManagerCenterY(): Float {
    val p = currentPage ?: return -1f
    var y = -1f
    var sm = p.getShapeMatrix(this)
    if (isFixedPageMode) {
        y = toScreenPosY(p.getPageInfo().height / 2, sm)
    } else {
        y = height / 2f
    }
    return y
}

fun PanelManager.insertImage(
    bitmap: ImageBitmap, selected: Boolean,
    tx: Float, ty: Float,
    shapeMatrix: ShapeMatrix?,
    net: Boolean, //是否网络图片
): Image? {
    busy = true
    var x = 0F
    var y = 0F

    val operateIconWHlf = PanelGlobalSettings.select_icon_width + 10

    // The selection is cleared even when selected is false.
    unselectAllAndMaterial()
    // In continuous multi-page fixed mode, a pending updateSetPageIndex is applied before
    // currentPage is read below, then reset to -1 so it is used only once.
    if (isFixedPageMode && isContinuous && !isSinglePageView) {
        if (updateSetPageIndex >= 0) {
            getPage(updateSetPageIndex)?.let {
                setPageIndexOnly(updateSetPageIndex, it.getShapeMatrix(this))
            }
        }
    }

    updateSetPageIndex = -1

    if (isFixedPageMode && tx < 0 && ty < 0) {
    }

    // In free mode the image is centred horizontally and clamped to [0, width - image width]:
    // width 1000, image 400 and centre 500 give 300. In fixed-page mode x is a third of the view
    // width.
    x = if (tx >= 0) {
        tx
    } else {
        var cx = getPanelManagerCenterX()
        if (!isFixedPageMode) {
            var px = cx - toScreenWidth(bitmap.width.toFloat()) / 2f
            if (px < 0) {
                px = 0f
            } else if (px + toScreenWidth(bitmap.width.toFloat()) > width) {
                px = width - toScreenWidth(bitmap.width.toFloat())
                if (px < 0) {
                    px = 0f
                }
            }
            px
        } else {
            width / 3f
        }
    }

    y = if (ty >= 0) {
        ty
    } else {
        var cy = getPanelManagerCenterY()
        if (!isFixedPageMode) {
            // The vertical size also goes through toScreenWidth. A bottom overflow uses half of
            // the remaining height, and any negative result becomes 0.
            var py = cy - toScreenWidth(bitmap.height.toFloat()) / 2f
            if (py < 0) {
                py = 0f
            } else if (py + toScreenWidth(bitmap.height.toFloat()) > height) {
                py = (height - toScreenWidth(bitmap.height.toFloat())) / 2
                if (py < 0) {
                    py = 0f
                }
            }

            py
        } else {
            height / 2f
        }
    }

    val p = currentPage ?: return null
    // In fixed-page mode y is clamped between 0 and the page height passed through toScreenWidth.
    if (isFixedPageMode) {
        val maxY = toScreenWidth(p.getPageInfo().height)
        if (y < 0) {
            y = 0f
        } else if (y > maxY) {
            y = maxY
        }
    }

    val image = Image(
        this, p.resPath,
        bitmap,
        x, y,
    )
    shapeMatrix?.let {
        image.doTransform(it)
    }

    // Here the action is recorded against the current page before the material is added, not
    // against a page returned by addMaterial.
    val action = InsertImageAction(image)
    addAction(p, action)

    materialManager.addMaterial(p, image)
    if (selected) {
        val selectAction = selectAction
        val selector = getSelector()
        selectAction?.reset()
        unselectAllAndMaterial()

        val ml = arrayListOf<Material>()
        image.setSelected(true)
        ml.add(image)

        selectAction?.setSelect(ml)
        selector?.showRect(true)
        // The WithoutSetPage variant is used, and the mode is switched after the release is
        // handled.
        handleSelectedReleaseWithoutSetPage(selector?.selectedRect())
        setMode(Mode.SELECTION)
    }
    MoveAndZoomAction.release()
    reRenderAll(true)
    busy = false
    panelActionCollection.eventInsertImage()
    return image
}

/**
 * Checks currentIndex first, then rings i = 1 until range, scanning every index from
 * currentIndex-i to currentIndex+i; inner pages are rescanned on each ring. The default of 6
 * reaches five pages either side, and null means no page in reach holds the material.
 */
fun PanelManager.whichPageWithMaterial(
    material: Material,
    currentIndex: Int,
    range: Int = 6
): Page? {
    val currentPageMaterials = getPage(currentIndex)
    if (currentPageMaterials?.allMaterials?.contains(material) == true) {
        return currentPageMaterials
    }

    // 查找相邻页面
    for (i in 1 until range) {
        for (idx in (currentIndex - i) until (currentIndex + i + 1)) {
            if (idx == currentIndex) continue
            val page = getPage(idx) ?: continue
            // An unloaded page is loaded on the spot. Load exceptions are swallowed, so such a
            // page fails the isLoaded check and is skipped.
            if (!page.isLoaded()) {
                try {
                    page.load(page.pagePath)
                } catch (e: Exception) {
                }
            }
            if (page.isLoaded() && page.allMaterials.contains(material)) {
                return page
            }
        }
    }
    return null
}

fun PanelManager.insertImage(
    path: String,
    selected: Boolean,
    suit: Boolean,
    x: Float,
    y: Float,

    ): Image? {
    busy = true

    var sw = width.toFloat()
    var sh = height.toFloat()

    val _width = width
    val _height = height

    // sw and sh are the view size divided by scale. The image starts at three quarters of each as
    // its size.
    sw /= scale
    sh /= scale

    val p = currentPage ?: run { busy = false; return null }
    XLog.dbg("insert image: ${pageIndexOf(p)}")
    val image = Image(this, p.resPath, path, x, y, sw / 4 * 3, sh / 4 * 3)
    // On non-pad devices the image shrinks by one uniform factor, the smaller axis ratio, to fit
    // within three quarters of sw by sh. Example: sw 800, sh 600 and an image of 1200x300 give
    // scaleX 0.5, so both become 0.5 and the image 600x150.
    if (suit) {
        if (!PaintView.isPad()) {
            var iw = image.width
            var ih = image.height
            val piw = sw * 3 / 4
            val pih = sh * 3 / 4
            var scaleX = 1f
            var scaleY = 1f
            if (iw > piw || ih > pih) {
                if (iw > piw) {
                    scaleX = piw.toFloat() / iw
                }
                if (ih > pih) {
                    scaleY = pih.toFloat() / ih
                }
                if (scaleX < 1f || scaleY < 1f) {
                    if (scaleX < scaleY) {
                        scaleY = scaleX
                    } else scaleX = scaleY
                    iw *= scaleX
                    ih *= scaleY
                } else {
                    scaleX = 1f
                    scaleY = 1f
                }
            }

            // The offset centres the scaled size in the view, converted with toImagePosX/Y.
            if (iw > 0 && ih > 0) {
                val dx = (_width - iw) / 2
                val dy = (_height - ih) / 2
                val sm = ShapeMatrix()
                sm.scaleX = scaleX
                sm.scaleY = scaleY
                sm.offsetX = toImagePosX(dx)
                sm.offsetY = toImagePosY(dy)
                image.doTransform(sm)
            }
        }
    }
    val addedPage = materialManager.addMaterial(image) ?: run { busy = false; return null }

    val action = InsertImageAction(image)
    addAction(addedPage, action)
    if (selected) {
        val pageIndex = pageIndexOf(addedPage)
        val selector = getSelector()
        val selectAction = selectAction
        // In continuous fixed-page layouts the receiving page becomes current before the selection
        // is made.
        if (isContinuousFixedPages()) {
            if (pageIndex >= 0 && pageIndex != getCurrentPageIndex()) {
                setPageAndDirty(pageIndex)
            }
        }
        selectAction?.reset()

        unselectAllAndMaterial()

        val ml = arrayListOf<Material>()
        image.setSelected(true)
        ml.add(image)

        selectAction?.setSelect(ml)
        selector?.showRect(true)
        handleSelectedRelease(selector?.selectedRect())
        setMode(Mode.SELECTION, false, true)
    }
    MoveAndZoomAction.release()
    mFixedInit = false
    val pc=currentPage
    // Only the image's padded rectangle is redrawn when it landed on the current page; otherwise
    // the whole panel is redrawn.
    if(addedPage==pc){
       reDrawWidthPadding(image.rect())
    }else
    reDraw()
    busy = false
    panelActionCollection.eventInsertImage()
    return image
}

fun PanelManager.insertLink(
    linkInfo: LinkInfo,
    x: Float,
    y: Float,
    selected: Boolean,

    ): MultiText? {
    busy = true

    var tx = x
    var ty = y
    val ts = Utils.dpiTopixel(context, 20f)

    // With no position given, the panel centre is used, and 20 dp in pixels replaces a -1 centre.
    if (x < 0 && y < 0) {
        tx = getPanelManagerCenterX()
        ty = getPanelManagerCenterY()

        if (tx < 0)
            tx = ts
        if (ty < 0)
            ty = ts
    }
    tx = 0f
    ty = 0f
    val textInfo = noteUserData.textInfo
    val text = MultiText(this, linkInfo.content, textInfo, tx, ty)
    text.linker = true

    // Copy the link info through a JSON round trip
    val gsonjson = Utils.gsonToString(linkInfo)
    val lkinfo = Utils.stringToGson(gsonjson, LinkInfo())
    text.linkInfo = lkinfo

    val current = currentPage ?: run { busy = false; return null }
    // The offset is the view centre converted to page coordinates through the current page's shape
    // matrix, at scale 1.
    val sm = ShapeMatrix()
    sm.scaleX = 1f
    sm.scaleY = 1f

    sm.offsetX = toImagePosX((width / 2).toFloat(), current.getShapeMatrix(this))
    sm.offsetY = toImagePosY((height / 2).toFloat(), current.getShapeMatrix(this))
    text.doTransform(sm)
    val p = materialManager.addMaterial(text) ?: run { busy = false; return null }

    val action = InsertTextAction(text)
    text.suitTextWidth()

    addAction(p, action)
    MoveAndZoomAction.release()
    if (selected) {
        val selector = getSelector()
        val selectAction = selectAction
        selectAction?.reset()
        unselectAllAndMaterial()

        val ml = arrayListOf<Material>()
        text.setSelected(true)
        ml.add(text)

        // The select action is tied to the page that received the text before the selection is
        // set.
        selectAction?.page = p
        selectAction?.setSelect(ml)
        selector?.showRect(true)

        setAllPanelMode(Mode.SELECTION)
        // This receives the text's own rectangle rather than the selector's.
        handleSelectedRelease(text.rect())
    }
    reDraw()
    busy = false
    panelActionCollection.eventInsertText()
    return text
}
