/*
 * Base for text materials, requiring each concrete subclass to provide a readable, writable
 * textWidth.
 */
package com.britefen.note.paint.drawable

import com.britefen.note.paint.core.PanelManager

abstract class TextMaterial : Material {
    constructor() : super()
    constructor(manager: PanelManager?) : super(manager)

    abstract var textWidth: Float
}
