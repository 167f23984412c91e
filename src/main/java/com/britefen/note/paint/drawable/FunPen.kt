/*
 * Wraps a BasePen (built as a SteelPen) and forwards almost all drawing, hit testing, selection,
 * timing, link and storage calls to it, returning neutral defaults such as 0, false, an empty Rect
 * or Path, or black when no inner pen exists yet. The inner pen is created by the three-argument
 * constructor or by readContentV2, or it is supplied through setPen. The ShapeMatrix transforms
 * build a Matrix in a fixed order (scale, translate, rotate about a pivot) and hand it to the
 * inner pen's buildPath. A shared, lazily initialised Paint template backs getPaint.
 */
package com.britefen.note.paint.drawable

import android.graphics.Color
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import com.britefen.note.paint.Rect
import com.britefen.note.paint.postRotate
import com.britefen.note.paint.postScale
import com.britefen.note.paint.postTranslate
import com.britefen.note.paint.preScale
import com.britefen.note.paint.setMatrix
import com.britefen.note.paint.setTranslate
import com.britefen.note.paint.transform
import com.britefen.note.paint.action.Action
import com.britefen.note.paint.action.FunPenAction
import com.britefen.note.paint.core.Page
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.core.PdfContentByte
import com.britefen.note.paint.core.ShapeMatrix
import com.britefen.note.paint.drawable.pen.BasePen
import com.britefen.note.paint.drawable.pen.SteelPen
import com.britefen.note.paint.gson.FunPenInfo
import com.britefen.note.paint.gson.LinkInfo
import com.britefen.note.paint.gson.MaterialStorageInfoShort
import com.britefen.note.paint.gson.NoteLinks
import com.britefen.note.paint.gson.NoteMaterialInfo
import com.britefen.note.paint.gson.PointF
import com.britefen.note.paint.storage.NoteInput
import com.britefen.note.paint.storage.NoteOutput
import com.britefen.note.paint.utils.PanelUtils
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.computeBounds
import com.britefen.note.paint.utils.createFrom
import com.britefen.note.paint.utils.createPaint
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

open class FunPen : Pen {

    /**
     * Null until the full constructor, setPen or readContentV2 assigns it, so every forwarding
     * member uses a safe call.
     */
    private var pen: BasePen? = null

    constructor()

    constructor(manager: PanelManager?) : super(manager) {
    }

    /**
     * The id is stored only in the inner pen, so with no pen the getter yields 0 and the setter
     * drops the value.
     */
    override var id: Int
        get() {
        return pen?.id ?: 0
    }
        set(id) {
        pen?.id = id
    }

    constructor(
        manager: PanelManager, info: PenInfo, actions: ArrayList<Action>
    ) : super(manager) {
        // Replaces any existing actions with the given list, and copies info into mInfo before
        // createPen so the new SteelPen receives the updated info.
        this.getActions().clear()
        this.getActions().addAll(actions)
        mInfo.set(info)
        pen = createPen(manager)
    }

    /**
     * Builds a SteelPen that shares this object's mInfo, so later changes to mInfo are visible to
     * it; a fresh pen is made on every call.
     */
    fun createPen(manager: PanelManager): BasePen {
        return SteelPen(manager.context, manager, mInfo)
    }

    override fun containInRect(rect: Rect): Boolean {
        return getPen()?.containInRect(rect) ?: false
    }

    open fun setPen(pen: BasePen) {
        this.pen = pen
    }

    open fun setFixWidth(fix: Boolean) {
        pen?.setFixWidth(fix)
    }

    open fun isFixWidth(): Boolean {
        return pen?.isFixWidth() ?: false
    }

    open fun FunPen() {
    }

    public override fun checkBuildPath() {
        pen?.checkBuildPath()
    }

    override var penInfo: PenInfo
        get() = mInfo
        set(info) {
            super.penInfo = info
        }

    open fun getPen(): BasePen? {
        return pen
    }

    /**
     * Both no-argument path builders do nothing here; only buildPath(matrix) reaches the inner
     * pen.
     */
    override fun buildPathAll(force: Boolean) {
    }

    override fun buildPath() {
    }

