/*
 * Write-side contract shared by the in-memory and buffered file outputs: byte writes, flush, sync,
 * seek, resizing and copying contents to another output.
 */
package com.britefen.note.paint.storage

public interface NoteOutput {
    public fun write(b: Int)
    public fun write(b: ByteArray)
    public fun write(b: ByteArray, off: Int, len: Int)
    public fun size(): Int
    public fun flush()
    public fun close()

    public fun seek(pos: Long) : Boolean
    public fun writeTo(out: NoteOutput)
    public val output:NoteOutput
    public val filePath:String
    public fun sync()
    public fun setLength(length: Long)
}
