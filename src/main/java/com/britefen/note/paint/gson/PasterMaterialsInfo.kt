/*
 * Holds one sticker's serializable placement data: frame range, scale and offset factors, a
 * bounding box kept as four integer edges, a resource path and its materials.
 */
package com.britefen.note.paint.gson

import com.britefen.note.paint.Rect
import kotlinx.serialization.Serializable

/**
 *  用户贴纸信息
 *
 *  *@property start 贴纸渲染开始帧
 *
 *  *@property count 贴纸渲染持续帧
 *
 *  *@property scale                    缩放系数
 *  *@property offsetX,offsetY         偏移系数
 *
 */
@Serializable
class PasterMaterialsInfo {
    var start: Long = 0
    var count: Long = 0

    // 如果内容文件的尺寸跟Rect的矩形大小不符，这个就是缩放系数了
    var scale = 1.0f
    var offsetX = 0.0f
    var offsetY = 0.0f

    /**
     * A new Rect is built on every read, so edits to the returned object are not stored back; use
     * setRect to change the edges.
     */
    val rect: Rect
        get() = Rect(rectLeft, rectTop, rectRight, rectBottom)

    fun setRect(left: Int, top: Int, right: Int, bottom: Int) {
        this.rectLeft = left
        this.rectTop = top
        this.rectRight = right
        this.rectBottom = bottom
    }

    /**
     * Each edge passes through toInt, so a fractional edge loses its fraction.
     */
    fun setRect(rect: Rect) {
        this.rectLeft = rect.left.toInt()
        this.rectTop = rect.top.toInt()
        this.rectRight = rect.right.toInt()
        this.rectBottom = rect.bottom.toInt()
    }

    var rectLeft :Int =0
    var rectTop :Int =0
    var rectRight :Int =0
    var rectBottom :Int =0
    var resPath: String =""
    var materials:List<MaterialStorageInfo> = ArrayList()
}
