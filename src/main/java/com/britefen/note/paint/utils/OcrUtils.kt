/*
 * Offers clearOcrLabels on the companion, so callers need no instance.
 */
package com.britefen.note.paint.utils

class OcrUtils {
    companion object {
        fun clearOcrLabels() {

        }
    }
}
