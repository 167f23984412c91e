/*
 * Pre/post scale, rotate and translate, concatenation and mapping helpers, written as extensions
 * on the Compose Matrix, which holds a 4x4 float array. Each pre/post step builds a fresh step
 * matrix and combines it with the receiver through _concat. setMatrix then copies the result back,
 * so the receiver is changed in place, and most helpers also return it for chaining. Pre variants
 * make the new step act on points before the existing transform; post variants make it act after.
 * doTestMatrix runs a chain of these calls and logs each result through XLog.
 */
package com.britefen.note.paint

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import com.britefen.note.paint.utils.XLog
import kotlin.math.hypot
import kotlin.math.sqrt

/**
 * Compose keeps the translation in values[12] and values[13]. sx and sy below read the diagonal
 * values[0] and values[5], which equal the scale only while no rotation or skew is present.
 */
val Matrix.tx: Float
    get() = this.values[12]

val Matrix.ty: Float
    get() = this.values[13]

val Matrix.sx: Float
    get() = this.values[0]

val Matrix.sy: Float
    get() = this.values[5]

fun Matrix.setTranslate(x: Float, y: Float): Matrix {
    val matrix = this
    // Applies translate to this in place, so on a fresh Matrix the result is a pure translation.
    matrix.translate(x, y)
    return matrix
}

fun Matrix.postScale(x: Float, y: Float): Matrix {
    val m = Matrix()
    m.scale(x, y)
    // The scale acts after the existing transform, because postConcat puts this first.
    this.postConcat(m)
    return this
}

fun Matrix.postScale(scaleX: Float, scaleY: Float, px: Float, py: Float): Matrix {
    val m = Matrix()
    m.scaleBy(scaleX, scaleY, px, py)
    this.postConcat(m)
    return this
}

// Scales around the pivot (px, py)
fun Matrix.scaleBy(scaleX: Float, scaleY: Float, px: Float, py: Float): Matrix {
    val ret = this
    // Example on identity: scale 2 about (10, 10) translates by (-10, -10). The point (10, 10) is
    // scaled to (20, 20), then shifted back to (10, 10), so the pivot stays fixed.
    ret.translate(px - px * scaleX, py - py * scaleY)
    ret.scale(scaleX, scaleY)
    return ret
}

fun Matrix.setScale(x: Float, y: Float) {
    this.scale(x, y)
}

fun Matrix.preScale(x: Float, y: Float): Matrix {
    val m = Matrix()
    m.scale(x, y)
    // The scale comes first and this is concatenated after it, so points are scaled before the
    // existing transform runs; setMatrix then copies the product back.
    m.postConcat(this)
    this.setMatrix(m)
    return this
}

fun Matrix.preScale(x: Float, y: Float, centerX: Float, centerY: Float): Matrix {
    val m = Matrix()
    m.scaleBy(x, y, centerX, centerY)
    m.postConcat(this)
    this.setMatrix(m)
    return this
}

// Maps a radius by the matrix without its translation, as the geometric mean of the mapped axes
fun Matrix.mapRadius(r: Float): Float {
    val p1 = Offset(0f, r)
    val p2 = Offset(r, 0f)
    val m = Matrix()
    m.setMatrix(this)
    // postTranslate returns m itself, so tmp is the copy with its translation cancelled, leaving
    // only the linear part; this stays unchanged.
    val tmp = m.postTranslate(-this.tx, -this.ty)
    val p1m = tmp.map(p1)
    val p2m = tmp.map(p2)
    val r0 = hypot(p1m.x, p1m.y)
    val r1 = hypot(p2m.x, p2m.y)
    // Example: scale (2, 8) with r = 1 maps the two axes to lengths 8 and 2, giving sqrt(16) = 4.
    return sqrt(r0 * r1)
}

fun Matrix.preRotate(angle: Float): Matrix {
    val m = doRotate(Matrix(), angle)
    // preConcat puts the rotation first, so points are rotated before the existing transform;
    // postRotate does the reverse.
    this.preConcat(m)
    return this
}

fun Matrix.postRotate(angle: Float): Matrix {
    val m = doRotate(Matrix(), angle)
    this.postConcat(m)
    return this
}

fun Matrix.preRotate(angle: Float, px: Float, py: Float): Matrix {
    val m = doRotate(Matrix(), angle, px, py)
    this.preConcat(m)
    return this
}

fun Matrix.postRotate(angle: Float, px: Float, py: Float): Matrix {
    val m = doRotate(Matrix(), angle, px, py)
    this.postConcat(m)
    return this
}

/*
|x'| = |sx 0 tx| |x|
|y'| = |0 sy ty| |y|
| 1| = | 0 0 1| | 1|
 */
fun Matrix.mapPoints(points: FloatArray) {
    // Only a single (x, y) pair is mapped, in place; arrays of any other size are left as they
    // are.
    if (points.size == 2) {
        val p = Offset(points[0], points[1])
        val p2 = this.map(p)
        points[0] = p2.x
        points[1] = p2.y
    }
}

