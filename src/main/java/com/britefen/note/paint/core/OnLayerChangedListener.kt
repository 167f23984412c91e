/*
 * Callback with no arguments that fires when a layer changes.
 */
package com.britefen.note.paint.core

interface OnLayerChangedListener {
    /**
     * 图层改变
     */
    fun onLayerChanged()
}
