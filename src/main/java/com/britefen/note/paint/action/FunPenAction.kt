/*
 * Turns pointer events into pen strokes on a PanelManager canvas and records each finished stroke
 * as an undoable action. onTouch either draws a laser dot or sends pointers to handleTouch. In
 * multi-pen mode every pointer is sent; in single-pen mode only pointer id 0 is. handleTouch keeps
 * a live pen for each pointer id in the slots of TouchPaintData and draws it while the pointer
 * moves. When the pointer lifts, it wraps the pen in a FunPen or MarkFunPen, creates a new
 * FunPenAction and hands both to the material manager. Gesture state (mMaxId, mPens,
 * mAllUpdateRect) is reset on a down event and cleared on the final up. A DrawThread merges screen
 * rects queued by drawScreenInThread and redraws them when a one-permit semaphore wakes it.
 */
package com.britefen.note.paint.action

import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.input.pointer.PointerEventType

import com.britefen.note.paint.Rect
import com.britefen.note.paint.core.Page
import com.britefen.note.paint.core.PanelEvent
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.core.PathPrediction
import com.britefen.note.paint.core.PenType
import com.britefen.note.paint.core.ShapeMatrix
import com.britefen.note.paint.core.Status
import com.britefen.note.paint.core.isDown
import com.britefen.note.paint.drawable.FunPen
import com.britefen.note.paint.drawable.MarkPen
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.drawable.Pen
import com.britefen.note.paint.drawable.PenInfo
import com.britefen.note.paint.drawable.pen.BasePen
import com.britefen.note.paint.drawable.pen.MarkFunPen
import com.britefen.note.paint.drawable.pen.PointData
import com.britefen.note.paint.drawable.pen.SteelPen
import com.britefen.note.paint.gson.PointF
import com.britefen.note.paint.storage.NoteInput
import com.britefen.note.paint.storage.NoteOutput
import com.britefen.note.paint.storage.Storeable
import com.britefen.note.paint.utils.PanelConstants
import com.britefen.note.paint.utils.PanelUtils
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.clean
import com.britefen.note.paint.utils.drawLaserCircle
import com.britefen.note.paint.utils.formats
import com.britefen.note.paint.utils.synchronized_

import kotlinx.coroutines.sync.Semaphore

/**
 * 电子笔动作
 */
@StabilityInferred(parameters = 0)
class FunPenAction : PenAction {
    protected override var serialVersionUID: Long = 1234L

    /**
     * Stored and returned by setNormalDraw only; nothing else in this class reads it.
     */
    override var mNormalDraw: Boolean = false


    /**
     * 设置正常绘制
     *
     * @param normal
     */
    override fun setNormalDraw(normal: Boolean): Unit {
        mNormalDraw = normal
    }






    /**
     * A single PenInfo shared by every stroke this action starts: handleTouch writes the current
     * color, width, alpha and bottom flag into it and passes it to each new pen through setInfo.
     */
    private val mInfo = PenInfo()
    private var pen: BasePen? = null
    @Transient
    private var mPointDatas: TouchPaintData? = TouchPaintData()
    @Transient
    private var mAllUpdateRect: Rect? = null
    /**
     * FunPens finished during the current gesture, in finish order; cleared on a down event, on
     * every up event and by clearStatus.
     */
    private val mPens: MutableList<FunPen> = ArrayList()
    /**
     * -1 means no gesture is active; a down event sets it to 0 and each handled pointer raises it
     * to the highest id seen, which bounds the slot scans in getPens and getEffectedRect.
     */
    private var mMaxId: Long = -1
    private var count = 0
    private val flashRect = Rect()


    /**
     * Starts with its one permit free, so the first acquire in DrawThread passes at once;
     * afterwards each release from drawScreenInThread or destroyDrawThread lets the loop run once
     * more.
     */
    private val sDrawSem: Semaphore  = Semaphore(1,0)
    /**
     * Queue of screen rects waiting for DrawThread; every access goes through synchronized_ on the
     * list itself.
     */
    internal val sUpdateRectList: MutableList<Rect> = ArrayList()
    private var touchOffsetX = 0f
    private var touchOffsetY = 0f
    private var sDrawThread: DrawThread? = null
    private var mPaintInOffice = false
    private var downTime = 0L
    private var eventTime = 0L
    /**
     * Pen width read from the manager at the down event and written back to it after the final up.
     */
    private var mSaveWidth = 0f
    /**
     * lastX/lastY hold the previous touch position and sLastX/sLastY the one before it, so each
     * call sees the last three points; a down event seeds all four with the touch point.
     */
    private var lastX = 0f
    private var lastY = 0f
    private var sLastX = 0f
    private var sLastY = 0f
    private var lastStart = 0
    /**
     * Grows by the screen rect of every finished gesture; nothing in this class empties it.
     */
    private val sClearRect = Rect()
    /**
     * True from the first handled touch until the final up or upRelease; setWorking lets callers
     * change it.
     */
    private var sWorking = false




