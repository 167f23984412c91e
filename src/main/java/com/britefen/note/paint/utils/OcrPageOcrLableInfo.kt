/*
 * Serializable record of one page's index, image rectangle and OCR labels.
 */
package com.britefen.note.paint.utils

import com.britefen.note.paint.Rect
import kotlinx.serialization.Serializable

@Serializable
class OcrPageOcrLableInfo{
    var index:Int=0
    var imageRect= Rect()
    var infos= mutableListOf<OcrLabelInfo>()
}
