/*
 * Manages what is selected on one panel and applies edits to that selection: paste, copy to a temp
 * file, text style, stroke and fill color, stacking order, deletion, duplication and conversion of
 * pen strokes into text. Selection state lives in one lazily built Selector and one SelectAction
 * that is given the same Selector. Most methods read the selection through them, change materials
 * or layer lists, record an action on the PanelManager and then redraw. Copy and paste meet
 * through a temp file: newSelectedCopy writes material data, then an info JSON, then a trailing
 * int pointing at the JSON, and doPaste(net, ...) reads these back from the end. Both paste paths
 * write a target offset into PasteAction's shared offset matrix before building the PasteAction,
 * and a paste flag stops a second paste from starting while one runs.
 */
package com.britefen.note.paint.core

import com.britefen.note.paint.Rect
import com.britefen.note.paint.action.ColorChangeAction
import com.britefen.note.paint.action.DeleteAction
import com.britefen.note.paint.action.FillColorChangeAction
import com.britefen.note.paint.action.MoveAndZoomAction
import com.britefen.note.paint.action.MultiPageDeleteAction
import com.britefen.note.paint.action.OcrConvertAction
import com.britefen.note.paint.action.PasteAction
import com.britefen.note.paint.action.SelectAction
import com.britefen.note.paint.action.UpdateTextStyleAction
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.drawable.MultiText
import com.britefen.note.paint.drawable.Pen
import com.britefen.note.paint.drawable.Selector
import com.britefen.note.paint.drawable.ShapeMaterial
import com.britefen.note.paint.drawable.ShapeTool
import com.britefen.note.paint.drawable.Text
import com.britefen.note.paint.gson.PasterMaterialsInfo
import com.britefen.note.paint.misc.AtomicBoolean
import com.britefen.note.paint.storage.File
import com.britefen.note.paint.storage.NoteByteInputStream
import com.britefen.note.paint.storage.NoteOutPutStream
import com.britefen.note.paint.utils.NoteFileUtils
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.XLog
import com.britefen.note.paint.utils.synchronized_
import com.obtenor.paint.core.PanelPluginManager

/**
 * Keeps one selector and one select action per panel manager, both created on first use. Reading
 * selectAction also creates the selector, because its constructor is passed that same instance.
 */
class SelectionManager(val panelManager: PanelManager) {
    /**
     * Set while either doPaste overload runs; a call made while it is set returns false at once.
     * It is read and then set as two separate calls, and it is cleared again after the work, on
     * the error path too.
     */
    private var doingPasting = AtomicBoolean(false)

    /**
     * Created on first access and shared with selectAction, so both always refer to the same
     * selector.
     */
    val selector: Selector by lazy {
        Selector(panelManager)
    }

    val selectAction: SelectAction by lazy {
        SelectAction(panelManager, selector)
    }

    /**
     * Returns a fresh empty list when nothing is selected, otherwise the select action's
     * selections. removeAllSelected and newSelectedCopy copy it into a new ArrayList before using
     * it.
     */
    val selectedMaterials: List<Material>
        get() {
            if (!selectAction.hasSelected()) {
                return arrayListOf()
            }
            return selectAction.getSelections()
        }

    /**
     * Unlike selectedMaterials, this returns the select action's materials without checking
     * hasSelected first.
     */
    val selections: List<Material>
        get() {
            return selectAction.materials
        }

    /**
     * The selector's bounds while something is selected, otherwise a Rect from the no-argument
     * constructor.
     */
    val selectedRect: Rect
        get() {
            return if (isSelected) selector.rect() else Rect()
        }

    /**
     * Non-null only in shape-sticky mode with exactly one selection that is a Text or MultiText;
     * that one item is returned as a Text.
     */
    val editText: Text?
        get() {
            val lists = selections
            val size = lists.size
            if (panelManager.isShapeSticky() && size == 1) {
                for (m in lists) {
                    if (m is Text || m is MultiText)
                        return m as Text
                }
            }
            return null
        }

    /**
     * Clears the selected flag on every material the panel manager reports as selected, walking
     * from the last index down to 0. It then resets both the select action and the selector.
     */
    fun unselectAllAndMaterial() {
        val materials = panelManager.getSelectedMaterials()
        val materialSize = materials.size
        var ma: Material? = null
        for (mindex in materialSize - 1 downTo 0) {
            ma = materials[mindex]
            ma.setSelected(false)
        }
        selectAction.reset()
        selector.reset()
    }

    /**
     * Clears the flag on every material in a snapshot copy of the material manager's list. It then
     * reports a release with a null rect to the panel manager.
     */
    fun unselectAll() {
        val list = ArrayList<Material>(panelManager.materialManager.getMaterials())
        for (ma in list) {
            ma.setSelected(false)
        }
        panelManager.handleSelectedRelease(null)
    }

    /**
     * True only when the select action reports a selection.
     */
    val isSelected: Boolean
        get() {
            return if (selectAction == null) {
                false
            } else selectAction.hasSelected()
        }

