package com.britefen.note.paint.storage

import java.io.FileOutputStream
import java.io.RandomAccessFile

internal actual class NativeOutputStream actual constructor(filePath: String, append: Boolean, random: Boolean) :
    NoteOutput {
    private var outputStream: FileOutputStream? = null
    private var randomAccessFile: RandomAccessFile? = null
    private var _filePath: String = ""

    init {
        _filePath = filePath
        // Only one target is opened. Each method calls both through ?., so only the open one acts.
        if (random) {
            // "rwd" writes content through to storage on every write.
            randomAccessFile = RandomAccessFile(filePath, "rwd")
        } else {
            outputStream = FileOutputStream(filePath, append)
        }
    }


    actual override fun write(b: Int) {
        randomAccessFile?.write(b)
        outputStream?.write(b)
    }

    actual override fun write(b: ByteArray) {
        randomAccessFile?.write(b)
        outputStream?.write(b)
    }

    actual override fun write(b: ByteArray, off: Int, len: Int) {
        randomAccessFile?.write(b, off, len)
        outputStream?.write(b, off, len)
    }

    actual override fun size(): Int {
        // Only random-access mode reports a length; streamed mode always gives 0.
        return randomAccessFile?.let {
            it.length().toInt()
        } ?: 0
    }

    actual override fun flush() {
        outputStream?.flush()
    }

    actual override fun close() {
        randomAccessFile?.close()
        outputStream?.close()
    }

    actual override fun seek(pos: Long): Boolean {
        // True after seeking in random-access mode, false when streaming.
        return randomAccessFile?.apply {
            this.seek(pos)
        }?.let {
            true
        } ?: false
    }

    actual override fun writeTo(out: NoteOutput) {

    }

    actual override val output: NoteOutput
        get() = NoteByteOutputStream(2)

    actual override val filePath: String
        get() = _filePath

    actual override fun sync() {
        try {
            // Only streamed mode is synced, and sync failures are ignored.
            outputStream?.fd?.sync()
        } catch (e: Exception) {

        }
    }

    actual override fun setLength(length: Long) {
        randomAccessFile?.setLength(length)
    }
}
