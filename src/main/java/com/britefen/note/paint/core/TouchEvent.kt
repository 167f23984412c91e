/*
 * Mutable holder for one pointer event's fields, using Compose pointer types; actionMasked returns
 * the same value as type.
 */
package com.britefen.note.paint.core

import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerType

open class TouchEvent {
    var type = PointerEventType.Unknown
    var pointerType = PointerType.Unknown
    var eventTime = 0L
    var downTime = 0L
    var pointerCount = 0
    var x = 0f
    var y = 0f
    var pressure = 0f
    var id = PointerId(0L)

    val actionMasked get() = type
}
