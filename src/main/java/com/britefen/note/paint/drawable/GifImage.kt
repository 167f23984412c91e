/*
 * Material whose fill path is always an empty string and whose newInstance ignores the manager.
 */
package com.britefen.note.paint.drawable

import com.britefen.note.paint.core.PanelManager

class GifImage() : Material() {
    fun getFillPath(): String {
        return ""
    }

    override fun newInstance(manager: PanelManager): Material {
        return GifImage()
    }

}
