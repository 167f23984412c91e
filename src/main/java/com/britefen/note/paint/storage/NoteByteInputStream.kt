/*
 * Reads a file or a byte array in sequence through a RandomAccessSource and keeps its own read
 * offset, so seek only moves that offset and the next read starts there. The file constructor
 * hands setup to _init, which with readToMemory loads the whole file into an array source and
 * otherwise reads the file in place. close releases that source.
 */
package com.britefen.note.paint.storage

open class NoteByteInputStream : NoteInput {
    /** 平台的输入对象类型 */
    internal var native: Any? = null

    /** 读流操作的字节源 */
    internal open var byteSource: RandomAccessSource? = null

    /** 字节源偏移 */
    private var byteSourcePosition: Long = 0

    /** 未读字节 （用于返回） */
    private var back: Byte = 0

    /** 是否已经返回 */
    private var isBack: Boolean = false

    private var _filePath: String = ""

    // Platform-specific constructor
    internal constructor(filePath: String, readToMemory: Boolean = true, plainRandomAccess: Boolean = true) {
        _filePath = filePath
        this._init(filePath, readToMemory)
    }

    /**
     * 采用 ByteArray 作为初始化参数
     */
    internal constructor(bytes: ByteArray) {
        // filePath is not set from this constructor.
        byteSource = ArrayRandomAccessSource(bytes)
    }

    override fun read(b: ByteArray): Int {
        return read(b, 0, b.size)
    }

    override fun read(b: ByteArray, offset: Int, length: Int): Int {
        // 如果需要读取的len为0，直接返回0(EOF在后面判断，否则错误的返回EOF标志)
        if (length == 0) {
            return 0
        }
        var off: Int = offset
        var len: Int = length
        var count = 0
        // 如果存在未读字节则优先读取
        if (isBack && len > 0) {
            isBack = false
            b[off++] = back
            len--
            count++
        }
        if (len > 0) {
            // 从ByteSource获取下一个值
            val byteSourceCount = byteSource!!.get(byteSourcePosition, b, off, len)
            if (byteSourceCount > 0) {
                count = count + byteSourceCount
                byteSourcePosition = byteSourcePosition + byteSourceCount
            }
        }
        return if (count == 0) -1 else count
    }

    override fun length(): Long {
        // -1 means no source has been set.
        return byteSource?.length() ?: -1
    }

    override fun seek(pos: Long) {
        byteSourcePosition = pos
        isBack = false
    }

    override val position: Long
        get() = byteSourcePosition - (if (isBack) 1 else 0)

    override val filePath: String
        get() = _filePath

    override fun close() {
        byteSource?.close()
    }
}
