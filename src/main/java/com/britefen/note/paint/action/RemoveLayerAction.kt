package com.britefen.note.paint.action

import com.britefen.note.paint.core.LayerActionInfo
import com.britefen.note.paint.drawable.Material

/**
 * Per-layer records of the removal; the list starts empty.
 */
class RemoveLayerAction(material:Material?) : Action(material) {
    val list: MutableList<LayerActionInfo> = mutableListOf()
}
