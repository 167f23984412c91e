package com.britefen.note.paint.utils

// A 3-D float vector, filled in field by field by the line intersection test in PanelUtils.
class Vectorf3D {
    var x: Float = 0f
    var y: Float = 0f
    var z: Float = 0f
}
