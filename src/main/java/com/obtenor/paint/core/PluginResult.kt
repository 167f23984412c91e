/*
 * Carries a hook's outcome as a result type, with an optional material and action. Every field is
 * mutable, so one instance can be adjusted as it passes between calls.
 */
package com.obtenor.paint.core

import com.britefen.note.paint.action.Action
import com.britefen.note.paint.drawable.Material

class PluginResult(
    var type: PluginResultType = PluginResultType.ignore,
    var material: Material? = null,
    var action: Action? = null
) {
    /**
     * Because obj is internal, only this module sees it, and copy passes it on unchanged.
     */
    internal var obj: Any? = null

    // Unlike a data class copy, this also carries over the internal obj
    fun copy(
        type: PluginResultType = this.type,
        material: Material? = this.material,
        action: Action? = this.action
    ): PluginResult {
        val newResult = PluginResult(type, material, action)
        newResult.obj = obj
        return newResult
    }
}
