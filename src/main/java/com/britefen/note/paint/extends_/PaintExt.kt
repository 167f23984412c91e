/*
 * Extension setters for Compose Paint; setColor passes the int through getColor, setFullAlpha uses
 * PanelConstants.FULL_ALPHA_VALUE.
 */
package com.britefen.note.paint.extends_

import androidx.compose.ui.graphics.Paint
import com.britefen.note.paint.utils.PanelConstants
import com.britefen.note.paint.utils.getColor

fun Paint.setAntiAlias(b: Boolean) {
    this.isAntiAlias = b;
};
fun Paint.setColor(color: Int) {
    this.color=getColor(color);
};
fun Paint.setFullAlpha(){
    this.alpha = PanelConstants.FULL_ALPHA_VALUE.toFloat()
}
fun Paint.setDither(dither: Boolean){

}