    /**
     * Renders an arbitrary path rather than the inner pen's path, working on Path.createFrom(path)
     * and a Paint from createPaint(paint) before transforming and stroking.
     */
    open fun draw(canvas: Canvas, shape: ShapeMatrix, path: Path, paint: Paint) {
        var path = path
        path = Path.createFrom(path)
        val swx: Float = shape.scaleX
        val swy: Float = shape.scaleY
        val dx: Float = shape.offsetX
        val dy: Float = shape.offsetY
        val matrix = Matrix()

        val p = createPaint(paint)
        val scale_rect = Rect()
        val temp_rect: Rect = Rect()
        path.computeBounds(scale_rect, true)
        // Scale around the path's top-left corner, then shift by the shape offset
        temp_rect.left = scale_rect.left * swx - scale_rect.left - dx
        temp_rect.top = scale_rect.top * swy - scale_rect.top - dy
        // preScale runs before the translate, so the net map is x' = x*swx - dx; e.g. left 10, swx
        // 2, dx 5 gives temp left 20-10-5 = 5, and a point at x 20 scales about 10 to 30, then
        // shifts to 35 = 20*2 - 5.
        matrix.setTranslate(temp_rect.left, temp_rect.top)
        matrix.preScale(swx, swy, scale_rect.left, scale_rect.top)
        path.transform(matrix)
        // The stroke width follows the horizontal factor only, so with swx 2 and swy 1 a 3-pixel
        // stroke becomes 6.
        p.strokeWidth = p.strokeWidth * swx
        canvas.drawPath(path, p)
    }

    override fun draw(canvas: Canvas, shape: ShapeMatrix, paint: Paint?) {
        // Both draw overloads draw nothing when there is no inner pen.
        pen?.draw(canvas, shape, true, paint)
    }

    override fun draw(canvas: Canvas, shape: ShapeMatrix) {
        pen?.draw(canvas, shape)
    }

    override fun split_v2(rect1: Rect, rect2: Rect, pens: MutableList<Material>): Boolean {
        // This pen is not split by region; the pens list is left unchanged and the result is
        // always false.
        return false
    }

    override fun intersectRegion(region: Path): Boolean {
        return pen?.intersectRegion(region) ?: false
    }

    override fun intersect(dst: Rect): Boolean {
        // Tests against rect(), which is an empty Rect when there is no inner pen.
        return PanelUtils.isRectImpact(dst, rect())
    }

    override fun rect(): Rect {
        return getPen()?.rect() ?: Rect()
    }

    open fun setRect(rect: Rect) {
        getPen()?.setRect(rect)
    }

    override fun transform(matrix: Matrix) {

    }

