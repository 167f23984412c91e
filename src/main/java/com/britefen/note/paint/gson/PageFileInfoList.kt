/*
 * Serializable wrapper for a list of PageFileInfo records; addPageFileInfo appends in order and
 * keeps duplicates.
 */
package com.britefen.note.paint.gson

import kotlinx.serialization.Serializable

@Serializable
class PageFileInfoList {
    var infos:MutableList<PageFileInfo> = mutableListOf()

    fun addPageFileInfo(info: PageFileInfo)
    {
        infos.add(info)
    }
}
