/*
 * Records and replays text style changes for undo and redo. It works either on one MultiText held
 * with its old and new info, or on a batch of MultiText items gathered from a material list. For a
 * batch, getInfosBefore must run before the styles change and getInfosAfter after, so that both
 * info lists line up by index with texts. undo and redo apply the stored info and return the union
 * of each text's bounds before and after the update, so the caller can repaint both the old and
 * the new area.
 */
package com.britefen.note.paint.action

import com.britefen.note.paint.Rect
import com.britefen.note.paint.core.Page
import com.britefen.note.paint.core.PanelEvent
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.drawable.MultiText
import com.britefen.note.paint.gson.MultiTextInfo

class UpdateTextStyleAction: Action {

    private var text: MultiText?
    private var info: MultiTextInfo?
    private var beforeInfo: MultiTextInfo?
    private var texts: ArrayList<MultiText> = ArrayList()
    private var infos: ArrayList<MultiTextInfo> = ArrayList()
    private var beforeInfos: ArrayList<MultiTextInfo> = ArrayList()

    companion object {
        fun addAction(manager: PanelManager, page: Page, text: MultiText, beforeInfo: MultiTextInfo, afterInfo: MultiTextInfo): UpdateTextStyleAction {
            // Builds the single-text action with explicit old and new info and stores the manager
            // on it.
            return UpdateTextStyleAction(text, beforeInfo, afterInfo).apply { panelManager = manager }
        }
    }

    constructor(): super() {
        text = null
        info = null
        beforeInfo = null
    }

    constructor(text: MultiText, oldInfo: MultiTextInfo, newInfo: MultiTextInfo): super() {
        this.text = text
        info = newInfo
        beforeInfo = oldInfo
    }

    constructor(text: MultiText, info: MultiTextInfo): super() {
        this.text = text
        this.info = info
        // Takes the text's current textInfo as the before state, so this must be built before the
        // new style is applied.
        this.beforeInfo = text.textInfo
    }

    fun getInfosBefore(list: List<Material>) {
        beforeInfos.clear()
        // Only this method resets texts; getInfosAfter reuses the list built here and pairs by
        // position, with non-text materials skipped in both.
        texts.clear()
        for (m in list) {
            if (m is MultiText) {
                texts.add(m)
                beforeInfos.add(m.textInfo)
            }
        }
    }

    fun getInfosAfter(list: List<Material>) {
        infos.clear()
        for (m in list) {
            if (m is MultiText) {
                infos.add(m.textInfo)
            }
        }
    }

    override fun doAction(manager: PanelManager, material: Material) {
        redo(manager)
    }

    override fun undo(manager: PanelManager): Rect {
        val rect = Rect()
        text?.apply {
            rect.union(rect())
            // Bounds are united before and after the update so the returned area covers both the
            // old and the new layout.
            updateTextInfo(beforeInfo!!)
            rect.union(rect())
        }
        texts.forEachIndexed { i, t ->
            rect.union(t.rect())
            // getOrNull skips a text that has no recorded info when the lists differ in length.
            beforeInfos.getOrNull(i)?.apply { t.updateTextInfo(this) }
            rect.union(t.rect())
        }

        return rect
    }

    override fun redo(manager: PanelManager): Rect {
        val rect = Rect()
        text?.apply {
            rect.union(rect())
            updateTextInfo(info!!)
            rect.union(rect())
        }
        texts.forEachIndexed { i, t ->
            rect.union(t.rect())
            infos.getOrNull(i)?.apply { t.updateTextInfo(this) }
            rect.union(t.rect())
        }

        return rect
    }

    override fun onTouch(manager: PanelManager, event: PanelEvent): Boolean {
        return false
    }

    override fun free() {
        text = null
        super.free()
    }
}
