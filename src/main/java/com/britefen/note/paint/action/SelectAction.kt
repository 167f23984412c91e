/*
 * Turns pointer gestures in selection mode into a lasso or tap selection of materials, and into
 * moving, edge-scaling or text-width edits of what is selected. handleTouch, reached through
 * onTouch, gives the gesture to the first handler that claims it: a locked image, an editable
 * single shape, a selector button, a drag inside the selected rect, or else the lasso path that is
 * resolved into materials on UP. Selected materials are kept in step in three places: the
 * materials list, the Selector, and selectionMaterials, which stores each material's page, index,
 * offsets and layer. In a continuous fixed-page, multi-page view, selected materials from nearby
 * pages are moved onto the current page and shifted by the page offset difference, and
 * clearSelectionMaterials later places them back or onto the page that suits their new position.
 * Registered select and over-page plugin delegates are consulted before, during and after changes
 * and may filter or take them over.
 */
package com.britefen.note.paint.action

import androidx.compose.ui.input.pointer.PointerEventType
import com.britefen.note.paint.Rect
import com.britefen.note.paint.core.findSuitPage
import com.britefen.note.paint.core.Mode
import com.britefen.note.paint.core.Page
import com.britefen.note.paint.core.PanelEvent
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.core.SelectionMaterialRecord
import com.britefen.note.paint.core.ShapeMatrix
import com.britefen.note.paint.core.Status
import com.britefen.note.paint.core.iterateContinuousPages
import com.britefen.note.paint.core.whichPageWithMaterial
import com.britefen.note.paint.drawable.BezierTool
import com.britefen.note.paint.drawable.CircleTool
import com.britefen.note.paint.drawable.Image
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.drawable.Selector
import com.britefen.note.paint.drawable.SelectorMode
import com.britefen.note.paint.drawable.ShapeTool
import com.britefen.note.paint.drawable.Text
import com.britefen.note.paint.drawable.TextMaterial
import com.britefen.note.paint.drawable.shapes.WaveTool
import com.britefen.note.paint.gson.NoteUserData
import com.britefen.note.paint.utils.PanelUtils
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.XLog
import com.obtenor.paint.core.PanelOverPagesDelegate
import com.obtenor.paint.core.PanelPluginManager
import com.obtenor.paint.core.PanelSelectDelegate
import com.obtenor.paint.core.PluginResultType
import com.obtenor.paint.core.SelectState
import kotlin.math.max
import kotlin.math.min

/**
 * 选择以及移动和缩放
 */
class SelectAction(manager:PanelManager,selector: Selector?) : Action() {

    /**
     * Callback for selector buttons. checkEdgeScale calls it for any clickButton code below 99
     * except -1, and the gesture is consumed whatever it returns.
     */
    interface OnButtonClickListener {
        fun onButtonClickLisener(button: Int): Boolean
    }

    /**
     * Records the lasso path, draws the frame and reports button hits. Most paths use it with !!,
     * so handleTouch returns false up front when it is null.
     */
    internal var mSelector: Selector? = selector
    /**
     * Move/zoom handler for a drag inside the selected rect; dragSelection forwards to it, and it
     * stays null until the first such drag.
     */
    var mMoveAction: MoveAndZoomAction? = null
        private set

    // has selected
    private var mHasSelected: Boolean = false
    /**
     * True while a drag that began inside the selected rect is still going, so later MOVE events
     * keep going to mMoveAction even after the pointer leaves the rect; cleared on UP.
     */
    private var mInAction = false

    /**
     * 点击的button
     */
    var clickEvent = -1
        /**
         * Holds the code returned by Selector.clickButton on DOWN, with -1 meaning no hit. Codes
         * below 99 go to the button listener, codes 128 to 2047 are bit sets for edge scaling, and
         * prepareStatus puts it back to -1 on each DOWN.
         */
        private set

    /**
     * Undo record for a text width drag: created on DOWN with the starting width, filled with the
     * final width and pushed to the manager on UP or CANCEL in handleTextEdgeScale, then set back
     * to null.
     */
    private var multiTextWidthAction: MultiTextWidthAction? = null

    private var mOnButtonClickListener: OnButtonClickListener? = null

    /**
     * Last pointer position in screen (mLastScreen*) and image (mLast*) coordinates. The segment
     * from here to the current point is the part of the lasso tested for crossings on each MOVE.
     */
    private var mLastScreenX = 0f
    private var mLastScreenY = 0f
    private var mLastX = 0f
    private var mLastY = 0f

    /**
     * Image position and selected rect captured by checkEdgeScale on DOWN; edge scaling measures
     * every later event against these, not against the previous event.
     */
    private var mDownX = 0f
    private var mDownY = 0f
    private val mDownRect = Rect()
    /**
     * Latest edge-scale transform relative to mDownRect; handleEdgeScale overwrites it on each
     * event and on UP hands it to the MoveAndZoomAction recorded for undo.
     */
    private val mShapeMatrix = ShapeMatrix()
    private val mLastShapeMatrix = ShapeMatrix()
    /**
     * Selected rect copied on each DOWN by prepareStatus, or empty without a selector; passed to
     * MoveAndZoomAction.handleTransform as the rect the edge scale starts from.
     */
    private val mBaseRect = Rect()
    /**
     * Whether a selection existed before this DOWN. It enables the double-tap-to-edit check, and
     * on an UP that selects nothing it chooses between wiping the old frame and opening the menu
     * or paint mode.
     */
    private var beforeHasSelection = false

    /**
     * Set on DOWN when a single editable shape is selected and ShapeSelectAction claimed the
     * touch; while non-null, later events go to it first.
     */
    private var shapeSelectAction: ShapeSelectAction? = null

    /**
     * Screen position of DOWN, compared with the UP position to tell a tap from a drag in the
     * double-tap check on text.
     */
    private var downX = 0f
    private var downY = 0f

    /**
     * Tap tolerance in pixels, computed once from 10 dp on first use; -1 means not yet computed.
     */
    private var downUpMaxDistance = -1f
    /**
     * Time of the previous qualifying tap on selected text; 0 means none. A second tap less than
     * 800 ms later opens text editing.
     */
    private var lastDownUpTime = 0L

    //记录被选中材料的原页面、原索引、偏移和图层
    var selectionMaterials: MutableMap<Page,MutableList<SelectionMaterialRecord>> = HashMap()
    /**
     * Undo stack index saved when a selection is confirmed on UP. clearSelectionMaterials compares
     * it with the current index: a different index means an action was recorded since, so
     * materials are placed by their current position instead of being returned to their origin.
     */
    var beforeActionIndex = 0

    /**
     * Screen-space copy of the previous selection rect taken on DOWN; if the gesture selects
     * nothing, it is turned back to image space and redrawn to wipe the old frame.
     */
    val downSelectionRect = Rect()

    /**
     * Set when this gesture selected something; on UP it triggers the plugin filter, frame
     * recalculation and redraw.
     */
    internal var mRefresh = false

    /**
     * panelManager comes from Action; setting it here lets clearSelectionMaterials and
     * addSelection use it before any touch arrives.
     */
    init {
        panelManager = manager
    }

    /**
     * Selecting is not an undo step itself: doAction, undo and redo do nothing, and the changes
     * made during a selection are recorded as separate MoveAndZoomAction or MultiTextWidthAction
     * entries.
     */
    override fun doAction( manager: PanelManager, material: Material) {
    }

    /**
     * Returns an empty rect, so undo and redo ask for no redraw area.
     */
    override fun undo(manager: PanelManager): Rect {
        return Rect()
    }

    override fun redo(manager: PanelManager): Rect {
        return Rect()
    }

    fun hasSelected(): Boolean {
        return mHasSelected
    }

    /**
     * Returns the materials list itself rather than a copy, so later changes to the selection show
     * through to callers.
     */
    fun getSelections(): List<Material> {
       return materials
    }

    /**
     * Does nothing before the first drag inside a selection has created a move action.
     */
    fun dragSelection() {
        mMoveAction?.handleDrag()
    }

    fun setOnButtonClickListener(listener: OnButtonClickListener?) {
        mOnButtonClickListener = listener
    }

