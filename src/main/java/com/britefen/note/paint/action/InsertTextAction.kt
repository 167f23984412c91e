/*
 * Undoable insertion of one Text material into the list from getTargeMaterials. Undo removes the
 * text and keeps its former index in mIndex, and redo inserts it back there. Both return the
 * text's bounds as the area to refresh.
 */
package com.britefen.note.paint.action

import com.britefen.note.paint.Rect
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.drawable.Text
import com.britefen.note.paint.storage.NoteInput
import com.britefen.note.paint.storage.NoteOutput
import com.britefen.note.paint.utils.Utils

internal class InsertTextAction : Action {

    private var mIndex: Int = 0
    private var mText: Text? = null

    constructor()

    constructor(text: Text?) {
        mText = text
    }

    override fun doAction(manager: PanelManager, `object`: Material) {

    }

    override fun undo(manager: PanelManager): Rect {
        val text = mText ?: return Rect()
        val rect = Rect()
        val materialList = getTargeMaterials(manager)
        // indexOf gives -1 when the text is absent; the rect still covers the text whether or not
        // anything was removed.
        mIndex = materialList.indexOf(text)
        if (Utils.isInListRange(mIndex, materialList)) {
            materialList.removeAt(mIndex)
        }
        rect.union(text.rect())
        return rect
    }

    override fun redo(manager: PanelManager): Rect {
        val text = mText ?: return Rect()
        val materialList = getTargeMaterials(manager)
        val size = materialList.size
        // The index from undo is brought into 0..size before inserting, because add at a position
        // past the end throws. With mIndex -1 the text goes first.
        if (mIndex > size) {
            mIndex = size
        }
        if (mIndex < 0) {
            mIndex = 0
        }
        val rect = Rect()
        materialList.add(mIndex, text)
        rect.union(text.rect())
        return rect
    }

    fun getAllMaterials(): List<Material> {
        val ms = ArrayList<Material>()
        if (mText != null) {
            ms.add(mText!!)
        }
        return ms
    }

    @Throws(Exception::class)
    override fun readObject(`in`: NoteInput): Boolean {
        return super.readObject(`in`)
    }

    @Throws(Exception::class)
    override fun writeObject(out: NoteOutput): Boolean {
        // The inherited list is rebuilt to hold just the text, so the parent's writer saves it.
        materials.clear()
        if (mText != null) {
            materials.add(mText!!)
        }
        return super.writeObject(out)
    }

    override fun linkMaterial(lists: List<Material>) {
        //do nothing here
    }

    override fun free() {
        mText = null
        super.free()
    }
}
