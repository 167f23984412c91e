/*
 * A serializable holder for string key-value pairs, kept in a mutable HashMap.
 */
package com.britefen.note.paint.storage

import kotlinx.serialization.Serializable

@Serializable
class SharedPreferencesInfo {
    var map:MutableMap<String,String> = HashMap()
}
