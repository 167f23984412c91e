/*
 * Serializable tree: each node holds a title, page number, page id, expand and dirty flags, and
 * child nodes.
 */
package com.britefen.note.paint.gson

import kotlinx.serialization.Serializable

@Serializable
class PdfCatalog {
    var kids: MutableList<PdfCatalog> = arrayListOf<PdfCatalog>()
    var title:String = ""
    var page:Int = -1
    var pageId:String = ""
    var expand:Boolean=false
    var dirty: Boolean = false
}
