/*
 * Shared settings for drawing and files: note suffix, default font, pen color and width, page
 * colors, gesture thresholds and file names.
 */
package com.britefen.note.paint.utils

import androidx.compose.ui.graphics.Color

class PanelConstants {
    companion object {

        val DEBUG = true
        val BACKGROUND_GRID_NORMAL = 35

        val NOTE_FILE_SUFFIX = ".ncc"

        val defaultFontSize = 38
        /**
         * 0xFF000000 is a Long above Int.MAX_VALUE, so toInt keeps the low 32 bits, giving opaque
         * black as -16777216.
         */
        val defaultPenColor = 0xFF000000.toInt()
        val basePenColor = 0xFF000000.toInt()

        val PDF_BACKGROUND_COLOR = Color.White.int
        val PAGE_BACKGROUND_COLOR = Color.White.int

        var FLAG_COLOR = -5317
        val FULL_ALPHA = 255
        val FULL_ALPHA_VALUE = FULL_ALPHA.alphaAbs

        const val ZOOM_DISTANCE = 105

        const val DOUBLE_CLICK_MAX_INTERVAL_TIME = 450L

        const val defaultPenWidth = 2f

        const val PAGE_OFFSET_PART = 4

        const val NodeFileName = "nodes.json"

        const val PASSWORD_SALT = "293"

    }

}
