/*
 * Holds one pointer event as a list of TouchEvent samples plus the event-wide type, pointer type
 * and timestamps, and exposes them through motion-event-style accessors. Single-value properties
 * read the first sample. Index-taking getters look up touchEvents by position and fall back to
 * defaults when the index is missing. The companion maps action and tool-type names onto Compose
 * types, and obtain makes a deep copy of an event.
 */
package com.britefen.note.paint.core

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerType

open class PanelEvent{
    val device = InputDevice()
    var source: Int = 0
    val actionIndex:Int = 0
    var downTime: Long = 0L //按下时间
    var eventTime: Long = 0L
    val touchEvents = ArrayList<TouchEvent>()
    var type: PointerEventType = PointerEventType.Unknown //down,up
    var pointerType: PointerType = PointerType.Unknown //Touch,Stylus

    val position: Offset get() = Offset(x,y)

    val rawY: Float
        get() = y

    val rawX: Float
        get() = x

    val size: Float
        get() = getSize()

    /**
     * x, y and pressure read the first entry directly, so touchEvents must be non-empty before any
     * of them (or position, rawX or rawY) is read.
     */
    val x: Float get() = touchEvents[0].x
    val y: Float get() = touchEvents[0].y
    val pressure: Float get() = touchEvents[0].pressure
    val actionMasked: PointerEventType get() = type
    val pointerCount: Int get() = touchEvents.size
    /**
     * True only for a Release or Exit carrying exactly one pointer, so a Release with two entries
     * gives false.
     */
    val isUp: Boolean get() = (actionMasked == PointerEventType.Release||actionMasked == PointerEventType.Exit)&&pointerCount==1
    val isDown: Boolean get() = (actionMasked == PointerEventType.Press)&&pointerCount==1

    fun getSize(pointIndex: Int= 0): Float {
        return 0.5f
    }
    /**
     * An out-of-range index yields 0f here and in getY instead of throwing.
     */
    fun getX(pointIndex: Int=0): Float { return touchEvents.getOrNull(pointIndex)?.x ?: 0f }
    fun getY(pointIndex: Int=0): Float { return touchEvents.getOrNull(pointIndex)?.y ?: 0f }
    fun getToolType(pointIndex: Int=0): PointerType { return touchEvents.getOrNull(pointIndex)?.pointerType ?: PointerType.Unknown }

    val isMove: Boolean get() = (actionMasked == PointerEventType.Move)

    val flags: Int get() = 0

    fun getPressure(pointIndex: Int=0): Float { return touchEvents.getOrNull(pointIndex)?.pressure ?: 0.5f }
    val historySize: Int
        get() = 1
    /**
     * historyIndex is ignored; with historySize fixed at 1, these return the current point.
     */
    fun getHistoricalX(pointIndex: Int, historyIndex: Int): Float = getX(pointIndex)
    fun getHistoricalY(pointIndex: Int, historyIndex: Int): Float = getY(pointIndex)

    fun getPointerId(pointIndex: Int=0): PointerId = touchEvents.getOrNull(pointIndex)?.id ?: PointerId(0)

    fun isStylus(): Boolean {
        return true
    }
    fun isFinger() : Boolean {
        return touchEvents.firstOrNull()?.pointerType == PointerType.Touch
    }

    companion object{
        val TOOL_TYPE_FINGER = PointerType.Touch
        val TOOL_TYPE_STYLUS = PointerType.Stylus
        val TOOL_TYPE_UNKNOWN = PointerType.Unknown

        /**
         * Down and pointer-down share the same type, as do up and pointer-up, so comparisons
         * cannot tell them apart.
         */
        val ACTION_DOWN = PointerEventType.Press
        val ACTION_UP = PointerEventType.Release
        val ACTION_POINTER_DOWN = PointerEventType.Press
        val ACTION_POINTER_UP = PointerEventType.Release
        val ACTION_MOVE = PointerEventType.Move
        val ACTION_CANCEL = PointerEventType.Exit
        val ACTION_SCROLL = PointerEventType.Scroll

        /**
         * Copies each TouchEvent field by field into a new list, so later edits to the copy's
         * entries do not reach the source; source is not copied and stays 0.
         */
        fun obtain(value: PanelEvent): PanelEvent{
            val c = PanelEvent()
            c.downTime = value.downTime
            c.eventTime = value.eventTime
            c.type = value.type
            c.pointerType = value.pointerType

            value.touchEvents.forEach { it ->
                val e = TouchEvent()
                e.type = it.type
                e.eventTime = it.eventTime
                e.downTime = it.downTime
                e.x = it.x
                e.y = it.y
                e.pointerType = it.pointerType
                e.pressure = it.pressure
                e.id = it.id
                c.touchEvents.add(e)
            }

            return c
        }
    }


}
