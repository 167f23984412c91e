/*
 * Holds mutable panel-wide options for erasing, shape drawing and selection behaviour, shared
 * through a single companion instance that callers read and change in place.
 */
package com.britefen.note.paint.core

import com.britefen.note.paint.drawable.DrawType

class PanelGlobalSettings {

    var eraserMode: EraserMode= EraserMode.all
    var autoCovertToText = false
    var shapeDrawType: DrawType = DrawType.stroke
    /**
     * Null leaves the choice unset, which is distinct from an explicit true or false.
     */
    var canSelectDocument : Boolean? = null
    var canSelectArea : Boolean? = null
    var canSelectFree : Boolean? = null

    var isContinueAfterSelect = true
    var isContinueAfterDocumentSelect = true
    var isContinueAfterAreaSelect = true
    var isClickSelectForDocumentSelect = false
    var isReturnIfDocumentSelectNothing = true
    var isReturnIfAreaSelectNothing = true
    var isTrySelectMaterialOnDocSelectUpFail = true  //当文稿选择笔划到材料，没有选择到文本笔划时，尝试再选择材料
    var isTrySelectMaterialOnAreaSelectUpFail = true  //当区域选择，没有选择到文本笔划时，尝试再选择材料

    companion object{
        /**
         * Created once when the companion initialises, and instance always returns this same
         * object.
         */
        private val settings = PanelGlobalSettings()
        val instance: PanelGlobalSettings get() = settings

        val select_icon_width = 24f

        var primaryColor: Int = 0xFFFB6443.toInt()
        var density : Float = 2.0f
    }
}