    /**
     * Used by createAction: the finished FunPen becomes this action's only material, so undo and
     * redo add and remove exactly that pen.
     */
    constructor(pen: FunPen) : super(pen) {
        materials.add(pen)
        initPaintBase()
    }

    override fun setPenColor(color: Int) {
        mInfo!!.color = color
    }


    /**
     * 获取画笔颜色
     *
     * @return
     */
    public override val penColor: Int
        get() = mInfo!!.color

    /**
     * Writes into the shared mInfo, so it changes the width of pens that receive mInfo later; the
     * return value is always 0.
     */
    public override fun setPenWidth(width: Float): Int {
        mInfo!!.width = width
        return 0
    }

    public override val penWidth: Float
        get() = mInfo!!.width

    /**
     * Keeps the given pen in a field but adds nothing to materials, so undo and redo on such an
     * action change nothing and return an empty rect.
     */
    constructor(pen: BasePen? = null) : super() {
        this.pen = pen
        initPaintBase()
    }

    /**
     * Registers this action in the material's own action list; the material manager is not
     * touched.
     */
    override fun doAction(manager: PanelManager, material: Material) {
        material.getActions().add(this)
    }

    /**
     * Removes this action's materials from the list returned by getTargeMaterials and returns the
     * union of their rects so the caller can redraw that area. The rect stays empty when there is
     * no current page, or when the action belongs to a page other than the current one.
     */
    override fun undo(manager: PanelManager): Rect {
        val ms = getTargeMaterials(manager)
        val rect = Rect()
        val currentPage = manager.currentPage
        if(currentPage == null ){
            return rect
        }
        ms.removeAll(materials)
        for (m in materials) {
            rect.union(m.rect())
        }
        // An action without a page is treated as belonging to the current page, so its rect is
        // kept.
        if (currentPage !== page) if (page != null) rect.setEmpty()
        return rect
    }

    /**
     * Mirror of undo: puts this action's materials back into the target list and returns the same
     * union rect, with the same empty-rect rules.
     */
    override fun redo(manager: PanelManager): Rect {
        val ms = getTargeMaterials(manager)
        val rect = Rect()
        val currentPage = manager.currentPage
        if(currentPage == null ){
            return rect
        }
        ms.addAll(materials)
        for (m in materials) {
            rect.union(m.rect())
        }
        if (currentPage !== page) if (page != null) rect.setEmpty()
        return rect
    }

    /**
     * Materials are dropped before the parent class frees the rest, so this action no longer
     * refers to its pens.
     */
    override fun free() {
        materials.clear()
        super.free()
    }

    /**
     * 初始化画笔
     *
     * @param paint
     */
    public override fun initPaint(paint: Paint) {
        paint.isAntiAlias = true
        paint.strokeCap = StrokeCap.Round
        paint.style = PaintingStyle.Stroke
        paint.strokeJoin = StrokeJoin.Round
    }

    public override fun initPaintBase(): Unit {

    }

    /**
     * The most recently finished FunPen of the current gesture, or null once mPens has been
     * cleared by an up event or clearStatus.
     */
    val lastPen: FunPen?
        /**
         * 获取最后一支画笔
         *
         * @return {@link FunPen}
         */
        get() {
            val size = mPens.size
            return if (size > 0) mPens[size - 1] else null
        }

