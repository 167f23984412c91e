/*
 * Copies an ImageBitmap by handing it to cloneBitmap.
 */
package com.britefen.note.paint.utils

import androidx.compose.ui.graphics.ImageBitmap

fun ImageBitmap.copy():ImageBitmap{
    return cloneBitmap(this)
}
