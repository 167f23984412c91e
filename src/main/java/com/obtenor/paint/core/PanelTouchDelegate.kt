/*
 * Declares touch hooks around a panel event, each passing handledByOther and returning a
 * PluginResult.
 */
package com.obtenor.paint.core

import com.britefen.note.paint.core.PanelEvent
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.gson.PointF

interface PanelTouchDelegate {
    fun beforeOnTouch(
        manager: PanelManager,
        event: PanelEvent,
        handledByOther: Boolean
    ): PluginResult
    /**
     * Returns a plain Boolean for a single point rather than a PluginResult for a whole event.
     */
    fun filterCardEvtnt(
        manager: PanelManager,
        point: PointF
    ): Boolean
    fun afterOnTouch(manager: PanelManager, event: PanelEvent)
    /**
     * Also receives beforeResult, an earlier PluginResult whose pending type can mark unfinished
     * work.
     */
    fun pendingOnTouch(
        manager: PanelManager,
        event: PanelEvent,
        beforeResult: PluginResult,
        handledByOther: Boolean,
    ): PluginResult
}
