/*
 * Extension that closes a NoteOutPutStream, so its buffered bytes are flushed first.
 */
@file:JvmName("NoteOutPutStreamKt")

package com.britefen.note.paint.storage

internal fun NoteOutPutStream.finalize() {
    close()
}
