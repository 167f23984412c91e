/*
 * Lets an implementation rewrite the tool menu's UserAction list. Each action pairs icons and an
 * optional off check with an OnEventListener. It can also link to a PenBoxDelegate.ToolsType.
 */
package com.obtenor.paint.core

import androidx.annotation.DrawableRes
import com.britefen.note.paint.core.Context
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.utils.View

interface ToolsMenuDelegate {
    fun initUserActions(userActions: List<UserAction>, context: Context): List<UserAction>

    /**
     * Every method has an empty body, and hasHelp returns false. A subclass therefore overrides
     * only the events it needs.
     */
    abstract class OnEventListener {
        open fun onClick(view: View, manager: PanelManager, context: Context) {

        }
        open fun onLongClick(view: View, manager: PanelManager, context: Context) {

        }

        open fun onHelp(view: View, manager: PanelManager, context: Context) {

        }
        // This defaults to false, so onHelp stays unused unless a subclass returns true.
        open fun hasHelp(): Boolean {
            return false
        }
        open fun hoverView(view: View, itemView: View, stringRes: Int, context: Context) {

        }
    }

    /**
     * When isOff is null, the action has no off state. When it returns true, iconOffRes is
     * presumably the icon to show.
     */
    data class UserAction(
        val name: String,
        @DrawableRes val iconRes: Int,
        @DrawableRes val iconOffRes: Int?,
        val isOff: (() -> Boolean)?,
        val listener: OnEventListener,
        val typeRes: Int,
        val penBoxToolsType: PenBoxDelegate.ToolsType? = null,
        val introduction: Int? = null
    )
}
