package com.britefen.note.paint.action

import com.britefen.note.paint.drawable.Material

class AddMaterialAction : Action {
   
    /**
     * A non-null material is required, so materials starts with exactly that one entry.
     */
    constructor(material: Material) : super(material)
}
