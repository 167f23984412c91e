/*
 * Read contract for single bytes or ranges at absolute positions, plus length.
 */
package com.britefen.note.paint.storage

public interface RandomAccessSource {
    public fun get(position: Long): Int
    public fun get(position: Long, bytes: ByteArray?, off: Int, len: Int): Int
    public fun length(): Long
    public fun close()
}