    /**
     * Pastes the given materials centred on (x, y) in screen coordinates, or on the panel centre
     * for whichever coordinate is null, and optionally selects the copies. Returns false when a
     * paste is already running, when the list is empty, or when an exception is caught. Returns
     * true only after the paste action was added.
     */
    fun doPaste(
        lists: List<Material>, selectedRect: Rect, select: Boolean,
        x: Float? = null, y: Float? = null
    ): Boolean {
        if (doingPasting.get() || lists.isEmpty())
            return false
        doingPasting.set(true)

        // Background task that marks the panel busy only if this paste is still running when the
        // task executes.
        Utils.runInNewThread(500) {
            if (doingPasting.get()) {
                panelManager.busy = (true)
            }
        }

        var pasted = false
        try {
            // The selection is dropped first, and the pending page switch below runs only while
            // nothing is selected.
            unselectAllAndMaterial()

            var index = panelManager.getCurrentPageIndex()
            // In continuous fixed-page layout, a pending page index that differs from the current
            // one is applied before pasting. The action is later added to
            // panelManager.currentPage.
            if (panelManager.isContinuousFixedPages() && panelManager.updateSetPageIndex >= 0 && panelManager.updateSetPageIndex != index) {
                val setIndex = panelManager.updateSetPageIndex
                // The switch is skipped during a move animation, in statuses where the page cannot
                // be set, and while a selection exists.
                if (!panelManager.isInMoveAnimation() && !panelManager.isStatusCanNotSetPage(panelManager.status) && !isSelected) {
                    // Locks on the fixed bitmap, or on a string constant when it is null, while
                    // the page and the fixed matrix are changed together.
                    synchronized_(panelManager.mFixedBitmap ?: "fixedBitmap") {
                        // Starts from updatePageShapeMatrix and is overwritten by the matrix the
                        // iteration reports for the target page. If the target page is never
                        // reached, the start value is kept.
                        var sm = ShapeMatrix(panelManager.updatePageShapeMatrix)
                        panelManager.iterateContinuousPages(
                            index,
                            true,
                            panelManager.shapeMatrix,
                            true,
                            false,
                            fun(p: Page, s: ShapeMatrix, pindex: Int): Boolean {
                                if (pindex == setIndex) {
                                    sm.set(s)
                                    return true
                                }
                                return false
                            })
                        panelManager.setPageAndDirty(setIndex)
                        panelManager.mFixedShapeMatrix.set(sm)
                        // -1 means no switch is pending, which the >= 0 test above depends on.
                        panelManager.updateSetPageIndex = (-1)
                        panelManager.reDrawBackground()
                    }
                    panelManager.triggerPageChangeEvent(false)
                }
            }

            // Each coordinate falls back to the centre on its own, so passing only x keeps the
            // vertical centre.
            val posX = x ?: panelManager.width / 2.0f
            val posY = y ?: panelManager.height / 2.0f

            // Neutral values (zero offset, scale 1), so the formula below reduces to the
            // stored-info formula of the file-based overload.
            val infoOffsetX = 0.0f
            val infoOffsetY = 0.0f
            val infoScale = 1.0f

            // Resource path of the first material; the emptiness check above guarantees that it
            // exists.
            val infoResPath = lists.get(0).resPath

            // Offset = target point in image space minus the centre of selectedRect. Example: posX
            // 500, offsetX 100 and scale 2 give 300; left 200 and width 100 give a centre of 250,
            // so offsetX becomes 50.
            PasteAction.mOffsetShapeMatrix.offsetX =
                ((posX + panelManager.offsetX) / panelManager.scale) - (selectedRect.left + infoOffsetX + selectedRect.width / 2) / infoScale
            PasteAction.mOffsetShapeMatrix.offsetY =
                ((posY + panelManager.offsetY) / panelManager.scale) - (selectedRect.top + infoOffsetY + selectedRect.height / 2) / infoScale

            // shift the pasted copy so it does not cover the original
            if (x == null && y == null && Math.abs(PasteAction.mOffsetShapeMatrix.offsetX) < 10.0f && Math.abs(PasteAction.mOffsetShapeMatrix.offsetY) < 10.0f) {
                // Only when both coordinates were defaulted and both offsets are under 10 in
                // magnitude. For example, offsets 3 and -4 become 53 and 46.
                PasteAction.mOffsetShapeMatrix.offsetX += 50.0f
                PasteAction.mOffsetShapeMatrix.offsetY += 50.0f
            }

            // The action gets its own copy of the list, and newMaterials is read after
            // construction but before the action is added to the page.
            val action = PasteAction(panelManager, ArrayList(lists), infoResPath)
            val newMaterials = action.newMaterials
            panelManager.addAction(panelManager.currentPage, action)
            MoveAndZoomAction.release()
            // With select, the copies replace any selection and the panel enters selection mode.
            // setSelectedMaterials is passed true, so it sets that mode as well.
            if (select) {
                unselectAllAndMaterial()
                panelManager.setAllPanelMode(Mode.SELECTION)
                panelManager.selectionManager.setSelectedMaterials(newMaterials, true)
            }
            // Move and release events are sent with the selector's rect whether or not the copies
            // were selected.
            panelManager.reDraw()
            panelManager.handleSelectedMove(selector.selectedRect())
            panelManager.handleSelectedRelease(selector.selectedRect())
            pasted = true
        } catch (e: Exception) {
            XLog.error("paster error : " + Utils.getStackTrace(e))
        }
        doingPasting.set(false)
        // busy is cleared on the UI thread, while the task that may set it runs on a new thread.
        Utils.runInUIThread {
            panelManager.busy = (false)
        }
        return pasted
    }

