/*
 * Supplies the serializer for NoteInfo.NoteVersion as a function object. Each invoke() calls the
 * internal annotated-enum factory again and casts the result to KSerializer<Any> without a check.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")
@file:OptIn(ExperimentalSerializationApi::class)

package com.britefen.note.paint.gson

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonNames
import kotlinx.serialization.internal.createAnnotatedEnumSerializer

// Enum serializer that also accepts the entry's ordinal digit as an alternative JSON name.
internal object NoteVersionSerializer : () -> KSerializer<Any> {
    override fun invoke(): KSerializer<Any> {
        // Slot i of both arrays belongs to values()[i]. Decoding "0" yields the first version
        // entry, while output still uses the entry name.
        return createAnnotatedEnumSerializer(
            "com.britefen.note.paint.gson.NoteInfo.NoteVersion",
            NoteInfo.NoteVersion.values(),
            arrayOfNulls<String>(3),
            arrayOf(
                arrayOf(JsonNames("0")),
                arrayOf(JsonNames("1")),
                arrayOf(JsonNames("2"))
            ), null
        ) as KSerializer<Any>
    }
}
