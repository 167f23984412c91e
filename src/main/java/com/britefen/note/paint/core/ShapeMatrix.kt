/*
 * Holds a shape's 2D transform as separate offset, per-axis scale and angle values plus an
 * optional rotation Rect, and combines transforms one component at a time. add sums offsets and
 * angle and multiplies scales, while minus and unAdd reverse that by subtracting and dividing. The
 * equality checks compare only the five numeric components, each with its own tolerance, and
 * ignore rotateRect. writeObject and readObject use the same layout: an int header followed by
 * five floats in a fixed order, so the two must stay in step; reading also clamps scales to at
 * least 0.3.
 */
package com.britefen.note.paint.core

import com.britefen.note.paint.Rect
import com.britefen.note.paint.storage.NoteInput
import com.britefen.note.paint.storage.NoteOutput
import com.britefen.note.paint.utils.Utils
import kotlinx.serialization.Serializable
import kotlin.math.abs

//变换矩阵,可序列化
@Serializable
open class ShapeMatrix {
    /**
     * Written as the int header by writeObject; readObject reads it back but never checks it.
     */
    private val serialVersionUID = 20181215L

    var offsetX: Float = 0f
    var offsetY: Float = 0f

    var scaleX: Float = 1f
    var scaleY: Float = 1f
    /**
     * Copy constructor, set and clone each give the copy its own Rect, but set keeps the current
     * Rect when the source has none.
     */
    var rotateRect: Rect? = null
    var angle : Float = 0f

    constructor()

    /**
     * Creates an empty Rect on the first call, so later calls return that same instance.
     */
    fun toOrCreateRotateRect(): Rect? {
        if (rotateRect == null) {
            rotateRect = Rect()
        }
        return rotateRect
    }

    constructor(sm: ShapeMatrix) : this() {
        offsetX = sm.offsetX
        offsetY = sm.offsetY
        scaleX = sm.scaleX
        scaleY = sm.scaleY
        angle = sm.angle
        sm.rotateRect?.let { rotateRect = Rect(it) }
    }

    fun set(sm: ShapeMatrix) {
        offsetX = sm.offsetX
        offsetY = sm.offsetY
        scaleX = sm.scaleX
        scaleY = sm.scaleY
        angle = sm.angle
        sm.rotateRect?.let { rotateRect = Rect(it) }
    }

    /**
     * Compares exact float values of the five components; rotateRect plays no part.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is ShapeMatrix) {
            offsetX == other.offsetX && offsetY == other.offsetY
                    && scaleX == other.scaleX && scaleY == other.scaleY
                    && angle == other.angle
        } else {
            false
        }
    }

    /**
     * 几乎相等
     */
    infix fun nearMathEquals(other: ShapeMatrix): Boolean {
        // @formatter:off
        return (Utils.isNearFloatEqual(offsetX, other.offsetX, 2.0F)
                && Utils.isNearFloatEqual(offsetY, other.offsetY, 2.0F)
                && Utils.isNearFloatEqual(scaleX, other.scaleX, 0.01F)
                && Utils.isNearFloatEqual(scaleY, other.scaleY, 0.01F)
                && Utils.isNearFloatEqual(angle, other.angle, 0.01f))
        // @formatter:on
    }

    /**
     * Uses strict less-than checks: offsetX 10 against 13.9 passes, but 10 against 14 fails.
     */
    infix fun nearEquals(other: ShapeMatrix): Boolean {
        val offset = 4f
        val scaleOffset = 0.02f
        // @formatter:off
        return (abs(offsetX - other.offsetX) < offset && (abs(offsetY - other.offsetY) < offset)
                && abs(scaleX - other.scaleX) < scaleOffset && abs(scaleY - other.scaleY) < scaleOffset
                && abs(angle - other.angle) < 0.1 )
        // @formatter:on
    }

    /**
     * Works like the infix form but lets the caller choose the offset tolerance; the scale and
     * angle limits stay fixed.
     */
    fun nearEquals(other: ShapeMatrix, offset: Float): Boolean {
        val scaleOffset = 0.02f
        // @formatter:off
        return (abs(offsetX - other.offsetX) < offset && (abs(offsetY - other.offsetY) < offset)
                && abs(scaleX - other.scaleX) < scaleOffset && abs(scaleY - other.scaleY) < scaleOffset
                && abs(angle - other.angle) < 0.1 )
        // @formatter:on
    }