fun Matrix.setMatrix(matrix: Matrix): Matrix {
    val ret = this
    // Copies all sixteen values into this, so later changes to matrix do not reach it.
    matrix.values.forEachIndexed { index, fl ->
        ret.values[index] = fl
    }
    return ret
}

fun Matrix.postConcat(matrix: Matrix): Matrix {
    // _concat builds the product in a separate matrix, so this is read in full before setMatrix
    // overwrites it.
    val m = _concat(this, matrix)
    return this.setMatrix(m)
}

fun Matrix.preConcat(matrix: Matrix): Matrix {
    val m = _concat(matrix, this)
    return this.setMatrix(m)
}

fun Matrix.mapRect(rect: Rect): Rect {
    // Compose maps all four corners and returns their bounding box, which is written back into
    // rect; under rotation this box is larger than the original.
    val dst = this.map(androidx.compose.ui.geometry.Rect(rect.left, rect.top, rect.right, rect.bottom))
    rect.set(dst.left, dst.top, dst.right, dst.bottom)
    return rect
}

fun Matrix.mapRect(dst: Rect, src: Rect): Rect {
    val s = androidx.compose.ui.geometry.Rect(src.left, src.top, src.right, src.bottom)
    val rect = this.map(s)
    dst.set(rect.left, rect.top, rect.right, rect.bottom)
    return dst
}

fun Matrix.simpleDump(): String {
    return "[${this.tx}, ${this.ty}, ${this.sx}, ${this.sy}]"
}

fun Matrix.postTranslate(x: Float, y: Float): Matrix {
    val m = Matrix()
    m.translate(x, y)
    this.postConcat(m)
    return this
}

// Compose rotateZ, like translate and scale, applies before what m already holds; positive angles
// turn clockwise on screen, as android Matrix does.
fun doRotate(m: Matrix, angle: Float): Matrix {
    m.rotateZ(angle)
    return m
}

// Rotates about the pivot (px, py), which stays put.
fun doRotate(m: Matrix, angle: Float, px: Float, py: Float): Matrix {
    // In application order the point is shifted by (-px, -py), rotated about the origin, then
    // shifted back, which is why the calls appear reversed.
    m.translate(px, py)
    m.rotateZ(angle)
    m.translate(-px, -py)
    return m
}

/**
 * A new matrix that applies a first and then b; neither is changed. Compose maps row vectors, so
 * this is the product a * b.
 */
fun _concat(a: Matrix, b: Matrix): Matrix {
    val m = Matrix()
    m.setMatrix(a)
    m.timesAssign(b)
    return m
}

// Writes this path mapped by matrix into dst and leaves this unchanged.
fun Path.transform(matrix: Matrix, dst: Path) {
    dst.reset()
    dst.addPath(this)
    dst.transform(matrix)
}

/**
 * Unlike the other pre/post helpers this returns nothing; the translation acts on points before
 * the existing transform.
 */
fun Matrix.preTranslate(tx: Float, ty: Float) {
    val matrix = Matrix()
    matrix.setTranslate(tx, ty)
    matrix.postConcat(this)
    this.setMatrix(matrix)
}

fun doTestMatrix() {
    val m = Matrix()
    val m2 = Matrix()

    m.setTranslate(2f, 2f)
    m2.setScale(1.5f, 1.5f)
    // Translate (2, 2) followed by scale 1.5 gives sx = sy = 1.5 and tx = ty = 3, so
    // mapRadius(12.2) below logs about 18.3.
    m.postConcat(m2)
    XLog.dbg("postConcat: ${m.sx},${m.sy},${m.tx},${m.ty},")

    val r1 = 12.2f;
    val r2 = 0.77f;
    XLog.dbg("radius: r1: ${m.mapRadius(r1)}, r2: ${m.mapRadius(r2)}")

    m.postScale(0.2f, 0.3f)
    XLog.dbg("postScale: ${m.simpleDump()}")
    m.postScale(0.2f, 0.3f, 2f, 3f)
    XLog.dbg("postScale2: ${m.simpleDump()}")
    m.preScale(1.2f, 1.5f)
    XLog.dbg("preScale: ${m.simpleDump()}")
    m.preScale(0.2f, 0.3f, 2f, 3f)
    XLog.dbg("preScale2: ${m.simpleDump()}")

    m.preConcat(m2)
    XLog.dbg("preConcat: ${m.simpleDump()}")

    val i = Matrix()
    XLog.dbg("identity: ${i.simpleDump()}")
    i.preRotate(30f)
    XLog.dbg("identity.preRotate: ${i.simpleDump()}")

    m.preRotate(30f)
    XLog.dbg("preRotate: ${m.simpleDump()}")
    m.postRotate(30f)
    XLog.dbg("postRotate: ${m.simpleDump()}")

    m.preRotate(30f, 20f, 20f)
    XLog.dbg("preRotateP: ${m.simpleDump()}")
    m.postRotate(30f, 20f, 30f)
    XLog.dbg("postRotateP: ${m.simpleDump()}")
}
