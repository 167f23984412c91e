/*
 * Serializable state holding a list of pens, an activated index, a position and an xy value.
 */
package com.britefen.note.paint.gson

import kotlinx.serialization.Serializable

@Serializable
class PenBoxData {

    var pens: ArrayList<PenBoxPenInfo> = ArrayList()
    var activated: Int = -1
    /**
     * Saved as an ordinal, so reordering the Position constants would remap previously stored
     * values.
     */
    var position: Int = PenBoxData.Position.bottom.ordinal //0:left 1:top 2:right 3:bottom  4:free
    var xy:Float = -10f


    enum class Position{
        left,
        top,
        right,
        bottom,
        free
    }


}
