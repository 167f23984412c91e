package com.britefen.note.paint.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.Matrix

import com.britefen.note.paint.Rect
import com.britefen.note.paint.postScale

class BitmapUtils {
    companion object{
        /**
         * Read at half, quarter ... size until it fits the limits.
         */
        fun getBitmapFromFile(path: String,widthLimit:Int, heightLimit:Int,outScale:Float?):ImageBitmap?{
            val o = getImageOptions(path)
            val d = BitmapFactory.Options()
            d.inSampleSize = 1
            while (o.outWidth / d.inSampleSize > widthLimit || o.outHeight / d.inSampleSize > heightLimit) d.inSampleSize *= 2
            return decode(path, d)?.asImageBitmap()
        }

        fun getBitmapFromFile(path: String):ImageBitmap?{
            return decode(path, BitmapFactory.Options())?.asImageBitmap()
        }

        /**
         * Null when there is no such file. The file is opened here and handed to decodeStream, since
         * decodeFile's own close does not run on the JVM the board runs on.
         */
        private fun decode(path: String, o: BitmapFactory.Options): Bitmap? {
            val f = java.io.File(path)
            if (!f.exists()) return null
            return f.inputStream().use { BitmapFactory.decodeStream(it, null, o) }
        }

        fun saveBitmapToPngFile(bitmap: ImageBitmap, path: String){
            saveBitmapToPng(bitmap,path)
        }

        /**
         * Stretches bm to exactly width x height without keeping its aspect ratio, drawing onto a
         * new Argb8888 bitmap.
         */
        fun scaleBitmap(bm:ImageBitmap,width:Int,height:Int):ImageBitmap{
            // 获得图片的宽高
            val rawWidth :Int = bm.width
            val rawHeight: Int= bm.height
            // A zero or negative source size would make the ratios below infinite or negative, so
            // a copy of bm is returned instead.
            if(rawHeight <= 0 || rawWidth <=0){
                return bm.copy()
            }
            // 计算缩放比例
            val wscale:Float = width.toFloat()/rawWidth
            val hscale:Float = height.toFloat()/rawHeight
            // 取得想要缩放的matrix参数
            val matric: Matrix = Matrix()
            //通过宽高缩放最大的一个比例缩放
            matric.postScale(if(wscale > hscale){wscale}else{hscale},if(wscale > hscale){wscale}else{hscale});

            //先获取原来的图片信息
            var b:ImageBitmap? = null
            if(rawWidth>0&&rawHeight>0){
                //目标是新建一个空的目标图，所以直接复制新的图即可
                val config = bm.config
                try {
                    b = createBitmap(width, height)
                    val canvas = createCanvas(b)
                    val src = Rect(0f,0f,rawWidth.toFloat(),rawHeight.toFloat())
                    val dst = Rect(0f,0f,width.toFloat(),height.toFloat())
                    canvas.drawBitmap(bm, src, dst, null)
                }catch (e:Exception){
                }
                // b is still null only when createBitmap threw, and then a copy of the original is
                // returned.
                if (b == null){
                    b = bm.copy()
                }
                return b
            }else{
                return bm.copy()
            }
        }

        /**
         * The picture's size (outWidth, outHeight) without reading its pixels; 0 by 0 when there is no
         * such file.
         */
        fun getImageOptions(imageBackgroundPath: String):BitmapFactory.Options{
            val o = BitmapFactory.Options()
            o.inJustDecodeBounds = true
            decode(imageBackgroundPath, o)
            return o
        }
    }
}