    /**
     * Pastes the materials from the temp file written by newSelectedCopy. Returns false when there
     * is no current page, when a paste is already running, or when the JSON cannot be parsed.
     * Every other path returns true, including one where an exception was caught.
     */
    fun doPaste(net: Boolean, select: Boolean, x: Float? = null, y: Float? = null): Boolean {
        panelManager.currentPage ?: return false
        if (doingPasting.get()) {
            return false
        }
        doingPasting.set(true)

        Utils.runInNewThread(500) {
            if (doingPasting.get()) {
                panelManager.busy = (true)
            }
        }
        var input: NoteByteInputStream? = null
        try {
            unselectAllAndMaterial()

            var index = panelManager.getCurrentPageIndex()
            // Same pending page switch as in the list-based doPaste, under the same conditions and
            // lock.
            if (panelManager.isContinuousFixedPages() && panelManager.updateSetPageIndex >= 0 && panelManager.updateSetPageIndex != index) {
                val setIndex = panelManager.updateSetPageIndex
                if (!panelManager.isInMoveAnimation() && !panelManager.isStatusCanNotSetPage(panelManager.status) && !isSelected) {
                    synchronized_(panelManager.mFixedBitmap ?: "fixedBitmap") {
                        var sm = ShapeMatrix(panelManager.updatePageShapeMatrix)
                        panelManager.iterateContinuousPages(
                            index,
                            true,
                            panelManager.shapeMatrix,
                            true,
                            false,
                            fun(p: Page, s: ShapeMatrix, pindex: Int): Boolean {
                                if (pindex == setIndex) {
                                    sm.set(s)
                                    return true
                                }
                                return false
                            })
                        panelManager.setPageAndDirty(setIndex)
                        panelManager.mFixedShapeMatrix.set(sm)
                        panelManager.updateSetPageIndex = (-1)
                        panelManager.reDrawBackground()
                    }
                    panelManager.triggerPageChangeEvent(false)
                }
            }

            // Closed on success, on the parse-failure branch and in the catch block.
            input = NoteByteInputStream(PanelManager.PASTER_MATERIALS_TEMP_FILE_PATH())

            // the last 4 bytes hold the offset of the info json
            val intLen = ByteArray(4)
            // Reads the trailer first: the int stored in the last 4 bytes is the file position
            // where the JSON starts. For a 1000-byte file, bytes 996 to 999 are read.
            input.seek(input.length() - 4)
            val offset = Utils.readInputStreamInt(input, intLen)

            // Jumps back to that position and reads the JSON string that newSelectedCopy wrote
            // there.
            input.seek(offset.toLong())
            val str = Utils.readInputStreamString(input)
            val info = Utils.stringToGson(str, PasterMaterialsInfo())
            // If the JSON cannot be parsed, busy is cleared and the listener is told false on the
            // UI thread.
            if (info == null) {
                Utils.runInUIThread {
                    panelManager.busy = (false)
                    onCopyListener?.onCopyListener(false)
                }
                doingPasting.set(false)
                input.close()
                return false
            }

            // The material data is rebuilt from the same stream, guided by the parsed info.
            val lists = NoteFileUtils.restoreMaterials(panelManager, input, info)

            //set center to current page
            val centerPageIndex = panelManager.findSuitPage(
                panelManager.getCurrentPageIndex(),
                panelManager.width / 2.0f,
                panelManager.height / 2.0f
            )

            // setPageIndexOnly gets the found page's own matrix. The image position of the panel
            // centre, read next, depends on this switch.
            val page = panelManager.getPage(centerPageIndex)
            page?.apply {
                panelManager.setPageIndexOnly(centerPageIndex, page.getShapeMatrix(panelManager))
            }
            val imageX = panelManager.toImagePosX(panelManager.width / 2.0f)
            val imageY = panelManager.toImagePosY(panelManager.height / 2.0f)

            // In fixed-page mode the centre goes from screen to image and back through the page
            // set above; otherwise the plain panel centre is used.
            val posX = x ?: if (!panelManager.isFixedPageMode) {
                (panelManager.width / 2).toFloat()
            } else {
                panelManager.toScreenPosX(imageX)
            }
            val posY = y ?: if (!panelManager.isFixedPageMode) {
                (panelManager.height / 2).toFloat()
            } else {
                panelManager.toScreenPosY(imageY)
            }
            // info.rect holds the copied bounds in screen coordinates, stored together with the
            // view offset and scale at copy time.
            val selectedRect = info.rect

            // Same formula as the list-based overload, but the stored offset and scale map the
            // copied centre back to image space. Example: posX 400, offsetX 0 and scale 1 give
            // 400; left 100, width 200, info.offsetX 100 and info.scale 2 give (100+100+100)/2 =
            // 150, so offsetX becomes 250.
            PasteAction.mOffsetShapeMatrix.offsetX =
                ((posX + panelManager.offsetX) / panelManager.scale) - (selectedRect.left + info.offsetX + selectedRect.width / 2) / info.scale
            PasteAction.mOffsetShapeMatrix.offsetY =
                ((posY + panelManager.offsetY) / panelManager.scale) - (selectedRect.top + info.offsetY + selectedRect.height / 2) / info.scale

            // shift the pasted copy so it does not cover the original
            if (x == null && y == null && Math.abs(PasteAction.mOffsetShapeMatrix.offsetX) < 10.0f && Math.abs(PasteAction.mOffsetShapeMatrix.offsetY) < 10.0f) {
                // Same nudge as in the other overload, applied only when no position was given and
                // both offsets are under 10.
                PasteAction.mOffsetShapeMatrix.offsetX += 50.0f
                PasteAction.mOffsetShapeMatrix.offsetY += 50.0f
            }

            val action = PasteAction(panelManager, ArrayList(lists), info.resPath)
            val newMaterials = action.newMaterials
            panelManager.addAction(panelManager.currentPage, action)
            MoveAndZoomAction.release()
            if (select) {
                unselectAllAndMaterial()
                panelManager.setAllPanelMode(Mode.SELECTION)
                panelManager.selectionManager.setSelectedMaterials(newMaterials, true)
            }
            panelManager.reDraw()
            panelManager.handleSelectedMove(selector.selectedRect())
            panelManager.handleSelectedRelease(selector.selectedRect())

            input.close()
        } catch (e: Exception) {
            XLog.error("paster error : " + Utils.getStackTrace(e))
            input?.close()
        }
        doingPasting.set(false)
        Utils.runInUIThread {
            panelManager.busy = (false)
            onCopyListener?.onCopyListener(false)
        }
        return true
    }

