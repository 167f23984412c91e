/*
 * Declares hooks for opening and closing a split window on a page. It also covers tearing down a
 * manager and switching mind-map panels.
 */
package com.obtenor.paint.core

import com.britefen.note.paint.core.PageKey
import com.britefen.note.paint.core.PanelManager

interface SplitWindowDelegate {
    /**
     * isSameNote tells the implementation whether the page belongs to the note already open.
     */
    fun openSplitWindowToExtension(manager: PanelManager, pageKey: PageKey, isSameNote: Boolean)
    fun closeSplitWindowToExtension(manager: PanelManager, pageKey: PageKey)
    fun boardDestroyPanelManager(manager: PanelManager)
    fun changePanelsOfMindMapManager(manager: PanelManager, pageKey: PageKey)
}
