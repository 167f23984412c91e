/*
 * Android-style Canvas helpers over Compose Canvas that turn Rect and float arguments into Compose
 * draw calls. Sizes are kept outside the canvas in a map keyed by hashCode: createCanvas records
 * the bitmap's size, size reads or overwrites it, and destory drops it.
 */
package com.britefen.note.paint.utils

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PointMode

import com.britefen.note.paint.Rect
import com.britefen.note.paint.core.PanelManager

import kotlin.math.PI

fun Canvas.setMatrix(matrix: Matrix){
    _resetMatrix()
    concat(matrix)
}

fun Canvas.drawRoundRect(rect: Rect,rx: Float, ry: Float,paint: Paint?){
    drawRoundRect(rect.left,rect.top,rect.right, rect.bottom,rx,ry,paint?:Paint())
}

/**
 * Treats points as x, y pairs and draws each pair as a separate point.
 */
fun Canvas.drawPoints(points:FloatArray,paint: Paint){
    drawRawPoints(PointMode.Points,points,paint)
}

/**
 * Reads points in groups of four as x1, y1, x2, y2. With 10 floats it draws 2 lines and ignores
 * the last two, and with fewer than 4 the range 0..-1 is empty.
 */
fun Canvas.drawLines(points:FloatArray,paint: Paint){
    for(i in 0..(points.size/4 -1)){
        drawLine(points[i*4],points[i*4+1],points[i*4+2],points[i*4+3],paint)
    }
}



// Canvas sizes, keyed by the canvas hash code
private val canvasInfo: MutableMap<Int,Size> = HashMap()
fun createCanvas(bitmap: ImageBitmap) : Canvas {
    with(Canvas(bitmap)) {
        canvasInfo.put(hashCode(), Size(bitmap.width.toFloat(), bitmap.height.toFloat()))
        return this
    }
}
/**
 * Falls back to 0 by 0 when the canvas has no entry, for example one not made by createCanvas or
 * already passed to destory.
 */
var Canvas.size: Size
    get() = canvasInfo.get(hashCode())?: Size(0f,0f)
    set(value) {
        canvasInfo.put(hashCode(),value)
    }
fun Canvas.destory() {
    canvasInfo.remove(hashCode())
}

fun Canvas.clipRect(r:Rect) = clipRect(r.left,r.top,r.right,r.bottom);

fun Canvas.drawRect(rect: Rect, paint: Paint) = drawRect(left = rect.left, right = rect.right, top = rect.top, bottom = rect.bottom, paint = paint)
fun Canvas.drawPoint(x:Float, y:Float,paint: Paint) = drawPoints(PointMode.Points, listOf(Offset(x,y)), paint)
fun Canvas.drawCircle(x:Float, y:Float, radius: Float, paint: Paint) {
    Rect.makeFromCenter(x,y,radius).also {
        drawOval(it.left,it.top,it.right,it.bottom, paint)
    }
}
fun Canvas.drawLine(x1:Float, y1:Float,x2:Float, y2:Float,paint: Paint) = drawLine(Offset(x1,y1), Offset(x2,y2),paint)
fun Canvas.drawArc(rect: Rect,startAngle:Float, sweepAngle:Float, useCenter:Boolean, paint: Paint) = drawArc(rect.toGRect(),startAngle, sweepAngle, useCenter, paint)
fun Canvas.drawArc(rect: Rect,startAngle:Int, sweepAngle:Int, useCenter:Boolean, paint: Paint) = drawArc(rect.toGRect(),startAngle.toFloat(), sweepAngle.toFloat(), useCenter, paint)
/**
 * Converts degrees to radians, so 180 gives PI and 90 gives about 1.5708.
 */
private fun angleToRadian(angle:Float) = angle * PI.toFloat()/180
fun Canvas.drawLaserCircle(manager:PanelManager,x:Float,y:Float,radius: Float){
}