    override fun transform(shapeMatrix: ShapeMatrix) {
        // Unlike doTransform, the post operations go to a new Matrix loaded through setMatrix, not
        // to the object matrix() returns; e.g. scale 2, offset (3,0), angle 0 maps a point (1,1)
        // to (2,2) and then to (5,2).
        var mMatrix = Matrix()
        mMatrix.setMatrix(matrix())
        mMatrix.postScale(shapeMatrix.scaleX, shapeMatrix.scaleY)
        mMatrix.postTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY)
        // The rotation pivot is the centre of rotateRect when given, otherwise the centre of the
        // bounds as they stand before this rebuild.
        val rr: Rect? = if (shapeMatrix.rotateRect == null) {
            Rect(rect())
        } else {
            shapeMatrix.rotateRect
        }
        mMatrix.postRotate(shapeMatrix.angle, rr!!.centerX, rr.centerY)
        buildPath(mMatrix)
    }

    override fun isCross(x: Float, y: Float, x2: Float, y2: Float): Boolean {
        return pen?.isCross(x,y,x2,y2) ?: false
    }

    override fun isInRegion(manager: PanelManager, region: Path): Boolean {
        return pen?.isInRegion(manager, region) ?: false
    }

    override fun doTransform(shapeMatrix: ShapeMatrix) {
        // Applies the same scale, translate, rotate order as transform(shapeMatrix), but directly
        // to the matrix returned by matrix().
        val mMatrix: Matrix = matrix()
        mMatrix.postScale(shapeMatrix.scaleX, shapeMatrix.scaleY)
        mMatrix.postTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY)
        val rr: Rect? = if (shapeMatrix.rotateRect == null) {
            Rect(rect())
        } else {
            shapeMatrix.rotateRect
        }
        mMatrix.postRotate(shapeMatrix.angle, rr!!.centerX, rr.centerY)
        buildPath(mMatrix)
    }

    override fun undoTransform(shapeMatrix: ShapeMatrix) {
        // Steps run in reverse of doTransform with negated or reciprocal values, so scale factors
        // must be nonzero; with scale 2, offset (3,0) and angle 0 the point (5,2) goes back to
        // (2,2) and then (1,1).
        val mMatrix: Matrix = matrix()
        mMatrix.postTranslate(-shapeMatrix.offsetX, -shapeMatrix.offsetY)
        mMatrix.postScale(1 / shapeMatrix.scaleX, 1 / shapeMatrix.scaleY)
        val rr: Rect? = if (shapeMatrix.rotateRect == null) {
            Rect(rect())
        } else {
            shapeMatrix.rotateRect
        }
        mMatrix.postRotate(-shapeMatrix.angle, rr!!.centerX, rr.centerY)
        buildPath(mMatrix)
    }

    override fun computeBounds(rect: Rect): Boolean {
        // Reports success without writing anything into rect.
        return true
    }

    override fun buildPath(matrix: Matrix) {
        pen?.buildPath(matrix)
    }

    override fun isSelected(): Boolean {
        return pen?.isSelected() ?: false
    }

    override fun setSelected(selected: Boolean) {
        pen?.setSelected(selected)
    }

    override fun getNoteMaterialInfo(): NoteMaterialInfo? {
        return pen?.getNoteMaterialInfo()
    }

    override fun createNoteMaterialInfo() {
        pen?.createNoteMaterialInfo()
    }

    override fun getNoteLinks(): NoteLinks? {
        return pen?.getNoteMaterialInfo()?.link
    }

    override fun addNoteLink(linkInfo: LinkInfo) {
        // Makes sure material info exists before adding; if the info, its link or its links list
        // is still null, the add is skipped.
        createNoteMaterialInfo()
        pen?.getNoteMaterialInfo()?.link?.links?.add(linkInfo)
    }

    override val isSupportNoteLink: Boolean
        get() = true

    @Throws(Exception::class)
    override fun writeContent(out: NoteOutput): String? {
        return pen?.writeContent(out)
    }

    @Throws(Exception::class)
    override fun readContentV2(fin: NoteInput, info: MaterialStorageInfoShort?): Boolean {
        // A null info sends reading to readObject; otherwise any i other than "1" must decode as
        // FunPenInfo (unknown keys ignored), and a decode failure also falls back to readObject.
        info ?: return readObject(fin)
        if (!"1".equals(info.i)) {
            // The stored info must parse as FunPenInfo, otherwise fall back to the legacy reader
            val format = Json { ignoreUnknownKeys = true }
            val funPenInfo: FunPenInfo? = try {
                format.decodeFromString<FunPenInfo>(info.i)
            } catch (e: Exception) {
                null
            }
            funPenInfo ?: return readObject(fin)
        }

        // Without a panel manager this reports success without reading any content or creating a
        // pen.
        val manager = panelManager ?: return true

        // Each read replaces the previous inner pen with a new SteelPen; the immediate flag copies
        // this object's value during the read and is set to true afterwards whatever it was
        // before.
        pen = createPen(manager)
        pen?.setImmediate(isImmediate())
        val ret = pen?.readContentV2(
            fin, info
        ) ?: false
        pen?.setImmediate(true)
        return ret
    }

    @Throws(Exception::class)
    override fun writeObject(out: NoteOutput): Boolean {
        // Writes in a fixed order: serialVersionUID, id, colour, stroke width, then the inner
        // pen's own data; with no pen the header carries 0, black and 0 and no pen data follows.
        out.write(Utils.intToByteArray(serialVersionUID.toInt()))
        out.write(Utils.intToByteArray(id))
        out.write(Utils.intToByteArray(getColor()))
        out.write(Utils.floatToByte(getStrokeWidth()))
        pen?.writeObject(out)
        return true
    }

    @Throws(Exception::class)
    override fun readObject(input: NoteInput): Boolean {
        return true
    }

    override fun getColor(): Int {
        // Defaults to opaque black when there is no inner pen.
        return pen?.getColor() ?: Color.BLACK
    }

    override fun setColor(color: Int) {
        pen?.setColor(color)
    }

    override fun getPath(shapeMatrix: ShapeMatrix): Path {
        return getPen()?.getPath(shapeMatrix) ?: Path()
    }

    open fun getBasePath(): Path? {
        return getPen()?.getBasePath()
    }

    open fun getEdgePath(shapeMatrix: ShapeMatrix?): Path? {
        // shapeMatrix is only dereferenced when a pen exists, so a null argument then throws
        // NullPointerException.
        return getPen()?.getEdgePath(shapeMatrix!!)
    }

    override fun getStrokeWidth(): Float {
        return getPen()?.getStrokeWidth() ?: 0f
    }

    override val pointCount: Int
        get() {
        return getPen()?.pointCount ?: 0
    }

    open fun onDownEvent(
        canvas: Canvas,
        x: Float,
        y: Float,
        width: Float,
        net: Boolean
    ): Rect? {
        return pen?.onDownEvent(canvas, x, y, width, net)
    }

    open fun onMoveEvent(
        canvas: Canvas,
        x: Float,
        y: Float,
        width: Float,
        distance: Float,
        net: Boolean
    ): Rect? {
        return pen?.onMoveEvent(canvas, x, y, width, distance, net)
    }

    override var alpha: Int
        get() = super.alpha
        set(alpha) {
        pen?.alpha = alpha
    }

    override fun isCover(): Boolean {
        return pen?.isCover() ?: false
    }

    override fun setCover(isCover: Boolean) {
        pen?.setCover(isCover)
    }

    override fun free() {
        pen?.free()
    }

    override var startTime: Int
        get() {
        // Start and end times are kept by the inner pen and read as 0 without one.
        return pen?.startTime ?: 0
    }
        set(startTime) {
        pen?.startTime = startTime
    }

    override var endTime: Int
        get() {
        return pen?.endTime ?: 0
    }
        set(endTime) {
        pen?.endTime = endTime
    }

    open fun onUpEvent(
        canvas: Canvas,
        x: Float,
        y: Float,
        width: Float,
        distance: Float,
        net: Boolean
    ): Rect? {
        return pen?.onUpEvent(canvas, x, y, width, distance, net)
    }

    open fun getStrokeScale(): Float {
        // Stroke scale and average width read as 0 without an inner pen, and setStrokeScale is
        // then ignored.
        return pen?.getStrokeScale() ?: 0f
    }

    open fun setStrokeScale(strokeScale: Float) {
        pen?.setStrokeScale(strokeScale)
    }

    open fun rebuildPath() {
        pen?.rebuildPath()
    }

    override fun getPoint(i: Int): PointF? {
        return pen?.getPoint(i)
    }

    open fun getAverageWidth(): Float {
        return pen?.getAverageWidth() ?: 0f
    }

    override fun drawToPdf(canvas: PdfContentByte, height: Float, shape: ShapeMatrix, page: Page
    ) {
    }

    override fun newInstance(manager: PanelManager): FunPen {
        // The copy has no inner pen until setPen or readContentV2 gives it one.
        return FunPen(manager)
    }

    companion object {

        /**
         * Template shared by all FunPen instances; it is created and set up by
         * FunPenAction.initPaint on the first getPaint() call, and callers receive
         * createPaint(mPaint) rather than the template itself.
         */
        private var mPaint: Paint? = null
        fun getPaint(): Paint {
            if (mPaint == null) {
                mPaint = Paint()
                FunPenAction.initPaint(mPaint!!)
            }

            return createPaint(mPaint!!)
        }

        fun getPaint(info: PenInfo): Paint {
            // Builds a paint from the given info through Pen.getPaint, bypassing the cached
            // template.
            return Pen.getPaint(info)
        }
    }
}
