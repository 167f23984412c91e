/*
 * Records a rotation of a group of materials and replays it. Undo and redo build a ShapeMatrix
 * whose angle is afterAngle minus beforeAngle, with rotateRect as its rotation rect. From 30 to 90
 * degrees, for example, the matrix angle is 60. Undo applies it to each material with
 * undoTransform and redo with doTransform. The returned rect covers each material's bounds before
 * and after, or is empty when there are no materials.
 */
package com.britefen.note.paint.action

import com.britefen.note.paint.Rect
import com.britefen.note.paint.core.PanelEvent
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.core.ShapeMatrix
import com.britefen.note.paint.drawable.Material

class RotateAction : Action {

    var beforeAngle = 0f
    var afterAngle = 0f

    var rotateRect = Rect()

    constructor()

    constructor(manager: PanelManager){
        super.panelManager = manager
    }

    override fun doAction(manager: PanelManager, material: Material) {
        // Sets the absolute afterAngle on the material rather than applying the difference.
        material.angle = afterAngle
    }

    override fun undo(manager: PanelManager): com.britefen.note.paint.Rect {
        if (materials.isEmpty()) {
            return Rect()
        }

        val r = Rect()
        val sm = ShapeMatrix().apply {
            angle = (afterAngle - beforeAngle)
        }

        val beforeRect = Rect(rotateRect)
        // The rect is copied first, so the stored rotateRect is not shared with the matrix.
        sm.toOrCreateRotateRect()?.set(beforeRect)
        for (m in materials) {
            r.union(m.rect())
            m.undoTransform(sm)
            r.union(m.rect())
        }
        return r
    }

    override fun redo(manager: PanelManager): com.britefen.note.paint.Rect {
        if (materials.isEmpty()) {
            return Rect()
        }

        val r = Rect()
        val sm = ShapeMatrix().apply {
            angle = (afterAngle - beforeAngle)
        }

        val rotateRect = Rect(rotateRect)
        sm.toOrCreateRotateRect()?.set(rotateRect)
        for (m in materials) {
            r.union(m.rect())
            m.doTransform(sm)
            r.union(m.rect())
        }
        return r
    }

    override fun linkMaterial(lists: List<Material>) {

    }

    override fun onTouch(manager: PanelManager, event: PanelEvent): Boolean {
        return false
    }
}
