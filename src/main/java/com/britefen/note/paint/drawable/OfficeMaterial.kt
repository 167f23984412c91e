/*
 * A Material subclass whose newInstance creates a fresh one through the no-argument constructor.
 */
package com.britefen.note.paint.drawable

import com.britefen.note.paint.core.PanelManager

class OfficeMaterial : Material() {
    override fun newInstance(manager: PanelManager): Material {
        return OfficeMaterial()
    }

    fun click(action: Int) {
    }
}
