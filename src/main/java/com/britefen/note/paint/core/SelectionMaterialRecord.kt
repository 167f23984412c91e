/*
 * Records a selected material with its index, offsets and layer for selection handling.
 */
package com.britefen.note.paint.core

import com.britefen.note.paint.drawable.Material

class SelectionMaterialRecord(
    val material: Material,
    var materialIndex: Int,
    val offsetX: Float,
    val offsetY: Float,
    val layerIndex: Int
)
