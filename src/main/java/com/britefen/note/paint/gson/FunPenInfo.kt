package com.britefen.note.paint.gson

import kotlinx.serialization.Serializable

/**
 * The older pen header, stored as JSON in the material's info string instead of the fixed 12-byte
 * alpha, width and color block.
 */
@Serializable
class FunPenInfo {
    var color: Int = 0
    var width: Float = 0f
    var alpha: Int = 255
}
