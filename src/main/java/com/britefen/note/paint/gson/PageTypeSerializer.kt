/*
 * Creates the NoteInfo.PageType enum serializer through the internal annotated-enum factory and
 * returns a new instance on each invoke().
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")
@file:OptIn(ExperimentalSerializationApi::class)

package com.britefen.note.paint.gson

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonNames
import kotlinx.serialization.internal.createAnnotatedEnumSerializer

// Enum serializer with numeric alternative JSON names; the third entry is "3", not "2".
internal object PageTypeSerializer : () -> KSerializer<Any> {
    override fun invoke(): KSerializer<Any> {
        // Here the alternate names do not match positions: JSON "3" decodes to values()[2].
        // Encoding still emits the entry name rather than a digit.
        return createAnnotatedEnumSerializer(
            "com.britefen.note.paint.gson.NoteInfo.PageType",
            NoteInfo.PageType.values(),
            arrayOfNulls<String>(3),
            arrayOf(
                arrayOf(JsonNames("0")),
                arrayOf(JsonNames("1")),
                arrayOf(JsonNames("3"))
            ), null
        ) as KSerializer<Any>
    }
}
