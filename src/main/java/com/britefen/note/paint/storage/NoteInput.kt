/*
 * Read-side contract for note storage: bulk reads, seek and position, length and close, with
 * filePointer defaulting to position.
 */
package com.britefen.note.paint.storage

interface NoteInput {
    public fun read(b: ByteArray): Int
    public fun read(b: ByteArray, off: Int, len: Int): Int
    public fun length(): Long
    public fun seek(pos: Long)
    public val position: Long
    public val filePath: String
    public fun close()
    public val filePointer: Long
        get() = position
}
