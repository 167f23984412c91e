/*
 * Exposes Compose's NonZero path fill rule under the name WINDING.
 */
package com.britefen.note.paint.utils

import androidx.compose.ui.graphics.PathFillType

class FillType {
    companion object {
        val WINDING = PathFillType.NonZero
    }
}
