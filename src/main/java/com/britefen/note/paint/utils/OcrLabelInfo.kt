/*
 * Serializable holder for one OCR label's text and its outline points.
 */
package com.britefen.note.paint.utils

import com.britefen.note.paint.gson.PointF
import kotlinx.serialization.Serializable

/**
 * Ocr标签结构数据
 */
@Serializable
class OcrLabelInfo {
    var label = ""
    var labelPoints: List<PointF> = ArrayList()
}
