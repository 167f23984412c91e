package com.britefen.note.paint.drawable

import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.gson.LinkInfo
import com.britefen.note.paint.gson.MultiTextInfo
import com.britefen.note.paint.gson.NoteUserData

/**
 * 多文本组件
 */
class MultiText : Text {

    /**
     * 字体名称
     */
    var textFont = ""
    var linker = false
    var linkInfo: LinkInfo? = null

    /**
     * 获取字体显示尺寸
     */
    override var textSize: Float
        get() = 12f
        set(textSize) {
            super.textSize = textSize
        }
    /**
     * The default of 10f is separate from the 12f that textSize reports for every instance.
     */
    companion object {
        val defaultTextSize: Float
            get() = 10f
    }

    /**
     * 构建多文本
     * @param manager           面板管理
     * @param text              文字
     * @param info              基本信息
     * @param x                 x坐标
     * @param y                 y坐标
     * @param alignBottom       基准是否为底线
     */
    constructor(
        manager: PanelManager,
        text: String,
        info: NoteUserData.TextInfo,
        x: Float,
        y: Float,
        alignBottom: Boolean = false
    ) : super(manager)

    constructor() : super()

    /**
     * 更新文本基本信息
     * @param beforeInfo 更新前的基本信息
     */
    fun updateTextInfo(beforeInfo: MultiTextInfo) {
        TODO("Not yet implemented")
    }

    /**
     * Each read builds a new MultiTextInfo, so edits to the returned object are not kept.
     */
    val textInfo: MultiTextInfo
        get() {
            return MultiTextInfo()
        }

    override fun newInstance(manager: PanelManager): Material {
        TODO("Not yet implemented")
    }
    /**
     * 适应文本宽度
     */
    fun suitTextWidth() {
        TODO("Not yet implemented")
    }

}