    /**
     * 数学上相等
     */
    infix fun mathEquals(other: ShapeMatrix): Boolean {
        // @formatter:off
        return (Utils.isFloatEqual(offsetX, other.offsetX)
                && Utils.isFloatEqual(offsetY, other.offsetY)
                && Utils.isFloatEqual(scaleX, other.scaleX)
                && Utils.isFloatEqual(scaleY, other.scaleY)
                && Utils.isFloatEqual(angle, other.angle))
        // @formatter:on
    }

    override fun toString(): String {
        return "offset:$offsetX, $offsetY; scaleX:$scaleX, scaleY:$scaleY, angle:$angle"
    }

    /**
     * 减操作
     *
     * @param m 要减去的矩阵
     * @return 当前矩阵
     */
     infix fun unAdd(m: ShapeMatrix): ShapeMatrix {
        offsetX -= m.offsetX
        offsetY -= m.offsetY
        // Scales are divided rather than subtracted, so scaleX 2 unAdd scaleX 4 leaves 0.5; a zero
        // scale in m gives an infinite or NaN result.
        scaleX /= m.scaleX
        scaleY /= m.scaleY
        angle -= m.angle
        return this
    }

    /**
     * 重置为单位变换
     */
    fun reset() {
        offsetX = 0f
        offsetY = 0f
        scaleX = 1f
        scaleY = 1f
        angle = 0f
        // Unlike set, this also drops rotateRect.
        rotateRect = null
    }

    //空实现
    fun checkAndReset() {
    }

    /**
     * 加操作
     *
     * @param m 要加上的矩阵
     * @return 当前矩阵
     */
     infix fun add(m: ShapeMatrix): ShapeMatrix? {
        offsetX += m.offsetX
        offsetY += m.offsetY
        // Scales compose by multiplication: 2 add 1.5 gives 3, and minus 1.5 turns it back into 2.
        scaleX *= m.scaleX
        scaleY *= m.scaleY
        angle += m.angle
        return this
    }

    /**
     * 减操作
     *
     * @param m 要减去的矩阵
     * @return 当前矩阵
     */
     infix fun minus(m: ShapeMatrix): ShapeMatrix? {
        offsetX -= m.offsetX
        offsetY -= m.offsetY
        scaleX /= m.scaleX
        scaleY /= m.scaleY
        angle -= m.angle
        return this
    }

    //克隆矩阵
    fun clone(): ShapeMatrix {
        val sm = ShapeMatrix()
        sm.offsetX = offsetX
        sm.offsetY = offsetY
        sm.scaleX = scaleX
        sm.scaleY = scaleY
        sm.angle = angle
        rotateRect?.let { sm.rotateRect = Rect(it) }
        return sm
    }

    /**
     * Field order must match readObject; rotateRect is not written, so an object filled by
     * readObject keeps whatever rotateRect it already had.
     */
    fun writeObject(out: NoteOutput):Boolean {
        out.write(Utils.intToByteArray(serialVersionUID.toInt()))
        out.write(Utils.floatToByte(offsetX))
        out.write(Utils.floatToByte(offsetY))
        out.write(Utils.floatToByte(scaleX))
        out.write(Utils.floatToByte(scaleY))
        out.write(Utils.floatToByte(angle))
        return true
    }

    fun readObject(input: NoteInput): Boolean {
        // One 4-byte buffer is reused for every read below.
        val b = ByteArray(4)
        // 跳过版本号
        Utils.readInputStreamInt(input, b)
        offsetX = Utils.readInputStreamFloat(input, b)
        offsetY = Utils.readInputStreamFloat(input, b)
        scaleX = Utils.readInputStreamFloat(input, b)
        scaleY = Utils.readInputStreamFloat(input, b)
        angle = Utils.readInputStreamFloat(input, b)

        // Clamps after reading, so a stored scaleX of 0.1 is loaded as 0.3.
        if (scaleX < 0.3) {
            scaleX = 0.3f
        }
        if (scaleY < 0.3) {
            scaleY = 0.3f
        }
        return true
    }

    /**
     * Scales the screen distance by the current vertical scale before adding it: screenY 10 at
     * scaleY 2 adds 20.
     */
    infix fun offsetY(screenY: Float) {
        offsetY += screenY * scaleY
    }
}
