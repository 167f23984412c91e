/*
 * Serializable container that holds material storage records in both the full form and the
 * short-named form.
 */
package com.britefen.note.paint.gson

import kotlinx.serialization.Serializable

@Serializable
class MaterialInfoList {
    var materials = mutableListOf<MaterialStorageInfo>()
    var ms = mutableListOf<MaterialStorageInfoShort>()
}
