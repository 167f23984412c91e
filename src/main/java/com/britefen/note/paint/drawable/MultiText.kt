/*
 * A multi-line text material that lays out its text with StaticLayout at a point in its own
 * coordinates, maps that box onto the page through the move matrix, and draws it scaled and offset
 * for the screen. The style fields feed textPaint, which feeds layout. The layout in turn gives
 * both the bounds used for hit tests and the pixels drawn. On save, geometry goes into the binary
 * stream and text and style go out as MultiTextInfo JSON. readContentV2 reads the stream fields in
 * the same order, then applies the JSON through updateTextInfo.
 */
package com.britefen.note.paint.drawable

import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.nativeCanvas
import com.britefen.note.paint.Rect
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.core.ShapeMatrix
import com.britefen.note.paint.mapRect
import com.britefen.note.paint.ui.Colors
import com.britefen.note.paint.utils.getColor
import com.britefen.note.paint.gson.LinkInfo
import com.britefen.note.paint.gson.MaterialStorageInfoShort
import com.britefen.note.paint.storage.NoteInput
import com.britefen.note.paint.storage.NoteOutput
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.PanelUtils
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
    /**
     * In this class, linker and linkInfo are only copied to and from MultiTextInfo.
     */
    var linker = false
    var linkInfo: LinkInfo? = null

    /**
     * Where the text starts in its own coordinates (the move matrix takes it to the page); with
     * alignBottom, y is the bottom line of the text.
     */
    private var x = 0f
    private var y = 0f
    /**
     * When true, localRect puts the top at y minus the layout height.
     */
    private var alignBottom = false
    /**
     * Extra pixels between lines. It is passed to setLineSpacing with a multiplier of 1.
     */
    private var spacingAdd = 0f

    /**
     * 获取字体显示尺寸
     */
    override var textSize: Float
        get() = 12f
        set(textSize) {
            super.textSize = textSize
        }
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
    ) : super(manager) {
        editableText = text
        this.x = x
        this.y = y
        this.alignBottom = alignBottom
        _textBold = info.isBold
        _textItalic = info.isItalic
        _textUnderline = info.isUnderline
        textFont = info.font
        _color = info.color
        textSize = info.size.toFloat()
        spacingAdd = info.spacingAdd
        // This background is painted behind the text in draw unless it is transparent.
        setFillColor(info.textUnderColor)
        // Runs last because it measures with textPaint, which needs the text, font, size and style
        // set above.
        suitTextWidth()
    }

    constructor() : super()

    constructor(manager: PanelManager) : super(manager)

    private fun textPaint(): TextPaint {
        // A new paint is built on each call, so measuring and layout always use the current style
        // fields.
        val paint = TextPaint(android.graphics.Paint.ANTI_ALIAS_FLAG)
        paint.textSize = getFinalTextSize()
        paint.color = _color
        paint.isFakeBoldText = _textBold
        // Italic is simulated by a horizontal skew, not by an italic typeface.
        paint.textSkewX = if (_textItalic) -0.25f else 0f
        paint.isUnderlineText = _textUnderline
        // An empty font name keeps the default typeface.
        if (textFont.isNotEmpty()) paint.typeface = Typeface.create(textFont, Typeface.NORMAL)
        return paint
    }

    /**
     * The text broken into lines at textWidth.
     */
    private fun layout(): StaticLayout {
        // Clamped to at least one pixel so that a zero or negative textWidth still builds.
        // Fractions are truncated, so 120.9 becomes 120.
        val width = Math.max(textWidth, 1f).toInt()
        // The layout is rebuilt on every call with no cache, so localRect and draw each lay out
        // the text again.
        return StaticLayout.Builder.obtain(editableText, 0, editableText.length, textPaint(), width)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL).setLineSpacing(spacingAdd, 1f).build()
    }

    /**
     * The text box in the text's own coordinates.
     */
    private fun localRect(): Rect {
        val h = layout().height.toFloat()
        // For example, y = 100 and a layout height of 30 with alignBottom gives a top of 70 and a
        // box from 70 to 100.
        val top = if (alignBottom) y - h else y
        return Rect(x, top, x + textWidth, top + h)
    }

    override fun rect(): Rect {
        // Page coordinates, which intersect uses for hit tests.
        return moveMatrix.mapRect(localRect())
    }

    override fun intersect(rect: Rect): Boolean = PanelUtils.isRectImpact(rect, rect())

    /**
     * The stream holds the material record, the move matrix, the position, the width and the
     * bottom flag; the text and its style go in the storage info as MultiTextInfo JSON.
     */
    override fun writeContent(output: NoteOutput): String? {
        // If the base record cannot be written, nothing else is written and null is returned.
        if (!writeObject(output)) return null
        saveMoveMatrix(output)
        // The order of x, y, width and flag must match readContentV2 exactly.
        Utils.writeToStream(x, output)
        Utils.writeToStream(y, output)
        Utils.writeToStream(textWidth, output)
        Utils.writeToStream(if (alignBottom) 1 else 0, output)
        // The returned JSON is what readContentV2 later receives as info.i.
        return Utils.gsonToString(textInfo)
    }

    override fun readContentV2(fin: NoteInput, info: MaterialStorageInfoShort?): Boolean {
        if (!readObject(fin)) return false
        setMoveMatrix(fin)
        // One 4-byte scratch buffer is reused for each float and int read.
        val buf = ByteArray(4)
        x = Utils.readInputStreamFloat(fin, buf)
        y = Utils.readInputStreamFloat(fin, buf)
        textWidth = Utils.readInputStreamFloat(fin, buf)
        alignBottom = Utils.readInputStreamInt(fin, buf) == 1
        // With no info, text and style keep their defaults. textWidth comes from the stream and is
        // not measured again.
        if (info != null) updateTextInfo(Utils.stringToGson(info.i, MultiTextInfo()))
        return true
    }

    override fun draw(canvas: Canvas, shapeMatrix: ShapeMatrix) {
        draw(canvas, shapeMatrix, null)
    }

    override fun draw(canvas: Canvas, shapeMatrix: ShapeMatrix, paint: Paint?) {
        // The box is in the text's own coordinates, drawn under the transforms set below.
        val r = localRect()
        canvas.save()
        // page image to screen (x * scale - offset), after the text's own move matrix
        canvas.translate(-shapeMatrix.offsetX, -shapeMatrix.offsetY)
        canvas.scale(shapeMatrix.scaleX, shapeMatrix.scaleY)
        canvas.concat(moveMatrix)
        // The fill is drawn after concat, so it moves and rotates together with the text.
        if (getFillColor() != Colors.TRANSPARENT) {
            val fill = Paint()
            fill.color = getColor(getFillColor())
            canvas.drawRect(r.left, r.top, r.right, r.bottom, fill)
        }
        // StaticLayout draws from its own origin, so the canvas is shifted to the box's top-left
        // corner.
        canvas.translate(r.left, r.top)
        // StaticLayout needs the platform canvas. The restore below undoes all of these
        // transforms.
        layout().draw(canvas.nativeCanvas)
        canvas.restore()
    }

    /**
     * 更新文本基本信息
     * @param beforeInfo 更新前的基本信息
     */
    fun updateTextInfo(beforeInfo: MultiTextInfo) {
        // Only text and style change here. Position and textWidth stay as they are.
        _color = beforeInfo.color
        setFillColor(beforeInfo.fillColor)
        editableText = beforeInfo.text
        _textBold = beforeInfo.bold
        _textItalic = beforeInfo.italic
        _textUnderline = beforeInfo.underline
        linker = beforeInfo.isLinker
        textFont = beforeInfo.font
        linkInfo = beforeInfo.linkInfo
        textSize = beforeInfo.textSize
        spacingAdd = beforeInfo.spacingAdd
    }

    /**
     * A new snapshot is built on each access. The angle is truncated, so 45.7 becomes 45, and the
     * size comes from getFinalTextSize.
     */
    val textInfo: MultiTextInfo
        get() {
            val info = MultiTextInfo()
            info.color = _color
            info.fillColor = getFillColor()
            info.text = editableText
            info.angle = angle.toInt()
            info.bold = _textBold
            info.italic = _textItalic
            info.underline = _textUnderline
            info.isLinker = linker
            info.id = id
            info.font = textFont
            info.linkInfo = linkInfo
            info.textSize = getFinalTextSize()
            info.spacingAdd = spacingAdd
            return info
        }

    override fun newInstance(manager: PanelManager): Material {
        // A blank instance bound to the manager, for readContentV2 to fill in.
        return MultiText(manager)
    }
    /**
     * 适应文本宽度
     */
    fun suitTextWidth() {
        // The widest line, rounded up so that it is not broken again.
        val paint = textPaint()
        // One pixel is added after rounding up. For example, lines measuring 20.3 and 41.2 give 42
        // + 1 = 43. Empty text splits to one empty line, which gives a width of 1.
        textWidth = Math.ceil(editableText.split('\n').maxOf { paint.measureText(it) }.toDouble()).toFloat() + 1f
    }

}