    /**
     * Deselects the given records, puts their materials back where they belong, then drops them
     * from selectionMaterials. The default argument is a snapshot of all records, made with
     * toInMutable, so removing from selectionMaterials at the end does not disturb the loops.
     * Materials are only moved between pages in a continuous fixed-page, multi-page view; in other
     * views only the bookkeeping changes.
     */
    private fun clearSelectionMaterials(
        removingMaterialMap:Map<Page,List<SelectionMaterialRecord>> = toInMutable(selectionMaterials)
    ) {
        // Without a manager nothing is deselected either.
        val manager = panelManager?:return
        for ((_,records) in removingMaterialMap){
            for (record in records){
                record.material.setSelected(false)
            }
        }
        // An empty map skips everything, including the dirty flag.
        if(removingMaterialMap.isNotEmpty()){
            val currentActionIndex = manager.getActions().getCurrentActionIndex()
            val currentPage = manager.currentPage
            val currentPageIndex = manager.getCurrentPageIndex()
            if(currentPage!=null
                &&manager.isFixedPageMode
                &&manager.isContinuousFixedPages()
                &&!manager.isSinglePageView){
                // An action was recorded after the selection was made, so materials may now lie
                // over a different page: each one is placed on the page that suits its current
                // position.
                if(currentActionIndex!=beforeActionIndex){
                    currentPage.setDirty(true)
                    // No current layer: the whole selection map is dropped and the method returns
                    // without moving or unmarking anything further.
                    val currentLayer = currentPage.getCurrentLayer()?:run {
                        selectionMaterials.clear()
                        return
                    }
                    val currentPageLayer = currentLayer
                    // Plugins see the full list first; only materials left in remainsAfterPlugin
                    // are moved by the loops below.
                    val listToCheck = recordsMapToPluginCheckList(removingMaterialMap)
                    val remainsAfterPlugin = MoveAndZoomAction.handleOverPageCheckByPlugin(
                        manager, listToCheck
                    )
                    // Copy of the view matrix, used as the source offset when the material is not
                    // removed from any page.
                    val currentShapeMatrix = ShapeMatrix(manager.shapeMatrix)
                    for ((page,records) in removingMaterialMap){
                        // Records for pages no longer in the document are skipped.
                        val pageIndex = manager.pageIndexOf(page)
                        if(pageIndex<0){
                            continue
                        }
                        if(records.isEmpty()){
                            continue
                        }
                        // Only the first record's index is checked, so a whole page's group counts
                        // as a reorder if it starts with -2 or -3.
                        var moveToTopOrBottom = false
                        if(records[0].materialIndex==-2
                            || records[0].materialIndex==-3){
                            moveToTopOrBottom = true
                        }
                        for(record in records){
                            if(!remainsAfterPlugin.any {
                                    it.material == record.material }
                            ) continue
                            //首先根据当前的材料位置，判断当前页中决定材料应该在的页码
                            val suitPageIndex = manager.findSuitPage(
                                currentPageIndex, record.material,false
                            )
                            // Looks for the page now holding the material: the current page's
                            // layer, then the selector's page, then a search around the current
                            // page. foundPage stays at the current page index when the later
                            // searches find nothing.
                            var foundPage = currentPageIndex
                            var foundContainPage = false
                            var findPage : Page? = null
                            if(currentPageLayer.materials.contains(record.material)){
                                foundContainPage = true
                                findPage = currentPage
                            }
                            if(!foundContainPage){
                                val sPage = mSelector?.selectedPage
                                if(sPage!=null){
                                    if(sPage.getCurrentLayerMaterials().contains(record.material)){
                                        foundPage = manager.pageIndexOf(sPage)
                                        foundContainPage = true
                                        findPage = sPage
                                    }
                                }
                            }
                            if(!foundContainPage){
                                val fp = manager.whichPageWithMaterial(
                                    record.material,
                                    currentPageIndex
                                )
                                XLog.dbg("fp: ${manager.pageIndexOf(fp)}")
                                if(fp!=null){
                                    foundPage = manager.pageIndexOf(fp)
                                    foundContainPage = true
                                    findPage = fp
                                }
                            }
                            // The suitable page differs from where the material was found, so it
                            // is moved: removed from its holder, shifted by the difference of the
                            // two pages' offsets, and added to the record's layer on the target
                            // page. A missing target page or layer skips the material.
                            if(suitPageIndex!=foundPage){
                                val suitPage = manager.getPage(suitPageIndex)?:continue
                                //该材料属于其他页面，需要迁移
                                val layer = suitPage.getAllLayers().getOrNull(record.layerIndex)
                                    ?: continue
                                var result = false
                                // sm starts as the view matrix and is replaced by the matrix of
                                // whichever page the material is actually removed from, so the
                                // offset below is target minus source.
                                val sm = ShapeMatrix(currentShapeMatrix)
                                if(foundContainPage&&findPage!=null){
                                    sm.set(findPage.getShapeMatrix(manager))
                                    result = true
                                    findPage.getCurrentLayerMaterials().remove(record.material)
                                }
                                // Fallback chain when no holder was found: the current page's
                                // layer, then a fresh search, then the record's own page; each
                                // success updates sm.
                                if(!result){
                                    result = currentPageLayer.materials.remove(record.material)
                                    XLog.dbg("remove result: $result")
                                    if (!result){
                                        findPage = manager.whichPageWithMaterial(record.material,
                                            currentPageIndex
                                        )
                                        result = findPage?.getCurrentLayerMaterials()?.remove(record.material)
                                            ?: false
                                        if(result){
                                            findPage?.let {
                                                sm.set(it.getShapeMatrix(manager))
                                            }
                                        }
                                        XLog.dbg("findPage: $findPage, $result, ${manager.pageIndexOf(findPage)}")
                                        if(!result){
                                            result = page.getCurrentLayerMaterials().remove(record.material)
                                            if(result){
                                                page.let {
                                                    sm.set(it.getShapeMatrix(manager))
                                                }
                                            }
                                        }
                                    }
                                }
                                // Offset is target page offset minus source page offset, converted
                                // by toImageWidth. Double-page mode shifts both axes; otherwise
                                // only the scroll axis shifts. Example: vertical scrolling with
                                // source offsetY 0 and target offsetY -1200 gives -1200 before
                                // conversion.
                                val offsetShapeMatrix = ShapeMatrix()
                                if(manager.isDoublePageMode){
                                    offsetShapeMatrix.offsetY = suitPage.getShapeMatrix(manager)
                                        .offsetY-sm.offsetY
                                    offsetShapeMatrix.offsetY =
                                            manager.toImageWidth(offsetShapeMatrix.offsetY)
                                    offsetShapeMatrix.offsetX = suitPage.getShapeMatrix(manager)
                                        .offsetX-sm.offsetX
                                    offsetShapeMatrix.offsetX =
                                            manager.toImageWidth(offsetShapeMatrix.offsetX)
                                }
                                else if(manager.actualSwipeVertical()){
                                    offsetShapeMatrix.offsetY = suitPage.getShapeMatrix(manager)
                                        .offsetY-sm.offsetY
                                    offsetShapeMatrix.offsetY =
                                            manager.toImageWidth(offsetShapeMatrix.offsetY)
                                }
                                else{
                                    offsetShapeMatrix.offsetX = suitPage.getShapeMatrix(manager)
                                        .offsetX-sm.offsetX
                                    offsetShapeMatrix.offsetX =
                                            manager.toImageWidth(offsetShapeMatrix.offsetX)
                                }
                                // The material is added to the target only if it was really
                                // removed somewhere. Index 0 or -2 puts it first when the layer
                                // already has content, anything else appends it; the shift is
                                // applied after the insert.
                                if(result){
                                    if(record.materialIndex == 0&&layer.materials.isNotEmpty()){
                                        layer.materials.add(0, record.material)
                                    }else if(record.materialIndex == -2&&layer.materials.isNotEmpty()){
                                        layer.materials.add(0, record.material)
                                    }
                                    else {
                                        layer.materials.add(record.material)
                                    }
                                    suitPage.setDirty(true)
                                    record.material.doTransform(offsetShapeMatrix)
                                }
                            }
                            else{
                                // Same page: only reorders matter. A -2 record moves the material
                                // to index 0; any other record in a reorder group moves it to the
                                // end.
                                if(moveToTopOrBottom){
                                    //置顶或置底时重新调整材料顺序
                                    if(page.getCurrentLayerMaterials().contains(record.material)){
                                        page.getCurrentLayerMaterials().remove(record.material)
                                        if (record.materialIndex == -2){
                                            page.getCurrentLayerMaterials().add(0,record.material)
                                        }
                                        else{
                                            page.getCurrentLayerMaterials().add(record.material)
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
                else{
                    // No action was recorded since the selection: each material is returned to its
                    // recorded page, layer and index, and the shift applied when it was brought
                    // onto the current page is reversed.
                    val listToCheck = recordsMapToPluginCheckList(removingMaterialMap)
                    val remainsAfterPlugin = MoveAndZoomAction.handleOverPageCheckByPlugin(
                        manager, listToCheck
                    )
                    for ((page,records) in removingMaterialMap){
                        if(records.isEmpty()){
                            continue
                        }
                        XLog.dbg("Current: ${manager.getCurrentPageIndex()} @ ${manager.pageIndexOf(page)}")
                        var moveToTopOrBottom = false
                        if(records[0].materialIndex==-2
                            || records[0].materialIndex==-3){
                            moveToTopOrBottom = true
                        }
                        // Materials that came from the current page need no move unless the group
                        // is a reorder.
                        if(currentPage == page&&!moveToTopOrBottom) continue
                        for(record in records){
                            if(!remainsAfterPlugin.any {
                                    it.material == record.material }) continue
                            val layer = page.getAllLayers().getOrNull(record.layerIndex)
                                ?: continue
                            // Negating the stored offsets reverses the shift made in setSelect or
                            // handleTouch. Example: a material pulled from the next page with
                            // offsetY -900 is shifted by +900 here.
                            val offsetShapeMatrix = ShapeMatrix()
                            if(manager.isDoublePageMode){
                                offsetShapeMatrix.offsetY = -record.offsetY
                                offsetShapeMatrix.offsetX = -record.offsetX
                            }
                            else if(manager.actualSwipeVertical()){
                                offsetShapeMatrix.offsetY = -record.offsetY
                            }
                            else{
                                offsetShapeMatrix.offsetX = -record.offsetX
                            }
                            record.material.doTransform(offsetShapeMatrix)
                            // A valid recorded index reinserts at that exact position; for reorder
                            // groups the material is first removed from wherever it sits so it is
                            // not in the list twice.
                            if(record.materialIndex>=0&&record.materialIndex<layer.materials.size){
                                if(moveToTopOrBottom){
                                    val rIndex = layer.materials.indexOf(record.material)
                                    if(rIndex>=0){
                                        layer.materials.removeAt(rIndex)
                                    }
                                    else{
                                        val p = manager.whichPageWithMaterial(
                                            record.material,
                                            currentPageIndex
                                        )
                                        if(p!=null){
                                            val r = p.getCurrentLayerMaterials().remove(record.material)
                                            XLog.dbg("remove >> $r")
                                        }
                                    }
                                }
                                // The index was checked against the size before any removal. If a
                                // removal shrank the list, an index that was the last slot now
                                // equals the size, which add still accepts as the end.
                                layer.materials.add(record.materialIndex,record.material)
                            }
                            else{
                                // Negative or out-of-range index: -2 goes first when the layer is
                                // non-empty, anything else, such as -1 or -3, is appended.
                                if(moveToTopOrBottom){
                                    val rIndex = layer.materials.indexOf(record.material)
                                    XLog.dbg("#remove rIndex: $rIndex")
                                    if(rIndex>=0){
                                        layer.materials.removeAt(rIndex)
                                    }
                                    else{
                                        val p = manager.whichPageWithMaterial(
                                            record.material,
                                            currentPageIndex
                                        )
                                        if(p!=null){
                                            val r = p.getCurrentLayerMaterials().remove(record.material)
                                            XLog.dbg("remove >> $r")
                                        }
                                    }
                                }
                                if(record.materialIndex == -2&&layer.materials.isNotEmpty()){
                                    layer.materials.add(0,record.material)
                                }else {
                                    layer.materials.add(record.material)
                                }
                            }
                            currentPage.setDirty(true)
                            page.setDirty(true)
                            // For a plain return, the copy on the current page is removed at the
                            // record's layer index; if it is not there, a search around the
                            // current page is tried, then the record's own page. Reorders skip
                            // this because the material was moved within one layer list.
                            if(!moveToTopOrBottom){
                                var remove = currentPage.getAllLayers()
                                    .getOrNull(record.layerIndex)?.materials?.remove(record.material)
                                if(remove!=true){
                                    val findPage = manager.whichPageWithMaterial(
                                        record.material,
                                        currentPageIndex
                                    )
                                    remove = findPage?.getCurrentLayerMaterials()?.remove(record.material)
                                    if(remove!=true) {
                                        remove = page.getCurrentLayerMaterials().remove(record.material)
                                    }
                                }
                                XLog.dbg("remove: $remove")
                            }
                        }
                    }
                }
            }
            // Runs for both branches and for views without redistribution: records are dropped
            // from selectionMaterials by equality, pages left empty are removed, and the manager
            // is marked dirty only if something was dropped.
            var removed = false
            for ((page,records) in removingMaterialMap){
                val recordsInSelects = selectionMaterials[page]?:continue
                if(recordsInSelects.removeAll(records)){
                    removed = true
                    if(recordsInSelects.isEmpty()){
                        selectionMaterials.remove(page)
                    }
                }
            }
            if(removed){
                manager.setDirty(true)
            }
        }
    }

    /**
     * Builds the list for over-page plugins. Each entry's page is the selector's page if set, else
     * the current page, else the record's own page; when the selector has a page, every entry
     * names that page whatever the record's origin.
     */
    private fun recordsMapToPluginCheckList(
        recordsMap: Map<Page, List<SelectionMaterialRecord>>
    ) : List<PanelOverPagesDelegate.MaterialInfo>{
        val list = mutableListOf<PanelOverPagesDelegate.MaterialInfo>()
        for((page,records) in recordsMap){
            for (record in records){
                val material = record.material
                val delegatePage = mSelector?.selectedPage?:panelManager?.currentPage?:page
                val info = PanelOverPagesDelegate.MaterialInfo(material,delegatePage,record.layerIndex)
                list.add(info)
            }
        }
        // toList returns a new list, so later additions to the builder do not show through.
        return list.toList()
    }

    /**
     * Drops the whole selection; in the continuous multi-page view clearSelectionMaterials also
     * sends materials back to their pages.
     */
    fun reset() {
        materials.clear()
        mHasSelected = false
        clearSelectionMaterials()

    }

    /**
     * Replaces the selection with the given materials, pulling each one onto the current page. If
     * a material sits on another nearby page it is moved into the current page's layer and shifted
     * by the page offset difference; the shift and its old index are recorded so
     * clearSelectionMaterials can undo it. Materials not found on the pages searched are not
     * selected.
     */
    fun setSelect(materials: List<Material>) {
        panelManager?:return
        val manager = panelManager?:return
        val currentPage = manager.currentPage?:return
        // The selector is cleared and marked selected even for an empty list; only a non-empty
        // list moves the selector to the current page.
        mSelector!!.clearSelections()
        mSelector!!.setSelected(true)
        this.materials.clear()
        mHasSelected = true
        val currentPageIndex = manager.getCurrentPageIndex()
        if (materials.isNotEmpty()) {
            mSelector!!.selectedPage = currentPage
            mSelector!!.setSelectedPageIndex(currentPageIndex)
        }
        val currentShapeMatrix = ShapeMatrix(manager.shapeMatrix)
        for (m in materials) {
            val pageCount = manager.pageCount()
            // until excludes the upper end: with current index 5 the pages tried are 2 to 7, and
            // the range check drops negative indices and those past the last page.
            for(i in currentPageIndex-3 until (currentPageIndex+3)){
                if(i in 0..<pageCount){
                    val page = manager.getPage(i)
                    if(page!=null){
                        if(page.getCurrentLayerMaterials().contains(m)){
                            val offsetShapeMatrix = ShapeMatrix()
                            var materialIndex = -1
                            //当材料不在当前页时，将该材料转移到当前页
                            var offsetX = 0f
                            var offsetY = 0f
                            if(currentPage!=page){
                                materialIndex = page.getCurrentLayerMaterials().indexOf(m)
                                page.getCurrentLayerMaterials().remove(m)
                                val sm = page.getShapeMatrix(manager)
                                val currentLayerMaterials = currentPage.getCurrentLayerMaterials()
                                currentLayerMaterials?.add(m)
                                page.setDirty(true)
                                // offset -= (source - current): a material on a page whose offset
                                // is 1000 beyond the current page's is shifted by -1000 before
                                // toImageWidth, bringing it into the current page's coordinates.
                                if(manager.isDoublePageMode){
                                    offsetShapeMatrix.offsetY -= sm.offsetY-currentShapeMatrix.offsetY
                                    offsetShapeMatrix.offsetY = manager.toImageWidth(offsetShapeMatrix.offsetY)
                                    offsetY = offsetShapeMatrix.offsetY
                                    offsetShapeMatrix.offsetX -= sm.offsetX-currentShapeMatrix.offsetX
                                    offsetShapeMatrix.offsetX = manager.toImageWidth(offsetShapeMatrix.offsetX)
                                    offsetX = offsetShapeMatrix.offsetX
                                }
                                else if(manager.actualSwipeVertical()){
                                    offsetShapeMatrix.offsetY -= sm.offsetY-currentShapeMatrix.offsetY
                                    offsetShapeMatrix.offsetY = manager.toImageWidth(offsetShapeMatrix.offsetY)
                                    offsetY = offsetShapeMatrix.offsetY
                                }
                                else{
                                    offsetShapeMatrix.offsetX -= sm.offsetX-currentShapeMatrix.offsetX
                                    offsetShapeMatrix.offsetX = manager.toImageWidth(offsetShapeMatrix.offsetX)
                                    offsetX = offsetShapeMatrix.offsetX
                                }
                                m.doTransform(offsetShapeMatrix)
                            }
                            addSelection(m, page,offsetX,offsetY,materialIndex)
                            // Stops at the first page holding the material so it is not selected
                            // twice.
                            break
                        }
                    }
                }
            }
        }
        // Recomputes the frame from all the materials added above.
        mSelector!!.calculateSelectRect()
    }

    /**
     * Marks the material selected and, if it is not already in the list, adds it to the list, the
     * Selector and selectionMaterials under the given page. index -1 means read the index from the
     * page's current layer; zero offsets mean the material did not change page. The stored layer
     * is the manager's current layer index, or 0 without a manager.
     */
    fun addSelection(
        material: Material,
        page: Page,
        offsetX:Float = 0f, offsetY:Float = 0f,index:Int = -1) {
        material.setSelected(true)
        if (!materials.contains(material)) {
            var materialIndex = index
            if(index<0){
                materialIndex = page.getCurrentLayerMaterials().indexOf(material)
            }
            val currentLayerIndex =  panelManager?.
                let { it.getCurrentLayerIndex() } ?: 0
            materials.add(material)
            mSelector!!.addSelection(material)
            if (selectionMaterials.containsKey(page)) {
                selectionMaterials[page]?.add(
                    SelectionMaterialRecord(material,materialIndex,
                        offsetX,offsetY,currentLayerIndex))
            } else {
                val ms: MutableList<SelectionMaterialRecord> = ArrayList<SelectionMaterialRecord>()
                ms.add(SelectionMaterialRecord(material,materialIndex,
                    offsetX,offsetY,currentLayerIndex))
                selectionMaterials[page] = ms
            }
        }
        mHasSelected = true
    }

    /**
     * Removes one material from the list, the Selector and the records. Unlike removeSelections it
     * does not call clearSelectionMaterials, so the material is not moved back to its page.
     */
    fun removeSelection(material: Material) {
        material.setSelected(false)
        materials.remove(material)
        mSelector!!.removeSelection(material)
        for (page in selectionMaterials.keys){
            var removedInRecord = false
            val records = selectionMaterials[page]?:continue
            val record = records.firstOrNull{ it.material==material}
            if (record != null) {
                records.remove(record)
                removedInRecord = true
            }
            if(!removedInRecord) continue
            if(records.isEmpty()){
                selectionMaterials.remove(page)
            }
            // Breaking right after the removal means the loop over keys never continues after a
            // key was removed from the map.
            break
        }
        // The flag drops only when nothing is left.
        if (materials.isEmpty()) {
            mHasSelected = false
        }
    }

    /**
     * Collects the records for the given materials page by page, removes the materials from the
     * list and the Selector, then passes a snapshot to clearSelectionMaterials, which deselects
     * them and, in the continuous view, moves them back. Pages with no match get an empty list,
     * which that method skips.
     */
    fun removeSelections(materials: List<Material>) {
        val removeMap = mutableMapOf<Page,MutableList<SelectionMaterialRecord>>()
        for((page,records) in selectionMaterials){
            val removeRecords = records.filter{ materials.contains(it.material)}
            val pageRecords = removeMap.getOrPut(page){
                mutableListOf()
            }
            pageRecords.addAll(removeRecords)
        }
        this.materials.removeAll(materials.toSet())
        mSelector!!.removeSelections(materials)
        clearSelectionMaterials(toInMutable(removeMap))
    }

    /**
     * Called on each DOWN: forgets the last button hit and snapshots the selected rect for edge
     * scaling.
     */
    private fun prepareStatus() {
        clickEvent = -1
        if (mSelector != null) {
            mBaseRect.set(mSelector!!.selectedRect())
        } else {
            mBaseRect.setEmpty()
        }
    }

    /**
     * Asks the selector which button lies under the screen point. A code below 99 other than -1
     * goes to the listener and ends the gesture when a listener is set; otherwise the down rect,
     * position and scale matrix are captured for later scaling and false lets handleTouch
     * continue.
     */
    private fun checkEdgeScale(x: Float, y: Float, imagex: Float, imagey: Float): Boolean {
        clickEvent = mSelector!!.clickButton(x, y)
        XLog.dbg("click: " + clickEvent + " , " + mSelector!!.selectedRect())
        if (clickEvent < 99 && clickEvent != -1) {
            if (mOnButtonClickListener != null) {
                mOnButtonClickListener!!.onButtonClickLisener(clickEvent)
                return true
            }
        }
        mDownRect.set(mSelector!!.selectedRect())
        mShapeMatrix.reset()
        mDownX = imagex
        mDownY = imagey

        return false
    }

    /**
     * Width drag for one selected text, used only when clickEvent has both 0x200 and 0x100. The
     * new width is the down width plus the horizontal travel, at least 10: down width 200 at x 50
     * with the pointer at x 80 gives 230 and scaleX 1.15. Plugins see the matrix first; if none
     * handles it, the width is applied and drawn on the working canvas. Returns false to let
     * handleEdgeScale run instead.
     */
    private fun handleTextEdgeScale(manager:PanelManager,action:PointerEventType, imagex: Float, imagey: Float): Boolean {
        val selections = manager.getSelectedMaterials()?:return false
        if (selections.size != 1) {
            return false
        }
        val m = selections[0] ?: return false
        if (m !is TextMaterial) {
            return false
        }
        if ((clickEvent and 0x200) == 0
            || (clickEvent and 0x100) == 0) {
            return false
        }
        var imageWidth = imagex - mDownX + mDownRect.width
        if (imageWidth < 10f) {
            imageWidth = 10f
        }

        val modifyingSm = ShapeMatrix()
        modifyingSm.scaleX = imageWidth / mDownRect.width
        modifyingSm.offsetX = imagex - mDownX * modifyingSm.scaleX

        val modifyMode = PanelSelectDelegate.ModifyMode(true)
        val handled = handlePluginOnSelectedModifying(manager,listOf(m),modifyingSm,modifyMode)

        if(!handled){
            // textWidth is kept without the material's own scale, so the image width is divided by
            // getScale().
            m.textWidth = imageWidth / m.getScale()
            mSelector!!.setSelectRect(m.selectionRect())
            val canvas = manager.getWorkingCanvas()?:return false
            PanelUtils.cleanCanvas(canvas)
            val sm = manager.shapeMatrix
            m.draw(canvas,sm)
            mSelector!!.draw(canvas,sm)
        }

        // On UP or CANCEL plugins are told the change is finished, the width change is pushed as
        // an undo action if one was started on DOWN, and the text rect joined with the frame rect
        // is redrawn.
        if (action == PanelEvent.ACTION_UP || action == PanelEvent.ACTION_CANCEL) {
            val modifyMode = PanelSelectDelegate.ModifyMode(true)
            handlePluginAfterSelectedModified(manager,listOf(m),modifyMode)

            if (multiTextWidthAction != null) {
                multiTextWidthAction!!.afterWidth = m.textWidth
                multiTextWidthAction!!.text = m
                val currentPage = manager.currentPage
                manager.addAction(currentPage, multiTextWidthAction!!)
                multiTextWidthAction = null
            }
            m.valid()
            mSelector!!.valid()

            manager.isDrawSelector = true
            val rect = Rect(m.rect())
            rect.union(mSelector!!.selectedRect())
            manager.reDrawWidthPadding(rect)

        } else {
            if(!handled){
                manager.drawScreen()
            }
        }
        return true
    }

    /**
     * Runs every select delegate's beforeSelectedModified and reports whether any returned
     * handled; later delegates still run after one handles it. Each result is tagged with the
     * delegate that produced it.
     */
    fun handlePluginBeforeSelectedModified(
        manager: PanelManager,
        materials: List<Material>,
        mode:PanelSelectDelegate.ModifyMode
    ) : Boolean{
        var handledByPlugin = false
        for (delegate in PanelPluginManager.getPanelSelectDelegates()){
            val result = delegate.beforeSelectedModified(manager,materials,mode)
            result.obj = delegate
            if(result.type==PluginResultType.handled) handledByPlugin = true
        }
        return handledByPlugin
    }

    /**
     * Same pattern for each step of a modification; the matrix describes the change relative to
     * the rect captured on DOWN.
     */
    fun handlePluginOnSelectedModifying(
        manager: PanelManager,
        materials: List<Material>,
        shapeMatrix: ShapeMatrix,
        mode:PanelSelectDelegate.ModifyMode
    ) : Boolean{
        var handledByPlugin = false
        for (delegate in PanelPluginManager.getPanelSelectDelegates()){
            val result = delegate.onSelectedModifying(manager,materials,shapeMatrix,mode)
            if(result.type==PluginResultType.handled) handledByPlugin = true
        }
        return handledByPlugin
    }

    /**
     * Same pattern once the modification ends.
     */
    fun handlePluginAfterSelectedModified(
        manager: PanelManager,
        materials: List<Material>,
        mode:PanelSelectDelegate.ModifyMode
    ) : Boolean{
        var handledByPlugin = false
        for (delegate in PanelPluginManager.getPanelSelectDelegates()){
            val result = delegate.afterSelectedModified(manager,materials,mode)
            if(result.type==PluginResultType.handled) handledByPlugin = true
        }
        return handledByPlugin
    }

    /**
     * Scales the selection from the rect captured on DOWN: 0x80 moves the left side and 0x200 the
     * right, 0x100 the top and 0x400 the bottom, each against the opposite side. With a horizontal
     * and a vertical bit both set, both axes take the smaller factor, at least 0.1, keeping the
     * aspect. Example: rect 100×50 dragged by (+20, +5) with 0x200 and 0x400 gives 1.2 and 1.1,
     * both become 1.1, result 110×55.
     */
    private fun handleEdgeScale(manager:PanelManager,action:PointerEventType, imagex: Float, imagey: Float) {

        val translateX = (clickEvent and 0x280) != 0
        val translateY = (clickEvent and 0x500) != 0

        val sm = ShapeMatrix()
        val ox = imagex - mDownX
        val oy = imagey - mDownY
        var scaleX = 1.0f
        var scaleY = 1.0f
        if ((clickEvent and 0x80) != 0) {
            scaleX = (mDownRect.width - ox) / mDownRect.width
        } else if ((clickEvent and 0x200) != 0) {
            scaleX = (mDownRect.width + ox) / mDownRect.width
        }

        if ((clickEvent and 0x100) != 0) {
            scaleY = (mDownRect.height - oy) / mDownRect.height
        } else if ((clickEvent and 0x400) != 0) {
            scaleY = (mDownRect.height + oy) / mDownRect.height
        }

        if (translateX && translateY) {
            scaleY = min(scaleX, scaleY)
            scaleY = max(scaleY, 0.1f)
            scaleX = scaleY
        } else if (translateX) {
            scaleX = max(scaleX, 0.1f)
        } else if (translateY) {
            scaleY = max(scaleY, 0.1f)
        }

        // The rect is rebuilt from the fixed opposite side, then the matrix maps mDownRect onto
        // it: scale = new size / old size, offset = new origin - old origin × scale, so
        // mDownRect.left maps exactly to rect.left.
        val rect = Rect(mDownRect)
        if ((clickEvent and 0x80) != 0) {
            rect.left = mDownRect.right - mDownRect.width * scaleX
        } else if ((clickEvent and 0x200) != 0) {
            rect.right = mDownRect.left + mDownRect.width * scaleX
        }
        if ((clickEvent and 0x100) != 0) {
            rect.top = mDownRect.bottom - mDownRect.height * scaleY
        } else if ((clickEvent and 0x400) != 0) {
            rect.bottom = mDownRect.top + mDownRect.height * scaleY
        }

        sm.scaleX = rect.width / mDownRect.width
        sm.scaleY = rect.height / mDownRect.height
        sm.offsetX = rect.left - mDownRect.left * sm.scaleX
        sm.offsetY = rect.top - mDownRect.top * sm.scaleY
        mLastShapeMatrix.set(sm)
        mShapeMatrix.set(sm)

        // During the drag the transform is applied only when at least one axis is scaling; with
        // neither bit set it is applied only on UP. Move and release callbacks receive the new
        // selected rect.
        if (translateX || translateY || action == PanelEvent.ACTION_UP) {
            MoveAndZoomAction.handleTransform(
                manager,
                mBaseRect, action, null, sm)
            if (action != PanelEvent.ACTION_UP) {
                manager.handleSelectedMove(mSelector!!.selectedRect())
            } else {
                manager.handleSelectedRelease(mSelector!!.selectedRect())
            }
        }
        // On UP a MoveAndZoomAction carrying the final matrix and the selected materials is
        // recorded on the selector's page, or on the current page when the selector has none.
        if (action == PanelEvent.ACTION_UP) {
            val act = MoveAndZoomAction(manager)
            act.setShapeMatrix(mShapeMatrix)

            act.materials.addAll(getSelections())
            var p = manager.currentPage
            if (mSelector!!.selectedPage != null) {
                p = mSelector!!.selectedPage
            }
            manager.addAction(p, act)
        }
    }

    /**
     * The selector's final mode decides when it is a text or shape mode; for any other mode, or
     * none, a single selected TextMaterial counts as text mode.
     */
    private fun isTextMode(manager: PanelManager):Boolean{
        val mode = mSelector?.selectorFinalMode
        if(mode!=null){
            if(mode==SelectorMode.Text|| mode==SelectorMode.TextWithoutScale){
                return true
            }
            else if(mode==SelectorMode.Shape|| mode==SelectorMode.ShapeScaleProportional){
                return false
            }
        }
        val selected = manager.getSelectedMaterials()
        if(selected.size==1){
            return selected[0] is TextMaterial
        }
        return false
    }

    /**
     * Returns the first selected material if it is a TextMaterial, however many are selected.
     */
    private fun getSelectTextMaterial(manager: PanelManager):TextMaterial?{
        val lists = manager.getSelectedMaterials()
        return if(lists.getOrNull(0) is TextMaterial){
            lists[0] as TextMaterial
        } else null
    }

    /**
     * Normal touch path; justCheckSelection false lets an empty-area DOWN start a new lasso.
     */
    override fun onTouch(manager: PanelManager, event: PanelEvent): Boolean {
        return handleTouch(manager,event,false)
    }
    /**
     * Handles one pointer event; x and y are screen coordinates, dx and dy image coordinates.
     * Order matters: a locked single image takes everything, on DOWN an editable single shape may
     * claim the gesture, a button hit on DOWN may end it, scale drags run on MOVE and UP, a drag
     * inside the selected rect moves the selection, and otherwise the event extends the lasso.
     * With justCheckSelection true, a DOWN outside everything only clears the selection and
     * returns false.
     */
    fun handleTouch(manager: PanelManager, event: PanelEvent,justCheckSelection:Boolean): Boolean {
        val materials = this.materials
        val action = event.actionMasked
        val x = event.getX()
        val y = event.getY()
        mSelector?:return false
        val selector = mSelector!!

        val dx = manager.toImagePosX(x)
        val dy = manager.toImagePosY(y)

        //处理锁定材料
        val selectedMs = manager.getSelectedMaterials()
        // A locked image cannot be moved or resized: every event is consumed, and an up outside
        // its rect unselects it and redraws its area.
        if(selectedMs!=null&&selectedMs.size==1){
            val material = selectedMs[0]
            if(material is Image&&material.isLocked()){
                if(PanelManager.isUpEvent(action)){
                    if(!material.rect().contains(dx,dy)){
                        manager.selectionManager.unselectAllAndMaterial()
                        manager.handleSelectedRelease(null)
                        manager.reDrawAroundMaterial(material)
                        manager.drawScreen()
                    }
                }
                return true
            }
        }

        //先检查shapeSelector的选择
        if(action == PanelEvent.ACTION_DOWN){
            shapeSelectAction = null
            prepareStatus()
            // The previous selection rect is kept in screen space so it can be wiped if this
            // gesture ends up selecting nothing.
            beforeHasSelection = manager.touchEventManager.hasSelectedBeforeDown
            if(beforeHasSelection){
                downSelectionRect.set(manager.selectionManager.selectedRect)
                manager.rectToScreenPos(downSelectionRect)
            }
            downX = x
            downY = y
            val ms = manager.getSelectedMaterials()
            if(ms.size==1){
                val m = ms[0]
                if(m is ShapeTool){
                    // Bezier and circle shapes are always editable; the restriction below applies
                    // to the rest, and wave shapes skip it.
                    var editable = true
                    if (m !is BezierTool && m !is CircleTool) {
                        //设备绘制、闭合或点数不足的图形（波纹除外）只有两点直线才进入编辑
                        if ((event.device?.name != null
                                    || m.closePath || m.pointSize() < 2)
                            && m !is WaveTool
                        ) {
                            // Within the restricted case the shape stays editable only with a
                            // device name and exactly 2 points. Example: a closed 2-point shape on
                            // an event with a device name is editable; the same shape without a
                            // device name is not.
                            if(event.device?.name == null
                                || m.pointSize() != 2
                            ){
                                editable = false
                            }
                        }
                    }
                    // If ShapeSelectAction does not take the DOWN it is dropped and the event
                    // falls through to selection handling.
                    if (editable) {
                        shapeSelectAction = ShapeSelectAction(manager)
                        val result = shapeSelectAction!!.onTouch(manager,event)
                        if(result){
                            return true
                        }
                        else{
                            shapeSelectAction = null
                        }
                    }
                }
            }
        }
        // A move cancels the pending long-press message while something is selected.
        if (action == PanelEvent.ACTION_MOVE) {
            if (manager.isSelected) {
                manager.removeLongMessage()
            }
        }
        // Once a shape edit owns the gesture every event goes there first; on its UP, if the panel
        // has left selection mode, the shape is unselected and its area redrawn.
        if (shapeSelectAction != null) {
            val shapeResult = shapeSelectAction!!.onTouch(manager,event)
            if (shapeResult) {
                //已处理过了
                if(PanelManager.isUpEvent(action)){
                    if(manager.mode!=Mode.SELECTION) {
                        val ms = ArrayList(manager.getSelectedMaterials())
                        manager.selectionManager.unselectAllAndMaterial()
                        manager.handleSelectedRelease(null)
                        if (ms.size >= 1) {
                            val m = ms[0]
                            if (m is ShapeTool) {
                                manager.reDrawWidthPadding(m.rect())
                            }
                        }
                    }
                }
                return true
            }
        }
        // Button hits are checked only on DOWN, only with a selection, and only for events whose
        // source is not -1.
        if ((event.source != -1)
            &&action == PanelEvent.ACTION_DOWN
        ) {
            if (mSelector != null && selector.selected()) {
                if (checkEdgeScale(x, y, dx,dy)) {
                    return true

                }
            }
        }

        // Codes 128 to 2047 mean edge scaling: a single text with 0x200 and 0x100 set changes
        // width, anything else scales the selection.
        if (action == PanelEvent.ACTION_MOVE || action == PanelEvent.ACTION_UP) {
            if (clickEvent > 127 && clickEvent < 2048) {
                if(handleTextEdgeScale(manager,action,dx,dy)){
                    return true
                }
                handleEdgeScale(manager,action, dx,dy)
            }
        }
        // Any button hit owns the rest of the gesture: last positions are updated and the event
        // consumed; UP clears the hit.
        if (clickEvent != -1) {
            mLastX = dx
            mLastY = dy
            mLastScreenX = x
            mLastScreenY = y

            if (action == PanelEvent.ACTION_UP) {
                clickEvent = -1
            } else if (action == PanelEvent.ACTION_DOWN) {
                // On DOWN over a button with a single text in text mode, and unless both 0x200 and
                // 0x400 are set, the text is prepared for a width drag: plugins are asked first,
                // text and frame are drawn on the working canvas, and an undo record keeps the
                // starting width.
                val isTextMode = isTextMode(manager)
                val text = getSelectTextMaterial(manager)
                if(isTextMode
                    &&text!=null
                    //处于字符大小缩放的情况下，直接缩放
                    &&((clickEvent and 0x200) == 0
                            || (clickEvent and 0x400) == 0) ){
                    val modifyMode = PanelSelectDelegate.ModifyMode(true)
                    val handled = handlePluginBeforeSelectedModified(manager,listOf(text),modifyMode)
                    manager.handleSelectedRelease(null)
                    if(!handled){
                        text.unvalid()
                    }
                    mSelector!!.unvalid()
                    val canvas = manager.getWorkingCanvas()?:return false
                    PanelUtils.cleanCanvas(canvas)
                    val sm = manager.shapeMatrix
                    text.draw(canvas,sm)
                    mSelector!!.draw(canvas,sm)


                    multiTextWidthAction = MultiTextWidthAction()
                    multiTextWidthAction!!.beforeWidth = text.textWidth
                    manager.isDrawSelector = false
                    manager.reDrawWidthPadding(text.rect())
                    manager.isDrawSelector = true
                    return true
                }
                // Other button hits let MoveAndZoomAction prepare for the coming transform.
                MoveAndZoomAction.preHandle(manager,action)
            }
            return true
        } else if (mSelector != null && selector.selected()) {
            // The selected rect is in image space; in the continuous multi-page view it is mapped
            // through the selected page's matrix, and that page becomes current, otherwise through
            // the view's matrix, so it can be tested against the screen point.
            val sc = Rect(selector.selectedRect())
            if(manager.isContinuousFixedPages()
                &&!manager.isSinglePageView){
                val p = manager.getPage(selector.getSelectedPageIndex())
                if(p!=null){
                    manager.rectToScreenPos(sc, p.getShapeMatrix(manager))
                    manager.setPageAndDirty(selector.getSelectedPageIndex())
                }
                else{
                    manager.rectToScreenPos(sc)
                }
            }
             else{
                manager.rectToScreenPos(sc)
            }
            // mInAction keeps a drag that began inside the rect going even after the pointer
            // leaves it.
            if (mInAction||sc.contains(x, y)) {
                mInAction = true
                manager.setStatus(Status.zoom_move_selector)
                // Each first pointer's down starts a fresh MoveAndZoomAction, so each drag is undone
                // on its own; a second pointer joins the gesture under way.
                if (mMoveAction == null||event.isDown) {
                    mMoveAction = MoveAndZoomAction(manager)
                    mMoveAction!!.setSelected(materials)
                }
                mMoveAction!!.onTouch(manager, event)
                // On UP over already-selected text, a tap is an up within 10 dp of its down and
                // less than 800 ms after it; two taps less than 800 ms apart cancel the manager's
                // double click and call the edit listener for a Text. A too long or too far up
                // resets the timer.
                if (action == PanelEvent.ACTION_UP) {
                    mInAction = false
                    val text = getSelectTextMaterial(manager)
                    if (beforeHasSelection&&
                        manager.status == Status.zoom_move_selector
                        &&text!=null) {
                        //双击，选中则是需要编辑的情况，取消之前的确定操作
                        val distance = Utils.pointDistance(x,y, downX,downY)
                        if(downUpMaxDistance<0){
                            downUpMaxDistance = Utils.dpiTopixel(manager.context,10f)
                        }
                        if(distance<downUpMaxDistance&&((event.eventTime-event.downTime)<800)) {
                            val now = Utils.currentTime()
                            if (now - lastDownUpTime < 800) {
                                val listener = manager.onEditTextListener
                                if(listener!=null&&text is Text){
                                    manager.touchEventManager.cancelDoubleClick()
                                    listener.onEditText(text, 0)
                                }
                                lastDownUpTime = 0
                            } else {
                                //第一次按下，记录时间
                                lastDownUpTime = now
                            }
                        }
                        else{
                            lastDownUpTime = 0
                        }
                    } else {
                        XLog.dbg("select : " + manager.pageIndexOf(mSelector?.selectedPage))
                        manager.handleSelectedRelease(selector.selectedRect())
                    }
                } else {
                    manager.handleSelectedReleaseWithoutSetPage(null)
                }
                return true
            }
        }


        // A DOWN that got here is outside any selection: everything is cleared and, if a frame was
        // shown, its area is redrawn, or the whole panel when the touch is on another page than
        // the selector's.
        if (action == PanelEvent.ACTION_DOWN) {

            materials.clear()
            clearSelectionMaterials()
            if (mSelector != null && manager.isSelected) {
                manager.selectionManager.unselectAll()
                val rect = Rect(selector.selectedRect())
                // The redraw area is at least four margins wide: with margin 8, a 20-wide rect
                // becomes 32 wide.
                if (rect.width < selector.margin * 4) {
                    rect.right = rect.left + selector.margin * 4
                }
                selector.clearSelections()
                if (manager.getTouchDownPage() == selector.getSelectedPageIndex()) {
                    manager.reDrawWidthPadding(rect)
                } else {
                    manager.reDraw()
                }
            }
            mSelector!!.reset()
            mHasSelected = false
            mRefresh = false
            manager.selectionManager.unselectAll()
            // justCheckSelection stops here, so the caller learns only that nothing was hit.
            if(justCheckSelection){
                return false
            }

        }
        // From here on the event is part of a lasso path recorded by the selector.
        mSelector!!.addPoint(x, y, event)
        if (action == PanelEvent.ACTION_DOWN) {
            mLastX = dx
            mLastY = dy
            mLastScreenX = x
            mLastScreenY = y

            return true
        }
        // Each MOVE tests the segment from the last point to this one, and any material whose
        // outline it crosses is selected immediately.
        val materialSize = manager.materials.size
        val actionRect = PanelUtils.buildRect(mLastX, mLastY, dx, dy)

        var isPad = false

        val drawMaterialRect = Rect()
        val currentPage = manager.currentPage?:return false
        val currentShapeMatrix = ShapeMatrix(manager.shapeMatrix)
        // In the continuous multi-page view the crossing test runs over neighbouring pages through
        // SelectMaterialsInRect in screen coordinates; otherwise only the manager's materials are
        // tested in image coordinates.
        val skipPageSelection = manager.isFixedPageMode
                &&!manager.isSinglePageView
                &&manager.isContinuousFixedPages()

        if(skipPageSelection){
            manager.iterateContinuousPages(
                manager.getCurrentPageIndex(),true,
                manager.shapeMatrix, true, true,
                SelectMaterialsInRect(
                    manager,
                    mLastScreenX,mLastScreenY,
                    manager.toScreenPosX(dx),manager.toScreenPosY(dy),
                    Rect(actionRect).also {
                        manager.rectToScreenPos(it)
                    },
                    this@SelectAction,
                    isPad,
                    currentPage,
                    currentShapeMatrix
                ))
        }
        else{
            // Walks the materials from the last index to the first.
            for (mindex in materialSize - 1 downTo 0) {
                val material = manager.materials[mindex]
                //防止被自身选择
                if(!material.isSelected()){
                    //首先处理插件对材料的判断
                    val selectCheckState = canCrossingSelectForPlugins(manager,currentPage,
                        manager.getCurrentLayerIndex(),material)
                    // Plugins decide first: CanNotSelect skips the material, Ignore or Pending
                    // fall back to the manager's validity and selectability checks, and any other
                    // state goes straight to the geometry test.
                    if(selectCheckState==SelectState.CanNotSelect){
                        continue
                    }
                    if((selectCheckState==SelectState.Ignore
                                ||selectCheckState==SelectState.Pending)
                        &&(!(material.isValid()&&manager.canBeSelected(material)))
                    ){
                        continue
                    }
                    // The rect test runs before the exact crossing test on the segment.
                    if(material.intersect(actionRect)){
                        if(material.isCross(mLastX,mLastY,dx,dy)){
                            addSelection(material, currentPage)
                            val updateRect = material.rect()
                            drawMaterialRect.union(updateRect)
                            updateRect.left = manager.toScreenPosX(updateRect.left)
                            updateRect.top = manager.toScreenPosY(updateRect.top)
                            updateRect.right = manager.toScreenPosX(updateRect.right)
                            updateRect.bottom = manager.toScreenPosY(updateRect.bottom)
                            mHasSelected = true
                            mRefresh = true
                        }
                    }
                }
            }
        }


        // On UP the lasso is resolved: if the path is not a little rect, the materials the
        // selector encloses, grouped by page index, are selected; a little rect, or no selection,
        // falls to the tap lookup further down.
        if (action == PanelEvent.ACTION_UP) {
            MoveAndZoomAction.release()
            var selected = mutableListOf<Material>()
            var touchDownPageIndex = manager.getTouchDownPage()
            var littleRect = true
            //当笔迹存在时，要选择的东西都必须在同一个范围页面中
            if (!mSelector!!.isLittleRect(manager)) {

                val selects = mSelector!!.selectMaterials(manager)
                if (selects.isNotEmpty()) {
                    // Continuous multi-page view: materials on other pages that plugins allow are
                    // moved onto the current page, shifted by the page offset difference, and
                    // recorded with their old index and shift so clearSelectionMaterials can put
                    // them back. Materials the plugins hold back are still selected but stay on
                    // their page with zero offset.
                    if(skipPageSelection){
                        val listToCheck = selectsToPluginCheckList(toInMutable(selects))
                        val remainsAfterPlugin = MoveAndZoomAction.handleOnMaterialsChangePageByPlugin(
                            manager, listToCheck, currentPage
                        )
                        for ((pageIndex,materialsSelectedInPage) in selects){
                            val page = manager.getPage(pageIndex)
                            if(page!=null){
                                val sm = ShapeMatrix(page.getShapeMatrix(manager))
                                for(m in materialsSelectedInPage){
                                    //当材料不在当前页时，将该材料转移到当前页
                                    val offsetShapeMatrix = ShapeMatrix()
                                    var materialIndex = -1
                                    var offsetX = 0f
                                    var offsetY = 0f
                                    val isInRemains = remainsAfterPlugin.any {
                                            it.material == m }
                                    if(currentPage!=page&&isInRemains){
                                        materialIndex = page.getCurrentLayerMaterials().indexOf(m)
                                        page.getCurrentLayerMaterials().remove(m)
                                        val currentLayerMaterials = currentPage.getCurrentLayerMaterials()
                                        currentLayerMaterials?.add(m)
                                        page.setDirty(true)
                                        if(manager.isDoublePageMode){
                                            offsetShapeMatrix.offsetX -= sm.offsetX-currentShapeMatrix.offsetX
                                            offsetShapeMatrix.offsetX = manager.toImageWidth(offsetShapeMatrix.offsetX)
                                            offsetX = offsetShapeMatrix.offsetX
                                            offsetShapeMatrix.offsetY -= sm.offsetY-currentShapeMatrix.offsetY
                                            offsetShapeMatrix.offsetY = manager.toImageWidth(offsetShapeMatrix.offsetY)
                                            offsetY = offsetShapeMatrix.offsetY
                                        }else if(manager.actualSwipeVertical()){
                                            offsetShapeMatrix.offsetY -= sm.offsetY-currentShapeMatrix.offsetY
                                            offsetShapeMatrix.offsetY = manager.toImageWidth(offsetShapeMatrix.offsetY)
                                            offsetY = offsetShapeMatrix.offsetY
                                        }
                                        else{
                                            offsetShapeMatrix.offsetX -= sm.offsetX-currentShapeMatrix.offsetX
                                            offsetShapeMatrix.offsetX = manager.toImageWidth(offsetShapeMatrix.offsetX)
                                            offsetX = offsetShapeMatrix.offsetX
                                        }
                                        m.doTransform(offsetShapeMatrix)
                                    }
                                    selected.add(m)
                                    addSelection(m,page,offsetX,offsetY,materialIndex)
                                }
                            }
                        }
                    }
                    else{
                        // Single-page views keep one page's materials: the current page if
                        // crossing already selected something; otherwise the touch-down page, then
                        // the current page, then the first key in the map, and the touch-down or
                        // first-key page becomes current.
                        if (mHasSelected) {
                            if (selects.containsKey(manager.getCurrentPageIndex())) {
                                selected = selects[manager.getCurrentPageIndex()]!!
                            }
                        } else if (selects.containsKey(touchDownPageIndex)) {
                            selected = selects[touchDownPageIndex]!!
                            mSelector!!.setSelectedPageIndex(touchDownPageIndex)
                            mSelector!!.selectedPage = manager.getPage(touchDownPageIndex)
                            manager.setPageAndDirty(touchDownPageIndex)
                        } else if (selects.containsKey(manager.getCurrentPageIndex())) {
                            selected = selects[manager.getCurrentPageIndex()]!!
                        }
                        else if (selects.isNotEmpty()) {
                            touchDownPageIndex = selects.keys.first()
                            selected = selects[touchDownPageIndex]!!
                            mSelector!!.setSelectedPageIndex(touchDownPageIndex)
                            mSelector!!.selectedPage = manager.getPage(touchDownPageIndex)
                            manager.setPageAndDirty(touchDownPageIndex)
                        }
                    }
                }
                else{
                    // Nothing enclosed: the selector still takes the touch-down page.
                    mSelector!!.setSelectedPageIndex(touchDownPageIndex)
                }
                littleRect = false
            }
            if (selected.size > 0) {

                // Multi-page results were added in the loop above; here only single-page results
                // are added, all under the current page.
                if(!skipPageSelection){
                    for (m in selected) {
                        addSelection(m, currentPage)
                    }
                }
                mHasSelected = true
                mRefresh = true
            }

            // Tap lookup when nothing is selected or the path was a little rect: the first
            // material at the touch is searched on the touch-down page, then, in a continuous
            // multi-page fixed view, on the page before and then the page after.
            if (!mHasSelected||littleRect) {
                var pageIndex = touchDownPageIndex
                var m:Material?
                m = mSelector!!.findFirstSelected(manager,pageIndex)
                XLog.dbg("find first: ${touchDownPageIndex}, ${manager.getCurrentLayerIndex()}, $m")
                //防止跨页的情况下，选框没找到
                if(!manager.isSinglePageView&& manager.isFixedPageMode&& manager.isContinuous){
                    //先在上一页查找，如果没有则在下一页查找
                    if (m == null&&touchDownPageIndex>=1) {
                        pageIndex = touchDownPageIndex-1
                        m = mSelector!!.findFirstSelected(manager,pageIndex)
                    }
                    if (m == null&&touchDownPageIndex+1<manager.pageCount()) {
                        pageIndex = touchDownPageIndex+1
                        m = mSelector!!.findFirstSelected(manager,pageIndex)
                    }
                }

                if(m!=null){
                    manager.setPageAndDirty(pageIndex)
                }


                // A hit that is not itself a Selector becomes the selection; for a little rect it
                // replaces anything crossed during the gesture through setSelect.
                if (m != null && m !is Selector) {
                    if (littleRect) {
                        for (s in getSelections()) {
                            s.setSelected(false)
                        }
                        m.setSelected(true)
                        setSelect(listOf(m))
                    }
                    mHasSelected = true
                    mRefresh = true
                    val currentPage = manager.currentPage
                    if (currentPage != null) {
                        // After setSelect this only marks the material selected again, since
                        // addSelection skips materials already in the list.
                        addSelection(m, currentPage)
                    }
                    mSelector!!.calculateSelectRect()
                }
            }
            mSelector!!.showRect(true)
            // When something was selected, plugins may trim the selection, then the frame is
            // recalculated and redrawn, on a new thread when the manager reports slow drawing.
            if (mRefresh) {
                handlePluginBeforeSelectedUp(manager)
                mSelector!!.calculateSelectRect()

                if (manager.isSlowDraw()) {
                    Utils.runInNewThread {
                        manager.reDrawWidthPadding(mSelector!!.selectedRect())
                    }

                } else {
                    manager.reDrawWidthPadding(mSelector!!.selectedRect())
                }
            }

            // Nothing selected: with no earlier selection and a path at most 13 dp in both
            // directions, the user setting chooses paint mode or the selection menu, unless the
            // document select action has ocrInBackground set; otherwise the old frame area is
            // wiped.
            if (!mHasSelected) {
                manager.isOperating = false
                val rect = mSelector!!.pathRect
                val outDistance = Utils.dpiTopixel(manager.context, 13.0f)

                if(!beforeHasSelection
                    &&!(rect.width > outDistance)
                    &&!(rect.height > outDistance)
                ){
                    val mode = manager.noteUserData.selectedClick
                    val documentSelectAction = manager.documentSelectAction
                    if (documentSelectAction?.ocrInBackground != true){
                        if (mode== NoteUserData.SELECTED_CLICK_PAINT) {
                            manager.setAllPanelMode(Mode.PAINT)
                        }
                        else{
                            manager.handleSelectedMenu(event.x,event.y)
                        }
                    }
                }
                else{
                    mSelector!!.reset()

                    rect.set(downSelectionRect)
                    manager.rectToImagePos(rect)
                    manager.reDrawWidthPadding(rect)
                    manager.drawScreen()
                }
            } else {
                // The undo index is saved so clearSelectionMaterials can tell later whether an
                // action was recorded after this selection.
                beforeActionIndex = manager.getActions().getCurrentActionIndex()
                manager.handleSelectedRelease(mSelector!!.selectedRect())
            }
        } else {
            // While the lasso is dragged the selector draws the new point.
            mSelector!!.drawPoint(manager, x, y)
        }

        // The current point becomes the start of the next crossing segment.
        mLastX = dx
        mLastY = dy
        mLastScreenX = x
        mLastScreenY = y
        return true
    }

    /**
     * Delegates are asked in order and the first state other than Ignore is returned, so earlier
     * delegates take priority.
     */
    internal fun canCrossingSelectForPlugins(
        manager: PanelManager,
        page: Page,
        layerIndex: Int,
        material: Material
    ): SelectState {
        for (delegate in PanelPluginManager.getPanelSelectDelegates()) {
            val state = delegate.canSelectedOnCrossing(manager, page, layerIndex, material)
            //一旦不是Ignore，就说明插件处理了
            if(state!=SelectState.Ignore){
                return state
            }
        }
        return SelectState.Ignore
    }

    /**
     * Like recordsMapToPluginCheckList but for pages given by index; the layer is the one on that
     * page holding the material, or the current layer if none does. Indices with no page are
     * skipped.
     */
    private fun selectsToPluginCheckList(
        selects:Map<Int, List<Material>>
    ): List<PanelOverPagesDelegate.MaterialInfo>{
        val list = mutableListOf<PanelOverPagesDelegate.MaterialInfo>()
        val panelManager = panelManager?:return list
        for ((pageIndex,materials) in selects){
            val page = panelManager.getPage(pageIndex)?:continue
            for(material in materials){
                var layerIndex = page.getAllLayers().indexOfFirst { layer->
                    layer.materials.contains(material)
                }
                if(layerIndex<0){
                    layerIndex = panelManager.getCurrentLayerIndex()
                }
                val info = PanelOverPagesDelegate.MaterialInfo(material,page,layerIndex)
                list.add(info)
            }
        }
        return list.toList()
    }

    /**
     * Each delegate gets the selection as returned by the previous one. Materials dropped along
     * the chain are removed through removeSelections, which in the continuous view also returns
     * them to their pages; materials a delegate adds are not selected.
     */
    private fun handlePluginBeforeSelectedUp(manager: PanelManager) {
        var selections = getSelections()
        for (delegate in PanelPluginManager.getPanelSelectDelegates()) {
            selections = delegate.beforeSelectedUp(manager, selections)
        }
        // != compares list contents, so removal runs only when the chain changed the selection.
        if(selections!=getSelections()){
            val selectionsToRemove = getSelections().minus(selections.toSet())
            removeSelections(selectionsToRemove)
        }
    }

    /**
     * mapValues builds a new map and each list is copied, so callers can iterate the result while
     * the source lists change.
     */
    private fun <K,LV> toInMutable(map: Map<K,List<LV>>): Map<K,List<LV>> {
        val newMap = map.mapValues {
            it.value.toList()
        }
        return newMap
    }

    companion object {

        const val SELECT_ALL:Int = 0
        const val SELECT_ONLY_PEN:Int = 1
        const val SELECT_ONLY_IMAGE:Int = 2
        const val SELECT_ONLY_TEXT:Int = 3

        const val RECT_PADDING:Int = 5

    }

}
