/*
 * Exposes Compose PaintingStyle values as constants through a companion object.
 */
package com.britefen.note.paint.extends_

import androidx.compose.ui.graphics.PaintingStyle

 class PaintStyle{


    companion object{
        val FILL = PaintingStyle.Fill;
        val STROKE = PaintingStyle.Stroke;
        val FILL_AND_STROKE = PaintingStyle.Fill;
    }


}
