/*
 * Holds the note editor's user settings as a kotlinx-serializable object, covering sync, erasing,
 * selection, pen response, touch averaging, multi-finger taps and the selected pen. The nested
 * TextInfo class keeps the default text style, and the nested Pen class keeps one pen's type, its
 * color and width palettes, and the selected entry in each. A Pen color index spans two lists:
 * values below colors.size pick a built-in color, and higher values pick from a custom list the
 * caller passes in. Out-of-range reads fall back to white or a width of 2f, and out-of-range
 * writes are ignored. Pen accessors dereference colors and widths with !!, so both arrays must be
 * set before any of them is called.
 */
package com.britefen.note.paint.gson

import android.graphics.Color
import com.britefen.note.paint.core.PenType
import com.britefen.note.paint.drawable.MarkPen
import com.britefen.note.paint.ui.Colors
import com.britefen.note.paint.utils.PanelConstants
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * 用户设置信息
 */
@Serializable
open class NoteUserData {

    /**
     * 仅Wifi状态自动同步
     */
    var onlyAutoSyncWithWifi: Boolean = true

    /**
     * 自动同步笔记
     */
    var autoSyncNote: Boolean = false

    /**
     * 拖动面板无限制
     */
    var moveAnywhere: Boolean = false

    /**
     * 高亮材料跳转
     */
    var highlightMaterialJump: Boolean = true

    /**
     * 擦除后退
     */
    var eraseBack: Boolean = false

    /**
     * 只擦除笔迹
     */
    var onlyEraseStroke: Boolean = false

    /**
     * 文字信息
     */
    var textInfo: TextInfo = TextInfo()

    /**
     * 启用形状辅助线
     */
    var shapeAuxiliaryLine: Boolean = true

    /**
     * 形状辅助线自动闭合
     */
    var shapeAuxiliaryAutoClose: Boolean = false

    /**
     * 选中后点击行为
     */
    var selectedClick: Int = SELECTED_CLICK_PAINT

    /**
     * 选取类型
     */
    var selectType: Int = 0

    /**
     * 控制板滑动方向
     */
    var panelSwipeOrientation = 0

    /**
     * 笔书写速度对笔迹影响度
     */
    var speedSensitivity: Float = 0.5f

    /**
     * 笔压力度对笔迹影响度
     */
    var pressureSensitivity: Float = 0.5f

    /**
     * 使用速度计算笔迹曲线
     */
    var useSpeedForPenCurve: Boolean = true

    /**
     * 不按比例放大笔迹
     */
    var noScalePenWidth: Boolean = false

    /**
     * 笔双击链接
     */
    var penDoubleClickLink: Boolean = false

    /**
     * 触摸平均类型
     */
    var averageTouchType: Int = 1

    /**
     * 触摸平均大小
     */
    var averageTouchSize: Float = 0.0f

    /**
     * 自定义笔颜色
     */
    var customPenColors = ArrayList<Int>()

    /**
     * 用户自定义显示的笔
     */
    var pens = ArrayList<Pen>()

    /**
     * 卡片自动转为形状
     */
    var cardAutoShape: Boolean = false

    /**
     * 卡片钢笔自动转为形状
     */
    var cardSteelPenAutoShape: Boolean = false

    /**
     * 浮动面板自动转为形状
     */
    var floatAutoShape: Boolean = false

    /**
     * 笔盒数据
     */
    var penBoxData: PenBoxData = PenBoxData()

    /**
     * 手指长按
     */
    var fingerLongPressed: Boolean = false

    /**
     * 长按菜单
     */
    private var longPressMenu: Boolean = true

    /**
     * These getter and setter pairs are open, so a subclass can override how each private flag is
     * read or stored.
     */
    open fun isLongPressMenu(): Boolean = longPressMenu

    open fun setLongPressMenu(longPressMenu: Boolean) {
        this.longPressMenu = longPressMenu
    }

    /**
     * 文本框选使用OCR识别
     */
    private var textSelectWithOcr: Boolean = true

    open fun isTextSelectWithOcr(): Boolean = textSelectWithOcr

    open fun setTextSelectWithOcr(textSelectWithOcr: Boolean) {
        this.textSelectWithOcr = textSelectWithOcr
    }

    /**
     * 区域选择模式
     */
    private var areaSelectedMode: Boolean = false

    open fun isAreaSelectedMode(): Boolean = areaSelectedMode

    open fun setAreaSelectedMode(areaSelectedMode: Boolean) {
        this.areaSelectedMode = areaSelectedMode
    }

    /**
     * 文字选择模式
     */
    private var textSelectedMode: Boolean = true

    open fun isTextSelectedMode(): Boolean = textSelectedMode

    open fun setTextSelectedMode(textSelectedMode: Boolean) {
        this.textSelectedMode = textSelectedMode
    }

    /**
     * 可超出纸张书写
     */
    var beyondPaper: Boolean = true

    /**
     * Boolean-style accessor for beyondPaper, which stays publicly writable as a property.
     * coverMark and autoCenter below follow the same pattern.
     */
    fun isBeyondPaper(): Boolean = beyondPaper

    /**
     * 遮盖标记
     */
    var coverMark: Boolean = false

    fun isCoverMark(): Boolean = coverMark

    /**
     * 自动居中
     */
    var autoCenter: Boolean = false

