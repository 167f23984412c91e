/*
 * Holds one cached bitmap with its path, content MD5 and user count.
 */
package com.britefen.note.paint.core

import androidx.compose.ui.graphics.ImageBitmap

class ImageBackgroundCache {
    var bitmap: ImageBitmap? = null;
    var path: String = ""
    var md5: String = ""
    var ref: Int = 0;
}
