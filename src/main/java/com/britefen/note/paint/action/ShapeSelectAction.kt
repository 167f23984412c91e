package com.britefen.note.paint.action

import com.britefen.note.paint.core.PanelManager

/**
 * An Action subclass whose only constructor takes a PanelManager and ignores it.
 */
class ShapeSelectAction : Action {

    constructor(manager: PanelManager)
}
