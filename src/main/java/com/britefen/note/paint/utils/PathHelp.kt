/*
 * Turns a stream of touch points into a smoothed stroke made of quadratic Bézier segments, and
 * keeps the latest segment so it can be redrawn, bounded or saved. A down event resets every point
 * to the touch and restarts mPath. Each later event adds one segment whose control point is the
 * previous raw touch and whose end lies midFactor of the way toward the new touch, except on up,
 * where the end is the touch itself. addToPath and pointsToRect read the segment left by the last
 * onTouch. backup and restore snapshot it, and writeObject and readObject store it as a version
 * Int plus eleven floats.
 */
package com.britefen.note.paint.utils

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.pointer.PointerEventType
import com.britefen.note.paint.Rect
import com.britefen.note.paint.core.PanelEvent
import com.britefen.note.paint.core.isDown
import com.britefen.note.paint.storage.NoteInput
import com.britefen.note.paint.storage.NoteOutput
import kotlin.math.abs

class PathHelp(width: Float) {

    companion object {
        private const val serialVersionUID: Long = 20171228
        private const val MIN_VALID_DISTANCE = 2.0f
        /**
         * Pen widths are divided by this before use, so a pen width of 6.6 gives a straightness
         * threshold of 2 in addToPath.
         */
        private const val WIDTH_SCALE = 3.3f
    }

    /**
     * These are copies of the segment fields below; backup() fills them and restore() copies them
     * back.
     */
    var bLastX = -1f
    var bLastY = -1f
    var bcx = 0f
    var bcy = 0f
    var bX = -1f
    var bY = -1f

    var bMidx = 0f
    var bMidy = 0f

    var bsx = 0f
    var bsy = 0f

    /**
     * backup() sets this and restore() clears it, so each backup can be restored at most once, and
     * restore() without a fresh backup does nothing.
     */
    private var hasBackup = false

    /**
     * mLastx/mLasty hold the previous raw touch and mX/mY the end of the previous segment. cx/cy
     * is the control point, midx/midy the new end and sx/sy the new segment's start.
     */
    var mLastx = -1f
    var mLasty = -1f
    var mX = -1f
    var mY = -1f
    var cx = 0f
    var cy = 0f
    var midx = 0f
    var midy = 0f
    var sx = 0f
    var sy = 0f

    var action: PointerEventType = PointerEventType.Unknown

    /**
     * The Path is marked transient: writeObject does not write it and backup() does not copy it.
     */
    @Transient
    private val mPath: Path = Path()

    private var width = 2f

    /**
     * This is the fraction of the way from the previous raw touch to the new one where each
     * segment ends; with 0.58, touches at (0,0) then (10,0) give an end at (5.8,0).
     */
    var midFactor = 0.58f

    init {
        this.width = width / WIDTH_SCALE
    }

    fun getPath(): Path {
        return mPath
    }

    /**
     * Snapshots the current segment fields so later events can be rolled back; mPath itself is not
     * included.
     */
    fun backup() {
        bLastX = mLastx
        bLastY = mLasty
        bcx = cx
        bcy = cy
        bX = mX
        bY = mY
        bMidx = midx
        bMidy = midy
        bsx = sx
        bsy = sy
        hasBackup = true
    }

    fun restore() {
        if (!hasBackup) {
            return
        }
        mLastx = bLastX
        mLasty = bLastY
        cx = bcx
        cy = bcy
        mX = bX
        mY = bY
        midx = bMidx
        midy = bMidy
        sx = bsx
        sy = bsy

        hasBackup = false
    }

    fun setPenWidth(w: Float) {
        width = w / WIDTH_SCALE
    }

    fun onTouch(e: PanelEvent) {
        onTouch(e.getX(), e.getY(), e.actionMasked)
    }

