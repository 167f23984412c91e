package com.britefen.note.paint.storage

import com.britefen.note.paint.utils.Utils

/**
 * In-memory byte sink. Only the first count bytes of buf are valid, and buf may be larger than
 * that.
 */
class NoteByteOutputStream : NoteOutput {
    protected var buf: ByteArray
    protected var count: Int = 0
    /**
     * Upper bound on capacity growth. Only a request above it can reach Integer.MAX_VALUE.
     */
    private val MAX_ARRAY_SIZE: Int = Integer.MAX_VALUE - 8

    constructor(buf: ByteArray) {
        this.buf = buf
    }

    constructor() {
        buf = ByteArray(8192)
    }

    constructor(size: Int) {
        buf = ByteArray(size)
    }

    /** Held in memory only, so there is no file path and nothing to sync. */
    override val filePath: String
        get() = ""
    override fun sync() {
    }

    /** Cuts the written bytes to length, or grows them with zero bytes like RandomAccessFile. */
    override fun setLength(length: Long) {
        ensureCapacity(length.toInt())
        if (length > count) {
            buf.fill(0, count, length.toInt())
        }
        count = length.toInt()
    }

    /**
     * Increases the capacity to ensure that it can hold at least the
     * number of elements specified by the minimum capacity argument.
     *
     * @param minCapacity the desired minimum capacity
     */
    private fun ensureCapacity(minCapacity: Int) {
        // overflow-conscious code
        if (minCapacity - buf.size > 0) grow(minCapacity)
    }

    /**
     * Increases the capacity to ensure that it can hold at least the
     * number of elements specified by the minimum capacity argument.
     *
     * @param minCapacity the desired minimum capacity
     * @throws Exception if minCapacity is less than zero
     */
    private fun grow(minCapacity: Int) {
        // overflow-conscious code
        val oldCapacity = buf.size
        // Doubles the capacity, e.g. 8192 becomes 16384. For large buffers the shift can overflow
        // to a negative value, which is why the checks below compare by subtraction.
        var newCapacity = oldCapacity shl 1
        if (newCapacity - minCapacity < 0)
            newCapacity = minCapacity
        if (newCapacity - MAX_ARRAY_SIZE > 0)
            // Reached when doubling passes MAX_ARRAY_SIZE. The capacity is then capped near the
            // limit instead of doubled.
            newCapacity = hugeCapacity(minCapacity)
        buf = Utils.copyOf(buf, newCapacity)
    }

    private fun hugeCapacity(minCapacity: Int): Int {
        // A negative request means count + len overflowed Int.
        if(minCapacity < 0) { // overflow
            throw Exception("OOM");
        }
        return if (minCapacity > MAX_ARRAY_SIZE)
            Integer.MAX_VALUE
        else
            MAX_ARRAY_SIZE
    }

    /**
     * Appends the specified byte to this byte array output stream.
     *
     * @param   b   the byte to be appended.
     */
    override fun write(b: Int) {
        ensureCapacity(count + 1)
        buf[count] = b.toByte()
        count += 1
    }

    override fun write(b: ByteArray) {
        writeBytes(b)
    }

    /**
     * Appends `len` bytes to this byte array output stream, starting
     * at the given `offset` in the byte array. If `offset` is
     * negative, or `len` is negative, or `offset+len` is
     * greater than the length of the array `b`, then nothing
     * is written.
     *
     * @param b the data.
     * @param off the start offset in the data.
     * @param len the number of bytes to write.
     */
    override fun write(b: ByteArray, off: Int, len: Int) {
        // Invalid ranges are ignored without an exception, and count stays unchanged.
        if ((off < 0) || (off > b.size) || (len < 0) ||
            ((off + len) - b.size > 0)
        ) {
            return
        }
        ensureCapacity(count + len)
        Utils.arraycopy(b, off, buf, count, len)
        count += len
    }

    /**
     * Writes the complete contents of the specified byte array
     * to this byte array output stream.
     *
     * @param   b   the data to be written..
     */
    fun writeBytes(b: ByteArray) {
        write(b, 0, b.size)
    }

    /**
     * Writes the complete contents of this byte array output stream to
     * the specified output stream argument, as if by calling the output
     * stream's write method using `out.write(buf, 0, count)`.
     *
     * @param      out   the output stream to which to write the data.
     */
    override fun writeTo(out: NoteOutput) {
        out.write(buf, 0, count)
    }

    /**
     * Resets the `count` field of this byte array output
     * stream to zero, so that all currently accumulated output in the
     * output stream is discarded. The output stream can be used again,
     * reusing the already allocated buffer space.
     */
    fun reset() {
        // Keeps the allocated buffer, so capacity never shrinks.
        count = 0
    }

    /**
     * Creates a newly allocated byte array. Its size is the current
     * size of this output stream and the valid contents of the buffer
     * have been copied into it.
     *
     * @return  the current contents of this output stream, as a byte array.
     */
    fun toByteArray(): ByteArray {
        // Returns a copy trimmed to count, so later writes don't change it.
        return Utils.copyOf(buf, count)
    }

    /**
     * Returns the current size of the buffer.
     *
     * @return  the value of the `count` field, which is the number
     * of valid bytes in this output stream.
     */
    override fun size(): Int {
        return count
    }

    override fun flush() { }

    /**
     * Returns the simple class name followed by the number of bytes written.
     */
    override fun toString(): String {
        return this::class.simpleName + " @ " + size()
    }

    override fun close() {
    }

    /**
     * Repositioning is unsupported, so this always returns false.
     */
    override fun seek(pos: Long) : Boolean{
        return false
    }

    override val output: NoteOutput
        get() = this
}
