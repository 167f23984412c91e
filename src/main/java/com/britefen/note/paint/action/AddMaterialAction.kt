package com.britefen.note.paint.action

import com.britefen.note.paint.Rect
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.drawable.Material

class AddMaterialAction : Action {
   
    /**
     * A non-null material is required, so materials starts with exactly that one entry.
     */
    constructor(material: Material) : super(material)

    /**
     * Takes the added materials off their layer and returns their bounds as the area to redraw.
     */
    override fun undo(manager: PanelManager): Rect {
        getTargeMaterials(manager).removeAll(materials)
        return bounds()
    }

    /**
     * Puts them back, each once: the callers list the material again after the constructor.
     */
    override fun redo(manager: PanelManager): Rect {
        getTargeMaterials(manager).addAll(materials.distinct())
        return bounds()
    }

    private fun bounds(): Rect {
        val rect = Rect()
        for (m in materials) rect.union(m.rect())
        return rect
    }
}
