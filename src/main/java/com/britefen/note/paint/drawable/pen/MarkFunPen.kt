/*
 * A `FunPen` subclass whose `newInstance` returns a new `MarkFunPen` bound to the given manager.
 */
package com.britefen.note.paint.drawable.pen

import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.drawable.FunPen

class MarkFunPen : FunPen {
    constructor() : super() {}
    constructor(manager: PanelManager?) : super(manager) {}

    override fun newInstance(manager: PanelManager): FunPen {
        return MarkFunPen(manager)
    }
}
