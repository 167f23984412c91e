/*
 * Holds one input sample: position, pressure and pointer type.
 */
package com.britefen.note.paint.drawable.pen

import androidx.compose.ui.input.pointer.PointerType

class MotionElement(
    var x: Float,
    var y: Float,
    var pressure: Float,
    var tooltype: PointerType
)
