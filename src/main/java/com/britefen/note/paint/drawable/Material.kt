/*
 * Material is the abstract base for items drawn on a note canvas. It keeps selection, an undoable
 * validity status, colours, alpha, a resource path and optional note-material info that holds a
 * mind-map target and note links. Its transform state works in layers: setMoveMatrix loads a base
 * matrix from a stream, doTransform and undoTransform push and pop ShapeMatrix entries, and
 * resetMoveMatrix rebuilds moveMatrix from the base plus every entry. writeObject and readObject
 * serialise a version, an id and an angle in the same order. Drawing, hit testing and region
 * checks return defaults that subclasses are meant to override.
 */
package com.britefen.note.paint.drawable

import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import com.britefen.note.paint.Rect
import com.britefen.note.paint.action.Action
import com.britefen.note.paint.core.Context
import com.britefen.note.paint.core.PageKey
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.core.ShapeMatrix
import com.britefen.note.paint.gson.LinkInfo
import com.britefen.note.paint.gson.MaterialStorageInfoShort
import com.britefen.note.paint.gson.NoteLinks
import com.britefen.note.paint.gson.NoteMaterialInfo
import com.britefen.note.paint.postConcat
import com.britefen.note.paint.preScale
import com.britefen.note.paint.mapRadius
import com.britefen.note.paint.setMatrix
import com.britefen.note.paint.postRotate
import com.britefen.note.paint.setTranslate
import com.britefen.note.paint.storage.NoteInput
import com.britefen.note.paint.storage.NoteOutput
import com.britefen.note.paint.ui.Colors
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.XLog
import java.util.ArrayList
import kotlin.random.Random

/**
 * 材料 抽象类
 */
@StabilityInferred(parameters = 0)
abstract class Material(var panelManager: PanelManager? = null) {
    private var _immediate = true

    open fun isImmediate(): Boolean {
        return this._immediate
    }
    open fun setImmediate(i: Boolean) {
        _immediate = i
    }
    /**
     * Starts from moveMatrix and then post-concatenates the current shapeMatrix field (translate,
     * then pre-scale, with no rotation), so the scale of a transform not yet committed is
     * included. The factor comes from mapRadius(1f) on the combined matrix.
     */
    open fun getScale() : Float {
        val matrix = Matrix()
        val m2 = Matrix()
        matrix.postConcat(moveMatrix)
        m2.reset()
        val sm = shapeMatrix
        m2.setTranslate(sm.offsetX, sm.offsetY)
        m2.preScale(sm.scaleX, sm.scaleY)
        matrix.postConcat(m2)
        return matrix.mapRadius(1.0f)
    }


    /**
     * Stays -1 until it is assigned. readObject overwrites it from the stream, and generateId can
     * supply a fresh value.
     */
    open var id = -1

    open var angle = 0f

    open val isMark = false

    private var mSelected = false
    private var mHistoryStatus: MutableList<Int>? = null
    /**
     * Moves between STATUS_NORMAL and STATUS_UNVALID through unvalid() and valid(). mHistoryStatus
     * acts as a stack of the earlier values.
     */
    protected var status = STATUS_NORMAL

    open fun isSelected(): Boolean {
        return mSelected
    }

    open fun setSelected(selected: Boolean) {
        mSelected = selected
    }

    private var _alpha = 255
    open var alpha: Int
        get() = this._alpha
        set(a) {
            this._alpha = a
        }
    /**
     * Alpha support follows fillability, and the base isFillable returns false, so a plain
     * Material reports no alpha support.
     */
    open fun isSupportsAlpha(): Boolean {
        return isFillable()
    }

    private var _bottom = false

    open var isBottom: Boolean
        get() = _bottom
        set(b) {
            _bottom = b
        }

    open fun setMarkBottom(b: Boolean) {}

    open fun getName(): String {
        return this::class.simpleName ?: ""
    }

    fun selectionRect(): Rect {
        return rect()
    }




