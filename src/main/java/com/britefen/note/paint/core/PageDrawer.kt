/*
 * Draws one page per call while pages are visited. It loads the page if needed and records its
 * matrix and visibility. Next it clips to the page and draws each layer's materials, setting cover
 * marks and bottom marks aside. Last, it draws the selector on the selected page. Results flow out
 * through shared state: highLights, markPens, visiPages, render.drawedMaterials and
 * alreadyDrawSelector. It returns true only when render.stopReDraw interrupts drawing.
 */
package com.britefen.note.paint.core

import androidx.compose.ui.graphics.Canvas

import com.britefen.note.paint.Rect
import com.britefen.note.paint.drawable.AreaSelector
import com.britefen.note.paint.drawable.DocumentSelector
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.drawable.Selector
import com.britefen.note.paint.gson.NoteInfo
import com.britefen.note.paint.utils.clipRect
import com.britefen.note.paint.utils.PanelUtils
import com.britefen.note.paint.utils.XLog

import kotlin.jvm.internal.Ref

internal class PageDrawer(
    private val render: MaterialRender, private val currentIndex: Int,
    private val highLights: MutableMap<Page?, ShapeMatrix?>, private val noteInfo: NoteInfo,
    private val canvas: Canvas, private val markPens: MutableList<MaterialRender.MarkDraw?>,
    private val alreadyDrawSelector: Ref.BooleanRef, private val panelRect: Rect,
    private val visiPages: MutableList<Page?>
) :
    (Page, ShapeMatrix, Int) -> Boolean {
     override operator fun invoke(p: Page, s: ShapeMatrix, pIndex: Int): Boolean {

           // Immediate mode is off while loading and set back to true afterwards, even when
           // loading throws.
           if(!p.isLoaded() || p.isFree()){
               try{
                   p.setImmediate(false)
                   val r = p.load(p.pagePath)
                   // If the page file fails to load, only its info is loaded. When that also fails
                   // and the path is not just Page.suffix, the path is rebuilt from the resource
                   // directory and page id, and info is tried again.
                   if(!r){
                       p.setNoteInfo(render.panelManager.getNoteInfo())
                       // load info
                       if(!p.isLoadedInfo() && !p.loadInfo() && p.pagePath != Page.suffix){
                           // try use external info
                           p.pagePath = "${render.panelManager.note.noteInfo.resWithDir}/${p.getId()}${Page.suffix}"
                           p.loadInfo()
                       }
                   }
                   p.setImmediate(true)
               }catch (e: Exception){
                   XLog.error("load page")
                   p.setImmediate(true)
               }
           }



            var saveC = false

            val pageRect = Rect(0, 0, render.width, render.height)
            // Only pages other than the current one take the matrix passed in.
            if (pIndex != currentIndex) {
                p.getShapeMatrix(render.panelManager).set(s)
            }
            render.rectToImagePos(pageRect, s)

            this@PageDrawer.highLights.put(p, ShapeMatrix(s))
            var visible = false
            val pageClipRect = render.getClipRect(p, s)
            if (pageClipRect != null){
                val panelBounds = this@PageDrawer.panelRect
                val visiPages = this@PageDrawer.visiPages
                // A page counts as visible when its clip rect lies inside or intersects the panel
                // bounds; a null clip rect leaves it out.
                if (panelBounds.contains(pageClipRect) || Rect.Companion.intersects(panelBounds, pageClipRect)) {
                    visiPages.add(p)
                    visible = true

                }
            }

            // saveC records whether a clip was saved, so that the restore matches it.
            if (!render.isBeyondPaper) {
                if (render.hasExtendWidth ) {
                    val pRect = p.getRect()
                    if(pRect != null){
                        val nf = render.getPageExtendRect(noteInfo, pRect, s)
                        if(nf != null){
                            canvas.save()
                            canvas.clipRect(nf)
                            saveC = true
                        }
                    }
                } else {
                    val rectF = render.getClipRect(p, s)
                    if(rectF != null) {
                        canvas.save()
                        canvas.clipRect(rectF)

                        saveC = true
                    }
                }
            }
            val marks: MutableList<Material?> = ArrayList()
            val isCoverMark = render.panelManager.noteUserData.isCoverMark()
            val isDocument = p.isDocument()
            XLog.dbg(" draw layers: ${p.getAllLayers().size}")
            // Layers and materials are iterated over copies, so changes to the originals during
            // drawing do not disturb the loops.
            val layers = ArrayList(p.getAllLayers());
            for (layer in layers) {
                val ms = ArrayList(layer.materials)
                // Hidden layers are skipped unless the panel is selecting; then only their area
                // and document selectors are drawn.
                if(! render.panelManager.isSelected
                    && ! layer.show
                ) continue
                for (material in ms) {
                    if(!layer.show){
                        if(!(material is AreaSelector || material is DocumentSelector)) continue
                    }
                    if (material != null) {
                        // Restores any saved clip before returning, keeping save and restore
                        // balanced.
                        if (render.stopReDraw) {
                            if (saveC) canvas.restore()
                            return true;
                        }
                        if(! material.isValid() ) continue
                        if(! PanelUtils.isRectImpact(material.rect(), pageRect) ) continue
                        val isMark = material.isMark
                        // A coverable mark in cover mode waits in marks and is drawn after all
                        // layers. A bottom mark on a document page goes to markPens. Everything
                        // else is drawn now; for example, a bottom mark on a non-document page is
                        // drawn directly.
                        if (isCoverMark && material.isCanCover && isMark) marks.add(material)
                        else if (isDocument && isMark && material.isBottom) {
                            markPens.add(
                                MaterialRender.MarkDraw(
                                    material, p
                                )
                            )
                        } else {
                            if (MultiMediaManager.isMultiMedia(material)) {
                                render.drawedMaterials.add(
                                    MaterialRender.MarkDraw(
                                        material, p
                                    )
                                )
                            }
                            material.draw(canvas,s)
                        }
                    }
                }
            }
            if (marks.isNotEmpty()) {
                for (pen in marks) {
                    if (pen != null) {
                        // Cover is set only for this draw and then cleared again.
                        pen.setCover(true)
                        pen.draw(canvas,s)
                        pen.setCover(false)
                    }
                }
            }
            // The clip is removed before the selector is drawn, so the selector is not clipped to
            // the page.
            if (saveC) canvas.restore()
            val selector = render.panelManager.selectionManager.selector
            if (render.isSelected && render.isDrawSelector && p == selector.selectedPage) {
                alreadyDrawSelector.element = true
                selector.draw(canvas, s)
                selector.setShapeMatrix(s)
                selector.setSelectedPageIndex(pIndex)
            }

        return false
    }

}
