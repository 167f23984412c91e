/*
 * Converts between Compose Color and packed ARGB ints and extracts bytes from them. ushr keeps
 * each result in 0..255, so 0xFF112233 gives alpha 255, red 17, green 34 and blue 51.
 */
package com.britefen.note.paint.utils

import androidx.compose.ui.graphics.Color

val Color.int : Int get() = (this.value shr 32).toInt()

val Int.alpha			: Int			get() = (this ushr 24) and 0xFF

val Int.red				: Int			get() = (this ushr 16) and 0xFF
val Int.green			: Int			get() = (this ushr 8) and 0xFF
val Int.blue			: Int			get() = this and 0xFF
inline val Int.color           : Color
    get() = Color(this)
inline val Int.alphaAbs			get() =			this.toFloat() / PanelConstants.FULL_ALPHA
inline val Color.WHITE			get() =			0xffffffff.toInt()
