/*
 * Serializable record of a text item's drawing settings; when kotlinx.serialization decodes input
 * that omits a field, that field keeps the default shown here.
 */
package com.britefen.note.paint.gson

import com.britefen.note.paint.drawable.MultiText
import com.britefen.note.paint.ui.Colors
import kotlinx.serialization.Serializable

@Serializable
class MultiTextInfo {
    var color: Int = -1
    var fillColor: Int = Colors.TRANSPARENT
    var width: Float = 2f
    var text: String = ""
    var angle: Int = 0
    var bold: Boolean = false
    var italic: Boolean = false
    var underline: Boolean = false
    var isLinker: Boolean = false
    var id: Int = 0
    var font: String = ""
    var linkInfo: LinkInfo? = null
    /**
     * The default is read from MultiText each time an instance is constructed.
     */
    var textSize: Float = MultiText.defaultTextSize
    var spacingAdd: Float = 0f
}
