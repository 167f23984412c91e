package com.britefen.note.paint.action

import com.britefen.note.paint.core.LayerActionInfo
import com.britefen.note.paint.drawable.Material

class MergeLayerAction(material: Material?) : Action(material) {
    val list: MutableList<LayerActionInfo> = ArrayList()

    /**
     * Starts at -1, outside any valid list index, until assigned.
     */
    var mergeForwardIndex: Int = -1

}
