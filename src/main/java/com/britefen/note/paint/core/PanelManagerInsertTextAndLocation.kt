/*
 * Extension functions on PanelManager that insert a text material at a point, compute two
 * Cornell-style divider lines for a page, capture the current view as a location or link, and send
 * jump and lookup requests to the eight-argument jumpToMaterial. insertText sets busy while it
 * runs and clears it before each of its returns. It picks a page from the coordinates, transforms
 * the text into image space, registers it, and can select and redraw it.
 */
package com.britefen.note.paint.core

import com.britefen.note.paint.action.InsertTextAction
import com.britefen.note.paint.action.MoveAndZoomAction
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.drawable.MultiText
import com.britefen.note.paint.drawable.Text
import com.britefen.note.paint.gson.BackgroundType
import com.britefen.note.paint.gson.LinkInfo
import com.britefen.note.paint.gson.NoteInfo
import com.britefen.note.paint.gson.NoteLocation
import com.britefen.note.paint.gson.PointF
import com.britefen.note.paint.utils.Utils

fun PanelManager.insertText(content: String?,textSize: Float,
                                     x: Float, y:Float, selected: Boolean, suit:Boolean,addAction:Boolean, render:Boolean = true,alignBottom:Boolean = false) : Text? {
    busy = true
    // The page is chosen from the insert point, falling back to the current page when that index
    // has no page; with neither, insertion returns null.
    val newPageIndex = findSuitPage(getCurrentPageIndex(),x,y)
    val pageTemp = getPage(newPageIndex)?:currentPage
    if (pageTemp == null) { busy = false; return null }
    setPageAndDirty(newPageIndex)

    // content must not be null; a null value throws here.
    val text = MultiText(this, content!!, noteUserData.textInfo,x, y,alignBottom)

    // Unit scale, with the image-space position of screen point 0,0 as the offset, applied to the
    // new text through doTransform.
    val sm = ShapeMatrix().also {
        it.scaleX = 1f; it.scaleY = 1f
        it.offsetX = toImagePosX(0f); it.offsetY = toImagePosY(0f)
    }
    text.doTransform(sm)
    if (addAction) {
        val p = materialManager.addMaterial(text) ?: run { busy = false; return null }
        addAction(p, InsertTextAction(text))
        // The text landed on another page: redo the transform for that page
        if (pageIndexOf(p) != newPageIndex) {
            // Undoing first keeps the old offset from being stacked with the one recomputed below.
            text.undoTransform(sm)

            sm.scaleX = 1f
            sm.scaleY = 1f
            sm.offsetX = toImagePosX(0f)
            sm.offsetY = toImagePosY(0f)
            text.doTransform(sm)
        }
        // Selection replaces any prior one: the selector is reset and all is unselected before the
        // new text alone is selected and its rect handled as a released selection.
        if (selected) {
            selectAction.reset()
            unselectAllAndMaterial()

            val ml = ArrayList<Text>()
            text.setSelected(true)
            ml.add(text)
            selectAction.setSelect(ml)
            getSelector().showRect(true)
            handleSelectedRelease(getSelector().selectedRect())
        }

        MoveAndZoomAction.release()

        if (render) {
            // Only the text's padded rect is redrawn when it sits on the current page; otherwise
            // the whole panel is redrawn.
            if (p == currentPage) { reDrawWidthPadding(text.rect()) } else { reDraw() }
            drawScreen()
        }
        panelActionCollection.eventInsertText()
    }
    busy = false
    return text
}

