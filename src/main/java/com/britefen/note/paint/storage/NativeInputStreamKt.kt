package com.britefen.note.paint.storage

import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.InputStream

/**
 * Top-level, so one slot is shared by every caller.
 */
var nativeInputStream: NativeInputStream? = null //stream
internal fun NoteByteInputStream._init(filePath: String, readToMemory: Boolean): Boolean {
    // In memory the whole file is one byte array; otherwise reads go to the file at each position.
    if (readToMemory) {
        byteSource = ArrayRandomAccessSource(FileInputStream(filePath).use { inputStreamToArray(it) }!!)
    } else {
        native = NativeInputStream(filePath)
        byteSource = native as NativeInputStream
    }
    return true
}

/**
 * Reads in 8192-byte chunks until read returns less than 1. An empty stream gives an empty array.
 */
internal fun inputStreamToArray(input: InputStream): ByteArray? {
    val b = ByteArray(8192)
    val out = ByteArrayOutputStream()
    while (true) {
        val r = input.read(b)
        if (r < 1) {
            break
        }
        out.write(b, 0, r)
    }
    out.close()
    return out.toByteArray()
}