    /**
     * 获取画笔集合
     *
     * @return {@link Pen}
     */
    public override fun getPens(): MutableList<BasePen> {
        val pens: MutableList<BasePen> = ArrayList()
        // The slot table is transient, so it may be missing; a fresh one has no pens, which gives
        // an empty result.
        if (mPointDatas == null) {
            mPointDatas = TouchPaintData()
        }
        val maxId = getMaxId() * 1
        val max = if ((maxId > mPointDatas!!.maxCount)) mPointDatas!!.maxCount else getMaxId().toInt()

        var i = 0
        val tempLength: Int = max;
        if (mPointDatas != null) {
            while (i <= tempLength) {
                val pointData = mPointDatas?.get(i)
                if (pointData != null) {
                    val pen = pointData.pen
                    if (pen != null) {
                        pens.add(pen)
                    }
                }
                if (i == tempLength) {
                    break
                }
                i++
            }
        }
        return pens
    }

    /**
     * 清空画笔
     *
     * @param draw 是否刷新
     */
    public override fun clearPens(manager: PanelManager, draw: Boolean): Unit {
        val pens = getPens()
        if (pens.size > 0 && draw) {
            val rect = Rect(mAllUpdateRect)
            manager.rectToImagePos(rect)
            if (mPointDatas != null) {
                val pointData = mPointDatas?.get(0)
                if (pointData != null) {
                    val rect1 = pointData.rect
                    if (rect1 != null) {
                        rect.union(rect1)
                    }
                }
            }
            clearStatus()
            manager.reDraw(rect, false)
            manager.rectToScreenPos(rect)
            manager.drawScreen(rect, true)
        } else {
            clearStatus()
        }
    }
    /**
     * 获取最大ID
     *
     * @return
     */
    fun getMaxId(): Long {
        return mMaxId
    }

    /**
     * 清空状态
     */
    public override fun clearStatus(): Unit {
        mPens.clear()
        mMaxId = -1
        if (mAllUpdateRect != null) {
            mAllUpdateRect!!.setEmpty()
        }
    }


    override fun getEffectedRect(outRect: Rect?): MutableList<Int>? {
        var rect = outRect;
        if(outRect == null){
            rect = Rect()
        }
        // Ids are taken from each slot's live pen, in slot order, and only where that pen has an
        // id.
        val ids = mutableListOf<Int>()

        val maxId = mPointDatas?.maxCount?.toLong() ?: 0L
        // Same cap as getPens. With mMaxId at -1 the range 0..-1 is empty and no ids come back.
        // The union lands in outRect only when the caller passed one; otherwise it goes into a
        // local rect that is discarded.
        val max = if(mMaxId > maxId){maxId }else{mMaxId}
        if (mPointDatas != null) {
            for (i in 0..max) {
                val point = mPointDatas?.get(i.toInt())
                if (point != null) {
                    rect!!.union(point!!.rect)
                    point.pen?.id?.let { ids.add(it) }
                }
            }
        }
        return ids
    }


    /**
     * Setting terminate alone would not stop a thread waiting on the semaphore; the release wakes
     * it so it can see the flag and leave its loop.
     */
    fun destroyDrawThread() {
        if (sDrawThread != null) {
            sDrawThread!!.terminate = true
            sDrawSem.release()
            sDrawThread = null
        }
    }

    /**
     * Creates and starts a new DrawThread; the manager argument is not used here.
     */
    fun startDrawThread( manager: PanelManager?) {
        sDrawThread = DrawThread()
        if (sDrawThread != null) {
            sDrawThread!!.start()
        }
    }


    /**
     * The rect is queued under the list lock before the semaphore is released, so the woken thread
     * finds it when it drains the queue.
     */
    fun drawScreenInThread(rect: Rect) {
        synchronized_(sUpdateRectList) { sUpdateRectList.add(rect) }
        sDrawSem.release()
    }




    /**
     * Loop that waits for a permit, drains every queued rect into one union and redraws that area
     * once. Several calls to drawScreenInThread can therefore lead to a single drawScreen.
     */
    inner class DrawThread : com.britefen.note.paint.utils.Thread() {
        var terminate: Boolean =false
        public override suspend fun run() {
            val update = Rect()
            var rect: Rect? = null
            while (true) {
                try {
                    sDrawSem.acquire()
                    // Checked right after waking, so a release from destroyDrawThread ends the
                    // loop before any drawing.
                    if (terminate) {
                        break
                    }
                    if (panelManager == null) {
                        break
                    }
                    val manager: PanelManager  = panelManager ?: break
                    // While the panel zooms or moves, nothing is drawn: the thread sleeps for 1000
                    // and goes back to waiting, and the queued rects stay in the list until a
                    // later wake drains them.
                    if (manager!!.status == Status.zoom || manager.status == Status.move) {
                        Utils.sleep(1000)
                        continue
                    }
                    update.setEmpty()
                    // 合并所有待刷新的区域
                    synchronized_(sUpdateRectList) {
                        // Drains the whole queue under one lock, so rects added while draining
                        // wait for the next wake.
                        while (!sUpdateRectList.isEmpty()) {
                            rect = sUpdateRectList.removeAt(0)
                            if (rect != null) {
                                update.union(rect!!)
                            }
                        }
                    }
                    if (manager.isDestroy) {
                        break
                    }
                    if (!update.isEmpty) {
                        manager.drawScreen(update, true, true)
                    }
                } catch (e: java.lang.Exception) {
                }
            }
        }


    }

