/*
 * Shares decoded background bitmaps between users by file content, with a reference count for each
 * entry. getBitmap reuses a live cached bitmap with the same MD5 and bumps its count, or decodes
 * the file and caches it with a count of 1. releaseBitmap lowers the count and recycles and drops
 * the entry at zero, so each getBitmap needs a matching release. A missing file makes getBitmap
 * return null and releaseBitmap do nothing.
 */
package com.britefen.note.paint.core

import androidx.compose.ui.graphics.ImageBitmap
import com.britefen.note.paint.storage.File
import com.britefen.note.paint.utils.BitmapUtils
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.isRecycled
import com.britefen.note.paint.utils.recycle
import com.britefen.note.paint.utils.synchronized_

class ImageBackground {

    var caches = mutableListOf<ImageBackgroundCache>()

    fun getBitmap(path: String?): ImageBitmap? {
        if (path != null) {
            val file = File(path)
            if (!file.exists())
                return null
            // Keyed by content hash, not path, so two paths to identical files share one bitmap.
            var md5 = Utils.getFileMD5(file)
            var result: ImageBitmap? = null
            synchronized_(this) {
                for (e in caches) {
                    if (md5 == e.md5 && e.bitmap != null) {
                        val cached = e.bitmap
                        if (cached != null && !cached.isRecycled()) {
                            e.ref ++
                            result = e.bitmap
                            return@synchronized_
                        }
                    }
                }
            }
            result?.let { return it }
            val bitmap: ImageBitmap? = BitmapUtils.getBitmapFromFile(path, 4096, 4096, null)
            if (bitmap == null)
                return null

            val cache = ImageBackgroundCache();
            cache.path = path
            cache.bitmap = bitmap
            cache.md5 = md5;
            cache.ref = 1
            synchronized_(this) {
                caches.add(cache)
            }
            return bitmap;

        }
        return null
    }

    fun releaseBitmap(path: String?) {
        if (path != null) {
            val file = File(path)
            if (!file.exists())
                return
            val md5 = Utils.getFileMD5(file)
            synchronized_(this) {
                var c: ImageBackgroundCache? = null
                for (e in caches) {
                    if (md5 == e.md5 && e.bitmap != null
                        && !e.bitmap!!.isRecycled()) {
                        e.ref--;
                        // Every matching live entry is lowered until one reaches zero; e.g. a
                        // count of 2 drops to 1 and the bitmap stays cached, while a count of 1
                        // drops to 0 and the bitmap is recycled and removed.
                        if (e.ref == 0) {
                            c = e;
                            break;
                        }
                    }
                }
                if (c != null) {
                    c.bitmap?.let { if(!it.isRecycled()) it.recycle() }
                    caches.remove(c)
                }
            }
        }
    }
}
