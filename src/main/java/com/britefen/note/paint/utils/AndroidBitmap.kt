/*
 * Saves Compose ImageBitmaps as PNG files and makes ARGB_8888 copies of them. saveBitmapToPng
 * converts to an Android Bitmap and hands it to the private writer, which creates missing parent
 * directories before writing.
 */
package com.britefen.note.paint.utils

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

fun saveBitmapToPng(bitmap: ImageBitmap, path: String) {
    val bm = bitmap.asAndroidBitmap()
    try {
        nativeSaveBitmapToPngFile(bm, path)
    } catch (e: Exception) {
        // failures while saving are ignored
    }
}

fun cloneBitmap(bitmap: ImageBitmap): ImageBitmap {
    // The second argument makes the copy mutable, so it can be drawn on without touching the
    // source.
    return bitmap.asAndroidBitmap().copy(Bitmap.Config.ARGB_8888,true).asImageBitmap()
}

@Throws(IOException::class)
private fun nativeSaveBitmapToPngFile(bm: Bitmap?, path: String): Boolean {
    // A null or recycled bitmap returns false before any file is created.
    if (bm == null || bm.isRecycled) {
        return false
    }
    val file = File(path)
    val parent = file.parentFile
    if (!parent.exists()) {
        val isSuccess = parent.mkdirs()
        if (!isSuccess) {
            return false
        }
    }

    val os: OutputStream = FileOutputStream(file)
    bm.compress(Bitmap.CompressFormat.PNG, 100, os)
    os.close()
    os.flush()
    return true
}
