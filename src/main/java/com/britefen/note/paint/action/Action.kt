/*
 * Base for an undoable edit on the paint panel: it holds the materials it touches, an optional
 * layer and the panel manager. Subclasses override undo and redo to change the target list and
 * return the area to redraw. By default nothing happens: undo and redo return an empty Rect, and
 * readObject and writeObject report success without touching the stream.
 */
package com.britefen.note.paint.action

import com.britefen.note.paint.Rect
import com.britefen.note.paint.core.Page
import com.britefen.note.paint.core.PageLayer
import com.britefen.note.paint.core.PanelEvent
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.core.ShapeMatrix
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.storage.NoteInput
import com.britefen.note.paint.storage.NoteOutput

abstract class Action {
    protected open var serialVersionUID = 20190430L
    protected var readVersionId = 20190430
    open var page: Page? = null
    val id: Int
        get() = 0
    val name: String
        get() = ""
    val materials = ArrayList<Material>()
    var panelManager: PanelManager? = null
    var layer: PageLayer? = null
    open var layerIndex = -1
    var time: Long = 0

    val FLAG_AUTO = 1
    var flag = 0
    open fun setShapeMatrix(sm: ShapeMatrix) {}
    open fun free() {}
    open fun onTouch(panelManager: PanelManager, event: PanelEvent): Boolean {
        return false
    }

    @Throws(Exception::class)
    open fun readObject(`in`: NoteInput): Boolean {
        return true
    }

    @Throws(Exception::class)
    open fun writeObject(out: NoteOutput): Boolean {
        return true
    }

    open fun setManager(panelManager: PanelManager?) {
        this.panelManager = panelManager
    }
    @JvmOverloads
    constructor(material: Material? = null){
        material?.run {
            materials.add(this)
        }

    }

    open fun doAction(manager: PanelManager, material: Material) {

    }

    open fun undo(manager: PanelManager): Rect {
        val rect = Rect()

        return rect
    }

    open fun redo(manager: PanelManager): Rect {
        val rect = Rect()

        return rect
    }

    open  fun getTargeMaterials(manager: PanelManager): MutableList<Material> {
        // Returns the live list of the layer when one is set, else the manager's, so callers edit
        // that list in place.
        return layer?.materials ?: manager.materials
    }

    /**
     * 将传入的列表中的指定materials进行关联，默认不做处理
     * @param lists
     */
    open fun linkMaterial(lists: List<Material>) {
    }

    open fun setAuto() {
        flag = flag or FLAG_AUTO
    }

    open val isAuto: Boolean
        get() = flag and FLAG_AUTO != 0

    companion object {
        fun onTouch(action: Action?, panelManager: PanelManager, event: PanelEvent) {
            // A null action is skipped, and the Boolean from onTouch is dropped.
            if (null != action) {
                action.onTouch(panelManager, event)
            }
        }
    }
}
