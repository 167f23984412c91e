/*
 * Extensions that find notes, pages and materials by id, turn area or text selections into filled
 * rectangle shapes, replay a select drag and start a long-press erase. findNote looks in the
 * current panel, then the other opened panels, then the note files on disk, and reports the match
 * through whichever callback fits. Its results feed the findPage overloads, and a page then feeds
 * findMaterial. Each selection rectangle passes through addRectShape and addShapeAndGetLinkInfo,
 * which record an AddMaterialAction and return a LinkInfo made of the note id, page id and
 * material id.
 */
package com.britefen.note.paint.core

import com.britefen.note.paint.Rect
import com.britefen.note.paint.action.AddMaterialAction
import com.britefen.note.paint.action.AreaSelectAction
import com.britefen.note.paint.action.DocumentSelectAction
import com.britefen.note.paint.action.EraseAction
import com.britefen.note.paint.drawable.AreaSelector
import com.britefen.note.paint.drawable.DocumentSelector
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.drawable.ShapeTool
import com.britefen.note.paint.gson.LinkInfo
import com.britefen.note.paint.gson.Note
import com.britefen.note.paint.gson.NoteInfo
import com.britefen.note.paint.gson.NoteStorageInfo
import com.britefen.note.paint.gson.PointF
import com.britefen.note.paint.storage.File
import com.britefen.note.paint.utils.NoteFileUtils
import com.britefen.note.paint.utils.PanelConstants
import com.britefen.note.paint.utils.Utils

fun PanelManager.findNote(
    noteId: String,
    onFoundInPanel: ((panel: PanelManager, note: Note) -> Unit)? = null,
    onFoundInFile: ((path: String, noteInfo: NoteInfo, noteStorageInfo: NoteStorageInfo) -> Unit)? = null
): Boolean {
    // With no callback there is nothing to report to, so the search is skipped and busy is left
    // untouched.
    if (onFoundInPanel == null && onFoundInFile == null) {
        return false
    }
    // busy is set for the whole search and cleared again just before the result is returned.
    busy = true
    var findSuccess = false
    if (onFoundInPanel != null) {
        // 先看当前面板
        if (noteId == note.noteInfo.id) {
            onFoundInPanel.invoke(this, note)
            findSuccess = true
        }
        if (!findSuccess) {
            // 从打开的面板里找
            for (panel in PanelManager.openedPanels) {
                // 是自己跳过
                if (panel === this) {
                    continue
                }
                // 不是笔记文件，跳过
                val panelContent = File(panel.getNotePath())
                // Panels whose path is missing or is not a note file are skipped without reading
                // their note id.
                if (!panelContent.exists() || !PanelManager.isNoteFile(panelContent)) {
                    continue
                }
                if (noteId == panel.note.noteInfo.id) {
                    onFoundInPanel.invoke(panel, panel.note)
                    findSuccess = true
                    break
                }
            }
        }
    }
    // The disk search runs only when no panel matched and a file callback exists. With
    // onFoundInPanel null, the search goes straight to disk.
    if (!findSuccess && onFoundInFile != null) {
        // 从文件里找
        val notes = NoteFileUtils.listNotesDeep(File(PanelManager.NOTE_FILE_DIR))
        // Absolute paths are compared so that the current note's own file is skipped even if its
        // path is written differently.
        val currentNotePath = File(getNotePath()).absolutePath
        for (f in notes) {
            val path = f.absolutePath
            // 跳过自己
            if (path == currentNotePath) {
                continue
            }
            // Files whose note info cannot be read are passed over rather than ending the search.
            val noteInfo = getNoteInfo(path)
            if (noteInfo == null) {
                continue
            }
            if (noteInfo.id == noteId) {
                val noteStorageInfo = NoteFileUtils.getNoteStorageInfo(File(path))
                // A matching id with no readable storage info still counts as found and ends the
                // loop, but no callback is made.
                if (noteStorageInfo != null) {
                    onFoundInFile.invoke(path, noteInfo, noteStorageInfo)
                }
                findSuccess = true
                break
            }
        }
    }
    busy = false
    return findSuccess
}

/**
 * 从运行中的笔记中找到页面
 */
fun PanelManager.findPage(note: Note, pageId: String, onFound: (page: Page) -> Unit): Boolean {
    var findSuccess = false
    // Only the first page with a matching id is reported, so onFound runs at most once.
    for (pg in note.pages) {
        if (pg.getId() == pageId) {
            onFound.invoke(pg)
            findSuccess = true
            break
        }
    }
    return findSuccess
}

