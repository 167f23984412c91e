/*
 * Type-only press and release checks; unlike PanelEvent.isUp, they ignore Exit and the pointer
 * count.
 */
package com.britefen.note.paint.core

import androidx.compose.ui.input.pointer.PointerEventType

val PointerEventType.isDown: Boolean
    get() = this == PointerEventType.Press

val PointerEventType.isUp: Boolean
    get() = this == PointerEventType.Release
