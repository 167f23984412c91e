package com.britefen.note.paint.storage

import java.io.RandomAccessFile

/**
 * Platform side of the expected input stream: reads the file at a position without loading it.
 */
class NativeInputStream(filePath: String) : RandomAccessSource {
    private val file = RandomAccessFile(filePath, "r")

    override fun get(position: Long): Int {
        file.seek(position)
        return file.read()
    }

    override fun get(position: Long, bytes: ByteArray?, off: Int, len: Int): Int {
        file.seek(position)
        return file.read(bytes, off, len)
    }

    override fun length(): Long {
        return file.length()
    }

    override fun close() {
        file.close()
    }
}