fun PanelManager.getCornellLinePoints(page: Page, sm: ShapeMatrix?): List<PointF> {
    val margin = Utils.dpiTopixel(context,0f)
    val ph:Float = getFixedPageHeight(page, 0)
    val pw:Float = getFixedPageWidth(page, 0)
    val backgroundType: BackgroundType = BackgroundType.get(page.backgroundMode())
    val staffHeight:Int = page.backgroundGridInterval()
    // Whole grid cells that fit the fixed page height and width; integer division drops partial
    // cells.
    val verticalCount: Int = (ph / staffHeight).toInt()
    val horizontalCount: Int = (pw / staffHeight).toInt()

    // The horizontal line snaps to a grid line near three quarters down. With 41 rows of 30 px,
    // 41/4*3 = 30 rows, so yP = 900. On an empty background it is exactly ph*3/4.
    var yP:Float = (verticalCount/4*3).toFloat() * staffHeight
    if (backgroundType == BackgroundType.empty) {
        yP = ph/4*3
    }
    // The vertical line snaps to the grid column at a third of the width, or is exactly pw/3 on
    // empty or line backgrounds.
    var xP:Float = (horizontalCount/3).toFloat() * staffHeight
    if (backgroundType == BackgroundType.empty || backgroundType == BackgroundType.line) {
        xP = pw/3
    }

    // Horizontal line across the page at yP
    var fsx: Float = toScreenPosX(margin, sm)
    var fex: Float = toScreenPosX(pw - margin, sm)
    var fsy: Float = toScreenPosY(yP, sm)
    var fey: Float = toScreenPosY(yP, sm)
    // Returned as two start/end pairs in screen space: the horizontal line first, then the
    // vertical one.
    val points = ArrayList<PointF>()
    points.add(PointF(fsx, fsy))
    points.add(PointF(fex, fey))

    // Vertical line at xP from the top down to the horizontal line
    fsx = toScreenPosX(xP, sm)
    fex = toScreenPosX(xP, sm)
    fsy = toScreenPosY(margin, sm)
    fey = toScreenPosY(yP, sm)
    points.add(PointF(fsx, fsy))
    points.add(PointF(fex, fey))
    return points
}

//----------------------------------------------------- note location ------------------------------------------------------
fun PanelManager.createLocation(): NoteLocation? {
    // Returns null when there is no current page or the note id is empty.
    currentPage?:return null
    val page = currentPage!!
    val currentLocation = NoteLocation()
    currentLocation.noteId = note.noteInfo.id
    if (currentLocation.noteId.isEmpty()) {
        return null
    }
    currentLocation.pageId = page.getId()
    currentLocation.shapeMatrix.set(shapeMatrix)
    val noteName = noteName
    val name = page.name
    // For example, the third page with no name in a note named Notes gets the name Notes-3, since
    // the index is 1-based.
    currentLocation.name = noteName + "-" + if (name.isNullOrEmpty()) (getCurrentPageIndex() + 1).toString() else page.name
    return currentLocation
}

fun PanelManager.getCurrentPosition() : LinkInfo {
    val info = LinkInfo()
    val noteInfo = getNoteInfo()
    info.position = true
    // The link point is the panel centre in image coordinates; pageId becomes empty text when
    // there is no page or no id.
    info.x = toImagePosX((width/2).toFloat())
    info.y = toImagePosY((height/2).toFloat())
    info.noteId = noteInfo.id
    val page = currentPage
    val id = if (page == null) "" else page.getId()?:""
    info.pageId = id
    return info
}

fun PanelManager.jumpToPosition(linkInfo: LinkInfo, directly: Boolean) : Boolean {
    // Position links pass their point and points; other links jump by material id alone.
    return if (linkInfo.position) {
        jumpToMaterial(linkInfo.noteId, linkInfo.pageId, linkInfo.materialId, directly,null, PointF(linkInfo.x, linkInfo.y), linkInfo.points)
    } else {
        jumpToMaterial(linkInfo.noteId, linkInfo.pageId, linkInfo.materialId, directly)
    }
}

fun PanelManager.jumpToMaterial(noteId: String, pageId: String, materialId: Int, directly: Boolean, shapeMatrix: ShapeMatrix? = null,
                                position: PointF? = null, points: List<PointF>? ): Boolean {
    // Both shorter overloads leave the trailing callback null.
    return jumpToMaterial(noteId,pageId,materialId,directly,shapeMatrix,position,points,null)
}

fun PanelManager.jumpToMaterial(noteId: String, pageId: String, materialId: Int, directly: Boolean, shapeMatrix: ShapeMatrix? = null,
                                position: PointF? = null ): Boolean {
    return jumpToMaterial(noteId,pageId,materialId,directly,shapeMatrix,position,null,null)
}

fun PanelManager.findMaterial(noteId: String, pageId: String, materialId: Int,onFound: (PanelManager,NoteInfo?,Page,Material) -> Boolean) : Boolean {
    // Lookups pass directly as true and supply onFound as the final argument, with no matrix,
    // position or points.
    return jumpToMaterial(noteId,pageId,materialId,true,null,null,null,onFound)
}
