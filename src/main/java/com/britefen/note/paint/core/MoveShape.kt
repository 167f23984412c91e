package com.britefen.note.paint.core

import com.britefen.note.paint.Rect

/**
 * The scale and image-space bounds a moving or fixed bitmap was built with, so it can be mapped
 * back to the screen while it is shown.
 */
class MoveShape {
    var scale = 1f
    val rect = Rect()
}
