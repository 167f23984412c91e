/*
 * Holds one stroke point as x, y and width, with a lazily created `Data` for an optional rect and
 * raw snapshot. `getRect` prefers a stored non-empty rect and otherwise builds one from the
 * position and width, and `RawControllerPoint` captures these values.
 */
package com.britefen.note.paint.drawable.pen

import com.britefen.note.paint.Rect
import com.britefen.note.paint.gson.PointF
import com.britefen.note.paint.utils.PanelUtils
import com.britefen.note.paint.utils.formats

import kotlin.math.hypot

class ControllerPoint() {
    var x = 0f
    var y = 0f
    /**
     * Starts at 1, which `getRect` treats as under 2 and replaces with 3.
     */
    var width = 1f

    class Data {
        var rect: Rect? = null
        var rawControllerPoint: RawControllerPoint? = null
    }

    constructor(x: Float, y: Float) : this() {
        this.x = x
        this.y = y
    }
    operator fun set(x: Float, y: Float, w: Float) {
        this.x = x
        this.y = y
        width = w
    }

    fun set(point: ControllerPoint) {
        x = point.x
        y = point.y
        width = point.width
    }

    override fun toString(): String {
        return String.formats("[%.2f, %.2f (%.2f)]", x, y, width)
    }

    /*
   * 此处只是画图和测量所需数据。
   */
    private var data: Data? = null
    fun toPoint(): PointF {
        return PointF(x, y)
    }

    fun hasRect(): Boolean {
        // True for any stored rect, even an empty one that `getRect` will skip.
        return data?.rect != null
    }

    fun getRect(): Rect {
        var width = 0f
        data?.rect?.let { rect: Rect ->
            if (!rect.isEmpty) {
                return rect
            }
        }
        width = this.width
        // Small widths are raised, e.g. width 1.5 passes 3 as both size arguments to
        // `PanelUtils.newRect`.
        if (width < 2f) {
            width = 3f
        }
        return PanelUtils.newRect(x, y, width, width)
    }

    fun setRect(r: Rect) {
        getData().rect = r
    }

    fun getRawControllerPoint(): RawControllerPoint {
        // When nothing is stored, a new default instance is returned without being saved, so
        // changes to it are lost.
        return getData().rawControllerPoint ?: RawControllerPoint()
    }

    fun setRawControllerPoint(p: RawControllerPoint) {
        getData().rawControllerPoint = p
    }

    fun hasData(): Boolean {
        return data != null
    }

    fun getData(): Data {
        // Creates `Data` on first use and stores it, so later calls and the setters share one
        // instance.
        data ?: Data().also {
            data = it
        }
        return data ?: Data()
    }

    /*
  * 是否已经设置raw值
  */
    fun alreadySetRaw(): Boolean {
        return data?.rawControllerPoint != null
    }

    fun setRawReady(ready: Boolean) {
    }

    fun allToPoint() {

    }

    fun distance(other: ControllerPoint): Float {
        return hypot((other.x - x).toDouble(), (other.y - y).toDouble()).toFloat()
    }

    fun distance(x: Float, y: Float): Float {
        return hypot((this.x - x).toDouble(), (this.y - y).toDouble()).toFloat()
    }

    fun clone(): ControllerPoint {
        // Copies only x, y and width; the `Data` rect and raw point are not carried over.
        val p = ControllerPoint()
        p.x = this.x
        p.y = this.y
        p.width = this.width
        return p
    }

    fun setPoint(p: ControllerPoint?) {
    }

    companion object {
        /**
         * Default `rawWidth` in `RawControllerPoint`, marking that no width has been captured.
         */
        const val SET_INVALID = -1000001f
    }
}