    /**
     * Returns false when the current layer is hidden or nothing qualifies. Fixed-page mode selects
     * every material of the panel; otherwise only materials that intersect the visible screen area
     * are selected.
     */
    fun selectAll(): Boolean {
        val currentPage = panelManager.currentPage
        if (currentPage != null) {
            if (currentPage?.getCurrentLayer()?.show == false) {
                return false
            }
        }

        if (panelManager.isFixedPageMode) {
            val list = panelManager.materials
            if (list.isEmpty()) {
                return false
            }
            setSelectedMaterials(panelManager.materials)
            return true
        } else {
            val list = ArrayList<Material>()
            // The screen bounds are converted in place to image coordinates, so intersect compares
            // them in the same space as the materials.
            val screenImageRect = Rect(0, 0, panelManager.width, panelManager.height)
            panelManager.rectToImagePos(screenImageRect)
            for (m in panelManager.materials) {
                if (m.intersect(screenImageRect)) {
                    list.add(m)
                }
            }
            if (list.isEmpty()) {
                return false
            }
            setSelectedMaterials(list)
            return true
        }
    }

    /**
     * Removes the selected materials from the current layer of the selector's page, or from the
     * material manager's list when no page is selected. It then clears the per-page selection map;
     * no action is added here.
     */
    fun removeAllSelected() {
        val selectedList = selectedMaterials
        val lists = ArrayList<Material>(selectedList)
        val selectedPage = panelManager.getSelector().selectedPage
        val currentLayerMaterials =
            selectedPage?.getCurrentLayerMaterials() ?: panelManager.materialManager.getMaterials()
        currentLayerMaterials.removeAll(lists)
        panelManager.selectAction.selectionMaterials.clear()
    }

    /**
     * Writes the current selection to the paste temp file in the layout doPaste(net, ...) reads:
     * material data, then the info JSON, then the JSON's start position. On success the listener
     * gets true on the UI thread; on an exception the error is logged and the stream closed.
     */
    fun newSelectedCopy() {
        var out: NoteOutPutStream? = null
        try {
            val file = File(PanelManager.PASTER_MATERIALS_TEMP_FILE_PATH())
            // An existing file is deleted and a missing one is created together with its parent
            // folders. Either way, the stream opened next writes to this same path.
            if (file.exists()) {
                file.delete()
            } else {
                val parentFile = file.parentFile
                parentFile?.mkdirs()
                file.createNewFile()
            }
            out = NoteOutPutStream(PanelManager.PASTER_MATERIALS_TEMP_FILE_PATH())

            // A null result from saveMaterials ends the copy with the stream closed and no
            // listener call.
            val info = NoteFileUtils.saveMaterials(
                out,
                ArrayList<Material>(selectedMaterials)
            ) ?: run { out.close(); return }
            // The view offset and scale at copy time are stored so doPaste can map the
            // screen-space rect back to image space.
            info.offsetX = panelManager.offsetX
            info.offsetY = panelManager.offsetY
            info.scale = panelManager.scale

            // The bounds are copied into a new Rect before rectToScreenPos converts them in place,
            // so the selector's own bounds are not touched.
            val rect = Rect()
            rect.set(selectedRect)
            panelManager.rectToScreenPos(rect)
            info.setRect(rect)

            val page = panelManager.currentPage
            page?.apply {
                info.resPath = page.resPath
            }

            // The stream size before the JSON is written is the JSON's start position. It is
            // written last, so doPaste can read it from the final 4 bytes. Example: 2048 bytes of
            // material data give offset 2048.
            val offset = out.size()
            val s = Utils.gsonToString(info)
            Utils.writeOutputStreamString(
                out,
                s
            )
            XLog.dbg("save offset: $offset")
            Utils.writeToStream(offset, out)

            out.close()

            Utils.runInUIThread {
                onCopyListener?.onCopyListener(true)
            }
        } catch (e: Exception) {
            XLog.error("newSelectedCopy", e)
            out?.close()
        }
    }

    /**
     * Only sets the selector's rect; callers such as setTextFont do their own redraw.
     */
    fun updateSelectedRect(rect: Rect) {
        selector.setSelectRect(rect)
    }

    /**
     * In shape-sticky mode, one colorable item among the selections is enough. Otherwise, or when
     * none is colorable, it is true only for a single colorable selection.
     */
    val isSelectedColorable: Boolean
        get() {
            val lists = selections
            val size = lists.size
            if (panelManager.isShapeSticky() && size >= 1) {
                for (m in lists) {
                    if (m.isColorable()) {
                        return true
                    }
                }
            }
            if (size == 1) {
                return lists[0].isColorable()
            }
            return false
        }

    /**
     * False for an empty selection. In shape-sticky mode every selection must be a Text; outside
     * that mode any non-empty selection counts.
     */
    val isText: Boolean
        get() {
            val lists = selections
            val size = lists.size
            if (size < 1)
                return false

            if (panelManager.isShapeSticky()) {
                for (m in lists) {
                    if (m !is Text) {
                        return false
                    }
                }
            }

            return true
        }

    /**
     * An undoable fill-color action is recorded only when action is true.
     */
    fun selectedSetFillColor(net: Boolean, color: Int, action: Boolean = false): Boolean {
        return doSelectedSetFillColor(net, color, selectedMaterials, action)
    }

    fun setTextBold(bold: Boolean): Boolean {
        return doSetTextBold(bold, selectedMaterials)
    }

    /**
     * Takes a style snapshot of every listed material before and after setting bold on the Text
     * items, then records the action on the current page. Items that are not Text appear unchanged
     * in both snapshots. Always returns true; exceptions are only logged.
     */
    private fun doSetTextBold(bold: Boolean, lists: List<Material>?): Boolean {
        try {
            if (lists != null) {
                var text: Text? = null
                val action = UpdateTextStyleAction()
                action.getInfosBefore(lists)
                for (m in lists) {
                    if (m is Text) {
                        text = m
                        text.isTextBold = bold
                    }
                }
                action.getInfosAfter(lists)
                val currentPage = panelManager.currentPage
                currentPage?.apply {
                    panelManager.addAction(currentPage, action)
                }

                // Only the first material is passed to setPageDirty.
                if (lists.isNotEmpty()) {
                    panelManager.setPageDirty(lists[0])
                }
                panelManager.reDraw()
            }
        } catch (e: Exception) {
            XLog.error("set text bold fail")
        }
        return true
    }