    /**
     * Handles one pointer of one event and returns the screen rect it changed. The pointer id
     * selects the slot: down events reset the gesture and slot, a missing pen or a down action
     * creates a new one, and every call feeds the event to that pen and draws the changed area.
     * UP, POINTER_UP and CANCEL turn the pen into a stored FunPen; UP and CANCEL also finish the
     * whole gesture.
     */
    private fun handleTouch(
        manager: PanelManager, index: Int, id: Long, action: PointerEventType,
        x: Float, y: Float, time: Long, flag: Int, size: Float, event: PanelEvent
    ): Rect {
        val resultRect = Rect()
        val type = event.getToolType(index)
        // Only stylus input is drawn unless finger pens are enabled on the manager; otherwise the
        // empty rect is returned and no state changes.
        if (!(manager.isEnableFingerPen() || type == PanelEvent.TOOL_TYPE_STYLUS)) {
            return resultRect
        }
        if (action.isDown) {
            lastStart = 0
            // A new gesture drops every live pen from the slots; their paths and rects stay
            // allocated.
            if (mPointDatas != null) mPointDatas!!.clear()
            downTime = event.eventTime
            mSaveWidth = manager.getPenWidth()
            sLastX = x
            lastX = sLastX
            sLastY = y
            lastY = sLastY
        }
        eventTime = event.eventTime
        sWorking = true
        if (mPointDatas == null) {
            mPointDatas = TouchPaintData()
        }
        if (mAllUpdateRect == null) {
            mAllUpdateRect = Rect()
        }
        val actiondId = id
        val touchedX: Float = manager.toImagePosX(x)
        val touchedY: Float = manager.toImagePosY(y)
        if (mPointDatas == null) {
            return resultRect
        }
        // Pointer ids outside the slot range give null and the pointer is skipped with an empty
        // rect.
        val data: PointData? = mPointDatas?.get(id.toInt())
        if (data == null) {
            return resultRect
        }
        var pen = data.pen
        if (PanelManager.isDownEvent(action)) {
            mMaxId = 0
            count = 0
            flashRect.setEmpty()
            mPaintInOffice = false
            if (mAllUpdateRect != null) {
                mAllUpdateRect!!.setEmpty()
            }
            data.count = 0
        }
        // Counts the events this slot has seen; a down event resets it to 0 first, so the first
        // event counts as 1.
        data.count = data.count + 1
        // A new pen is made when the slot has none or the pointer has just gone down, so each
        // press starts a separate stroke even if the slot still holds an earlier pen.
        if (pen == null || action == PanelEvent.ACTION_DOWN || action == PanelEvent.ACTION_POINTER_DOWN) {
            if (isNiteWriter(manager)) {
                pen = MarkPen(manager.context, manager)
                val markBottom = manager.isMarkBottom
                val penInfo = pen.penInfo
                if (penInfo != null) {
                    penInfo.bottom = markBottom
                }
                mInfo.bottom = markBottom
            } else {
                pen = SteelPen(manager.context, manager)
            }
            pen.setType(getType(manager))
            run {
                if (getType(manager) == PenType.TYPE_BRUSH) {
                    pen.setFixWidth(true)
                }
            }
            // Kept in the shared companion list until the stroke ends, so getPaintingPens reports
            // every stroke in progress across all instances.
            mutablePaintingPens.add(pen)

            this.mInfo.color = manager.getPenColor()
            var w = manager.getPenWidth()
            // With noScalePenWidth set, the manager's width is converted to image units before it
            // goes into mInfo; otherwise it is used as it is.
            if(manager.noteUserData.noScalePenWidth){
                w = manager.toImageWidth(w)
            }
            this.mInfo.width = w

            // The nite-writer (marker) pen takes the manager's stroke alpha and bottom flag; every
            // other pen is fully opaque.
            if (isNiteWriter(manager)) {
                pen.alpha = manager.strokeAlpha
                this.mInfo.alpha = manager.strokeAlpha
                this.mInfo.bottom = manager.isMarkBottom
            } else {
                this.mInfo.alpha = PanelConstants.FULL_ALPHA
                pen.alpha = PanelConstants.FULL_ALPHA
            }

            pen.setInfo(mInfo)
            // A fresh id from the material manager; at the end of the stroke it is copied to the
            // FunPen only when it is greater than 0.
            pen.id = Material.generateId(manager)
            data.pen = pen
            data.rect.setEmpty()
            if (PanelManager.isDownEvent(action)) {
                mPens.clear()
            }
        }
        val rect = Rect()
        val historicalSize = event.historySize
        val baseEvent = PanelEvent.obtain(event)
        var p = 0
        event.getX(index)
        event.getY(index)
        var touch = false
        var minX = -1.11111111E6f
        var minY = -1.11111111E6f
        Utils.dpiTopixel(manager.context, 1f)

        val angle = PathPrediction.angleBetween2Lines(
            PointF(sLastX, sLastY),
            PointF(lastX, lastY),
            PointF(x, y)
        )
        // Shifts the three-point history: the previous point moves to sLastX/sLastY and the
        // current point to lastX/lastY.
        sLastX = lastX
        sLastY = lastY
        val distance = Utils.pointDistance(
            x, y, lastX, lastY
        )
        lastX = x
        lastY = y

        var hasHistory = false
        var step = 2
        p = historicalSize / 2
        if (p < 0) {
            p = 0
        }
        step = historicalSize / 2
        p = 20
        if (angle.isNaN() && event.isStylus() || angle <= 150.0f && event.isStylus()
            || !(distance > 15.0f) && !(angle < 110.0f) || event.isStylus()
        ) {
        }

        var r = Rect(rect)
        r = manager.rectToScreenPos(r)
        // The pen consumes the event itself and returns the area it changed in image space. That
        // area is added to the slot's rect and then converted to screen space for the result.
        val rect1 = pen.onTouchEvent(manager, baseEvent, index)
        if (rect1 != null) {
            rect.union(rect1)
        }
        val empty = rect.isEmpty
        if (!empty) {
            data.rect.union(rect)
        }

        var real = manager.rectToScreenPos(rect)
        resultRect.union(real)
        count++
        val countPer = 3
        // On a press the pen has no segment yet, so a square of half the pen width times the scale
        // around the touch point is drawn, with a radius of at least 1. Example: width 4 at scale
        // 1.5 gives radius 3, a 6 by 6 square. An empty change repaints the whole screen.
        if (action == PanelEvent.ACTION_POINTER_DOWN || action == PanelEvent.ACTION_DOWN) {
            val xx = event.getX(index)
            val yy = event.getY(index)
            var radius = mInfo.width / 2 * manager.scale
            if (radius < 1) radius = 1f
            real.set((xx - radius), yy - radius, (xx + radius), yy + radius)
            manager.drawScreen(real, false, false)
        } else if (!empty) {
            manager.drawScreen(real)
        } else {
            manager.drawScreen()
        }
        if (id > mMaxId) {
            mMaxId = id
        }
        if (action == PanelEvent.ACTION_UP || action == PanelEvent.ACTION_POINTER_UP
            || action == PanelEvent.ACTION_CANCEL
        ) {
            // The finished stroke is wrapped as a marker FunPen when the manager's pen type is
            // nite writer, otherwise as a plain FunPen, and the live pen becomes its content
            // through setPen.
            val funPen: FunPen
            funPen = if (manager.penType == PenType.TYPE_NITE_WRITER) {
                MarkFunPen(manager)
            } else {
                FunPen(manager)
            }
            // Assigns the live pen's info to the wrapper and then the wrapper's info back to the
            // live pen.
            funPen!!.penInfo = pen.penInfo
            if (pen != null) {
                pen.penInfo = funPen!!.penInfo
            }
            // The stroke is no longer in progress, so it leaves the shared painting list.
            mutablePaintingPens.remove(pen)
            if(pen!= null &&pen.id>0) {
                funPen!!.id = pen.id
            }
            // Each finished stroke gets its own FunPenAction whose only material is this FunPen;
            // undo and redo then work per stroke.
            val act = createAction(funPen)
            funPen!!.getActions().add(act)
            act.time = time
            val outRect = Rect()
            funPen!!.setPen(pen)
            // Event times are Longs and toInt keeps only their low 32 bits.
            funPen!!.startTime = event.downTime.toInt()
            funPen!!.endTime = event.eventTime.toInt()
            real.set(funPen!!.rect())
            real = manager.rectToScreenPos(real)
            // A single-point stroke (a tap) is drawn onto the canvas at once, and its screen rect
            // is widened by the pen width so the whole dot is refreshed.
            if (funPen!!.pointCount == 1) {
                PanelUtils.rectAddWidth(real, penWidth);
                funPen!!.draw(manager.canvas, manager.shapeMatrix)
                manager.drawScreen(real)
            } else {
                val penR = Rect(pen!!.rect())

                manager.rectToScreenPos(penR)
            }
            if (mAllUpdateRect != null) {
                mAllUpdateRect?.union(real)
            }
            data.rect.setEmpty()

            mPens.add(funPen)
            // Stores the action and material; the returned page, if any, supplies the shape matrix
            // used to draw the stroke below.
            val p: Page? = manager.materialManager.addActionAndMaterial(act,funPen,true,outRect)
            // Only UP and CANCEL end the whole gesture; POINTER_UP stops here, leaving the other
            // pointers drawing.
            if (action == PanelEvent.ACTION_UP || action == PanelEvent.ACTION_CANCEL) {
              val screenRect = Rect(mAllUpdateRect);
                // In accelerated mode the screen rect also covers a 10 by 10 square centred on the
                // event point (5 on each side).
                if (isAccelerate()) {
                    val xx = event.getX()
                    val yy = event.getY()
                    val pw = 5f
                    val pointRect = Rect(
                        (xx - pw).toInt(),
                        (yy - pw).toInt(),
                        (xx + pw).toInt(),
                        (yy + pw).toInt()
                    )
                    screenRect.union(pointRect)
                }
                sWorking = false
                if (mPaintInOffice) {
                    mPens.clear()
                    mMaxId = -1
                    manager!!.reDraw(screenRect)
                }
                // Marker strokes are not drawn here: their area is converted to image space, the
                // working canvas of the other panel is released and both panels redraw that area
                // with padding.
                if (manager.penType == PenType.TYPE_NITE_WRITER) {
                    val r = Rect(screenRect)
                    manager.rectToImagePos(r)
                    manager.reDrawWidthPadding(r)
                    val pm = manager.otherPanelManager
                    pm?.releaseWorkingCanvas()
                    pm?.reDrawWidthPadding(r)
                } else {

                    // Other strokes are drawn onto the canvas with the matrix of the page they
                    // landed on, or with the manager's matrix when no page came back; the other
                    // panel receives them only when there is a page and the pen allows it.
                    var sm =  ShapeMatrix()
                    if(p == null){
                        sm.set( manager.shapeMatrix)
                    }else{
                        sm.set(p!!.getShapeMatrix(manager!!))
                    }
                    funPen!!.draw(manager.canvas,sm)

                    val pm = manager.otherPanelManager
                    if (pm != null && p != null && pen.drawOtherPanelManager()) {
                        pm.releaseWorkingCanvas()
                        sm.set(p!!.getShapeMatrix(pm))
                        funPen!!.draw(pm.canvas, sm)
                        pm.drawScreen()
                    }
                }
                // Final clean-up of the gesture: listeners get a copy of the screen rect, the
                // screen is refreshed, the working canvas is cleaned and the width saved at the
                // down event is restored.
                manager.clearHasFixedBitmap()
                val clearRect = Rect(screenRect)
                sClearRect!!.union(clearRect)
                manager.handleDrawEventListener(Rect(clearRect))
                manager.drawScreen()
                if (manager.getWorkingCanvas() != null) {
                    manager.getWorkingCanvas()!!.clean()
                }
                manager.setPenWidth(mSaveWidth)
            }
        }
        // After any up event the finished pens are forgotten and mMaxId returns to -1, so getPens
        // finds no live pens between gestures.
        if (PanelManager.isUpEvent(action)) {
            mPens.clear()
            mMaxId = -1
        }
        return resultRect
    }

