/*
 * Exposes the Compose Argb8888 bitmap config as the ARGB_8888 constant.
 */
package com.britefen.note.paint.core

import androidx.compose.ui.graphics.ImageBitmapConfig

class BitmapConfig {
    companion object {
        val ARGB_8888 = ImageBitmapConfig.Argb8888
    }
}
