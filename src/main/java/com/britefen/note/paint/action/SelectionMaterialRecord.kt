package com.britefen.note.paint.action

import com.britefen.note.paint.drawable.Material

/**
 * 选中集合的材质记录
 */
class SelectionMaterialRecord(
    val material: Material,
    var materialIndex: Int,
    val offsetX: Float,
    val offsetY: Float,
    val layerIndex: Int
)
