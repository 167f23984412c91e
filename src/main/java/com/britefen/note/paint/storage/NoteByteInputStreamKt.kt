/*
 * Opens NoteByteInputStream and NoteOutPutStream on a File's absolutePath, the input reading the
 * whole file into memory by default, and adds a finalize extension that closes an input stream.
 */
package com.britefen.note.paint.storage

internal fun File.inputStream(): NoteByteInputStream? {
    return NoteByteInputStream(absolutePath)
}

internal fun File.outputStream(): NoteOutPutStream? {
    return NoteOutPutStream(absolutePath)
}

internal fun NoteByteInputStream.finalize() {
    close()
}
