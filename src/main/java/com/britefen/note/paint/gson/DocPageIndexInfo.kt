/*
 * Holds one page's id, index and size; the defaults apply when a field is absent.
 */
package com.britefen.note.paint.gson

import kotlinx.serialization.Serializable

@Serializable
class DocPageIndexInfo(
    var id: String = "",
    var index: Int = -1,
    var width: Float = 0f,
    var height: Float = 0f
)
