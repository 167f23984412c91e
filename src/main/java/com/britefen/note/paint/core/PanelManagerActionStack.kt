/*
 * Undo handling and reactions to action-stack changes, written as PanelManager extensions. undo
 * checks room state and calls undoLastAction, which steps the current user's stack back, reverses
 * the action, then redraws and clears any selection. Next, triggerActionChanged marks the panel
 * and page dirty, notifies the action listener and handWriteAi, and refreshes the other panel
 * manager. A networked undo also sends an ACTION_UNDO event.
 */
package com.britefen.note.paint.core

import com.britefen.note.paint.action.PenAction
import com.britefen.note.paint.action.ShapeSelectAction
import com.britefen.note.paint.utils.Utils

    fun PanelManager.undoLastAction(): Boolean {
        // Returns false only when this userId has no stack; it returns true even when the stack
        // had nothing to undo.
        val actionStack = getCurrentActions(userId) ?: return false
        if (actionStack.undo()) {
            // After the stack steps back, the action it reports as current is the one reversed
            // here.
            actionStack.getCurrentAction()?.let {
                val rect = it.undo(this)
                if (isSelected) {
                    unselectAllAndMaterial()
                    handleSelectedRelease(null)
                }
                // A null or empty changed area forces a full redraw; otherwise only that area,
                // with padding, is redrawn.
                if (rect == null || rect.isEmpty) {
                    reDraw()
                } else {
                    reDrawWidthPadding(rect)
                }
                // The current layer follows the undone action's layer.
                setCurrentLayerIndex(it.layerIndex)
                otherPanelManager?.reDraw()
            }
        }
        return true
    }

    fun PanelManager.undo(net: Boolean): Boolean {
        // Undo is refused while the manager is in a room.
        if (isInRoom()) return false
        if (isInRoom() && net && (hasNetPens() || hasNetErase())) return false
        undoLastAction()
        triggerActionChanged(true, false)
        if (net) {
            handleEventListener(PanelNetManager.ACTION_UNDO, null, null)
        }
        return true
    }

    fun PanelManager.triggerActionChanged(dirty: Boolean = true, redrawOther: Boolean = false) {
        if (dirty) {
            setDirty(true, false)
        }
        actionsDirty = true
        val page = currentPage

        if (dirty) {
            page?.setDirty(true)
        }

        // A side panel, which has a mainPanelManager, reports through the main panel's listener,
        // so one listener receives changes from both.
        val listener =
            if (mainPanelManager == null) this.onActionChangedListener else mainPanelManager?.onActionChangedListener
        if (listener != null && page != null) {
            val actionStack = getCurrentActions(userId) ?: return
            // Listener exceptions are swallowed so that handWriteAi is still updated. The listener
            // receives the stack's current index and the page index of the last action.
            try {
                actionStack.getLastAction()?.page?.let { p ->
                    listener.onActionChanged(
                        this,
                        actionStack.getCurrentActionIndex(),
                        indexOfPages(p)
                    )
                }
            } catch (_: Exception) {
            }
            actionStack.getLastAction()?.let {
                handWriteAi.actionChanged(it)
            }
        }
        // A link-zoomed other panel runs the same handling on itself with dirty set to true; the
        // redraw below runs either way.
        otherPanelManager?.let { pm ->
            if (pm.isLinkZoom()) {
                pm.triggerActionChanged(true, false)
            }
            val actionStack = getCurrentActions(userId) ?: return
            val action = actionStack.getLastAction()
            // With no last action, or an action without a page, the other panel is fully
            // re-rendered.
            if (action == null) {
                pm.reRenderAll(true)
                return
            }
            val actionPage = action.page
            val reDraw = false
            if (actionPage == null) {
                pm.reRenderAll(true)
            } else {
                // For non-pen actions, the other panel's continuous pages are walked from its
                // current page. The lambda returns true only on the action's page, and it
                // schedules a redraw on a new thread. An auto action first has the working canvas
                // released.
                if (action !is PenAction) {
                    pm.iterateContinuousPages(
                        pm.getCurrentPageIndex(),
                        true,
                        pm.shapeMatrix,
                        true,
                        false
                    ) { p, sm, pindex ->
                        if (p == actionPage) {
                            Utils.runInNewThread {
                                if (action.isAuto) {
                                    pm.releaseWorkingCanvas()
                                }
                                pm.reDraw()
                            }
                            true
                        } else {
                            false
                        }
                    }
                }
                if (mode == Mode.PAINT && !action.isAuto && action is ShapeSelectAction) {

                }
            }
        }
    }
