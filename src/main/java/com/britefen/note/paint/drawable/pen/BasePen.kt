/*
 * Defines the abstract base that pen materials extend. It gives most `Pen` members neutral
 * defaults: empty paths, false hit tests, width 1, white color and do-nothing hooks, while
 * drawing, bounds, splitting, touch handling, type and serialization stay abstract. Cover,
 * fixed-width and selected states share one bit field, `mFlag`. `writeContent` and both read entry
 * points route through `writeObject` and `readObject`, so a subclass implements storage once.
 * `penInfo` hands out copies of `mInfo`, but its setter keeps the caller's object.
 */
package com.britefen.note.paint.drawable.pen

import android.graphics.Color
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path

import com.britefen.note.paint.Rect
import com.britefen.note.paint.action.Action
import com.britefen.note.paint.core.Page
import com.britefen.note.paint.core.PanelEvent
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.core.PdfContentByte
import com.britefen.note.paint.core.PenType
import com.britefen.note.paint.core.ShapeMatrix
import androidx.compose.ui.graphics.Matrix
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.drawable.Pen
import com.britefen.note.paint.drawable.PenInfo
import com.britefen.note.paint.gson.MaterialStorageInfo
import com.britefen.note.paint.gson.MaterialStorageInfoShort
import com.britefen.note.paint.gson.NoteMaterialInfo
import com.britefen.note.paint.gson.PointF
import com.britefen.note.paint.storage.NoteInput
import com.britefen.note.paint.storage.NoteOutput

abstract class BasePen : Pen {
    override var id: Int = 0

    /**
     * 笔数据
     */
    protected override var mInfo: PenInfo = PenInfo()

    /**
     * Defaults to 2 and changes only through `setVersion`, which `getVersion` reads back.
     */
    private var version = 2

    /**
     * 当前画笔的缩放比例
     */
    private var strokeScale = 1.0f

    /**
     * Bit field for the cover (0x01), fixed-width (0x02) and selected (0x04) states; each state
     * owns one bit, so they combine freely, e.g. covered and selected gives 0x05.
     */
    private var mFlag = 0
    //是否被覆盖
    private val FLAG_COVER = 0x01
    /**
     * Read by `isFixWidth` and written by `setFixWidth`.
     */
    private val FLAG_FIXED_WIDTH = 0x02
    //是否被选中
    private val FLAG_SELECTED = 0x04

    constructor(manager: PanelManager) : super(manager)

    constructor() : super()

    abstract override fun draw(canvas: Canvas, shapeMatrix: ShapeMatrix)

    /**
     * Default does nothing; only subclasses that override it draw through this overload.
     */
    open fun draw(canvas: Canvas, shapeMatrix: ShapeMatrix, edge: Boolean, paint: Paint?) {

    }

    override fun getNoteMaterialInfo(): NoteMaterialInfo? {
        return null
    }

    override fun createNoteMaterialInfo() {

    }

    abstract override fun rect(): Rect

    abstract fun setRect(r: Rect)

    /**
     * 线条拆分
     */
    abstract fun split_v2(
        rect1: Rect,
        rect2: Rect,
        pens: List<Material>,
        actions: List<Action>
    ): Boolean

    /**
     * Returns a new empty `Rect`, not null, unless a subclass overrides it.
     */
    open fun onTouchEvent(
        panelManager: PanelManager,
        event: PanelEvent,
        index: Int
    ): Rect? {
        return Rect()
    }


    /*
     * 添加坐标点
     */
    abstract fun onDownEvent(canvas: Canvas, x: Float, y: Float, width: Float, net: Boolean): Rect?

    abstract fun onMoveEvent(
        canvas: Canvas,
        x: Float,
        y: Float,
        width: Float,
        distance: Float,
        net: Boolean
    ): Rect?

    abstract fun onMoveEvent(
        canvas: Canvas,
        x: Float,
        y: Float,
        width: Float,
        distance: Float,
        net: Boolean,
        event: PanelEvent?,
        index: Int
    ): Rect

    abstract fun onUpEvent(
        canvas: Canvas,
        x: Float,
        y: Float,
        width: Float,
        distance: Float,
        net: Boolean
    ): Rect

    abstract fun onUpEvent(canvas: Canvas, net: Boolean): Rect?

    /**
     * 线条与某条线是否相交
     */
    abstract override fun isCross(x1: Float, y1: Float, x2: Float, y2: Float): Boolean

    /**
     * 笔是否命中区域
     */
    abstract override fun isInRegion(manager: PanelManager, region: Path): Boolean

    override fun intersectRegion(region: Path): Boolean {
        return false
    }

    open fun getBasePath(): Path {
        return Path()
    }

    abstract override fun buildPath(matrix: Matrix)

    open fun relinkPoints(release: Boolean) {
    }

    @Throws(Exception::class)
    override fun writeContent(out: NoteOutput): String? {
        // An empty string means `writeObject` succeeded and null means it reported failure; any
        // exception it throws passes through.
        return if (writeObject(out)) {
            ""
        } else {
            null
        }
    }

