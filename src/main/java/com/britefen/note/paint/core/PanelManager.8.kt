package com.britefen.note.paint.core

import android.graphics.Color
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Paint
import com.britefen.note.paint.Rect
import com.britefen.note.paint.action.DocumentSelectAction
import com.britefen.note.paint.action.PasteAction
import com.britefen.note.paint.drawable.AdvanceMaterial
import com.britefen.note.paint.drawable.AudioRecorder
import com.britefen.note.paint.drawable.Image
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.drawable.OfficeMaterial
import com.britefen.note.paint.drawable.Pen
import com.britefen.note.paint.drawable.Selector
import com.britefen.note.paint.drawable.ShapeTool
import com.britefen.note.paint.drawable.Text
import com.britefen.note.paint.gson.NoteUserData
import com.britefen.note.paint.storage.Storeable
import com.britefen.note.paint.utils.Utils
import com.obtenor.paint.core.PanelPluginManager
import kotlin.math.abs

open class PanelManager {

    interface OnDoubleClickListener {
        fun onDoubleClick(x: Float, y: Float): Boolean
    }

    companion object {
        /**
         * Measured in dp and converted to pixels on each use in offsetRelative.
         */
        private var MAX_MOVE_DISTANCE = 150f
    }

    private lateinit var noteUserData: NoteUserData

    private lateinit var mode: Mode

    private lateinit var context: Context

    private val materialRender: MaterialRender = MaterialRender()

    private val noteFileManager: NoteFileManager

    private var mDefaultStickyColor: Int = -1

    private var limitRelativeOffset = false
    var onDoubleClickListener: OnDoubleClickListener? = null
        set(value) {
            field = value
        }
    private var layerChangedListener: OnLayerChangedListener? = null

    private var mOnSelectMoveListener: OnSelectMoveListener? = null


    /**
     * 是否只支持单页模式
     */
    private var isSinglePageView = false

    /**
     * Locked materials are rejected only when checkLocked is true. Select type 1 admits non-mark
     * pens only. Otherwise a current page is required, and a null current layer counts as shown.
     */
    fun canBeSelected(material: Material, checkLocked: Boolean = true): Boolean {
        if (checkLocked && material is AdvanceMaterial) {
            if (material.isLocked()) {
                return false
            }
        }
        if (noteUserData.getSelectType() == 1) {
            if (material is Pen) {
                if (material.isMark()) {
                    return false
                } else {
                    return true
                }
            }
            return false
        }

        currentPage ?: return false
        return currentPage!!.getCurrentLayer()?.getShow() ?: true
    }

    fun cancelMoveAnimation() {

    }

    fun isEnablePressureEraser(): Boolean {
        return true
    }

    fun getPressureEraserThreshold(): Float {
        return 0.3f
    }

    /**
     * Same mode rules as canBeErased. Lock state, the stroke-only setting and layer visibility are
     * not checked here.
     */
    open fun canPenBeErased(material: Material): Boolean {
        val eraserMode = globalSettings.getEraserMode()
        when (eraserMode) {
            EraserMode.onlyPen -> {
                return material is Pen && !material.isMark()
            }

            EraserMode.onlyMark -> {
                return material.isMark()
            }

            else -> {
                return true
            }
        }
    }

    /**
     * The lock is checked before the eraser mode, so locked materials are never erased in any
     * mode.
     */
    open fun canBeErased(material: Material): Boolean {
        if (material is AdvanceMaterial && material.isLocked()) {
            return false
        }
        val eraserMode = globalSettings.getEraserMode()
        when (eraserMode) {
            EraserMode.onlyPen -> {
                return material is Pen && !material.isMark()
            }

            EraserMode.onlyMark -> {
                return material.isMark()
            }

            else -> {
                // With stroke-only erasing, multimedia, images and text are kept.
                if (noteUserData.getOnlyEraseStroke() && (MultiMediaManager.isMultiMedia(material) || (material is Image) || (material is Text))) {
                    return false
                }
                if (currentPage != null) {
                    val currentLayer = currentPage!!.getCurrentLayer()!!
                    if (!currentLayer.getShow()) {
                        return false
                    }
                }
                // An AudioRecorder is never erased in the default mode.
                return material !is AudioRecorder
            }
        }
    }


