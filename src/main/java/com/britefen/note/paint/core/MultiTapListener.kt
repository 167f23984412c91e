/*
 * Lets a handler claim and react to taps by their pointer count.
 */
package com.britefen.note.paint.core

interface MultiTapListener {
    fun canHandleTap(manager: PanelManager, pointCount: Int): Boolean
    fun onTapListener(manager: PanelManager, pointCount: Int): Boolean
}
