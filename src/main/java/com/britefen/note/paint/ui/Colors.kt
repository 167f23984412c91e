/*
 * Holds the ARGB colors used for drawing; PRIMARY is a getter, so it reads
 * PanelGlobalSettings.primaryColor again on every access.
 */
package com.britefen.note.paint.ui

import android.graphics.Color
import com.britefen.note.paint.core.PanelGlobalSettings

open class Colors {
    companion object {
        val TRANSPARENT = Color.TRANSPARENT
        const val WHITE = Color.WHITE
        const val BLACK = Color.BLACK
        const val RED = Color.RED
        const val GREEN = Color.GREEN
        const val BLUE = Color.BLUE
        val PRIMARY get() = PanelGlobalSettings.primaryColor

        val pageBackground = WHITE
    }


}
