/*
 * Gives NoteOutPutStream its platform writer by storing a NativeOutputStream.
 */
package com.britefen.note.paint.storage

internal fun NoteOutPutStream._init(filePath: String, append: Boolean, random: Boolean): Boolean {
    nativeOutputStream = NativeOutputStream(filePath, append, random)
    return true
}