/**
 * 从未运行的笔记中找到页面
 */
fun PanelManager.findPage(
    noteInfo: NoteInfo,
    noteStorageInfo: NoteStorageInfo,
    pageId: String,
    onFound: (page: Page) -> Unit
): Boolean {
    var findSuccess = false
    // pageList holds page ids. A match yields a new empty page that points at its file but is not
    // loaded, so the caller must load it before reading materials.
    for (pg in noteStorageInfo.pageList) {
        if (pg == pageId) {
            val dir = noteInfo.resWithDir
            val page = Page.createEmptyPage(this)
            // For example, resWithDir "/n/res" and id "p1" give "/n/res/p1" followed by
            // Page.suffix.
            page.pagePath = dir + "/" + pg + Page.suffix
            onFound.invoke(page)
            findSuccess = true
            break
        }
    }
    return findSuccess
}

fun Page.findMaterial(
    materialId: Int,
    onFound: (material: Material, index: Int) -> Unit
): Boolean {
    // An unloaded page is read from pagePath first, and a failed load returns false before any
    // search.
    if (!isLoaded() && !load(pagePath)) {
        return false
    }
    setLoaded(true)
    var findSuccess = false
    // The loop runs over a copy, so onFound may change allMaterials. The index it receives is the
    // position in the list as it stood when the copy was made.
    val toRemove = ArrayList(allMaterials)
    for ((index, material) in toRemove.withIndex()) {
        if (material.id == materialId) {
            onFound.invoke(material, index)
            findSuccess = true
            break
        }
    }
    return findSuccess
}

/**
 * A rectangle over the selected area in [color] and [alpha] (0..1), added to the page; none when
 * the area is empty.
 */
fun AreaSelector.toShapeToolsAndLinkInfo(
    color: Int,
    alpha: Float
): List<Pair<ShapeTool, LinkInfo>> {
    val manager = panelManager ?: return emptyList()
    val r = rect()
    // An empty selection rect adds no shape. If the shape cannot be placed, listOfNotNull drops
    // it.
    if (r.isEmpty) return emptyList()
    return listOfNotNull(manager.addRectShape(r, color, alpha))
}

/**
 * A rectangle for each line box of the selected text, as the document page's text rects give
 * them; none when no text is selected.
 */
fun DocumentSelector.toShapeToolsAndLinkInfo(
    color: Int,
    alpha: Float
): List<Pair<ShapeTool, LinkInfo>> {
    val manager = panelManager ?: return emptyList()
    if (selectedText.isEmpty()) return emptyList()
    val page = manager.getPage(selectedPageIndex) ?: return emptyList()
    val document = manager.getDocument(page) ?: return emptyList()
    // The fixed page size is cut to Int because getTextRect takes integer width and height.
    val width = manager.getFixedPageWidth(document, page).toInt()
    val height = manager.getFixedPageHeight(document, page).toInt()
    val dp = document.openPage(page.getDocumentIndex()) ?: return emptyList()
    // The page is closed in finally even if a rect lookup throws. A page that keeps the base
    // defaults yields no rects here.
    val rects = try {
        (0 until dp.getTextRectCount(selectedStartIndex, selectedText.length)).mapNotNull { dp.getTextRect(it, width, height) }
    } finally {
        document.closePage(dp)
    }
    return rects.mapNotNull { manager.addRectShape(it, color, alpha) }
}

/**
 * A filled rectangle over [r] with its own material id, added to the page.
 */
private fun PanelManager.addRectShape(r: Rect, color: Int, alpha: Float): Pair<ShapeTool, LinkInfo>? {
    // The four corners go top-left, top-right, bottom-right, bottom-left, and closePath joins the
    // last one back to the first.
    val shape = ShapeTool(this)
    shape.id = Material.generateId(this)
    shape.addPoint(r.left, r.top)
    shape.addPoint(r.right, r.top)
    shape.addPoint(r.right, r.bottom)
    shape.addPoint(r.left, r.bottom)
    shape.closePath = true
    shape.setColor(color)
    shape.setFillColor(color)
    // alpha is a 0..1 fraction of FULL_ALPHA. For example, 0.5 gives half of FULL_ALPHA, truncated
    // by toInt.
    shape.alpha = (alpha * PanelConstants.FULL_ALPHA).toInt()
    return addShapeAndGetLinkInfo(shape)?.let { shape to it }
}