    fun setTextItalic(textItalic: Boolean): Boolean {
        return doSetTextItalic(textItalic, selectedMaterials)
    }

    /**
     * Same before/after snapshot flow as doSetTextBold, applied to italic.
     */
    private fun doSetTextItalic(textItalic: Boolean, lists: List<Material>?): Boolean {
        try {
            if (lists != null) {
                var text: Text? = null
                val action = UpdateTextStyleAction()
                action.getInfosBefore(lists)
                for (m in lists) {
                    if (m is Text) {
                        text = m
                        text.isTextItalic = (textItalic)
                    }
                }
                action.getInfosAfter(lists)
                val currentPage = panelManager.currentPage
                currentPage?.apply {
                    panelManager.addAction(currentPage, action)
                }
                if (lists.isNotEmpty()) {
                    panelManager.setPageDirty(lists[0])
                }
                panelManager.reDraw()
            }
        } catch (e: Exception) {
            XLog.error("set text italic fail")
        }
        return true
    }

    fun setTextUnderline(textUnderline: Boolean): Boolean {
        return doSetTextUnderline(textUnderline, selectedMaterials)
    }

    /**
     * Does nothing without pro access. Changes only MultiText items and collects their bounds
     * before and after the font change. The selector is resized to the new bounds, and the union
     * of old and new bounds is redrawn with padding.
     */
    fun setTextFont(font: String) {
        if (!panelManager.canUseProFeature()) {
            return
        }
        try {
            val lists = selectedMaterials
            val action = UpdateTextStyleAction()
            action.getInfosBefore(lists)
            val oldRect = Rect()
            val newRect = Rect()
            for (m in lists) {
                if (m is MultiText) {
                    oldRect.union(m.rect())
                    m.textFont = font
                    newRect.union(m.rect())
                }
            }
            action.getInfosAfter(lists)
            val currentPage = panelManager.currentPage
            currentPage?.apply {
                panelManager.addAction(currentPage, action)
            }
            if (lists.isNotEmpty()) {
                panelManager.setPageDirty(lists[0])
            }

            updateSelectedRect(newRect)
            oldRect.union(newRect)
            panelManager.reDrawWidthPadding(oldRect)
        } catch (e: Exception) {
            XLog.error("set text underline fail")
        }
    }

    /**
     * Same before/after snapshot flow as doSetTextBold, applied to underline.
     */
    private fun doSetTextUnderline(textUnderline: Boolean, lists: List<Material>?): Boolean {
        try {
            if (lists != null) {
                val action = UpdateTextStyleAction()
                action.getInfosBefore(lists)
                for (m in lists) {
                    if (m is Text) {
                        m.isTextUnderline = (textUnderline)
                    }
                }
                action.getInfosAfter(lists)
                val currentPage = panelManager.currentPage
                currentPage?.apply {
                    panelManager.addAction(currentPage, action)
                }
                if (lists.isNotEmpty()) {
                    panelManager.setPageDirty(lists[0])
                }
                panelManager.reDraw()
            }
        } catch (e: Exception) {
            XLog.error("set text underline fail")
        }
        return true
    }

    /**
     * True as soon as one selected Text is bold, so a mixed selection reads as bold.
     */
    val isTextBold: Boolean
        get() {
            val lists = selectedMaterials
            try {
                for (m in lists) {
                    if (m is Text && m.isTextBold) {
                        return true
                    }
                }
            } catch (e: Exception) {
                XLog.error("get text bold fail")
            }
            return false
        }

    /**
     * True as soon as one selected Text is italic.
     */
    val isTextItalic: Boolean
        get() {
            val lists = selectedMaterials
            try {
                for (m in lists) {
                    if (m is Text && m.isTextItalic) {
                        return true
                    }
                }
            } catch (e: Exception) {
                XLog.error("get text bold fail")
            }
            return false
        }

    /**
     * True as soon as one selected Text is underlined.
     */
    val isTextUnderline: Boolean
        get() {
            val lists = selectedMaterials
            try {
                for (m in lists) {
                    if (m is Text && m.isTextUnderline) {
                        return true
                    }
                }
            } catch (e: Exception) {
                XLog.error("get text italic fail")
            }
            return false
        }

    /**
     * Like isSelectedColorable, but fillability is tested. An empty list skips the loop and fails
     * the size test, giving false.
     */
    val isSelectedFillable: Boolean
        get() {
            val lists = selections
            val size = lists.size
            if (panelManager.isShapeSticky()) {
                for (m in lists) {
                    if (m.isFillable()) {
                        return true
                    }
                }
            }
            return if (size == 1) {
                lists[0].isFillable()
            } else false
        }

    /**
     * When action is true, a ColorChangeAction is set up with the list and the new color before
     * any color is applied. Every listed material gets setColor. This panel, and the other panel
     * manager if there is one, are redrawn. Always returns true.
     */
    fun doSelectedSetPaintColor(
        net: Boolean,
        color: Int,
        lists: List<Material>?,
        action: Boolean = false
    ): Boolean {
        try {
            if (lists != null) {
                if (action) {
                    val action = ColorChangeAction(panelManager)
                    action.setup(lists, color)
                    panelManager.addAction(panelManager.currentPage, action)
                }
                for (m in lists) {
                    m.setColor(color)
                }
                if (lists.isNotEmpty()) {
                    panelManager.setPageDirty(lists[0])
                }
                panelManager.reDraw()
                val otherPanelManager: PanelManager? = panelManager.otherPanelManager
                if (otherPanelManager != null) {
                    otherPanelManager.reDraw()
                }
            }
        } catch (e: Exception) {
            XLog.error("set paint color: " + Utils.getStackTrace(e))
        }
        return true
    }

