/*
 * Serves random-access reads from an in-memory byte array, returning -1 at or past the end and
 * cutting bulk reads down to the bytes left; close drops the array, after which reads throw.
 */
package com.britefen.note.paint.storage

import java.io.IOException

internal class ArrayRandomAccessSource(array: ByteArray) : RandomAccessSource {
    
    private var array: ByteArray?

    init {
        this.array = array
    }

    /**
     * @see RandomAccessSource.get
     */
    @Throws(IOException::class)
    override fun get(offset: Long): Int {
        if (offset >= array!!.size)
            return -1
        // Masking with 0xff returns bytes as 0..255, so byte -1 reads as 255 and -1 stays free as
        // the end marker.
        return array!![offset.toInt()].toInt() and 0xff
    }

    @Throws(IOException::class)
    override fun get(offset: Long, bytes: ByteArray?, off: Int, len: Int): Int {
        check(array != null) { "Already closed" } 
        var len = len
        if (offset >= array!!.size)
            return -1
        // With size 10, offset 8 and len 5, only 2 bytes are copied and 2 is returned.
        if (offset + len > array!!.size)
            len = (array!!.size - offset).toInt()
        System.arraycopy(array, offset.toInt(), bytes, off, len)
        return len
    }

    @Throws(IOException::class)
    override fun length(): Long {
        return array!!.size.toLong()
    }

    @Throws(IOException::class)
    override fun close() {
        array = null
    }
}