    fun isAutoCenter(): Boolean = autoCenter

    /**
     * 选择笔编号
     */
    var penIndex: Int = 0

    /**
     * 2指点击
     */
    var fingerTap2: Int = 0

    /**
     * 3指点击
     */
    var fingerTap3: Int = 0

    /**
     * 4指点击
     */
    var fingerTap4: Int = 0

    /**
     * 文字信息
     */
    @Serializable
    class TextInfo {

        /**
         * 加粗
         */
        var isBold = false

        /**
         * 斜体
         */
        var isItalic = false

        /**
         * 下划线
         */
        var isUnderline = false

        /**
         * 字体
         */
        var font = ""

        /**
         * 字体颜色
         */
        var color = Color.BLACK

        /**
         * 字体大小
         */
        var size = PanelConstants.defaultFontSize

        /**
         * 额外间距
         */
        var spacingAdd = 0f

        /**
         * 文字底色
         */
        var textUnderColor = Colors.TRANSPARENT

    }

    /**
     * 笔
     */
    @Serializable
    class Pen {

        /**
         * 笔类型
         */
        @JsonNames("type")
        var type = PenType.TYPE_STEEL_PEN

        /**
         * 所选颜色编号
         */
        var colorIndex: Int = 0

        /**
         * 所选笔宽编号
         */
        var widthIndex: Int = 0

        /**
         * 颜色
         */
        var colors: IntArray? = null

        /**
         * 笔宽
         */
        var widths: FloatArray? = null

        /**
         * 笔子类型
         */
        var subType: Int = 0

        /**
         * 透明度
         */
        var alpha: Int = MarkPen.defaultAlpha

        /**
         * 荧光笔材质在底
         */
        var isMarkBottom: Boolean = true

        /**
         * 笔为自动形状
         */
        var isAutoShape: Boolean = false

        /**
         * This is true only when colorIndex lies past the built-in palette. For example, with 10
         * colors and colorIndex 12 it is true, and custom slot 2 is selected. A negative index
         * gives false.
         */
        val isCustomColor: Boolean
            get() = colorIndex >= colors!!.size

        /**
         * Converts between the combined index and a position in the custom list. Setting 2 with 10
         * built-in colors stores 12. The value is not checked against the custom list's length.
         */
        var customColorIndex: Int
            get() = colorIndex - colors!!.size
            set(index) {
                colorIndex = colors!!.size + index
            }

        /**
         * Reads and writes the width at widthIndex. When the index is outside widths, a read
         * returns 2f.
         */
        var width: Float
            /**
             * 获取笔宽
             *
             * @return 笔宽值
             */
            get() = if (widthIndex < 0 || widthIndex >= widths!!.size) 2f else widths!![widthIndex]
            /**
             * 设置笔宽
             *
             */
            set(width) {
                // An out-of-range widthIndex makes the write a no-op, so the widths array never
                // grows or changes size here.
                if (widthIndex < 0 || widthIndex >= widths!!.size) return
                widths!![widthIndex] = width
            }

        /**
         * Resolves any combined index without changing colorIndex. For example, with 8 built-in
         * colors, index 9 maps to customs[1], or to white if customs has fewer than 2 entries.
         */
        fun getColor(index: Int, customs: List<Int>): Int {
            var index = index
            return if (index < 0)
                Color.WHITE
            else if (index >= colors!!.size) {
                // Shifts the index into the custom list's own numbering.
                index -= colors!!.size
                if (index < 0 || index >= customs.size)
                    Color.WHITE
                else
                    customs[index]
            } else
                colors!![index]
        }

        /**
         * Same resolution as the overload above, applied to the currently selected colorIndex.
         */
        fun getColor(customs: List<Int>): Int {
            return if (colorIndex < 0)
                Color.WHITE
            else if (colorIndex >= colors!!.size) {
                val index = colorIndex - colors!!.size
                if (index < 0 || index >= customs.size)
                    Color.WHITE
                else
                    customs[index]
            } else
                colors!![colorIndex]
        }

        /**
         * Only built-in palette slots can be edited. Indexes that point into the custom list are
         * ignored.
         */
        fun setColor(index: Int, color: Int) {
            if (index < 0 || index >= colors!!.size) return
            colors!![index] = color
        }

        /**
         * Falls back to the same 2f default as the width getter.
         */
        fun getWidth(index: Int): Float {
            return if (index < 0 || index >= widths!!.size) 2f else widths!![index]
        }

        /**
         * Writes at an explicit index and leaves widthIndex unchanged.
         */
        fun setWidth(index: Int, width: Float) {
            if (index < 0 || index >= widths!!.size) return
            widths!![index] = width
        }

        /**
         * 设置颜色
         *
         * @param color 颜色
         */
        fun setColor(color: Int) {
            // Overwrites the selected built-in color. While a custom color is selected, nothing
            // changes, so custom colors have to be edited through the list passed to getColor.
            if (colorIndex < 0 || colorIndex >= colors!!.size) return
            colors!![colorIndex] = color
        }

    }

    /**
     * These are the values for selectedClick. A new instance starts with SELECTED_CLICK_PAINT (1).
     */
    companion object {

        val SELECTED_CLICK_PAINT = 1
        val SELECTED_CLICK_MENU: Int = 0
    }

}
