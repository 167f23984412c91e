/*
 * Provides Android-style bitmap helpers on Compose ImageBitmap and Canvas. recycle does nothing
 * and isRecycled always reports false, while each drawBitmap overload turns its arguments into one
 * drawImage or drawImageRect call. Every overload draws nothing for a null bitmap and uses a new
 * default Paint for a null paint.
 */
package com.britefen.note.paint.utils

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.ImageBitmapConfig
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

import com.britefen.note.paint.Rect
import com.britefen.note.paint.mapRect

fun ImageBitmap.recycle(){}
fun ImageBitmap.isRecycled():Boolean = false

fun createBitmap(width:Int,height:Int, config: ImageBitmapConfig = ImageBitmapConfig.Argb8888):ImageBitmap{
    return ImageBitmap(width,height,config)
}

/**
 * The destination offset and size are read from dstRect after matrix.mapRect(dstRect) runs on a
 * rect the size of the bitmap. Widths and heights are truncated by toInt, so a mapped width of
 * 199.8 gives 199 pixels.
 */
fun Canvas.drawBitmap(bitmap: ImageBitmap?, matrix: Matrix, paint: Paint?){
    bitmap?.let {
        it.apply {
            val srcSize = IntSize(width = this.width,height = this.height)
            val srcRect = Rect(0f,0f,srcSize.width.toFloat(),srcSize.height.toFloat())
            val dstRect = Rect(0f,0f,srcSize.width.toFloat(),srcSize.height.toFloat())
            matrix.mapRect(dstRect)
            val dstSize = IntSize(width = dstRect.width.toInt(),height = dstRect.height.toInt())
            //这里我们只考虑src rect从（0,0）开始的情况，如果设计到变换，只能借助toPixelMap实现
            //这里同样也不用考虑处理dst rect的left&top（应该是0,0），已经在matrrix中去做相应的处理
            drawImageRect(this,
                srcOffset = IntOffset(x = srcRect.left.toInt(),y = srcRect.top.toInt()),
                srcSize = srcSize,
                dstOffset = IntOffset(x = dstRect.left.toInt(),y = dstRect.top.toInt()),
                dstSize = dstSize,
                paint = paint?:Paint())
        }
    }
}

fun Canvas.drawBitmap(bitmap: ImageBitmap?,x: Float, y: Float,paint: Paint?){
    bitmap?.let{
        it.apply {
            //这里我们只考虑src rect从（0,0）开始的情况，如果设计到变换，只能借助toPixelMap实现
            drawImage(this,
                topLeftOffset = Offset(x = x, y = y),
                paint = paint ?:Paint())
        }
    }
}

/**
 * A null src falls back to the whole bitmap. The offset comes from dst's left and top, and the
 * size from its width and height, each truncated by toInt, so a dst width of 100.4 draws 100
 * pixels wide.
 */
fun Canvas.drawBitmap(bitmap: ImageBitmap?,src: Rect?, dst: Rect,paint: Paint?){
    bitmap?.let{
        it.apply {
            val srcSize = IntSize(width = this.width,height = this.height)
            val srcRect = src ?:Rect(0f,0f,srcSize.width.toFloat(),srcSize.height.toFloat())
            val dstRect = dst
            val dstSize = IntSize(width = dstRect.width.toInt(),height = dstRect.height.toInt())
            //这里我们只考虑src rect从（0,0）开始的情况，如果设计到变换，只能借助toPixelMap实现
            drawImageRect(this,
                srcOffset = IntOffset(x = srcRect.left.toInt(),y = srcRect.top.toInt()),
                srcSize = srcSize,
                dstOffset = IntOffset(x = dstRect.left.toInt(),y = dstRect.top.toInt()),
                dstSize = dstSize,
                paint = paint ?:Paint())
        }
    }
}
