/*
 * Callback that receives a panel's current action value and its page index.
 */
package com.britefen.note.paint.core

interface OnActionChangedListener {
    fun onActionChanged(manager: PanelManager, current: Int, pageIndex: Int)
}
