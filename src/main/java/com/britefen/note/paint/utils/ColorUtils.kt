package com.britefen.note.paint.utils

import androidx.compose.ui.graphics.Color

/**
 * Turns a 0..255 alpha into the 0..1 value Compose Paint.alpha takes; 255 gives 1f.
 */
fun getAlphaAbs(alpha: Int): Float {
    return alpha.alphaAbs
}

@JvmName("intAlphaAbs")
fun Int.getAlphaAbs(): Float {
    return this.alphaAbs
}

// An ARGB int as a Compose Color, for Paint.color.
fun getColor(color: Int): Color {
    return Color(color)
}

@JvmName("intColor")
fun Int.getColor(): Color {
    return Color(this)
}
