/*
 * Serializable holder for an md5 string, a page list and page storage records.
 */
package com.britefen.note.paint.gson

import kotlinx.serialization.Serializable

@Serializable
class NoteStorageInfo {
    var md5: String = ""
    var pageList: MutableList<String> = mutableListOf()
    var pages: MutableList<PageStorageInfo> = mutableListOf()
}