    /**
     * The check is inclusive, so shared edges count as contained. Example: r = (0,0,10,10)
     * contains a material rect of (0,0,10,5).
     */
    open fun containInRect(r: Rect): Boolean {
        val rect = rect()
        var isContain = false
        if (r.left <= rect.left && r.top <= rect.top && r.right >= rect.right && r.bottom >= rect.bottom) {
            isContain = true
        }
        return isContain
    }

    open fun inMaterial(x: Float, y: Float): Boolean {
        val rect = rect()
        return rect.contains(x, y)
    }

    fun isValid(): Boolean {
        return status != STATUS_UNVALID
    }

    /**
     * Pushes the current status before marking the material invalid. Calling this twice pushes
     * STATUS_UNVALID itself, so valid() must be called the same number of times to get back to the
     * original status.
     */
    open fun unvalid() {
        if (null == mHistoryStatus) {
            mHistoryStatus = ArrayList()
        }
        mHistoryStatus!!.add(status)
        status = STATUS_UNVALID
    }

    /**
     * Pops the most recently saved status, or falls back to STATUS_NORMAL when the history is
     * empty. Example: NORMAL, then unvalid, unvalid, valid leaves UNVALID, and one more valid
     * gives NORMAL.
     */
    open fun valid() {
        if (null == mHistoryStatus) {
            mHistoryStatus = ArrayList()
        }
        if (mHistoryStatus!!.size > 0) {
            status = mHistoryStatus!!.removeLast()
        } else {
            status = STATUS_NORMAL
        }
    }

    open fun canDrawForScreenShot(): Boolean {
        return true
    }

    /**
     * writeObject writes this as the first 4-byte int. readObject compares the value it reads
     * against 20171226 to decide whether an angle follows.
     */
    private var serialVersionUID = 20181225L

    //mMoveMatrix 用来保存缩放、移动后的Matrix
    private var mMoveMatrix: Matrix? = null
    /**
     * 获取tool在画布上的Matrix
     * 注意：这个Matrix是tool整合了所有的变换后的Matrix
     */
    open val moveMatrix: Matrix
        get() = mMoveMatrix ?: Matrix().also { mMoveMatrix = it }

    /**
     * 储存move matrix数组的前9个值
     * @param output: NoteOutput
     */
    open fun saveMoveMatrix(output: NoteOutput) {
        // Writes exactly nine entries of moveMatrix.values, which matches the nine floats
        // setMoveMatrix reads back.
        val length = 9
        val matrixVal = moveMatrix
        for (i in 0 until length) {
            Utils.writeToStream(matrixVal.values[i], output)
        }
    }

    /**
     * Reads nine floats through one reused 4-byte buffer. The resulting matrix goes into both
     * mBaseMatrix and moveMatrix, so a later resetMoveMatrix starts from this loaded matrix
     * instead of identity.
     */
    open fun setMoveMatrix(input: NoteInput) {
        val length = 9
        var buf = ByteArray(4)
        val datas = FloatArray(length)
        for (i in 0 until length) {
            datas[i] = Utils.readInputStreamFloat(input, buf)
        }
        if (mBaseMatrix == null) {
            mBaseMatrix = Matrix()
        }
        val m = Matrix(datas)
        if (mBaseMatrix != null) {
            mBaseMatrix!!.setMatrix(m)
        }
        moveMatrix.setMatrix(m)
    }

    protected var _noteMaterialInfo: NoteMaterialInfo? = null

    open fun getNoteMaterialInfo(): NoteMaterialInfo? {
        return _noteMaterialInfo
    }

    /**
     * Creates the info object lazily. setMindMapTarget and addNoteLink call this first so they can
     * write into it.
     */
    open fun createNoteMaterialInfo() {
        if (_noteMaterialInfo == null) {
            _noteMaterialInfo = NoteMaterialInfo()
        }
    }

    open fun setMindMapTarget(target: MindMapTarget?) {
        createNoteMaterialInfo()
        _noteMaterialInfo?.mind = target
    }

    open fun getMindMapTarget(): MindMapTarget? {
        // Returns null both when no info exists and when the info has no mind target.
        if (_noteMaterialInfo != null && _noteMaterialInfo!!.mind != null) {
            return _noteMaterialInfo!!.mind
        }
        return null
    }

