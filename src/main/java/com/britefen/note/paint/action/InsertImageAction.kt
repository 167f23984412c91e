/*
 * Undoable insertion of one image into the list returned by getTargeMaterials. Undo takes the
 * image out and remembers where it was, and redo puts it back at that position. Both return the
 * image's bounds. For saving, the image is placed in the inherited materials list just before the
 * parent writes that list.
 */
package com.britefen.note.paint.action

import com.britefen.note.paint.Rect
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.drawable.Image
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.storage.NoteInput
import com.britefen.note.paint.storage.NoteOutput

class InsertImageAction : Action {

    private var mIndex: Int = 0
    private var mImage: Image? = null

    constructor()

    constructor(image: Image?) {
        mImage = image
    }

    override fun doAction(manager: PanelManager, `object`: Material) {

    }

    override fun undo(manager: PanelManager): Rect {
        val image = mImage ?: return Rect()
        val ms = getTargeMaterials(manager)
        val rect = Rect()
        // If the image is not in the list, the index becomes -1, nothing is removed, and a later
        // redo inserts the image at the front.
        mIndex = ms.indexOf(image)
        if (mIndex >= 0 && mIndex < ms.size) {
            ms.removeAt(mIndex)
        }
        rect.union(image.rect())
        return rect
    }

    override fun redo(manager: PanelManager): Rect {
        val image = mImage ?: return Rect()
        val materialList = getTargeMaterials(manager)
        val size = materialList.size
        // The remembered index is clamped to 0..size because the list may have shrunk since undo;
        // for example, index 5 in a list of 2 inserts at 2, the end.
        if (mIndex > size) {
            mIndex = size
        }
        if (mIndex < 0) {
            mIndex = 0
        }
        val rect = Rect()
        materialList.add(mIndex, image)
        rect.union(image.rect())
        return rect
    }

    fun getAllMaterials(): List<Material> {
        val ms = ArrayList<Material>()
        if (mImage != null) {
            ms.add(mImage!!)
        }
        return ms
    }

    @Throws(Exception::class)
    override fun readObject(`in`: NoteInput): Boolean {
        return super.readObject(`in`)
    }

    @Throws(Exception::class)
    override fun writeObject(out: NoteOutput): Boolean {
        materials.clear()
        if (mImage != null) {
            materials.add(mImage!!)
        }
        return super.writeObject(out)
    }

    override fun linkMaterial(lists: List<Material>) {
        //do nothing here
    }

    override fun free() {
        mImage = null
        super.free()
    }
}
