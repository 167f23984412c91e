/*
 * Writes to a file through one of two Java handles chosen at construction: a RandomAccessFile
 * opened in "rwd" mode when random is set, otherwise a FileOutputStream that truncates or appends.
 * Every method uses safe calls on both handles, so writes reach only the open one. seek, setLength
 * and size act only in random mode, while flush and sync act only in stream mode.
 */
package com.britefen.note.paint.storage

import java.io.FileOutputStream
import java.io.RandomAccessFile

internal class NativeOutputStream constructor(filePath: String, append: Boolean, random: Boolean) :
    NoteOutput {
    private var outputStream: FileOutputStream? = null
    private var randomAccessFile: RandomAccessFile? = null
    private var _filePath: String = ""

    init {
        _filePath = filePath
        if (random) {
            // "rwd" writes each content update to the storage device synchronously, which is why
            // sync has nothing to do in this mode.
            randomAccessFile = RandomAccessFile(filePath, "rwd")
        } else {
            outputStream = FileOutputStream(filePath, append)
        }
    }


    override fun write(b: Int) {
        randomAccessFile?.write(b)
        outputStream?.write(b)
    }

    override fun write(b: ByteArray) {
        randomAccessFile?.write(b)
        outputStream?.write(b)
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        randomAccessFile?.write(b, off, len)
        outputStream?.write(b, off, len)
    }

    /**
     * Reports the file's length rather than the bytes written through this object, and 0 in stream
     * mode.
     */
    override fun size(): Int {
        return randomAccessFile?.let {
            it.length().toInt()
        } ?: 0
    }

    override fun flush() {
        outputStream?.flush()
    }

    override fun close() {
        randomAccessFile?.close()
        outputStream?.close()
    }

    override fun seek(pos: Long): Boolean {
        // Returns true only when a RandomAccessFile exists to seek; in stream mode the position
        // cannot move.
        return randomAccessFile?.apply {
            this.seek(pos)
        }?.let {
            true
        } ?: false
    }

    override fun writeTo(out: NoteOutput) {

    }

    /**
     * Each access builds a new NoteByteOutputStream instead of returning this object.
     */
    override val output: NoteOutput
        get() = NoteByteOutputStream(2)

    override val filePath: String
        get() = _filePath

    override fun sync() {
        try {
            outputStream?.fd?.sync()
        } catch (e: Exception) {

        }
    }

    override fun setLength(length: Long) {
        randomAccessFile?.setLength(length)
    }
}
