/*
 * Serializable link: bounds plus a destination page index and optional URI.
 */
package com.britefen.note.paint.core.pdf

import com.britefen.note.paint.Rect
import kotlinx.serialization.Serializable

@Serializable
class Link(
    val bounds: Rect,
    val destPageIdx: Int,
    val uri: String?
)