    fun selectedSetPaintColor(net: Boolean, color: Int, action: Boolean = false): Boolean {
        return doSelectedSetPaintColor(net, color, selectedMaterials, action)
    }

    /**
     * Only fillable materials receive the color, while the action, when requested, is set up with
     * the whole list.
     */
    fun doSelectedSetFillColor(
        net: Boolean,
        color: Int,
        lists: List<Material>?,
        action: Boolean = false
    ): Boolean {
        try {
            if (lists != null) {
                if (action) {
                    val action = FillColorChangeAction(panelManager)
                    action.setup(lists, color)
                    panelManager.addAction(panelManager.currentPage, action)
                }

                for (m in lists) {
                    if (m.isFillable()) {
                        m.setFillColor(color)
                    }
                }
                if (lists.isNotEmpty()) {
                    panelManager.setPageDirty(lists[0])
                }
                panelManager.reDraw()
                val otherPanelManager: PanelManager? = panelManager.otherPanelManager
                if (otherPanelManager != null) {
                    otherPanelManager.reDraw()
                }
            }
        } catch (e: Exception) {
            XLog.error("set paint color: " + Utils.getStackTrace(e))
        }
        return true
    }

    /**
     * In continuous multi-page fixed-page view, each page in the selection map is raised
     * separately within its current layer. Otherwise, the list that the select delegates build
     * from the selection is raised in the material manager's list.
     */
    fun selectedUp(net: Boolean): Boolean {
        if (panelManager.isFixedPageMode && panelManager.isContinuous && !panelManager.isSinglePageView) {
            val pageSelectInfo = selectAction.selectionMaterials
            for (page in pageSelectInfo.keys) {
                val list = pageSelectInfo[page]
                if (list != null) {
                    val records = list
                    val materials = ArrayList<Material>()
                    val selections = ArrayList<Material>()
                    for (r in records) {
                        // Each record's materialIndex is overwritten before the materials are
                        // moved.
                        r.materialIndex = (-3)
                        selections.add(r.material)
                    }

                    //document note
                    if (panelManager.isDocumentNote) {
                        for (m in selections) {
                            if (m.isMark) {
                                if (m is Pen) {
                                    m.penInfo.bottom = (false)
                                } else if (m is ShapeTool) {
                                    m.setMarkBottom(false)
                                }
                            }
                        }
                    }
                    doSelectedUp(page, selections)
                }
            }
            return true
        }
        val list = selectedMaterials
        var selectList = ArrayList<Material>()
        // The raised list is built only from what the registered select delegates return for the
        // current selection.
        for (delegate in PanelPluginManager.getPanelSelectDelegates()) {
            selectList.addAll(delegate.calcSelectedCardInMapAllCard(panelManager, list))
        }

        return doSelectedUp(net, selectList)
    }

    fun addSelectedMaterial(m: Material, page: Page) {
        selectAction.addSelection(m, page)
    }

    /**
     * Resets any earlier selection, flags the new materials, hands them to the select action and
     * shows the selector. It switches mode when asked, and computes the select rect last, after
     * the select action holds the list.
     */
    fun setSelectedMaterials(lists: List<Material>, changeMode: Boolean) {
        selectAction.reset()
        unselectAllAndMaterial()
        for (m in lists) {
            m.setSelected(true)
        }

        selectAction.setSelect(lists)
        selector.showRect(true)
        if (changeMode) {
            panelManager.setAllPanelMode(Mode.SELECTION)
        }
        selector.calculateSelectRect()
    }

    /**
     * Defaults to switching into selection mode.
     */
    fun setSelectedMaterials(lists: List<Material>) {
        setSelectedMaterials(lists, true)
    }

    /**
     * Deletes the panel's selected materials through a MultiPageDeleteAction on the current page's
     * current layer. Returns false when there is no page or layer. The layer loses exactly the
     * materials the action holds after addMaterials.
     */
    fun deleteMultiPageMaterialsAction(redraw: Boolean = false): Boolean {
        val action = MultiPageDeleteAction()
        val page = panelManager.currentPage ?: return false
        val layer = page.getCurrentLayer() ?: return false

        val selections = panelManager.getSelectedMaterials()

        action.addMaterials(page, layer, selections)
        layer.materials.removeAll(action.materials)

        for (material in selections) {
            material.setSelected(false)
        }
        panelManager.addAction(page, action)

        if (redraw) {
            panelManager.reDraw()
        }
        return true
    }

    /**
     * Copies the full layer list into the action before removing the given materials, and the
     * remaining list after removal. Returns true every time.
     */
    fun deleteMaterialsAction(page: Page, lists: List<Material>, redraw: Boolean = false): Boolean {
        val action = DeleteAction()
        val ms = page.getCurrentLayerMaterials()

        action.beforeMaterials.clear()
        action.beforeMaterials.addAll(ms)

        val selections = lists
        for (material in selections) {
            material.setSelected(false)
        }
        ms.removeAll(selections)
        action.afterMaterials.addAll(ms)
        action.page = page
        action.layer = page.getCurrentLayer()

        panelManager.addAction(page, action)

        if (redraw)
            panelManager.reDraw()
        return true
    }

