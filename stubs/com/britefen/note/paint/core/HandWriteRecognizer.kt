package com.britefen.note.paint.core

import com.britefen.note.paint.drawable.Material

/**
 * Stand-in for the handwriting recognizer (the service HandWriteAi.handleConvert hands the strokes
 * to), which can't be had here. It recognizes nothing: it answers [text] for any strokes; the
 * host (or a test) sets it. An empty answer means nothing was recognized.
 */
object HandWriteRecognizer {
    var text = ""

    fun recognize(strokes: List<Material>): String = text
}