    open val isSupportNoteLink: Boolean
        get() = false

    open fun getNoteLinks(): NoteLinks? {
        val info = getNoteMaterialInfo()
        return info?.link
    }

    /**
     * Creates the info object and its NoteLinks container on demand, then appends linkInfo to the
     * links collection.
     */
    open fun addNoteLink(linkInfo: LinkInfo) {
        createNoteMaterialInfo()
        if (_noteMaterialInfo == null) {
            XLog.dbg("_noteMaterialInfo is null")
            return
        }
        if (_noteMaterialInfo!!.link == null) {
            _noteMaterialInfo!!.link = NoteLinks()
        }
        _noteMaterialInfo!!.link!!.links.add(linkInfo)
    }

    /**
     * A missing info or link container, a negative index, or an index of size or more returns
     * false and changes nothing. Example: with two links, index 2 returns false and index 1
     * removes the last one.
     */
    open fun removeNoteLink(index: Int): Boolean {
        if (_noteMaterialInfo != null && _noteMaterialInfo!!.link != null) {
            if (_noteMaterialInfo!!.link!!.links.size <= index || index < 0) {
                return false
            }
            _noteMaterialInfo!!.link!!.links.removeAt(index)
            return true
        }
        return false
    }

    protected var mSelfMatrix: Matrix? = null

    /**
     * Creates mSelfMatrix once and then returns that same instance on every call, so callers that
     * mutate it change the material's state.
     */
    fun matrix(): Matrix {
        if (mSelfMatrix == null) {
            mSelfMatrix = Matrix()
        }
        return mSelfMatrix ?: Matrix()
    }

    /**
     * getActions returns this live list, so callers read and modify the material's own records
     * directly.
     */
    private val actions: MutableList<Action> = ArrayList()

    /**
     * 获取材料的操作记录列表
     */
    fun getActions(): MutableList<Action> {
        return actions
    }

    fun addAction(action: Action) {}

    open fun free() {}

    /**
     * Backs shapeMatrix, which is created on first access. doTransform and undoTransform reset it
     * after each commit or undo.
     */
    private var mShapeMatrix: ShapeMatrix? = null

    /**
     * 获取材料变换相关的矩阵信息
     */
    //永远不要返回Null
    val shapeMatrix: ShapeMatrix
        get() {
            if (mShapeMatrix == null) {
                mShapeMatrix = ShapeMatrix()
            }
            return mShapeMatrix ?: ShapeMatrix()
        }

    open fun isCover(): Boolean {
        return false
    }
    open fun setCover(c: Boolean) {}

    open var isCanCover: Boolean
        get() = true
        set(c) {}

    /**
     * The starting matrix for resetMoveMatrix. setMoveMatrix fills it, and otherwise
     * resetMoveMatrix defaults it to a new Matrix().
     */
    protected var mBaseMatrix: Matrix? = null

    private var mShapeMatrixs: ArrayList<ShapeMatrix>? = null
    /**
     * Returns the live list of committed transforms in the order they were applied. doTransform
     * appends to it and undoTransform removes from its end.
     */
    open fun getShapeMatrixs(): ArrayList<ShapeMatrix> {
        if (mShapeMatrixs == null) {
            mShapeMatrixs = ArrayList()
        }
        return mShapeMatrixs ?: ArrayList()
    }

    /**
     * Rebuilds moveMatrix from nothing: reset, post-concat the base matrix, then for each
     * committed entry build translate plus pre-scale, add a rotation about rotateRect's centre
     * only when rotateRect is set, and post-concat the result. Later entries are therefore applied
     * after earlier ones.
     */
    protected open fun resetMoveMatrix() {
        val matrix = Matrix()
        val moveMatrix = moveMatrix
        moveMatrix.reset()
        if (mBaseMatrix == null) {
            mBaseMatrix = Matrix()
        }
        val shapeMatrixs = getShapeMatrixs()
        moveMatrix.postConcat(mBaseMatrix!!)
        for (sm in shapeMatrixs) {
            matrix.reset()
            matrix.setTranslate(sm.offsetX, sm.offsetY)
            matrix.preScale(sm.scaleX, sm.scaleY)
            val rotateRect = sm.rotateRect
            if (rotateRect != null) matrix.postRotate(sm.angle, rotateRect.centerX, rotateRect.centerY)
            moveMatrix.postConcat(matrix)
        }
    }

