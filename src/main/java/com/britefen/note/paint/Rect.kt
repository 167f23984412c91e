package com.britefen.note.paint

import kotlinx.serialization.Serializable

/**
 * A mutable float rectangle with the rules of android.graphics.RectF: right and bottom are
 * exclusive, and a rect with left >= right or top >= bottom is empty.
 */
@Serializable
class Rect() {
    var left: Float = 0f
    var top: Float = 0f
    var right: Float = 0f
    var bottom: Float = 0f

    constructor(left: Float, top: Float, right: Float, bottom: Float) : this() {
        set(left, top, right, bottom)
    }

    constructor(left: Int, top: Int, right: Int, bottom: Int) : this() {
        set(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
    }

    // Copies the four edges, so later changes to src do not show here; a null src gives (0,0,0,0).
    constructor(src: Rect?) : this() {
        if (src != null) set(src)
    }

    val width: Float
        get() = right - left

    val height: Float
        get() = bottom - top

    val centerX: Float
        get() = (left + right) * 0.5f

    val centerY: Float
        get() = (top + bottom) * 0.5f

    val isEmpty: Boolean
        get() = left >= right || top >= bottom

    fun set(left: Float, top: Float, right: Float, bottom: Float) {
        this.left = left
        this.top = top
        this.right = right
        this.bottom = bottom
    }

    fun set(src: Rect) {
        set(src.left, src.top, src.right, src.bottom)
    }

    // Centers a w by h rect on (cx, cy) and returns this.
    fun setWithCenter(cx: Float, cy: Float, w: Float, h: Float): Rect {
        set(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2)
        return this
    }

    fun setEmpty() {
        set(0f, 0f, 0f, 0f)
    }

    fun offset(dx: Float, dy: Float) {
        left += dx
        top += dy
        right += dx
        bottom += dy
    }

    // Positive dx/dy shrink the rect; for example inset(2f, 2f) on (0,0,10,10) gives (2,2,8,8).
    fun inset(dx: Float, dy: Float) {
        left += dx
        top += dy
        right -= dx
        bottom -= dy
    }

    // Grows every side by d and returns this.
    fun outset(d: Float): Rect {
        inset(-d, -d)
        return this
    }

    // The point test includes the left and top edges but not the right and bottom ones.
    fun contains(x: Float, y: Float): Boolean {
        return left < right && top < bottom && x >= left && x < right && y >= top && y < bottom
    }

    // An empty rect contains nothing.
    fun contains(r: Rect): Boolean {
        return left < right && top < bottom &&
                left <= r.left && top <= r.top && right >= r.right && bottom >= r.bottom
    }

    /**
     * On overlap this rect becomes the overlap and is returned; otherwise it is left as it was and
     * null is returned.
     */
    fun intersect(r: Rect): Rect? {
        if (left < r.right && r.left < right && top < r.bottom && r.top < bottom) {
            if (left < r.left) left = r.left
            if (top < r.top) top = r.top
            if (right > r.right) right = r.right
            if (bottom > r.bottom) bottom = r.bottom
            return this
        }
        return null
    }

    // Sets this to the overlap of a and b when they overlap, and leaves it unchanged when not.
    fun setIntersect(a: Rect, b: Rect): Boolean {
        if (a.left < b.right && b.left < a.right && a.top < b.bottom && b.top < a.bottom) {
            set(maxOf(a.left, b.left), maxOf(a.top, b.top), minOf(a.right, b.right), minOf(a.bottom, b.bottom))
            return true
        }
        return false
    }

    /**
     * An empty r changes nothing, and an empty this takes r as it is. For example, union of
     * (0,0,0,0) with (5,5,10,10) gives (5,5,10,10), not (0,0,10,10).
     */
    fun union(r: Rect) {
        if (r.left < r.right && r.top < r.bottom) {
            if (left < right && top < bottom) {
                if (left > r.left) left = r.left
                if (top > r.top) top = r.top
                if (right < r.right) right = r.right
                if (bottom < r.bottom) bottom = r.bottom
            } else {
                set(r)
            }
        }
    }

    // Grows the rect to take in the point, even when the rect is empty.
    fun union(x: Float, y: Float) {
        if (x < left) {
            left = x
        } else if (x > right) {
            right = x
        }
        if (y < top) {
            top = y
        } else if (y > bottom) {
            bottom = y
        }
    }

    // Swaps the edges where needed, so that left <= right and top <= bottom.
    fun sort() {
        if (left > right) {
            val t = left
            left = right
            right = t
        }
        if (top > bottom) {
            val t = top
            top = bottom
            bottom = t
        }
    }

    fun toGRect(): androidx.compose.ui.geometry.Rect {
        return androidx.compose.ui.geometry.Rect(left, top, right, bottom)
    }

    override fun toString(): String {
        return "Rect($left, $top, $right, $bottom)"
    }

    companion object {
        // True when a and b share some area; rects that only touch at an edge do not intersect.
        fun intersects(a: Rect, b: Rect): Boolean {
            return a.left < b.right && b.left < a.right && a.top < b.bottom && b.top < a.bottom
        }

        // The square around (x, y) with half-side radius.
        fun makeFromCenter(x: Float, y: Float, radius: Float): Rect {
            return Rect(x - radius, y - radius, x + radius, y + radius)
        }

        fun makeWH(w: Float, h: Float): Rect {
            return Rect(0f, 0f, w, h)
        }
    }
}

fun androidx.compose.ui.geometry.Rect.toRect(): Rect {
    return Rect(left, top, right, bottom)
}
