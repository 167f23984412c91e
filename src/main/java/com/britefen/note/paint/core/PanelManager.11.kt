package com.britefen.note.paint.core

import androidx.compose.ui.graphics.Canvas

/**
 * The body is empty, so calling this draws nothing on the canvas.
 */
fun drawToPanelManager(canvas: Canvas) {
}
