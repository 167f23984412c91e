package com.britefen.note.paint.utils

import com.britefen.note.paint.storage.NoteInput
import com.britefen.note.paint.storage.NoteOutput

class StreamUtils {
    companion object {
        /**
         * Copies from the current position of input up to position len (an end offset, not a
         * count) into out. Returns false when input ends before len.
         */
        fun streamCopyRadFile(out: NoteOutput, len: Long, input: NoteInput): Boolean {
            val buffer = ByteArray(8192)
            var remain = len - input.position
            while (remain > 0) {
                val n = input.read(buffer, 0, minOf(remain, buffer.size.toLong()).toInt())
                if (n <= 0) {
                    return false
                }
                out.write(buffer, 0, n)
                remain -= n
            }
            return true
        }
    }
}

/** Writes value as 4 big-endian bytes, the layout Utils.readInputStreamInt reads. */
fun NoteOutput.writeInt(value: Int) {
    write(Utils.intToByteArray(value))
}

/** Reads 4 big-endian bytes as an Int. */
fun NoteInput.readInt(): Int {
    return Utils.readInputStreamInt(this, ByteArray(4))
}

/** Moves the position n bytes forward. */
fun NoteInput.skipBytes(n: Int) {
    seek(position + n)
}
