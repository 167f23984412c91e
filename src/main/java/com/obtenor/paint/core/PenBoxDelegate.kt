/*
 * Declares pen box hooks keyed by ToolsType. One handles an item click with the clicked view, and
 * the other may replace an item's icon. The nested enum lists every tool kind these hooks and
 * ToolsMenuDelegate.UserAction can refer to.
 */
package com.obtenor.paint.core

import androidx.annotation.DrawableRes
import com.britefen.note.paint.core.Context
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.utils.View

interface PenBoxDelegate {
    /**
     * Returns a Boolean; a true value presumably means the click was consumed.
     */
    fun onPenBoxItemClick(toolType: ToolsType, manager: PanelManager, view: View, context: Context): Boolean

    @DrawableRes
    fun onItemVectorUpdate(toolType: ToolsType): Int?
    enum class ToolsType {
        TYPE_ERASER,
        TYPE_TEXT,
        TYPE_SHAPE,
        TYPE_SELECT,
        TYPE_NONE,
        TYPE_INSERT_PAGE,
        TYPE_CHANGE_BG,
        TYPE_MERGE_PDF,
        TYPE_INSERT_VERTICAL,
        TYPE_INSERT_HORIZONTAL,
        TYPE_INSERT_IMG,
        TYPE_INSERT_STICKER,
        TYPE_INSERT_AUDIO,
        TYPE_CROP,
        TYPE_ZOOM,
        TYPE_AUTO_RECOGNIZE,
        TYPE_LASER,
        TYPE_LASER_LINE,
        TYPE_AUTO_TEXT,
        TYPE_LAYER,
        TYPE_FULL_SCREEN,
        TYPE_LOCK_MOVE,
        TYPE_SETTING_PASSWORD,
        TYPE_COVER_MARK,
        TYPE_HIDE_MATERIALS,
        TYPE_PEN_MOVE,
        TYPE_ASS,
        TYPE_FLOAT_NOTE,
        TYPE_WIFI_DIRECT,
        TYPE_WEB_SEARCH,
        TYPE_SAVE_NOTE,
        TYPE_XIANG_AI,
        TYPE_EXCERPT,
        TYPE_ADD_MINDMAP,
        TYPE_FLASHCARD,
        TYPE_SPLIT_EXCERPT
    }
}
