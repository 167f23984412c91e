/*
 * Collects outgoing bytes in an 80 KiB array and passes each full buffer to nativeOutputStream,
 * which is reached only through ?. calls, so nothing goes out while it is null. offset is how full
 * buf is, while count totals every byte accepted and no flush resets it. Writes longer than buf
 * skip it and go out in buf-sized chunks. flush and close pass on whatever is still buffered, then
 * flush and sync the native stream.
 */
package com.britefen.note.paint.storage

public class NoteOutPutStream(
    filePath: String,
    append: Boolean = false,
    random:Boolean = false
) : NoteOutput {
    private val _filePath: String = filePath
    override val filePath:String
        get() = _filePath
    internal var nativeOutputStream: NoteOutput? = null;

    private var count: Int = 0
    private var offset: Int = 0
    private val MaxCount : Int = 80 * 1024;
    /**
     * The buffer where data is stored.
     */
    private var buf: ByteArray = ByteArray(MaxCount)

    init {
        this._init(filePath, append, random)
    }

    override fun write(b: Int) {
        buf[offset] = b.toByte();
        count++;
        offset++;
        if(offset >= MaxCount) {
            nativeOutputStream?.write(buf, 0, offset);
            offset = 0;
        }
    }

    override fun write(b: ByteArray) {
        write(b, 0, b.size);
    }

    /**
     * The parameter offset shadows the field, so this.offset is the buffer fill level. With 80000
     * bytes buffered and len 2000, the sum 82000 reaches 81920, so the 80000 go out first and the
     * 2000 land at index 0.
     */
    override fun write(b: ByteArray, offset: Int, len: Int) {
        if (offset < 0 || offset > b.size || len < 0 || offset + len - b.size > 0) {
            throw IndexOutOfBoundsException();
        }

        if (this.offset + len >= MaxCount) {
            nativeOutputStream?.write(buf, 0, this.offset);
            this.offset = 0;
        }

        if (len > buf.size) {
            var writed = 0;
            nativeOutputStream?.write(buf, 0, this.offset);
            this.offset = 0;
            var wc = buf.size;
            // Writes straight from b in chunks of at most buf.size, so len 200000 goes out as
            // 81920, 81920 and 36160.
            while (writed < len) {
                wc = if (len - writed < buf.size) len - writed else buf.size
                nativeOutputStream?.write(b, offset + writed, wc);
                writed += wc;
            }
        } else {
            b.copyInto(buf, this.offset, offset, offset+len);
            this.offset += len;
            // Only a len of exactly MaxCount gets here, filling the emptied buffer, which goes out
            // at once.
            if (this.offset >= MaxCount) {
                nativeOutputStream?.write(buf, 0, this.offset);
                this.offset = 0;
            }
        }
        count += len;
    }

    override fun writeTo(out: NoteOutput) {

    }

    override fun size(): Int {
        return count;
    }

    override fun flush() {
        nativeOutputStream?.write(buf, 0, offset);
        offset = 0;
        nativeOutputStream?.flush();
        nativeOutputStream?.sync()
    }

    override fun sync()  {
        nativeOutputStream?.sync()
    }
    override fun setLength(length: Long) {
        nativeOutputStream?.setLength(length)
    }

    override fun close() {
        flush();
        nativeOutputStream?.close()
    }

    override fun seek(pos: Long) : Boolean{
        return nativeOutputStream?.seek(pos) ?:false;
    }

    override val output: NoteOutput
        get() = this

}
