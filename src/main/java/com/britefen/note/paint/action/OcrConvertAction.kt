/*
 * Swaps a set of pen materials on one layer of a page for a single Text material, as an undoable
 * step. Redo removes the pens and adds the text. Undo puts the pens back and removes the text.
 * Each returns the union of all their bounds as the area to repaint. If pens, text, page or the
 * layer is null, as after the no-argument constructor, nothing changes and an empty Rect is
 * returned.
 */
package com.britefen.note.paint.action

import com.britefen.note.paint.Rect
import com.britefen.note.paint.core.Page
import com.britefen.note.paint.core.PanelEvent
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.drawable.Text

class OcrConvertAction() : com.britefen.note.paint.action.Action() {

    private var pens: List<Material>? = null
    private var text: Text? = null
    private var beforeMaterials:MutableList<Material>? = null

    override var page: Page? = null

    override var layerIndex : Int = 0;

    constructor(manager: PanelManager, page : Page, layerIndex : Int, pens: List<Material>, text : Text)  : this() {
        panelManager = manager
        this.pens = pens
        this.text = text
        this.page = page
        this.beforeMaterials = ArrayList()
        // Copies the layer's current materials into a new list at construction, so later changes
        // to the layer list do not alter this snapshot.
        beforeMaterials?.addAll(page.getCurrentLayerMaterials())
        this.layerIndex = layerIndex
    }


    @Override
    override fun doAction(manager: PanelManager, material: Material) {
        // Applying the action runs the same code as redo, so the first run and any later redo
        // share one path.
        redo(manager)
    }

    /**
     * undo and redo 的时候需要返回一个Rect，指示需要刷新的区域
     */
    @Override
    override fun undo(manager: PanelManager) : Rect {
        val rect = Rect()
        pens?.let {pens->
            text?.let {text->
                page?.let {page->
                    var layer  = page.getLayer(layerIndex);
                    layer?.let {
                        // The pens are appended at the end of the layer's list, not put back at
                        // their former positions.
                        it.materials.addAll(pens)
                        it.materials.remove(text)
                        for(p in pens) {
                            rect.union(p.rect())
                        }
                        rect.union(text.rect())
                    }
                }

            }
        }

        return rect
    }

    override fun redo(manager: PanelManager) : Rect {
        val rect = Rect()
        pens?.let {pens->
            text?.let {text->
                page?.let {page->
                    page.getLayer(layerIndex)?.let {
                        it.materials.removeAll(pens)
                        it.materials.add(text)
                        for(p in pens) {
                            rect.union(p.rect())
                        }
                        rect.union(text.rect())
                    }
                }

            }
        }
        return rect
    }

    override fun onTouch(manager: PanelManager, event: PanelEvent): Boolean {
        return false
    }


}
