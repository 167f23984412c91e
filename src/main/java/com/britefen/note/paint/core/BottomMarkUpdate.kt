/*
 * A no-argument callback that refreshes the renderer's bottom mark pens. The stored list is
 * cleared on every call. When there are pens and materials are shown, the pens are either kept
 * together with the current page index and matrix, or drawn at once.
 */
package com.britefen.note.paint.core

import androidx.compose.ui.graphics.Canvas

import kotlin.jvm.internal.Ref

internal class BottomMarkUpdate(render: MaterialRender, markPens:List<MaterialRender.MarkDraw>, private val canvas: Ref.ObjectRef<Canvas>) : () -> Unit {
    private val render:MaterialRender
    private val markPens:List<MaterialRender.MarkDraw>
    init {
        this.render = render
        this.markPens = markPens
    }

    override fun invoke() {
        this.render.markPens.clear()
        if (markPens.isNotEmpty() && render.panelManager.isShowMaterials) {
            // Pens are held back only when the target is the panel's own canvas; any other canvas
            // gets them drawn immediately.
            if(this.render.panelManager.canvas == canvas.element){
                this.render.markPens.addAll(markPens)
                this.render.markPensPageIndex = this.render.currentPageIndex
                this.render.markPensShapeMatrix.set(this.render.shapeMatrix)
            }else{
                this.render.drawBottomMarkPens(this.canvas.element);
            }
        }
    }

}