    @Throws(Exception::class)
    open fun readContent(`in`: NoteInput, info: MaterialStorageInfo): Boolean {
        return readObject(`in`)
    }

    @Throws(Exception::class)
    override fun readContentV2(`in`: NoteInput, info: MaterialStorageInfoShort?): Boolean {
        return readObject(`in`)
    }

    @Throws(Exception::class)
    abstract override fun writeObject(out: NoteOutput): Boolean

    @Throws(Exception::class)
    abstract override fun readObject(`in`: NoteInput): Boolean

    override val pointCount: Int
        get() {
        return 0
    }

    abstract override fun getPoint(index: Int): PointF?

    override fun getPath(sm: ShapeMatrix): Path {
        return Path()
    }

    open fun getEdgePath(sm: ShapeMatrix): Path {
        return Path()
    }

    override fun containInRect(rect: Rect): Boolean {
        return false
    }

    override fun setColor(color: Int) {
    }

    open fun setPenWidth(width: Float) {

    }

    override fun getStrokeWidth(): Float {
        return 1f
    }

    override fun getColor(): Int {
        return Color.WHITE
    }

    /**
     * 获取画笔类型
     */
    abstract fun getType(): PenType

    abstract fun setType(type: PenType)

    override fun free() {

    }

    /**
     * The setter keeps the given object itself, so later changes by the caller reach this pen. The
     * getter copies `mInfo` into a fresh `PenInfo`, so edits to the returned value do not.
     */
    override var penInfo: PenInfo
        set(info) {
        mInfo = info
    }
        get() {
        val penInfo = PenInfo()
        penInfo.set(mInfo)
        return penInfo
    }

    /**
     * Copies field values into the existing `mInfo`, unlike the `penInfo` setter, which replaces
     * the reference.
     */
    open fun setInfo(info: PenInfo) {
        mInfo.set(info)
    }

    /**
     * Reads and writes `mInfo.alpha` directly, with no copy.
     */
    override var alpha: Int
        get() = mInfo.alpha
        set(alpha) {
        mInfo.alpha = alpha
    }

    //  获取线条的宽度
    open fun getVelWidth(
        index: Int,
        size: Int,
        x: Float,
        y: Float,
        event: PanelEvent
    ): Float {
        // Ignores every argument and falls back to `getStrokeWidth`, which is 1 unless overridden.
        return getStrokeWidth()
    }

    /**
     * Default reports that no split happened and ignores all arguments.
     */
    open fun split_v4(
        r1: Rect,
        r2: Rect,
        region: Path,
        pens: MutableList<Material>,
        actions: List<Action>,
        faraway: Boolean,
        offsetx: Float,
        offsety: Float
    ): Boolean {
        return false
    }

    open fun setVersion(v: Int) {
        version = v
    }

    open fun getVersion(): Int {
        return version
    }

    override fun getName(): String {
        return ""
    }

    override fun checkBuildPath() {
    }

    override fun setSelected(s: Boolean) {
        // Sets or clears only the selected bit and keeps the others, e.g. 0x03 becomes 0x07 when
        // selected and returns to 0x03 when deselected.
        mFlag = if (s) mFlag or FLAG_SELECTED else mFlag and FLAG_SELECTED.inv()
    }

    override fun isSelected(): Boolean {
        return mFlag and FLAG_SELECTED != 0
    }

    open fun getStrokeScale(): Float {
        // Values below 0.2 are raised to 0.2 and stored back, so this getter can change state.
        // `setStrokeScale` accepts anything, so setting 0.1 then reading gives 0.2.
        if (strokeScale < 0.2) {
            strokeScale = 0.2f
        }
        return strokeScale
    }

    open fun setStrokeScale(strokeScale: Float) {
        this.strokeScale = strokeScale
    }

    open fun rebuildPath() {

    }

    override fun setCover(c: Boolean) {
        // Same bit pattern as `setSelected`, applied to the cover bit only.
        mFlag = if (c) mFlag or FLAG_COVER else mFlag and FLAG_COVER.inv()
    }

    override fun isCover(): Boolean {
        return mFlag and FLAG_COVER != 0
    }

    open fun isFixWidth(): Boolean {
        return mFlag and FLAG_FIXED_WIDTH != 0
    }

    open fun setFixWidth(fix: Boolean) {
        // Touches only the fixed-width bit, leaving the cover and selected bits as they were.
        mFlag = if (fix) mFlag or FLAG_FIXED_WIDTH else mFlag and FLAG_FIXED_WIDTH.inv()
    }

    /**
     * 将笔数据画在pdf上
     */
    override fun drawToPdf(canvas: PdfContentByte, height: Float, shape: ShapeMatrix, page: Page) {

    }

    open fun getAverageWidth(): Float {
        // Falls back to `getStrokeWidth` unless a subclass computes an average.
        return getStrokeWidth()
    }

    open fun drawOtherPanelManager(): Boolean {
        return false
    }
}