    fun removeLongMessage() {

    }

    fun getLongPressedDistance(): Float {
        return 5f
    }

    fun getLongPressedTime(): Long {
        return 650
    }

    fun getPenPressureErase(): Status {
        return Status.erase_size
    }

    open fun setDefaultStickyColor(color: Int) {
        this.mDefaultStickyColor = color
    }

    open fun getDefaultStickyColor(): Int {
        return this.mDefaultStickyColor
    }

    fun isSupportStopShape(): Boolean {
        return false
    }

    fun isInRoom(): Boolean {
        return false
    }

    fun isMark(): Boolean {
        return false
    }

    // 是否支持多指单指移动图片
    fun isSupportMultiFingerMoveImage(): Boolean {
        return false
    }

    fun setFingerMotion(b: Boolean, unMultiDoEvent: PanelEvent?) {

    }

    /**
     * Turns the jump limit off for this one call when noLimit is set. Afterwards it restores the
     * earlier setting rather than forcing it on.
     */
    open fun offsetRelative(x: Float, y: Float, noLimit: Boolean) {
        val lastLimit = limitRelativeOffset
        if (noLimit) {
            limitRelativeOffset = false
        }
        offsetRelative(x, y)
        limitRelativeOffset = lastLimit
    }

    /**
     * Ignored while isOperating. The step is added to the current offset: an offset of 100 plus x
     * = 20 moves to 120.
     */
    open fun offsetRelative(x: Float, y: Float) {
        if (isOperating) return

        // With the limit on, outside DRAW_TEXT and without quick render, a step larger than
        // MAX_MOVE_DISTANCE (converted by Utils.dpiTopixel) on either axis is dropped whole, not
        // clamped. If the limit converts to 300, a step of 320 does nothing.
        if (limitRelativeOffset && context != null && mode != Mode.DRAW_TEXT && !materialRender.getQuickRender()) {
            val maxDistance = Utils.dpiTopixel(context, MAX_MOVE_DISTANCE)
            if (abs(x) > maxDistance || abs(y) > maxDistance) {
                return
            }
        }
        val dx = shapeMatrix.getOffsetX() + x
        val dy = shapeMatrix.getOffsetY() + y
        offset(dx, dy)
    }

    fun handleEventListener(
        eventListenerAction: Int, materials: List<Storeable>?, objects: Any?
    ) {
    }

    fun isSlowDraw(): Boolean {
        return false
    }

    fun isInNetPaint(): Boolean {
        return false
    }

    fun doDrawScreen(rect: Rect? = null, update: Boolean = true) {
    }

    fun handleOnScaleChanged() {

    }

    fun postReDraw(fastRefresh: Boolean) {
        reDraw()
    }

    fun startRebuild() {}

    /**
     * Example: x = 100, scale 2 and paddingX 50 give 150.
     */
    open fun getOffsetXForPosition(paddingX: Float, x: Float): Float {
        return x * getScale() - paddingX
    }

    open fun getOffsetYForPosition(paddingY: Float, y: Float): Float {
        return y * getScale() - paddingY
    }

    /**
     * The background is redrawn before the content. With enableBg both run on a new thread and
     * this call returns at once.
     */
    fun reRenderAll(enableBg: Boolean = false) {
        if (enableBg) {
            Utils.runInNewThread {
                reDrawBackground()
                reDraw()
            }
        } else {
            reDrawBackground()
            reDraw()
        }
    }


    fun setPageIndexOnly(index: Int, shapeMatrix: ShapeMatrix) {}

    fun getSuitScaleShapeMatrix(page: Page, scale: Float): ShapeMatrix {
        return ShapeMatrix()
    }

    fun isAutoCenter(): Boolean {
        return false
    }

    fun getPageWidthWithExtend(page: Page): Rect {
        return Rect()
    }

    fun getSuitCenterPageMatrix(
        doc: NoteDocument?, page: Page, i: Int
    ): ShapeMatrix {
        return ShapeMatrix()
    }

    fun resetBoard() {

    }

    fun getClipRectWithoutExtend(page: Page, shapeMatrix: ShapeMatrix? = null): Rect? {
        return null
    }

    fun handleClickMaterial(x: Float, y: Float): Boolean {
        return false
    }


    fun isDoubleClickForUndo(): Boolean {
        return false
    }