    private var mForceMultiPen = false
    private var mLastCatureTime: Long = 0
    private var mPrediction = false
    public override var isForceMultiPen: Boolean
        get() = mForceMultiPen
        set(f) {
            mForceMultiPen = f
        }

    /**
     * Entry point for each panel event; it always returns true.
     */
    override fun onTouch(manager: PanelManager, event: PanelEvent ): Boolean {

        // Laser mode only clears the working canvas and draws a circle of 8 dp radius at the event
        // point; no stroke or action is created.
        if (manager.penType == PenType.TYPE_LASER && (manager.isEnableFingerPen() || PanelManager.isStylusEvent(event))) {
            val canvas = manager.mWorkingCanvas
            PanelUtils.cleanCanvas(canvas)
            if(canvas != null){
                canvas.drawLaserCircle(
                    manager,
                    event.getX(),
                    event.getY(),
                    Utils.dpiTopixel(manager.context, 8f) )
            }
            manager.drawScreen()
            return true
        }
        Utils.currentTime()
        val actionId = event.getPointerId(event.actionIndex).value
        var action = event.actionMasked
        event.getX()
        event.getY()
        // A new gesture starts from a refreshed screen and an empty shared list of strokes in
        // progress.
        if (PanelManager.isDownEvent(action)) {
            manager.drawScreen()
            mutablePaintingPens!!.clear()
        }
        // Prediction is decided once per gesture at ACTION_DOWN: it is on only when path
        // prediction is enabled, the mode is not accelerated and the event comes from a stylus.
        if (manager.isEnablePathPrediction()) {
            if (action == PanelEvent.ACTION_DOWN) {
                mPrediction = false
                if (!isAccelerate()) {
                    mPrediction = true
                    if (!event.isStylus()) {
                        mPrediction = false
                    }
                }
            }
        }
        if (action == PanelEvent.ACTION_DOWN && manager.isTransparentBackground()) {
            val catureTime = Utils.currentTime()
            mLastCatureTime = catureTime
        }

        // Nite-writer (marker) input always uses single-pen mode, whatever the manager or
        // isForceMultiPen says.
        var multi = manager.isSupportMultiPen() || isForceMultiPen
        if (getType(manager) == PenType.TYPE_NITE_WRITER) {
            multi = false
        }
        val time = event.eventTime
        val flag = event.flags
        var max = event.pointerCount
        // Pointers beyond manager.getMaxPen() are not handled, e.g. a limit of 2 with three
        // fingers down leaves the third one out.
        if (max > manager.getMaxPen()) {
            max = manager.getMaxPen()
        }
        val updateRect = Rect()
        var penRect = Rect()
        // In multi-pen mode each pointer gets its own slot. Only the pointer whose id matches the
        // event's action index gets the real action; all others are handled as MOVE, so one finger
        // lifting does not end the others.
        for (pointer in 0 until max) {
            val id = event.getPointerId(pointer).value
            if (!multi) {
                break
            }
            penRect = handleTouch(
                manager,
                pointer,
                id,
                if (actionId == id) action else PanelEvent.ACTION_MOVE,
                event.getX(pointer),
                event.getY(pointer),
                time,
                flag,
                event.getSize(pointer),
                event
            )
            updateRect.union(penRect)
        }
        // In single-pen mode only pointer id 0 is drawn, at the action index. An UP or CANCEL
        // whose action pointer has another id only flushes the area through upRelease.
        if (!multi) {
            val id = event.getPointerId(event.actionIndex).value
            val index = event.actionIndex
            // 单笔模式下，第一个手指抬起即视为整笔结束
            if (id == 0L && (action == PanelEvent.ACTION_POINTER_UP || action == PanelEvent.ACTION_UP)) {
                action = PanelEvent.ACTION_UP
            }
            if (id == 0L) {
                if (action == PanelEvent.ACTION_DOWN || action == PanelEvent.ACTION_UP || action == PanelEvent.ACTION_MOVE || action == PanelEvent.ACTION_POINTER_DOWN || action == PanelEvent.ACTION_POINTER_UP || action == PanelEvent.ACTION_CANCEL) {
                    penRect = handleTouch(
                        manager, index, 0, action, event.getX(index),
                        event.getY(index), time, flag, event.getSize(index), event
                    )
                    updateRect.union(penRect)
                }
            } else if (action == PanelEvent.ACTION_UP || action == PanelEvent.ACTION_CANCEL) {
                upRelease(manager)
            }
        }
        var fake = false
        val interval = event.eventTime - event.downTime
        val data: PointData? = mPointDatas?.get(0)
        var pen: BasePen? = null
        if (data != null) {
            pen = data?.pen
        }
        // The working canvas is released only when the last pointer lifts.
        if (action == PanelEvent.ACTION_UP) {
            manager.releaseWorkingCanvas()
        }

        return true
    }

