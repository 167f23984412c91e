/*
 * Wraps a byte array in a NoteByteInputStream and reads numbers from it in sequence through Utils,
 * with each property access consuming the next bytes.
 */
package com.britefen.note.paint.misc

import com.britefen.note.paint.storage.NoteByteInputStream
import com.britefen.note.paint.utils.Utils

class ByteBuffer (val bytes: ByteArray) {
    internal val source: NoteByteInputStream = NoteByteInputStream(bytes)
    /**
     * Scratch arrays are reused on every read instead of being allocated per call; int and float
     * share intBytes.
     */
    private val intBytes=ByteArray(4)
    private val longBytes=ByteArray(8)

    companion object {
        fun wrap(bytes: ByteArray): ByteBuffer {
            return ByteBuffer(bytes)
        }
    }

    /**
     * There is no stored value here: each access reads again from the shared source stream.
     */
    val int: Int
        get() = Utils.readInputStreamInt(source, intBytes)

    val float: Float
        get() = Utils.readInputStreamFloat(source, intBytes)

    val long: Long
        get() = Utils.readInputStreamLong(source, longBytes)
}