    fun isEnableDoubleClickZoom(): Boolean {
        return true
    }

    fun canUndo(): Boolean {
        return true
    }

    // 是否为左页面
    fun isLeftPage(index: Int): Boolean {
        return true
    }

    fun getPenColor(): Int {
        return Color.BLACK
    }

    fun isSupportMultiPen(): Boolean {
        return false
    }

    fun isTripleFlash(): Boolean {
        return false
    }

    fun handleDrawEventListener(rect: Rect) {

    }

    fun isEnablePathPrediction(): Boolean {
        return true
    }

    fun getMaxPen(): Int {
        return 1
    }

    fun setPenWidth(width: Float) {
    }

    fun getNotePath(): String {
        return note.getNotePath()
    }

    fun getCurrentLayerIndex(): Int {
        return 0
    }

    open fun getLayerChangedListener(): OnLayerChangedListener? {
        return layerChangedListener
    }

    open fun setOnLayerChangedListener(listener: OnLayerChangedListener?) {
        layerChangedListener = listener
    }

    open fun setCurrentLayerIndex(index: Int) {
        // An out-of-range index, or having no current page, is ignored. Setting the index already
        // in use returns before triggerActionChanged, so listeners fire only on a real change.
        if (index >= 0 && currentPage != null && index < currentPage!!.getAllLayers().size) {
            if (noteInfo.getCurrentLayer() == index) return
            noteInfo.setCurrentLayer(index)
            triggerActionChanged(this)
        }
    }

    var actionsDirty = false

    /**
     * Draws every material except Selector that passes the filter: all is true, imageRect is null,
     * or the material intersects imageRect. OfficeMaterial items are only recorded, not drawn. The
     * shared paint uses BlendMode.Darken.
     */
    open fun drawMaterials(canvas: Canvas, sm: ShapeMatrix, materialList: List<Material>, imageRect: Rect?, all: Boolean,
        page: Page
    ) {
        val paint = Paint()
        paint.blendMode = BlendMode.Darken
        val bottomRects = mutableListOf<Material>()
        val isDoc = page.isDocument()
        var officeMaterial: OfficeMaterial? = null
        materialList.forEach { material ->
            if (material !is Selector) {
                if (all || imageRect == null || material.intersect(
                        imageRect
                    )
                ) {
                    if (material is OfficeMaterial) {
                        officeMaterial = material
                    } else {
                        // Forces immediate drawing for this one draw call. The material's own flag
                        // is put back afterwards.
                        val isDrawImmediate =
                            material.isDrawImmediate()
                        material.setDrawImmediate(true)
                        // Bottom marks on a document page are held back and drawn after the rest.
                        // On other pages they are drawn in list order.
                        if (material.isMark() && material.isBottom()) {
                            if (material is Pen) {
                                if (isDoc) {
                                    bottomRects.add(material)
                                } else {
                                    Pen.getPaint(material.getPenInfo(), paint)
                                    material.draw(canvas, sm, paint)
                                }
                            } else if (material is ShapeTool) {
                                if (isDoc) {
                                    bottomRects.add(material)
                                } else {
                                    material.draw(
                                        canvas, sm, true
                                    )
                                }
                            } else {
                                material.draw(
                                    canvas, sm
                                )
                            }
                        } else {
                            material.draw(canvas, sm)
                        }
                        material.setDrawImmediate(
                            isDrawImmediate
                        )
                    }
                }
            }
        }
        // The held-back marks are drawn here, after all other materials, so they land on top. Pens
        // reuse the Darken paint, so they can only darken the pixels beneath them.
        bottomRects.forEach { material ->
            when (material) {
                is Pen -> {
                    Pen.getPaint(material.getPenInfo(), paint)
                    material.draw(canvas, sm, paint)
                }

                is ShapeTool -> {
                    material.draw(canvas, sm, true)
                }

                else -> {
                    material.draw(canvas, sm)
                }
            }
        }
    }


    fun getCurrentPages(): List<Page> {
        return note.getPages()
    }

    fun unselectAll() {

    }

    fun clearAreaSelectAction() {
    }

    fun isSidePanelManager(): Boolean {
        return false
    }

    fun isLockWrite(): Boolean {
        return false
    }