    /**
     * Deletes the selection from the current layer of the selector's page, or of the current page.
     * Returns false when neither exists or the page is not among the panel's pages. Delete
     * delegates may change which materials go before removal, and are told the final map
     * afterwards.
     */
    fun selectedDelete(net: Boolean): Boolean {
        val selectAction = selectAction
        val action = DeleteAction()

        val page = selector.selectedPage ?: panelManager.currentPage ?: return false
        val pageIndex = panelManager.pageIndexOf(page)
        if (pageIndex < 0) return false

        val layerIndex = panelManager.getCurrentLayerIndex()
        val ms = page.getCurrentLayerMaterials()

        action.beforeMaterials.clear()
        action.beforeMaterials.addAll(ms)

        val selections = selectedMaterials
        for (selection in selections) {
            selection.setSelected(false)
        }

        // Delegates are chained: each receives the map returned by the one before, starting from
        // this page's selection keyed by its index.
        val removeMaps = handlePluginBeforeDelete(panelManager, action, layerIndex, mapOf(pageIndex to selections))


        // Materials under every key of the map are flattened into one list and removed from this
        // page's layer only.
        val removeList = arrayListOf<Material>()
        for (entry in removeMaps.entries) {
            removeList.addAll(entry.value)
        }

        XLog.dbg("selectedDelete: " + removeList.size)
        action.materials.addAll(removeList)

        ms.removeAll(removeList)
        action.afterMaterials.addAll(ms)

        // The selector's page is stored on the select action, and the action is then added under
        // that same page below.
        selectAction.page = selector.selectedPage
        action.page = selectAction.page

        handlePluginOnDelete(panelManager, action, layerIndex, removeMaps)

        selectAction.selectionMaterials.clear()
        selectAction.reset()

        panelManager.handleSelectedRelease(null)
        panelManager.addAction(selectAction.page, action)
        panelManager.reDraw()
        selector.reset()
        return true
    }

    /**
     * Folds the map through every delete delegate in order; with no delegates, the input map is
     * returned unchanged.
     */
    private fun handlePluginBeforeDelete(
        manager: PanelManager,
        deleteAction: DeleteAction,
        layerIndex: Int,
        removingMap: Map<Int, List<Material>>
    ): Map<Int, List<Material>> {
        var removeMaps = removingMap
        for (delegate in PanelPluginManager.getDeleteDelegates()) {
            removeMaps = delegate.beforeDelete(manager, deleteAction, layerIndex, removeMaps)
        }
        return removeMaps
    }

    /**
     * Each delete delegate receives the same final map after removal.
     */
    private fun handlePluginOnDelete(
        manager: PanelManager,
        deleteAction: DeleteAction,
        layerIndex: Int,
        removingMap: Map<Int, List<Material>>
    ) {
        for (delegate in PanelPluginManager.getDeleteDelegates()) {
            delegate.onDelete(manager, deleteAction, layerIndex, removingMap)
        }
    }

    /**
     * Moves the selections to the end of the page's current layer list. In shape-sticky mode
     * ShapeMaterial items are placed before the rest: layer [A,B,C,D] with selections [B,D], where
     * only D is a shape, becomes [A,C,D,B]. Every mark loses its bottom flag. Always returns true.
     */
    fun doSelectedUp(page: Page, selections: List<Material>): Boolean {
        val ms = page.getCurrentLayerMaterials()
        try {
            ms.removeAll(selections)
            if (panelManager.isShapeSticky()) {
                val ns = ArrayList<Material>()
                val uns = ArrayList<Material>()
                for (m in selections) {
                    if (m is ShapeMaterial) {
                        ns.add(m)
                    } else {
                        uns.add(m)
                    }
                }
                ms.addAll(ns)
                ms.addAll(uns)
            } else {
                ms.addAll(selections)
            }

            for (m in selections) {
                if (m.isMark) {
                    if (m is Pen) {
                        m.penInfo.bottom = (false)
                    } else if (m is ShapeTool) {
                        m.setMarkBottom(false)
                    }
                }
            }

            page.setDirty(true)
            panelManager.triggerActionChanged()
        } catch (e: Exception) {
            XLog.error("select up : " + Utils.getStackTrace(e))
        }
        panelManager.reDraw()

        return true
    }

    /**
     * Same reordering and mark handling as the page overload, on the material manager's list,
     * marking the current page dirty.
     */
    fun doSelectedUp(net: Boolean, selections: List<Material>): Boolean {
        val ms = panelManager.materialManager.getMaterials()
        try {
            ms.removeAll(selections)
            if (panelManager.isShapeSticky()) {
                val ns: ArrayList<Material> = ArrayList<Material>()
                val uns: ArrayList<Material> = ArrayList<Material>()
                for (m in selections) {
                    if (m is ShapeMaterial) {
                        ns.add(m)
                    } else {
                        uns.add(m)
                    }
                }
                ms.addAll(ns)
                ms.addAll(uns)
            } else {
                ms.addAll(selections)
            }

            for (m in selections) {
                if (m.isMark) {
                    if (m is Pen) {
                        m.penInfo.bottom = (false)
                    } else if (m is ShapeTool) {
                        m.setMarkBottom(false)
                    }
                }
            }

            val currentPage = panelManager.currentPage
            currentPage?.setDirty(true)
            panelManager.triggerActionChanged()
        } catch (e: Exception) {
            XLog.error("select up : " + Utils.getStackTrace(e))
        }
        panelManager.reDraw()

        return true
    }

    /**
     * Moves the selections to the front of the layer list in their given order: [A,B,C,D] with
     * selections [C,A] becomes [C,A,B,D]. In document notes, marks get their bottom flag set. A
     * null list throws inside the try block and is only logged.
     */
    fun doSelectedDown(page: Page, selections: List<Material>?): Boolean {
        val ms = page.getCurrentLayerMaterials()
        try {
            ms.removeAll(selections!!)
            ms.addAll(0, selections)

            if (panelManager.isDocumentNote) {
                for (m in selections) {
                    if (m.isMark) {
                        if (m is Pen) {
                            m.penInfo.bottom = (true)
                        } else if (m is ShapeTool) {
                            m.setMarkBottom(true)
                        }
                    }
                }
            }
            panelManager.triggerActionChanged()
        } catch (e: Exception) {
            XLog.error("select down: " + Utils.getStackTrace(e))
        }
        panelManager.reDraw()

        return true
    }

