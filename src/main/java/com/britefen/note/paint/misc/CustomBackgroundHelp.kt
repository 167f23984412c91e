/*
 * Calling freeAllBitmaps has no effect, since its body is empty.
 */
package com.britefen.note.paint.misc

class CustomBackgroundHelp {
    fun freeAllBitmaps() {
    }
}
