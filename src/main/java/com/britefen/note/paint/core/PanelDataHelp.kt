/*
 * Holds a companion helper, dragSelection, which returns false for any arguments and reads none of
 * them.
 */
package com.britefen.note.paint.core

import androidx.compose.ui.graphics.ImageBitmap
import com.britefen.note.paint.Rect
import com.britefen.note.paint.drawable.Material

class PanelDataHelp {

    companion object{
        fun dragSelection(
                          panelManager: PanelManager,
                          selecteRect: Rect,
                          mSelectedMaterial: List<Material>,
                          mSelectedBitmap: ImageBitmap?): Boolean {


            return false
        }
    }

}