    fun onTouch(
        dx: Float,
        dy: Float,
        action: PointerEventType,
        minDistance: Float = MIN_VALID_DISTANCE
    ) {
        // A down event starts a new stroke: the previous touch, previous end and segment start all
        // become the touch point, and the path is rewound before moving there, so no segment is
        // added.
        if (action.isDown) {
            mLastx = dx
            mX = mLastx
            sx = mX
            mLasty = dy
            mY = mLasty
            sy = mY
            mPath.rewind()
            mPath.moveTo(dx, dy)
            return
        }

        // Both ACTION_UP and ACTION_POINTER_UP end the stroke.
        val up = (action == PanelEvent.ACTION_UP || action == PanelEvent.ACTION_POINTER_UP)

        cx = mLastx
        cy = mLasty

        // On up, the end is the touch itself, so the stroke reaches where the finger lifted, and
        // the control point moves midFactor toward it. A previous touch at (0,0) and an up at
        // (10,0) give control (5.8,0) and end (10,0).
        if (up) {
            cx = mLastx + (dx - mLastx) * midFactor
            cy = mLasty + (dy - mLasty) * midFactor
            midx = dx
            midy = dy
        } else {
            // Otherwise the end is midFactor of the way from the previous touch to this one, and
            // the next segment starts there, which keeps the curve continuous through these
            // points.
            midx = cx + (dx - cx) * midFactor
            midy = cy + (dy - cy) * midFactor
        }

        // The new segment starts at the previous segment's end; this must be copied before mX/mY
        // are overwritten below.
        sx = mX
        sy = mY
        mX = midx
        mY = midy
        mLastx = dx
        mLasty = dy

        mPath.quadraticBezierTo(cx, cy, midx, midy)
    }

    /**
     * Appends only the latest segment, from sx,sy to midx,midy, to a separate path. When the
     * control point is within width of the start, or of the end, on both axes, a straight line
     * replaces the curve; with width 2, start (0,0) and control (1,1.5) give a line. It always
     * returns true.
     */
    fun addToPath(path: Path): Boolean {
        path.moveTo(sx, sy)
        if ((abs(sx - cx) < width && abs(sy - cy) < width) ||
            (abs(cx - midx) < width && abs(cy - midy) < width)
        ) {
            path.lineTo(midx, midy)
        } else {
            path.quadraticBezierTo(cx, cy, midx, midy)
        }
        return true
    }

    /**
     * Bounds the latest segment's start, control and end points, passing the padding on to
     * PanelUtils.
     */
    fun pointsToRect(rect: Rect, padding: Float) {
        PanelUtils.pointsToRect(sx, sy, cx, cy, midx, midy, rect, padding)
    }

    @Throws(Exception::class)
    fun writeObject(out: NoteOutput): Boolean {
        // The fields are written as an Int version followed by ten point floats and the scaled
        // width; readObject must read them back in exactly this order.
        out.write(Utils.intToByteArray(serialVersionUID.toInt()))
        out.write(Utils.floatToByte(mLastx))
        out.write(Utils.floatToByte(mLasty))
        out.write(Utils.floatToByte(mX))
        out.write(Utils.floatToByte(mY))
        out.write(Utils.floatToByte(cx))
        out.write(Utils.floatToByte(cy))
        out.write(Utils.floatToByte(midx))
        out.write(Utils.floatToByte(midy))
        out.write(Utils.floatToByte(sx))
        out.write(Utils.floatToByte(sy))
        out.write(Utils.floatToByte(width))
        return true
    }

    @Throws(Exception::class)
    fun readObject(input: NoteInput?): Boolean {
        // One 4-byte buffer is reused for every field. The leading version Int is read and not
        // checked, a short read throws from the Utils readers, and the width comes back already
        // scaled.
        val bytes = ByteArray(4)
        Utils.readInputStreamInt(input!!, bytes)
        mLastx = Utils.readInputStreamFloat(input, bytes)
        mLasty = Utils.readInputStreamFloat(input, bytes)
        mX = Utils.readInputStreamFloat(input, bytes)
        mY = Utils.readInputStreamFloat(input, bytes)
        cx = Utils.readInputStreamFloat(input, bytes)
        cy = Utils.readInputStreamFloat(input, bytes)
        midx = Utils.readInputStreamFloat(input, bytes)
        midy = Utils.readInputStreamFloat(input, bytes)
        sx = Utils.readInputStreamFloat(input, bytes)
        sy = Utils.readInputStreamFloat(input, bytes)
        width = Utils.readInputStreamFloat(input, bytes)
        return true
    }

}
