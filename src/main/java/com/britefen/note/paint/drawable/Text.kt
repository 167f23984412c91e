/*
 * Keeps a text item's style and content in backing fields and exposes them through open properties
 * and methods, so subclasses can intercept reads and writes. Color overrides the Material
 * accessors, and textWidth fulfils the TextMaterial contract.
 */
package com.britefen.note.paint.drawable

import android.graphics.Color
import com.britefen.note.paint.core.PanelManager

open class Text : TextMaterial {
    private var _textSize = 10f
    private var scaleTextSize = 10f
    private var hScale = 1f
    private var wScale = 1f
    private var cScale = 1f

    protected var _color = Color.BLACK
    protected var _textBold = false
    protected var _textItalic = false
    protected var _textUnderline = false

    /**
     * As a JvmField it is a plain field to Java subclasses, with no generated getter.
     */
    @JvmField protected var editableText = ""
    private var _textWidth = 0f

    constructor() : super()
    constructor(manager: PanelManager) : super(manager)

    override fun newInstance(manager: PanelManager): Material {
        return Text(manager)
    }

    open var isTextBold : Boolean
        get() = _textBold
        set(textBold) {
        _textBold = textBold
    }

    /**
     * Scales the stored size by cScale; with the initial values, 10 times 1 gives 10.
     */
    open fun getFinalTextSize(): Float {
        return _textSize * cScale
    }

    open var textSize: Float
        get() = _textSize
        set(textSize) {
        _textSize = textSize
    }

    open var isTextItalic : Boolean
        get() = _textItalic
        set(textItalic) {
        _textItalic = textItalic
    }

    open fun getEditableText(): String? {
        return editableText
    }

    open var isTextUnderline : Boolean
        get() = _textUnderline
        set(value) {
        _textUnderline = value
    }

    override var textWidth: Float
        get() {
        return _textWidth
    }
        set(value) {
        _textWidth = value
    }

    override fun getColor(): Int {
        return _color
    }

    override fun setColor(color: Int) {
        _color = color
    }

    /**
     * Reads the field directly, so an override of getEditableText does not change what content
     * returns.
     */
    val content: String
        get() = editableText
}
