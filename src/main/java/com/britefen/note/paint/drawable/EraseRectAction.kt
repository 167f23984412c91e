package com.britefen.note.paint.drawable

import com.britefen.note.paint.Rect
import com.britefen.note.paint.action.Action
import com.britefen.note.paint.storage.NoteInput
import com.britefen.note.paint.storage.NoteOutput
import com.britefen.note.paint.utils.Utils

/**
 * The rects one erase action cut out of a shape. valid is switched off by undo and on by redo;
 * actionId links the record back to its action after loading.
 */
class EraseRectAction {
    var actionId = -1
    var action: Action? = null
    var valid = true
    val rects: MutableList<Rect> = ArrayList()

    /**
     * Layout: action id, valid flag, rect count, then left, top, right, bottom of each rect.
     */
    fun writeObject(out: NoteOutput) {
        Utils.writeToStream(action?.id ?: actionId, out)
        Utils.writeToStream(if (valid) 1 else 0, out)
        Utils.writeToStream(rects.size, out)
        for (r in rects) {
            Utils.writeToStream(r.left, out)
            Utils.writeToStream(r.top, out)
            Utils.writeToStream(r.right, out)
            Utils.writeToStream(r.bottom, out)
        }
    }

    fun readObject(input: NoteInput) {
        val buf = ByteArray(4)
        actionId = Utils.readInputStreamInt(input, buf)
        valid = Utils.readInputStreamInt(input, buf) == 1
        val size = Utils.readInputStreamInt(input, buf)
        rects.clear()
        for (i in 0 until size) {
            rects.add(
                Rect(
                    Utils.readInputStreamFloat(input, buf), Utils.readInputStreamFloat(input, buf),
                    Utils.readInputStreamFloat(input, buf), Utils.readInputStreamFloat(input, buf)
                )
            )
        }
    }
}