    private val mLastFakeRect = Rect()

    /**
     * Finishes a gesture without creating a stroke: the union of finished strokes is refreshed on
     * screen, added to sClearRect and reported to the draw listeners.
     */
    private fun upRelease(manager: PanelManager) {
        val screenRect: Rect = Rect(mAllUpdateRect)

        sWorking = false
        if (mPaintInOffice) {
            mPens.clear()
            mMaxId = -1
            manager.reDraw(screenRect)
        } else {
            manager.drawScreen(screenRect, true)
        }
        val ac  = Rect(screenRect)
        sClearRect!!.union(ac)
        manager.handleDrawEventListener(Rect(ac))
    }
    fun setWorking(w: Boolean) {
        sWorking = w
    }

    /**
     * Color, width, id and multiTouch values that can be written and read through NoteOutput and
     * NoteInput.
     */
    @StabilityInferred(parameters = 0)
    class PenActionInfo : Storeable() {
        var color: Int = 0
        var width: Float = 0f
        var multiTouch: Int = 1
        var id: Int = 0

        /**
         * 写入 PenActionInfo 对象
         *
         * @param out 写入对象
         * @return true 成功
         */
        @Throws(Exception::class)
        fun writeObject(out: NoteOutput): Boolean {
            out.write(Utils.intToByteArray(serialVersionUID.toInt()))
            out.write(Utils.intToByteArray(color))
            out.write(Utils.floatToByte(width))
            out.write(Utils.intToByteArray(id))
            out.write(Utils.intToByteArray(multiTouch))
            return true
        }