/**
 * The shape is tied to its action both ways, and then the material manager adds them together.
 * With no page returned, nothing is redrawn and there is no link.
 */
private fun PanelManager.addShapeAndGetLinkInfo(shapes: ShapeTool): LinkInfo? {
    val addShapeAction = AddMaterialAction(shapes)
    shapes.addAction(addShapeAction)
    addShapeAction.materials.add(shapes)
    val refreshRect = Rect()
    val page = materialManager.addActionAndMaterial(
        addShapeAction, shapes, true, refreshRect
    ) ?: return null
    // refreshRect is handed to addActionAndMaterial, and the area it then holds is redrawn with
    // padding.
    reDrawWidthPadding(refreshRect)
    return LinkInfo().also {
        // Null note or page ids are stored as empty strings.
        it.noteId = getNoteInfo().id ?: ""
        it.pageId = page.getId() ?: ""
        it.materialId = shapes.id
    }
}

/**
 * Makes an area selection (a document selection for doc_select) on the current page as if the
 * user had dragged from [downImgPos] to [upImgPos]: the image points become a press, a move and a
 * release on the screen, handed to a new action that takes the place of the old one. [color]
 * gives the area its own colour.
 */
fun TouchEventManager.buildSelectActionViaPanelEvent(
    downImgPos: PointF,
    upImgPos: PointF,
    status: Status,
    color: Int? = null
) {
    // Without a current page there is no matrix to map points with, so nothing happens.
    val sm = panelManager.currentPage?.getShapeMatrix(panelManager) ?: return
    val time = Utils.currentTime()
    // The events are a down at the start point, then a move and an up at the end point, all with
    // one timestamp. Image positions become screen positions through the page's shape matrix.
    val events = listOf(downImgPos to PanelEvent.ACTION_DOWN, upImgPos to PanelEvent.ACTION_MOVE, upImgPos to PanelEvent.ACTION_UP).map { (p, type) ->
        PanelEvent().also { e ->
            e.type = type
            e.downTime = time
            e.eventTime = time
            e.touchEvents.add(TouchEvent().also {
                it.type = type; it.downTime = time; it.eventTime = time; it.pressure = 1f
                it.x = panelManager.toScreenPosX(p.x, sm); it.y = panelManager.toScreenPosY(p.y, sm)
            })
        }
    }
    // Both kinds of selection action are released before the new one is stored.
    releaseAreaSelectAction()
    releaseDocumentSelectAction()
    if (status == Status.doc_select) {
        val action = DocumentSelectAction(panelManager)
        events.forEach { action.onTouch(panelManager, it) }
        panelManager.documentSelectAction = action
    } else {
        val action = AreaSelectAction(panelManager)
        // The colour applies only to area selections; document selections ignore it.
        color?.let { action.areaSelector.individualColor = it }
        events.forEach { action.onTouch(panelManager, it) }
        panelManager.areaSelectAction = action
    }
    // After the replay the panel is left not operating, in the given status, with every panel in
    // selection mode.
    panelManager.isOperating = false
    panelManager.setStatus(status)
    panelManager.setAllPanelMode(Mode.SELECTION)
}

fun TouchEventManager.handleLongPressForTouchMind(
    e: PanelEvent
) {
    // 删除画笔的延后执行的代码
    mHandler.removeMessages(ManagerHandler.MSG_PAINT_SHAPE_AUTO)
    // 只有画笔模式支持长按擦除
    if (panelManager.mode == Mode.PAINT) {
        // The erase size is reset before the status switch.
        EraseAction.resetSize(0.8f)

        panelManager.releaseWorkingCanvas()
        // oldStatus holds the same pressure-erase status that setStatus receives next. If it is
        // erase_material, the flag is shown once; otherwise the whole screen is redrawn.
        val oldStatus = panelManager.getPenPressureErase()
        setStatus(panelManager.getPenPressureErase(), true)
        if (oldStatus == Status.erase_material) {
            showFlagOnce()
        } else {
            drawScreen()
        }
        if (panelManager.isPressureEraseSize) {
            isPressureErasing = true
        }
        // The event's pressure is stored first, then the event is replayed, so the erase starts at
        // the long-press point.
        downPressure = e.pressure
        onTouch(e)
    }
}