    /**
     * 对该材料应用一次变换
     * @param shapeMatrix
     */
    open fun doTransform(shapeMatrix: ShapeMatrix) {
        // Clears the live shapeMatrix, stores a ShapeMatrix built from the argument, and then
        // recomputes moveMatrix from the whole list.
        this.shapeMatrix.reset()
        getShapeMatrixs().add(ShapeMatrix(shapeMatrix))
        resetMoveMatrix()
    }

    /**
     * 取消上一次的变换
     * @param shapeMatrix：认为必须和上一次执行的变换是对应的，但是未做验证的
     */
    open fun undoTransform(shapeMatrix: ShapeMatrix) {
        // Removes the last committed entry whatever the argument is. With an empty list it returns
        // before resetting anything.
        if (getShapeMatrixs().size < 1) return
        getShapeMatrixs().removeAt(getShapeMatrixs().size - 1)
        this.shapeMatrix.reset()
        resetMoveMatrix()
    }

    open fun transform(shapeMatrix: ShapeMatrix) {
    }

    open fun transform(matrix: Matrix) {
    }

    /**
     * 绘制出当前材料(画布坐标系)
     * @param canvas
     */
    open fun draw(canvas: Canvas, shapeMatrix: ShapeMatrix) {}

    /**
     * 使用指定画笔绘制出当前材料
     * @param canvas
     * @param shapeMatrix
     * @param paint
     */
    open fun draw(canvas: Canvas, shapeMatrix: ShapeMatrix, paint: Paint?) {}

    /**
     * 检查是否与指定矩形交叉
     * @param rect: 指定矩形
     */
    open fun intersect(rect: Rect): Boolean {
        return false
    }

    /**
     * The zero-size default is what selectionRect, containInRect and inMaterial use unless a
     * subclass overrides this.
     */
    open fun rect(): Rect {
        return Rect.makeWH(0f, 0f)
    }

    private var mFillColour = Colors.TRANSPARENT
    open fun getFillColor(): Int {
        return mFillColour
    }

    open fun setFillColor(color: Int) {
        mFillColour = color
    }

    open fun isFillable(): Boolean {
        return false
    }

    open fun isImageType(): Boolean {
        return false
    }

    open fun isColorable(): Boolean {
        return true
    }

    private var mColour = Colors.TRANSPARENT
    open fun getColor(): Int {
        return mColour
    }

    open fun setColor(color: Int) {
        mColour = color
    }

    open fun setManager(panelManager: PanelManager) {
        this.panelManager = panelManager
    }

    // line width for outline's paint
    open fun getStrokeWidth() : Float{
        return 0.0f
    }

    // line width for outline's paint, default drawable stroke with is 0.0f, abstract classes of materials may have their own implementation
    open fun setStrokeWidth(w: Float) {}

    // 判断材料有没有在区域region内
    open fun intersectRegion(region: Path): Boolean {
        return false
    }

    open fun isInRegion(manager: PanelManager, path: Path): Boolean {
        return false
    }

    // 是否和线(x1,y1)(x2,y2) 相交
    open fun isCross(x1: Float, y1: Float, x2: Float, y2: Float): Boolean {
        return false
    }
    // 是否可旋转
    open fun isRotatable(): Boolean {
        return false
    }

    open fun setWriteFullPath(full: Boolean) {}

    /**
     * 写入材料内容
     * @param output: NoteOutput
     */
    open fun writeContent(output: NoteOutput): String? {
        // Maps writeObject's result to an empty string on success and to null on failure.
        return if (writeObject(output)) "" else null
    }