        /**
         * 读取 PenActionInfo 对象
         *
         * @param input 读取对象
         * @return 始终返回 false
         * @throws Exception 读取异常
         */
        @Throws(Exception::class)
        fun readObject(input: NoteInput): Boolean {
            var buf = ByteArray(Int.SIZE_BYTES)
            val version = Utils.readInputStreamInt(input, buf)
            color = Utils.readInputStreamInt(input, buf)
            width = Utils.readInputStreamFloat(input, buf)
            id = Utils.readInputStreamInt(input, buf)
            multiTouch = Utils.readInputStreamInt(input, buf)
            return false
        }

        public override fun toString(): String {
            return String.formats("color=0x%04x, width=%f", color, width)
        }
    }

    companion object {
        /**
         * Shared by every instance: holds the pens of strokes in progress, filled when a stroke
         * starts, emptied of a pen when it ends and cleared on each down event.
         */
        private val mutablePaintingPens: MutableList<Pen> = ArrayList()

         /**
          * Returns the live shared list itself rather than a copy.
          */
         fun getPaintingPens(): List<Pen> {
            return mutablePaintingPens
        }
        fun setWorking(b: Boolean) {

        }
        fun createAction(pen: FunPen): FunPenAction {
            return FunPenAction(pen)
        }

        fun initPaint(paint: Paint) {

        }
    }

    @StabilityInferred(parameters = 0)
    class TouchPaintData {
        var mPointDatas: java.util.ArrayList<PointData>? = null
        var maxCount: Int = 30
        @Transient
        var rect: Rect = Rect()

        init {
            mPointDatas = ArrayList()

            var i = 0;
            while(i < maxCount){
                if (mPointDatas != null) {
                    mPointDatas!!.add(PointData(Path(), Rect()))
                }
                i++;
            }
        }

        /**
         * Removes the pens only; paths, rects and counts keep their values until the next stroke
         * resets them.
         */
        fun clear() {
            var i = 0
            while (i < maxCount) {
                val data = mPointDatas?.get(i)
                if (data != null) {
                    data!!.pen = null
                }
                i++
            }
        }

        /**
         * Returns null for an index outside the table instead of throwing, which is how
         * handleTouch and getPens skip unknown ids.
         */
        operator fun get(index: Int): PointData? {
            return mPointDatas?.getOrNull(index)
        }
    }
}