    /**
     * Same front-of-list reordering on the material manager's list.
     */
    fun doSelectedDown(net: Boolean, selections: List<Material>?): Boolean {
        val ms = panelManager.materialManager.getMaterials()
        try {
            ms.removeAll(selections!!)
            ms.addAll(0, selections)

            if (panelManager.isDocumentNote) {
                for (m in selections) {
                    if (m.isMark) {
                        if (m is Pen) {
                            m.penInfo.bottom = (true)
                        } else if (m is ShapeTool) {
                            m.setMarkBottom(true)
                        }
                    }
                }
            }
            panelManager.triggerActionChanged()
        } catch (e: Exception) {
            XLog.error("select down: " + Utils.getStackTrace(e))
        }
        panelManager.reDraw()

        return true
    }

    /**
     * Mirror of selectedUp that lowers each page's selections, or the delegate-built list, to the
     * front of its list.
     */
    fun selectedDown(net: Boolean): Boolean {
        if (panelManager.isFixedPageMode && panelManager.isContinuous && !panelManager.isSinglePageView) {
            val pageSelectInfo = selectAction.selectionMaterials
            for (page in pageSelectInfo.keys) {
                val list = pageSelectInfo[page]
                if (list != null) {
                    val records = list
                    val materials = ArrayList<Material>()
                    val selections = ArrayList<Material>()
                    for (r in records) {
                        // Each record's materialIndex is overwritten before the materials are
                        // moved.
                        r.materialIndex = (-2)
                        selections.add(r.material)
                    }

                    //document note
                    if (panelManager.isDocumentNote) {
                        for (m in selections) {
                            if (m.isMark) {
                                if (m is Pen) {
                                    m.penInfo.bottom = (true)
                                } else if (m is ShapeTool) {
                                    m.setMarkBottom(true)
                                }
                            }
                        }
                    }
                    doSelectedDown(page, selections)
                }
            }
            return true
        }
        val list = selectedMaterials
        var selectList = ArrayList<Material>()
        for (dele in PanelPluginManager.getPanelSelectDelegates()) {
            selectList.addAll(dele.calcSelectedCardInMapAllCard(panelManager, list))
        }

        return doSelectedDown(net, selectList)
    }

    /**
     * Duplicates the selections on a new thread through a PasteAction with no resource path, and
     * returns true at once. busy is set before the thread starts and cleared at its end.
     */
    fun doSelectedCopy(net: Boolean, selections: List<Material>, toIds: Any?): Boolean {
        panelManager.busy = (true)
        Utils.runInNewThread {
            // A single-pass loop: break on an exception leaves the loop and goes straight to
            // clearing busy.
            do {
                try {
                    val action = PasteAction(panelManager, ArrayList(selections), null)
                    action.newMaterials
                    panelManager.addAction(panelManager.currentPage, action)
                    MoveAndZoomAction.release()
                    panelManager.reDraw()
                } catch (e: Exception) {
                    break
                }
            } while (false)
            panelManager.busy = (false)
        }
        return true
    }

    fun selectedCopy(net: Boolean): Boolean {
        val lists = selectedMaterials
        return doSelectedCopy(net, lists, null)
    }

    /**
     * Replaces the selected Pen strokes that are not marks with a Text holding info, placed at
     * their top-left and sized from their bounds. The color comes from the last such stroke, else
     * from the current pen color. Returns false when there is no selected page or insertText
     * returns null.
     */
    fun convertSelectedToText(info: String, lineCount: Int = 1): Boolean {
        val selections = selectedMaterials
        val rect = Rect()
        var color = panelManager.getPenColor()
        val pens = arrayListOf<Material>()
        val page = selector.selectedPage ?: return false

        for (m in selections) {
            if (m is Pen && !m.isMark) {
                rect.union(m.rect())
                pens.add(m)
                color = m.getColor()
            }
        }

        //calculate font size
        val fontSize = rect.height / lineCount * 0.8f

        // The font size is the stroke height per line times 0.8: height 120 over 2 lines gives 48.
        // It is stored in the user's text info as an Int, so 47.6 becomes 47.
        val textInfo = panelManager.noteUserData.textInfo
        textInfo.size = fontSize.toInt()
        textInfo.color = color

        // insertText receives the screen position of the strokes' top-left, computed with the
        // selected page's matrix.
        val sm = page.getShapeMatrix(panelManager)
        val sx = panelManager.toScreenPosX(rect.left, sm)
        val sy = panelManager.toScreenPosY(rect.top, sm)

        val text = panelManager.insertText(info, fontSize, sx, sy, false, false, false)

        // The OCR action is built before the layer changes. The pens are then swapped for the
        // text, the selection cleared and the action added, and finally the union of the stroke
        // and text bounds is redrawn.
        text?.apply {
            val page = selector.selectedPage ?: return@apply
            val action = OcrConvertAction(this@SelectionManager.panelManager, page, this@SelectionManager.panelManager.getCurrentLayerIndex(), pens, text)
            val currentLayer = page.getCurrentLayer()
            currentLayer?.apply {
                materials?.removeAll(pens)
                materials?.add(text)
            }
            this@SelectionManager.panelManager.unselectAllAndMaterial()

            this@SelectionManager.panelManager.addAction(page, action)

            rect.union(text.rect())
            this@SelectionManager.panelManager.reDrawWidthPadding(rect)
        }

        return text != null
    }

    /**
     * Called with true after newSelectedCopy succeeds and with false from doPaste(net, ...).
     */
    fun interface OnCopyListener {
        fun onCopyListener(b: Boolean)
    }

    /**
     * Kept in the companion, so every SelectionManager shares one listener; setting null removes
     * it.
     */
    companion object {
        private var onCopyListener: OnCopyListener? = null
        fun setOnCopyListener(l: OnCopyListener?) {
            onCopyListener = l
        }
    }
}