    /**
     * 重新创建相同实例
     * @return Material
     */
    abstract fun newInstance(manager: PanelManager): Material

    /**
     * Writes three 4-byte fields in order: the version (20181225 as an int), the id and the angle.
     * readObject reads them back in that same order.
     */
    open fun writeObject(output: NoteOutput): Boolean {
        output.write(Utils.intToByteArray(serialVersionUID.toInt()))
        output.write(Utils.intToByteArray(id))
        output.write(Utils.floatToByte(angle))
        return true
    }

    private var readVersionUID = 0
    /**
     * 读取材料 文件类型
     * @param input: NoteInput
     */
    open fun readObject(input: NoteInput): Boolean {
        // The angle is read only when the version is above 20171226. Streams written by
        // writeObject (version 20181225) carry it, and older ones leave angle at its current
        // value.
        val byteArray = ByteArray(4)
        readVersionUID = Utils.readInputStreamInt(input, byteArray)
        this.id = Utils.readInputStreamInt(input, byteArray)
        if (readVersionUID > 20171226L) {
            angle = Utils.readInputStreamFloat(input, byteArray)
        }
        return true
    }

    /**
     * 读取材料 文件类型(UUID-Material型)
     * @param fin: NoteInput
     * @param info: MaterialStorageInfoShort
     */
    open fun readContentV2(fin: NoteInput, info: MaterialStorageInfoShort?): Boolean {
        // The default ignores info and reads only the common header through readObject. The
        // pageKey overload below also drops its key and delegates here.
        return readObject(fin)
    }

    open fun readContentV2(fin: NoteInput, info: MaterialStorageInfoShort?, pageKey: PageKey): Boolean {
        return readContentV2(fin, info)
    }

    /**
     * 对于依赖外部资源的材料,提供资源路径和赋值资源路径接口
     */
    private var _resPath = ""
    open fun get_resPath(): String {
        return _resPath
    }

    open fun set_resPath(path: String) {
        _resPath = path
    }

    /**
     * Routes through get_resPath and set_resPath, so a subclass that overrides those also changes
     * resPath and setResPath.
     */
    open val resPath: String?
        get() = get_resPath()
    open fun setResPath(resPath: String) {
        set_resPath(resPath)
    }

    /**
     * 移动资源路径到本地路径目录[toPath]当前路径是[getResPath()]
     */
    open fun moveResPath(toPath: String?): Boolean{
        return true
    }

    /**
     * Kept separately from _immediate. The two flags have their own getters and setters.
     */
    private var drawImmediate = false

    open fun setDrawImmediate(immediate: Boolean) {
        drawImmediate = immediate
    }

    open fun isDrawImmediate(): Boolean {
        return drawImmediate
    }



    companion object {
        const val TYPE_FILL = 0
        const val TYPE_STROKE = 1
        const val MODE_FILL = 0
        const val MODE_STROKE = 1
        /**
         * STATUS_NORMAL is a var, unlike the two const status values below it.
         */
        private var STATUS_NORMAL = 0
        private const val STATUS_SELECTED = 1
        private const val STATUS_UNVALID = 2
        fun getSTATUS_NORMAL(): Int {
            return STATUS_NORMAL
        }

        fun getSTATUS_SELECTED(): Int {
            return STATUS_SELECTED
        }

        fun getSTATUS_UNVALID(): Int {
            return STATUS_UNVALID
        }

        fun setSelectedPaint(context: Context?, paint: Paint, color: Int) {
        }

        /**
         * Shifts the current time left by 12 bits and truncates it to Int, then adds a random
         * value masked to 0..4095. The shift clears the low 12 bits, so the random part lands
         * there without carrying. Example: time 1 with random 5 gives 4096 + 5 = 4101. Truncation
         * keeps only the low 32 bits, so the result can be negative.
         */
        fun generateId(manager: PanelManager): Int {
            val left = Utils.currentTime()
            val random = Random.nextInt() and 0xFFF
            val leftI = (left shl 12).toInt()
            return leftI + random
        }

        fun noteLinkFlag(): Int {
            return -2128412671
        }
    }
}
