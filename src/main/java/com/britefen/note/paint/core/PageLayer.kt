/*
 * A named drawing layer holding its materials, a visibility flag and an id string, all mutable.
 */
package com.britefen.note.paint.core

import com.britefen.note.paint.drawable.Material
import java.util.ArrayList

open class PageLayer {

    constructor() {
    }

    constructor(name: String ) {
        this.name = name
    }

    var materials : MutableList<Material> = ArrayList()
    var show = true
    var layerUUID = ""
    var name : String = ""
}