    /**
     * The file name is "n", then Utils.getUUID32(), then ".ncc", inside TEMP_DIR.
     */
    fun generateTempNotePath(): String {
        return TEMP_DIR + "/n" + Utils.getUUID32() + ".ncc"
    }

    fun isDefaultBackgroundMovable(): Boolean {
        return true
    }

    fun saveCurrentNote() {
        noteFileManager.saveNote()
    }

    /**
     * The listener is told first, then each plugin delegate. A null rect means the selection was
     * released, otherwise it ended on the current selectedMaterials.
     */
    open fun onSelectRelease(selectedRect: Rect?) {
        if (mOnSelectMoveListener != null) {
            this.mOnSelectMoveListener!!.onSelectRelease(selectedRect)
        }
        PanelPluginManager.getPanelSelectDelegates().forEach {
            if (selectedRect == null) {
                it.afterSelectedRelease(this@PanelManager)
            } else {
                it.afterSelectedUp(this@PanelManager, this.selectedMaterials)
            }
        }
    }

    open fun setOnSelectMoveListener(mOnSelectMoveListener: OnSelectMoveListener?) {
        this.mOnSelectMoveListener = mOnSelectMoveListener
    }

    open fun hideSelectedMenu() {
        if (mOnSelectMoveListener != null) {
            this.mOnSelectMoveListener!!.hideContentMenu()
        }
    }

    open fun handleAreaMenu(selectedRect: Rect?) {
        if (mOnSelectMoveListener != null) {
            this.mOnSelectMoveListener!!.onSelectArea(selectedRect)
        }
    }

    open fun handleSelectedMenu(x: Float, y: Float) {
        if (mOnSelectMoveListener != null) {
            this.mOnSelectMoveListener!!.onContentMenu(x, y)
        }
    }

    private var _touchDownPage = 0

    private var _downPageIndex = 0

    /**
     * In single-page mode the current page index is returned, whatever was stored. Otherwise this
     * returns the value written by setRealDownPage.
     */
    fun getDownPageIndex(): Int {
        return if (isSinglePageView) currentPageIndex else _downPageIndex
    }

    /**
     * Stores _touchDownPage, not the value read by getDownPageIndex.
     */
    fun setDownPageIndex(page: Int) {
        this._touchDownPage = page
    }

    fun getRealDownPage(): Int {
        return this._downPageIndex
    }

    fun setRealDownPage(page: Int) {
        this._downPageIndex = page
    }

    /**
     * In continuous fixed-page mode with a selection, the page is switched to the touch-down page
     * before the release is reported.
     */
    open fun handleSelectedRelease(selectedRect: Rect?) {
        if (isContinuousFixedPages && isSelected) {
            setPageAndDirty(getTouchDownPage())
        }
        handleSelectedReleaseWithoutSetPage(selectedRect)
    }

    open fun handleSelectedReleaseWithoutSetPage(selectedRect: Rect?) {
        onSelectRelease(selectedRect)
    }

    open fun handleSelectedText(rect: Rect, text: String, isAll: Boolean) {
        if (mOnSelectMoveListener != null) {
            this.mOnSelectMoveListener!!.onSelectText(rect, text, isAll)
        }
    }

    open fun getSelectedText(): String? {
        return this.documentSelectAction?.documentSelector?.getSelectedText()
    }

    /**
     * Does nothing unless both the listener and documentSelectAction are set.
     */
    open fun handleSelectedText(isAll: Boolean) {
        if (mOnSelectMoveListener != null && this.documentSelectAction != null) {
            this.mOnSelectMoveListener!!.onSelectText(
                this.documentSelectAction!!.documentSelector.rect(),
                this.documentSelectAction!!.documentSelector.getSelectedText(),
                isAll
            )
        }
    }

    /**
     * The paste offset is reset before the move is reported.
     */
    open fun handleSelectedMove(rect: Rect?) {
        PasteAction.resetOffsetShapeMatrix()
        if (mOnSelectMoveListener != null) this.mOnSelectMoveListener!!.onSelectMove(rect)
    }

    open fun handleSelectedDown() {
        if (mOnSelectMoveListener != null) {
            this.mOnSelectMoveListener!!.onSelectDown()
        }
    }

    private var documentSelectAction: DocumentSelectAction? = null

}
