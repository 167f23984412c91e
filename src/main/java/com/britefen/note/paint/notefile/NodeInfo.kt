/*
 * Serializable id with an ordered node-id list; addNode appends, keeping duplicates.
 */
package com.britefen.note.paint.notefile

import kotlinx.serialization.Serializable

@Serializable
class NodeInfo(val id: String = "") {
    var n: ArrayList<String> = arrayListOf()

    fun addNode(id: String) {
        n.add(id)
    }
}
